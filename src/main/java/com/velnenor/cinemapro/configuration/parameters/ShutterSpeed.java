/*
 * Enumerates shutter angles in degrees, plus AUTO, as a user setting, each paired with an
 * auto-exposure mode string. getShutterSpeedInNanos converts an angle into exposure time at a
 * given frame rate, and getOptions uses that to filter angles against the camera's reported
 * exposure bounds. adjustToSupportedValue then clamps a chosen angle into a list built that way.
 */
package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.CameraCapabilityList;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Shutter speed options
 */
public enum ShutterSpeed implements UserSettingValue {
    /**
     * AUTO stores -1 as its angle. Every other constant shares the mode "shutter-prio", so
     * getValue cannot tell them apart; compare getShutterSpeedValue instead. Declaration order
     * runs from the widest angle to the narrowest, and the clamping logic depends on that order.
     */
    AUTO(-1, -1, "auto", -1.0f),
    D360_0(-1, -1, "shutter-prio", 360.0f),
    D300_0(-1, -1, "shutter-prio", 300.0f),
    D225_0(-1, -1, "shutter-prio", 225.0f),
    D180_0(-1, -1, "shutter-prio", 180.0f),
    D172_8(-1, -1, "shutter-prio", 172.8f),
    D150_0(-1, -1, "shutter-prio", 150.0f),
    D144_0(-1, -1, "shutter-prio", 144.0f),
    D112_5(-1, -1, "shutter-prio", 112.5f),
    D90_0(-1, -1, "shutter-prio", 90.0f),
    D72_0(-1, -1, "shutter-prio", 72.0f),
    D56_3(-1, -1, "shutter-prio", 56.3f),
    D45_0(-1, -1, "shutter-prio", 45.0f),
    D36_0(-1, -1, "shutter-prio", 36.0f),
    D28_1(-1, -1, "shutter-prio", 28.1f),
    D22_5(-1, -1, "shutter-prio", 22.5f),
    D18_0(-1, -1, "shutter-prio", 18.0f),
    D14_1(-1, -1, "shutter-prio", 14.1f),
    D11_2(-1, -1, "shutter-prio", 11.2f),
    D9_0(-1, -1, "shutter-prio", 9.0f),
    D7_2(-1, -1, "shutter-prio", 7.2f),
    D5_6(-1, -1, "shutter-prio", 5.6f),
    D4_5(-1, -1, "shutter-prio", 4.5f),
    D3_6(-1, -1, "shutter-prio", 3.6f),
    D2_8(-1, -1, "shutter-prio", 2.8f),
    D2_3(-1, -1, "shutter-prio", 2.3f),
    D1_8(-1, -1, "shutter-prio", 1.8f),
    D1_4(-1, -1, "shutter-prio", 1.4f);

    /**
     * This equals the -1 angle stored by AUTO.
     */
    public static final float INVALID_VALUE = -1.0f;

    private final int mIconId;
    private final int mTextId;
    private final String mAeMode;
    private final float mValue;

    private ShutterSpeed(int iconId, int textId, String aeMode, float value) {
        mIconId = iconId;
        mTextId = textId;
        mAeMode = aeMode;
        mValue = value;
    }

    public void apply(UserSettingApplicable settings) {
        settings.set(this);
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getKeyTextId() {
        return 0;
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.SHUTTER_SPEED;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        return mAeMode;
    }

    public float getShutterSpeedValue() {
        return mValue;
    }

    public long getShutterSpeedInNanos(float frameRate) {
        // The exposure is the angle over 360 of one frame period. For example, 180 degrees at 30
        // fps gives 180e9 / 360 / 30, about 16.67 million ns. The float result is truncated by the
        // cast, and AUTO's -1 yields a small negative duration.
        return  (long)(getShutterSpeedValue() * 1000000000.0f / 360.0f / frameRate);
    }

    public static ShutterSpeed[] getOptions(CapturingMode mode, int frameRate,
            VideoHdr videoHdr, MfHdrMode mfHdrMode, VideoSize videoSize) {
        List<ShutterSpeed> list = new ArrayList<ShutterSpeed>();
        long minShutterSpeed;
        long maxShutterSpeed;
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(mode);

        // Without prepared capabilities, the only option offered is D180_0, the default.
        if (PlatformCapability.isPrepared()) {
            CameraCapabilityList cameraCapabilityList =
                    PlatformCapability.getCameraCapability(cameraId);
            List<String> AeModeList = cameraCapabilityList.AE.get();
            // A camera that reports no AE modes gets an empty option list, even without AUTO.
            if (AeModeList.isEmpty()) {
                return list.toArray(new ShutterSpeed[0]);
            }

            // AUTO is added before the loop, so when present it sits at index 0, as
            // adjustToSupportedValue expects.
            if (AeModeList.contains(ShutterSpeed.AUTO.getValue())) {
                list.add(ShutterSpeed.AUTO);
            }
            // HDR video switches to its own pair of exposure bounds in nanoseconds.
            if (videoHdr.getBooleanValue()) {
                minShutterSpeed = cameraCapabilityList.MIN_HDR_SHUTTER_SPEED.get();
                maxShutterSpeed = cameraCapabilityList.MAX_HDR_SHUTTER_SPEED.get();
            } else {
                minShutterSpeed = cameraCapabilityList.MIN_SHUTTER_SPEED.get();
                maxShutterSpeed = cameraCapabilityList.MAX_SHUTTER_SPEED.get();
            }

            // if MF-HDR is enabled and supported, limit the maximum exposure
            // to a 180 degree shutter at the current frame rate
            if (mfHdrMode.getBooleanValue() &&
                    PlatformCapability.isMultiFrameHdrModeSupported(
                    cameraId, videoSize, frameRate,
                    CameraInfoUtil.isHybridZoomSupported(mode))) {
                maxShutterSpeed = ShutterSpeed.D180_0.getShutterSpeedInNanos(frameRate);
            }

            // Each constant, AUTO included, is kept only if its duration at this frame rate lies
            // within the bounds, inclusive at both ends. AUTO's negative duration passes only when
            // the minimum bound is also negative.
            for (ShutterSpeed item : ShutterSpeed.values()) {
                if ((item.getShutterSpeedInNanos(frameRate) >= minShutterSpeed)
                        && (item.getShutterSpeedInNanos(frameRate) <= maxShutterSpeed)) {
                    list.add(item);
                }
            }
        } else {
            list.add(ShutterSpeed.D180_0);
        }
        return list.toArray(new ShutterSpeed[0]);
    }

    /**
     * The list must be non-empty and ordered as getOptions builds it. AUTO is returned only when
     * list[0] is AUTO and either value is AUTO or AUTO is the sole entry. Otherwise the value is
     * clamped between the first and last non-AUTO angles. For example, with [AUTO, D180_0, D90_0],
     * D360_0 becomes D180_0 and D45_0 becomes D90_0. An in-range angle such as D144_0 is returned
     * unchanged even though the list lacks it.
     */
    public static ShutterSpeed adjustToSupportedValue(ShutterSpeed value, ShutterSpeed[] list) {
        if (((value != ShutterSpeed.AUTO) && (list.length != 1)) || (list[0] != ShutterSpeed.AUTO)) {
            int autoIndex;

            if (list[0] == ShutterSpeed.AUTO) {
                autoIndex = 1;
            } else {
                autoIndex = 0;
            }
            // With a descending list, the first non-AUTO entry is the widest allowed angle and the
            // last entry is the narrowest. When AUTO is passed but the list has no AUTO, its -1
            // falls below the last entry and is replaced by it.
            if (value.getShutterSpeedValue() > list[autoIndex].getShutterSpeedValue()) {
                value = list[autoIndex];
            } else if (value.getShutterSpeedValue() < list[list.length - 1].getShutterSpeedValue()) {
                value = list[list.length - 1];
            }
            return value;
        }

        return ShutterSpeed.AUTO;
    }

    public static ShutterSpeed getDefaultValue() {
        // D180_0 is also the single option getOptions offers when capabilities are not prepared.
        return ShutterSpeed.D180_0;
    }

}
