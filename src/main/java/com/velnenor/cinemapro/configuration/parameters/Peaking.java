/*
 * On/off focus peaking setting with localized on/off labels and "on"/"off" values. getOptions
 * offers ON only when PlatformCapability is prepared and reports peaking for the camera mapped
 * from the capturing mode, while getDefaultValue returns OFF regardless of mode, so the default is
 * always among the options.
 */
package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines Peaking parameter.
 *
 */
public enum Peaking implements UserSettingValue {

    /** ON. */
    ON(-1, R.string.cinema_rec_common_value_on_txt, "on"),

    /** OFF. */
    OFF(-1, R.string.cinema_rec_common_value_off_txt, "off");

    private final int mIconId;
    /**
     * String resource shown for the value and returned by getTextId; the key text and the icon
     * have no resource and report -1.
     */
    private final int mTextId;
    private final String mValue;

    private Peaking(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public void apply(UserSettingApplicable command) {
        command.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.PEAKING;
    }

    @Override
    public int getKeyTextId() {
        return -1;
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

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * Gets the options array.
     *
     * @param mode the capturing mode
     * @return the array of the Peaking
     */
    public static Peaking[] getOptions(CapturingMode mode) {
        List<Peaking> values = new ArrayList<Peaking>();
        // The isPrepared check runs first, so the per-camera peaking query is skipped while
        // capabilities are not ready.
        if (PlatformCapability.isPrepared()
                && PlatformCapability.isPeakingSupported(CameraInfoUtil.getCameraId(mode))) {
            values.add(Peaking.ON);
        }
        // OFF is always present and last, so a camera without peaking support gets the single
        // option [OFF].
        values.add(Peaking.OFF);

        return values.toArray(new Peaking[0]);
    }

    /**
     * Gets the default value.
     *
     * @return the default value
     */
    public static Peaking getDefaultValue() {
        return OFF;
    }
}
