package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;
import android.graphics.Rect;

/**
 * The size of the recorded video, as "widthxheight", e.g. "1920x1080"; "0x0" when the camera is closed.
 */
public class VideoResolution implements EachCameraStatusValue {

    public static final String KEY = "video_resolution";

    private final int mWidth;
    private final int mHeight;

    public VideoResolution(Rect size) {
        mWidth = size.width();
        mHeight = size.height();
    }

    /**
     * @return the status while the camera is closed
     */
    public static VideoResolution getDefault() {
        return new VideoResolution(new Rect());
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mWidth + "x" + mHeight);
    }
}
