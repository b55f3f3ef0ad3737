package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;

/**
 * The video stabilization the camera runs.
 */
public enum VideoStabilizerStatus implements EachCameraStatusValue {
    OFF,
    STEADY_SHOT,
    INTELLIGENT_ACTIVE;

    public static final String KEY = "video_stabilizer";

    /**
     * @param videoStabilizationMode the video stabilization mode of the camera parameters:
     *                               "intelligent_active", "on" or "off"
     * @return the status of the mode; OFF for any other mode
     */
    public static VideoStabilizerStatus fromCameraParameter(String videoStabilizationMode) {
        if ("intelligent_active".equals(videoStabilizationMode)) {
            return INTELLIGENT_ACTIVE;
        } else if ("on".equals(videoStabilizationMode)) {
            return STEADY_SHOT;
        }
        return OFF;
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, toString());
    }
}
