/*
 * Defines the peaking colors a user can pick as a setting. Each constant carries an icon id, a
 * text resource id and a value string. getOptions keeps only the colors whose value string the
 * platform reports for the camera of a capturing mode. apply passes the chosen constant to a
 * settings receiver, where overload resolution selects the PeakingColor setter.
 */
package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Peaking color options
 */
public enum PeakingColor implements UserSettingValue {

    /**
     * Every constant uses -1 as its icon id, so getIconId returns -1 for each of them. The third
     * argument is the string matched against the platform's color list in getOptions.
     */
    WHITE(-1, R.string.cinema_rec_1st_peaking_color_white_txt, "peaking-color-white"),
    RED(-1, R.string.cinema_rec_1st_peaking_color_red_txt, "peaking-color-red"),
    YELLOW(-1, R.string.cinema_rec_1st_peaking_color_yellow_txt, "peaking-color-yellow"),
    BLUE(-1, R.string.cinema_rec_1st_peaking_color_blue_txt, "peaking-color-blue");

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    private PeakingColor(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    public void apply(UserSettingApplicable settings) {
        settings.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.PEAKING_COLOR;
    }

    @Override
    public int getKeyTextId() {
        // Peaking colors supply no key text resource, so this returns -1 as the icon ids do.
        return -1;
    }

    @Override
    public String getName() {
        // This returns the enum class name, which is the same for every constant, so it cannot
        // tell one color from another; use getValue for that.
        return getClass().getName();
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * The result keeps enum declaration order, not the order of the platform list. For example, a
     * platform list of blue then white gives [WHITE, BLUE].
     */
    public static PeakingColor[] getOptions(CapturingMode mode) {
        List<PeakingColor> list = new ArrayList<PeakingColor>();
        // If capabilities are not prepared, the result is an empty array rather than the default
        // WHITE, so callers must handle having no options.
        if (PlatformCapability.isPrepared()) {
            List<String> ValueList = PlatformCapability
                    .getPeakingColors(CameraInfoUtil.getCameraId(mode));
            for (PeakingColor item : PeakingColor.values()) {
                if (ValueList.contains(item.getValue())) {
                    list.add(item);
                }
            }
        }
        return list.toArray(new PeakingColor[0]);
    }

    public static PeakingColor getDefaultValue() {
        return PeakingColor.WHITE;
    }

}
