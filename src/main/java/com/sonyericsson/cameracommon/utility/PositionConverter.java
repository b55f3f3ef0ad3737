package com.sonyericsson.cameracommon.utility;

import android.graphics.Rect;

/**
 * Converts positions on the viewfinder into the camera sensor's active-array coordinates, which
 * focus and metering regions use.
 * <p>
 * The viewfinder surface shows the whole preview, scaled to the surface. The preview is the
 * largest centred part of the active array with the preview's aspect ratio.
 */
public class PositionConverter {

    private static final PositionConverter sInstance = new PositionConverter();

    private boolean mIsMirrored;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private Rect mActiveArray;

    private PositionConverter() {
    }

    public static PositionConverter getInstance() {
        return sInstance;
    }

    /**
     * @param isMirrored true when the preview is shown mirrored, as from a front camera
     * @param surfaceRect the viewfinder surface on the screen
     * @param previewRect the preview size
     * @param activeArray the sensor's active array, or null when not known
     */
    public synchronized void init(boolean isMirrored, Rect surfaceRect, Rect previewRect,
            Rect activeArray) {
        mIsMirrored = isMirrored;
        mSurfaceWidth = surfaceRect.width();
        mSurfaceHeight = surfaceRect.height();
        mPreviewWidth = previewRect.width();
        mPreviewHeight = previewRect.height();
        mActiveArray = activeArray != null ? new Rect(activeArray) : null;
    }

    public synchronized void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public synchronized void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * @param viewRect a rectangle in viewfinder surface coordinates
     * @return the same area in active-array coordinates, kept inside the active array; the
     *         given rect itself while the sizes are not known
     */
    public synchronized Rect convertFromViewToActiveArray(Rect viewRect) {
        if (mActiveArray == null || mSurfaceWidth <= 0 || mSurfaceHeight <= 0
                || mPreviewWidth <= 0 || mPreviewHeight <= 0) {
            return new Rect(viewRect);
        }
        Rect crop = getPreviewCrop();
        float left = (float) viewRect.left / mSurfaceWidth;
        float right = (float) viewRect.right / mSurfaceWidth;
        if (mIsMirrored) {
            float mirroredLeft = 1f - right;
            right = 1f - left;
            left = mirroredLeft;
        }
        float top = (float) viewRect.top / mSurfaceHeight;
        float bottom = (float) viewRect.bottom / mSurfaceHeight;
        Rect result = new Rect(
                crop.left + Math.round(left * crop.width()),
                crop.top + Math.round(top * crop.height()),
                crop.left + Math.round(right * crop.width()),
                crop.top + Math.round(bottom * crop.height()));
        if (!result.intersect(mActiveArray)) {
            result.set(mActiveArray.centerX(), mActiveArray.centerY(),
                    mActiveArray.centerX(), mActiveArray.centerY());
        }
        return result;
    }

    /**
     * The part of the active array the preview shows: for example a 16:9 preview of a 4:3 array
     * of 4000x3000 is 4000x2250 at top 375.
     */
    private Rect getPreviewCrop() {
        int arrayWidth = mActiveArray.width();
        int arrayHeight = mActiveArray.height();
        long previewW = mPreviewWidth;
        long previewH = mPreviewHeight;
        int cropWidth = arrayWidth;
        int cropHeight = arrayHeight;
        if (arrayWidth * previewH > arrayHeight * previewW) {
            cropWidth = (int) (arrayHeight * previewW / previewH);
        } else {
            cropHeight = (int) (arrayWidth * previewH / previewW);
        }
        int left = mActiveArray.left + (arrayWidth - cropWidth) / 2;
        int top = mActiveArray.top + (arrayHeight - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }
}
