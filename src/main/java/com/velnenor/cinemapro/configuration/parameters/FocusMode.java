package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus mode of the camera while it shoots video.
 */
public enum FocusMode implements UserSettingValue {
    /** Continuous auto focus over the center of the frame. */
    CONTINUOUS("continuous-video", "center"),

    /** Single auto focus on the point the user touched. */
    TOUCH_FOCUS("auto", "user"),

    /** The lens cannot focus. */
    FIXED("fixed", "center");

    public static final String TAG = "FocusMode";

    /** The focus mode handed to the camera parameters. */
    private final String mValueForVideo;

    /** The focus area handed to the camera parameters. */
    private final String mFocusArea;

    FocusMode(String valueForVideo, String focusArea) {
        mValueForVideo = valueForVideo;
        mFocusArea = focusArea;
    }

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.FOCUS_MODE;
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
    public String getName() {
        return getClass().getName();
    }

    /**
     * @return the focus mode for video, e.g. "continuous-video"
     */
    public String getValueForVideo() {
        return mValueForVideo;
    }

    /**
     * @return the focus area, "center" or "user"
     */
    public String getFocusArea() {
        return mFocusArea;
    }

    /**
     * A camera that can focus offers continuous and touch focus; one that cannot offers FIXED
     * only.
     *
     * @param mode the capturing mode
     * @return the focus modes of the camera of the mode
     */
    public static FocusMode[] getOptions(CapturingMode mode) {
        List<FocusMode> list = new ArrayList<>();
        if (PlatformCapability.isFocusSupported(CameraInfoUtil.getCameraId(mode))) {
            list.add(CONTINUOUS);
            list.add(TOUCH_FOCUS);
        } else {
            list.add(FIXED);
        }
        return list.toArray(new FocusMode[0]);
    }

    /**
     * @param mode the capturing mode
     * @return CONTINUOUS when the camera of the mode can focus, otherwise FIXED
     */
    public static FocusMode getDefaultValue(CapturingMode mode) {
        if (PlatformCapability.isFocusSupported(CameraInfoUtil.getCameraId(mode))) {
            return CONTINUOUS;
        }
        return FIXED;
    }
}
