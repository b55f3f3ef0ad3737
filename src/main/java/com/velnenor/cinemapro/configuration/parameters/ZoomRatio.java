package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

/**
 * zoom ratio setting in recording.
 */
public enum ZoomRatio implements UserSettingFloatValue {
    /**
     * This is the only constant. The actual zoom is carried as a float value, starting at
     * INITIAL_ZOOM_RATIO.
     */
    DUMMY_VALUE(-1, -1);

    /** initial zoom ratio value. */
    private static final float INITIAL_ZOOM_RATIO = 1.0F;

    private final int mIconId;

    private final int mTextId;

    /**
     * Instantiates a new zoom ratio.
     * @param iconId the int.
     * @param textId the int.
     */
    ZoomRatio(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public void apply(UserSettingApplicable target) {
        target.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.ZOOM_RATIO;
    }

    /**
     * Gets the options.
     * @return ZoomRatio[].
     */
    public static ZoomRatio[] getOptions() {
        // return all ZoomRatio options.
        ZoomRatio values[] = values();
        // Every constant is copied without filtering. Callers get a fresh array they may change.
        ZoomRatio validValues[] = new ZoomRatio[values.length];
        for (int i = 0; i < values.length; i++) {
            validValues[i] = values[i];
        }
        return validValues;
    }

    @Override
    public String getName() {
        return ZoomRatio.class.getName();
    }

    @Override
    public int getKeyTextId() {
        // 0 is returned as the title id for this setting.
        return 0;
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
    public float getInitialFloatValue() {
        // 1.0 is the starting ratio before any zoom is applied.
        return INITIAL_ZOOM_RATIO;
    }

    /**
     * Checks if the optical zoom is supported or not in any capturing mode.
     *
     * @return true if the optical zoom is supported in any capturing mode
     *         otherwise false
     */
    public static boolean isOpticalZoomSupported() {
        boolean zoomSupported = false;

        for (CapturingMode capturingMode : CapturingMode.values()) {

            // Camera capabilities are queried only for capturing modes the device supports. The
            // loop stops at the first mode with optical zoom, and returns false if no mode has it.
            zoomSupported = CameraInfoUtil.isCapturingModeSupported(capturingMode) &&
                    PlatformCapability
                            .isOpticalZoomSupported(CameraInfoUtil.getCameraId(capturingMode));

            if (zoomSupported) {
                break;
            }
        }
        return zoomSupported;
    }

    /**
     * Gets the default value.
     * @return the default value.
     */
    public static ZoomRatio getDefaultValue() {
        return DUMMY_VALUE;
    }
}
