/*
 * Makes a preview thumbnail by copying the pixels of a display Surface on a private background
 * thread. initialize() starts the thread once, and setSurface() picks the source.
 * createThumbnail() queues a task that holds that surface and asks PixelCopy to fill a bitmap.
 * When the copy ends, the possibly rotated bitmap, or null, goes to the caller's callback on that
 * same worker thread. initialize() must come before createThumbnail(), because the handler is null
 * until then and again after release().
 */
package com.velnenor.cinemapro.device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Class to create thumbnail from displayed surface
 */
class SurfaceCapture {
    private static final String WORKER_THREAD_NAME = "SurfaceCapture";
    private static final int WORKER_THREAD_PRIORITY = android.os.Process.THREAD_PRIORITY_BACKGROUND;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Surface mSurface;

    /**
     * Callback interface for receiving the result of PixelCopy
     */
    public interface ResultCallback {
        /**
         * Called on receiving a newly captured preview surface.
         * @param thumbnail thumbnail image
         */
        void onPreviewThumbnailCreated(Bitmap thumbnail);
    }

    void initialize() {
        // A second call keeps the running thread instead of starting another.
        if (null != mHandlerThread) {
            return;
        }

        mHandlerThread = new HandlerThread(WORKER_THREAD_NAME, WORKER_THREAD_PRIORITY);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    void release() {
        if (null != mHandlerThread) {
            // Quitting the looper drops tasks still queued, so their callbacks are never called.
            mHandlerThread.quit();
            mHandlerThread = null;
            mHandler = null;
        }
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void createThumbnail(int orientation, Rect rect, ResultCallback callback) {
        // The surface is read now, so a later setSurface() does not change a task already queued.
        mHandler.post(new CaptureTask(orientation, mSurface, rect, callback));
    }

    private class CaptureTask implements Runnable, PixelCopy.OnPixelCopyFinishedListener {
        private int mSensorOrientation;
        private Rect mSurfaceRect;
        private ResultCallback mCallback;
        private Bitmap mCopiedBitmap;
        private Surface mSurface;

        private CaptureTask(int orientation, Surface surface, Rect rect, ResultCallback callback) {
            mSensorOrientation = orientation;
            mSurface = surface;
            mSurfaceRect = rect;
            mCallback = callback;
        }

        @Override
        public void run() {
            // Width and height are swapped: a 1920x1080 rect gives a bitmap 1080 wide and 1920
            // tall, and PixelCopy scales the surface contents to fit it.
            mCopiedBitmap = Bitmap.createBitmap(mSurfaceRect.height(),
                    mSurfaceRect.width(), Bitmap.Config.ARGB_8888);
            // when surface is missing or no longer valid, report no thumbnail
            if (mSurface == null || !mSurface.isValid()) {
                CamLog.d("PixelCopy source Surface is not valid");
                if (null != mCallback) {
                    mCallback.onPreviewThumbnailCreated(null);
                }
                return;
            }
            // Passing mHandler makes onPixelCopyFinished run on the worker thread, after run() has
            // returned.
            PixelCopy.request(mSurface, mCopiedBitmap, this, mHandler);
        }

        @Override
        public void onPixelCopyFinished(int copyResult) {
            if (null == mCallback) {
                return;
            }

            final Bitmap bitmap;
            if (PixelCopy.SUCCESS != copyResult || null == mCopiedBitmap) {
                CamLog.d("Error in PixelCopy: " + copyResult);
                bitmap = null;
            } else {
                Matrix matrix = new Matrix();
                // Only for orientation 2, a -90 degree rotation turns a 1080x1920 copy back into
                // 1920x1080; other values leave the copy's shape as it is.
                if (2 == mSensorOrientation) {
                    // rotate the copied image for this sensor orientation
                    matrix.postRotate(-90);
                }
                // Passing true as the filter flag smooths the pixels when the matrix rotates them.
                bitmap = Bitmap.createBitmap(
                                mCopiedBitmap,
                                0,
                                0,
                                mCopiedBitmap.getWidth(),
                                mCopiedBitmap.getHeight(),
                                matrix,
                                true);
            }
            // A failed copy reaches the callback as null, the same as an invalid surface.
            mCallback.onPreviewThumbnailCreated(bitmap);
        }
    }
}
