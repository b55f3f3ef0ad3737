package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum object to hold the possible histogram modes.
 */
public enum Histogram implements UserSettingValue {
    LUMINANCE(-1, -1, "luminance"),
    OFF(-1, -1, "off");

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    /**
     * Create histogram object to hold its information.
     * @param iconId the resource id for image id.
     * @param textId the resource id for display name.
     * @param value Represents the setting in text.
     */
    Histogram(final int iconId, final int textId, final String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public void apply(final UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.HISTOGRAM;
    }

    @Override
    public int getKeyTextId() {
        // This key text id is 0, whereas the other settings here use -1 or a key title id.
        return 0;
    }

    @Override
    public String getName() {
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
     * Returns the list of {@link Histogram} which are valid to the given capturing mode.
     * @param capturingMode capturing mode to retrieve valid histogram modes of.
     * @return list of {@link Histogram} values.
     */
    public static Histogram[] getOptions(final CapturingMode capturingMode) {
        final List<Histogram> result = new ArrayList<>();
        // LUMINANCE is offered only when capabilities are prepared and the mode's camera supports
        // a histogram. OFF is always appended last, so the list is never empty.
        if (PlatformCapability.isPrepared() && PlatformCapability
                .isHistogramSupported(CameraInfoUtil.getCameraId(capturingMode))) {
            result.add(LUMINANCE);
        }
        result.add(OFF);
        return result.toArray(new Histogram[0]);
    }

    /**
     * Gets the default histogram value.
     * @param capturingMode capturing mode to retrieve the default histogram of.
     * @return default histogram value.
     */
    public static Histogram getDefaultValue(final CapturingMode capturingMode) {
        // capturingMode is ignored. The default is always OFF, which getOptions always includes.
        return OFF;
    }
}
