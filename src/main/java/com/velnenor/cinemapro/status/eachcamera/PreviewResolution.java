package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;
import android.graphics.Rect;

/**
 * The size of the preview, as "widthxheight", e.g. "1920x1080"; "0x0" when the camera is closed.
 */
public class PreviewResolution implements EachCameraStatusValue {

    public static final String KEY = "preview_resolution";

    private final int mWidth;
    private final int mHeight;

    public PreviewResolution(Rect size) {
        mWidth = size.width();
        mHeight = size.height();
    }

    /**
     * @return the status while the camera is closed
     */
    public static PreviewResolution getDefault() {
        return new PreviewResolution(new Rect());
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mWidth + "x" + mHeight);
    }
}
