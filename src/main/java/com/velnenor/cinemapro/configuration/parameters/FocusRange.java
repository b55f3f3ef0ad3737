package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus drive: auto focus or manual focus. The manual focus position is the int value of the
 * setting, a knob position from {@link #MIN_KNOB_POSITION} (far, infinity) to
 * {@link #MAX_KNOB_POSITION} (near, the closest distance the lens can focus on).
 */
public enum FocusRange implements UserSettingIntValue {
    /** Auto focus. */
    AF,

    /** Manual focus at the knob position of the setting. */
    MF,

    /** Manual focus fixed at 1 m. */
    DEFAULT;

    public static final String TAG = "FocusRange";

    /** Knob position at infinity. */
    private static final int MIN_KNOB_POSITION = 0;

    /** Knob position at the closest focus distance, the maximum of the focus slider. */
    private static final int MAX_KNOB_POSITION = 999;

    /** The knob position before the user has moved it: infinity. */
    private static final int INITIAL_KNOB_POSITION = MIN_KNOB_POSITION;

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.FOCUS_RANGE;
    }

    @Override
    public int getKeyTextId() {
        return getKey().getTitleTextId();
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
    public String getName() {
        return getClass().getName();
    }

    @Override
    public int getInitialIntValue() {
        return INITIAL_KNOB_POSITION;
    }

    /**
     * AF is offered when the camera can focus and MF when it can be focused manually. A camera
     * with neither gets DEFAULT.
     *
     * @param cameraId the camera
     * @return the focus ranges of the camera
     */
    public static FocusRange[] getOptions(CameraInfo.CameraId cameraId) {
        List<FocusRange> list = new ArrayList<>();
        if (PlatformCapability.isFocusSupported(cameraId)) {
            list.add(AF);
        }
        if (PlatformCapability.isManualFocusSupported(cameraId)) {
            list.add(MF);
        }
        if (list.isEmpty()) {
            list.add(DEFAULT);
        }
        return list.toArray(new FocusRange[0]);
    }

    public static FocusRange getDefaultValue() {
        return AF;
    }

    /**
     * @param knobPosition a knob position
     * @return true if the position lies on the focus slider
     */
    public static boolean isInRange(int knobPosition) {
        return knobPosition >= MIN_KNOB_POSITION && knobPosition <= MAX_KNOB_POSITION;
    }

    /**
     * Converts a knob position to a focus distance in diopters, linearly from 0 (infinity) at the
     * minimum position to the closest focus distance of the camera at the maximum position.
     *
     * @param cameraId the camera
     * @param knobPosition the knob position
     * @return the focus distance in diopters
     */
    public static float calculateFocusRange(CameraInfo.CameraId cameraId, int knobPosition) {
        float macro = PlatformCapability.getMacroFocusDistance(cameraId);
        return macro * (knobPosition - MIN_KNOB_POSITION)
                / (MAX_KNOB_POSITION - MIN_KNOB_POSITION);
    }

    /**
     * Converts a focus distance in diopters to a knob position, the inverse of
     * {@link #calculateFocusRange}. Without a closest focus distance the position is the minimum.
     *
     * @param cameraId the camera
     * @param distance the focus distance in diopters
     * @return the knob position
     */
    public static float getFocusRangeKnobPosition(CameraInfo.CameraId cameraId, float distance) {
        float macro = PlatformCapability.getMacroFocusDistance(cameraId);
        if (macro <= 0) {
            return MIN_KNOB_POSITION;
        }
        float position = MIN_KNOB_POSITION
                + distance / macro * (MAX_KNOB_POSITION - MIN_KNOB_POSITION);
        return Math.min(position, MAX_KNOB_POSITION);
    }
}
