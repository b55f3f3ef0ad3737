/*
 * Two-state metered manual setting whose options and default depend on whether the platform
 * capability reports support for the camera behind a capturing mode. getOptions and
 * getDefaultValue both map the mode to a camera ID and consult PlatformCapability only after
 * isPrepared succeeds, so before that the sole option and the default are both OFF.
 */
package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Metered Manual Option.
 *
 */
public enum MeteredManual implements UserSettingBooleanValue {

    /** ON. */
    ON,

    /** OFF. */
    OFF;

    public static final String TAG = "MeteredManual";

    @Override
    public void apply(UserSettingApplicable command) {
        command.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.METERED_MANUAL;
    }

    @Override
    public int getKeyTextId() {
        return -1;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public boolean getBooleanValue() {
        // Only ON maps to true; OFF maps to false.
        return this == ON;
    }

    /**
     * Gets the MeteredManual options.
     *
     * @param mode the current mode
     * @return the MeteredManual options
     */
    public static MeteredManual[] getOptions(CapturingMode mode) {

        List<MeteredManual> values = new ArrayList<MeteredManual>();

        // OFF is always offered and comes first; ON is appended only when capabilities are
        // prepared and the camera supports metered manual.
        values.add(MeteredManual.OFF);
        if (PlatformCapability.isPrepared()) {
            CameraInfo.CameraId id = CameraInfoUtil.getCameraId(mode);
            if (PlatformCapability.isMeteredManualSupported(id)) {
                values.add(MeteredManual.ON);
            }
        }

        return values.toArray(new MeteredManual[0]);
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * Gets the default value.
     *
     * @param mode the current mode
     * @return the default MeteredManual
     */
    public static MeteredManual getDefaultValue(CapturingMode mode) {

        // Uses the same conditions as getOptions, so the default is ON exactly when ON is offered
        // and OFF otherwise, keeping the default among the options for every mode.
        MeteredManual settingValue = MeteredManual.OFF;

        if (PlatformCapability.isPrepared()) {
            CameraInfo.CameraId id = CameraInfoUtil.getCameraId(mode);
            if (PlatformCapability.isMeteredManualSupported(id)) {
                settingValue = MeteredManual.ON;
            }
        }
        return settingValue;
    }
}
