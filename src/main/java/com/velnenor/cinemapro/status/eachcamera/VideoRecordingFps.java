package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;

/**
 * The frame rate the camera captures video at, 0 when the camera is closed.
 */
public class VideoRecordingFps implements EachCameraStatusValue {

    public static final String KEY = "video_recording_fps";

    public static final int DEFAULT_VALUE = 0;

    private final int mFps;

    public VideoRecordingFps(int fps) {
        mFps = fps;
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mFps);
    }
}
