package com.sonyericsson.cameracommon.device;

import android.graphics.Rect;

import java.util.List;

/**
 * Platform choices shared by the camera apps.
 */
public class CommonPlatformDependencyResolver {

    /**
     * Aspect ratios closer than this count as the same.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;

    private CommonPlatformDependencyResolver() {
    }

    /**
     * Chooses the preview size for a video size: the largest supported preview size with the
     * aspect ratio of the video that fits within the given active area.
     *
     * @param videoSize the video size
     * @param fullActiveArraySize the largest area a preview may take
     * @param supportedPreviewSizes the preview sizes the camera supports
     * @return the preview size, or null when none has the video's aspect ratio and fits
     */
    public static Rect getOptimalVideoPreviewRect(Rect videoSize, Rect fullActiveArraySize,
            List<Rect> supportedPreviewSizes) {
        if (videoSize == null || videoSize.height() == 0 || supportedPreviewSizes == null) {
            return null;
        }
        float videoAspect = (float) videoSize.width() / videoSize.height();
        Rect optimal = null;
        for (Rect size : supportedPreviewSizes) {
            if (size.height() == 0) {
                continue;
            }
            float aspect = (float) size.width() / size.height();
            if (Math.abs(aspect - videoAspect) > ASPECT_RATIO_TOLERANCE) {
                continue;
            }
            if (fullActiveArraySize != null && (size.width() > fullActiveArraySize.width()
                    || size.height() > fullActiveArraySize.height())) {
                continue;
            }
            if (optimal == null || size.width() * size.height()
                    > optimal.width() * optimal.height()) {
                optimal = size;
            }
        }
        return optimal == null ? null : new Rect(optimal);
    }
}
