package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;

/**
 * The highest preview frame rate, 0 when the camera is closed.
 */
public class PreviewMaxFps implements EachCameraStatusValue {

    public static final String KEY = "preview_max_fps";

    public static final int DEFAULT_VALUE = 0;

    private final int mFps;

    public PreviewMaxFps(int fps) {
        mFps = fps;
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mFps);
    }
}
