package com.sonyericsson.cameracommon.utility;

import android.graphics.Rect;

/**
 * Turns sizes into the orientation of the camera layout. The layout is landscape (see
 * CinemaProActivity#getOrientation), so a size is given with its longer side as its width.
 */
public class LayoutOrientationResolver {

    private static final LayoutOrientationResolver sInstance = new LayoutOrientationResolver();

    private LayoutOrientationResolver() {
    }

    public static LayoutOrientationResolver getInstance() {
        return sInstance;
    }

    /**
     * @param rect a size, for example a preview size of 1080x1920 or 1920x1080
     * @return a new rect at 0,0 in landscape, 1920x1080 for both examples
     */
    public Rect getRectAccordingToLayoutOrientation(Rect rect) {
        int width = rect.width();
        int height = rect.height();
        if (width < height) {
            return new Rect(0, 0, height, width);
        }
        return new Rect(0, 0, width, height);
    }
}
