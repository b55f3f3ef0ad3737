package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum object to hold the possible AWB lock modes.
 */
public enum AwbLock implements UserSettingBooleanValue {
    ON,
    OFF;

    public static final String TAG = "AwbLock";

    @Override
    public void apply(final UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.AWB_LOCK;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public boolean getBooleanValue() {
        return this == ON;
    }

    /**
     * Returns the list of {@link AwbLock} which are valid to the given capturing mode.
     * @param mode capturing mode to retrieve valid AWB lock modes of.
     * @return list of {@link AwbLock} values.
     */
    public static AwbLock[] getOptions(final CapturingMode mode) {
        final List<AwbLock> result = new ArrayList<>();
        // OFF is always offered, so the list is never empty, even before the platform capability
        // is prepared.
        result.add(OFF);
        if (PlatformCapability.isPrepared()
                && PlatformCapability.isAwbLockSupported(CameraInfoUtil.getCameraId(mode))) {
            // ON is offered only when capabilities are prepared and the camera for this mode
            // supports AWB lock.
            result.add(ON);
        }
        return result.toArray(new AwbLock[0]);
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public int getKeyTextId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    /**
     * Gets the default value of AWB lock enum.
     * @return the default value.
     */
    public static AwbLock getDefaultValue() {
        // The default is OFF, the one option getOptions always returns.
        return OFF;
    }
}
