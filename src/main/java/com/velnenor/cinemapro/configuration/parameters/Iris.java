package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines Iris parameter.
 *
 */
public enum Iris implements UserSettingValue {
    /** f1.6. */
    F_1_6(-1, -1, 1.6f),

    /** f1.7. */
    F_1_7(-1, -1, 1.7f),

    /** f2.0. */
    F_2_0(-1, -1, 2.0f),

    /** f2.2. */
    F_2_2(-1, -1, 2.2f),

    /** f2.3. */
    F_2_3(-1, -1, 2.3f),

    /** f2.4. */
    F_2_4(-1, -1, 2.4f),

    /** f2.8. */
    F_2_8(-1, -1, 2.8f),

    /** f4. */
    F_4_0(-1, -1, 4.0f);

    private static final int sParameterTextId = -1;
    /**
     * Two F values count as the same aperture when they differ by at most this much. For example,
     * a configured 1.7 matches a reported 1.73 but not 1.76.
     */
    private static final float APERTURE_COMPARE_THRESHOLD = 0.05f;

    private final int mIconId;
    private final int mTextId;
    private final float mConfigApertureValue;

    /**
     * Constructs one aperture value.
     *
     * @param iconId the icon resource ID
     * @param textId the string resource ID
     * @param aperture the aperture F value
     */
    private Iris(int iconId, int textId, float aperture) {
        mIconId = iconId;
        mTextId = textId;
        mConfigApertureValue = aperture;
    }

    @Override
    public void apply(UserSettingApplicable command) {
        command.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.IRIS;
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
        return toString();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * Gets camera capability aperture value.
     *
     * @param id the camera ID
     * @return actually supported aperture float value
     */
    public float getApertureValue(CameraInfo.CameraId id) {
        // Returns the first reported aperture within the threshold of this value. With no match it
        // uses the camera's first reported aperture, and it returns the configured F value only
        // when the camera reports none.
        List<Float> list = PlatformCapability.getSupportedApertures(id);
        for (float aperture : list) {
            if (Math.abs(mConfigApertureValue - aperture) <= APERTURE_COMPARE_THRESHOLD) {
                return aperture;
            }
        }

        if (list.size() > 0) {
            return list.get(0);
        }

        return mConfigApertureValue;
    }

    /**
     * Gets the options with a given capturing mode.
     *
     * @param capturingMode the capture mode.
     * @return the array of the options
     */
    public static Iris[] getOptions(CapturingMode capturingMode) {
        // Options follow enum declaration order, which is ascending F value, and include only
        // values within the threshold of one of the mode's apertures. A null aperture list gives
        // an empty array.
        List<Iris> list = new ArrayList<Iris>();
        List<Float> actualAperture = CameraInfoUtil.getApertures(capturingMode);
        if (actualAperture != null) {
            for (Iris iris : values()) {
                // Add only associated value.
                for (float aperture : actualAperture) {
                    if (Math.abs(iris.mConfigApertureValue - aperture)
                            <= APERTURE_COMPARE_THRESHOLD) {
                        list.add(iris);
                    }
                }
            }
        }

        return list.toArray(new Iris[0]);
    }

    /**
     * Gets the default value for the iris.
     *
     * @param capturingMode the capture mode
     * @return the default value.
     */
    public static Iris getDefaultValue(CapturingMode capturingMode) {
        // The first option is the smallest matching F value. F_2_0 is used when the mode matches
        // none.
        Iris[] options = getOptions(capturingMode);
        if (options.length > 0) {
            return options[0];
        }
        return F_2_0;
    }

    @Override
    public int getKeyTextId() {
        return sParameterTextId;
    }
}
