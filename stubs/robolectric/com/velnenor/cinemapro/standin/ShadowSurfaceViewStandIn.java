/*
 * Stand-in for the display's surface compositor behind a SurfaceView, under Robolectric, so the
 * camera preview has a surface to draw into. Robolectric's ShadowSurfaceView gives a holder
 * without a surface and never calls its callbacks. Here the holder has a real, valid Surface:
 * once the view is attached to a window the surface is created (surfaceCreated, then
 * surfaceChanged with its size), and a fixed size set later changes it again, as a device's
 * SurfaceView does after its layout pass. Under Robolectric's native graphics, where a surface
 * on a SurfaceTexture has no buffer queue and is not valid, the surface is that of an image
 * reader's queue.
 *
 * What the surface shows: the camera's frames do not reach it under Robolectric, so it shows a
 * plain grey frame of its size, which ShadowPixelCopyStandIn
 * copies when the app asks PixelCopy for the surface's content.
 */
package com.velnenor.cinemapro.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewStandIn extends ShadowSurfaceView {

    /** The colour of the frame the surface shows. */
    private static final int FRAME_COLOR = 0xFF808080;

    /** The holders of the stand-in's surfaces, by surface. */
    private static final Map<Surface, StandInSurfaceHolder> HOLDERS =
            Collections.synchronizedMap(new WeakHashMap<Surface, StandInSurfaceHolder>());

    private final StandInSurfaceHolder mHolder = new StandInSurfaceHolder();

    /**
     * The frame a SurfaceView's surface shows now, at the surface's size, or null when the
     * surface is not one of a SurfaceView or has no size yet.
     */
    static Bitmap frameOf(Surface surface) {
        StandInSurfaceHolder holder = HOLDERS.get(surface);
        return holder == null ? null : holder.frame();
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        // The surface comes after the view's first layout, not inside the attach call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mHolder.create(realView.getWidth(), realView.getHeight());
            }
        });
    }

    private static final class StandInSurfaceHolder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private ImageReader mImageReader;
        private final Surface mSurface = newSurface();
        private boolean mCreated = false;
        private int mFixedWidth = 0;
        private int mFixedHeight = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mFormat = PixelFormat.OPAQUE;

        StandInSurfaceHolder() {
            HOLDERS.put(mSurface, this);
        }

        synchronized Bitmap frame() {
            if (!mCreated || mWidth <= 0 || mHeight <= 0) {
                return null;
            }
            Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            frame.eraseColor(FRAME_COLOR);
            return frame;
        }

        private Surface newSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            if (!surface.isValid()) {
                mImageReader = ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2);
                surface = mImageReader.getSurface();
            }
            return surface;
        }

        void create(int viewWidth, int viewHeight) {
            if (mCreated) {
                return;
            }
            mCreated = true;
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.surfaceCreated(this);
            }
            if (mFixedWidth > 0 && mFixedHeight > 0) {
                change(mFixedWidth, mFixedHeight);
            } else {
                change(viewWidth, viewHeight);
            }
        }

        private void change(int width, int height) {
            synchronized (this) {
                mWidth = width;
                mHeight = height;
            }
            ShadowSurfaceUtilsStandIn.setSurfaceSize(mSurface, width, height);
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.surfaceChanged(this, mFormat, width, height);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            mFixedWidth = width;
            mFixedHeight = height;
            if (mCreated && (width != mWidth || height != mHeight)) {
                change(width, height);
            }
        }

        @Override
        public void setSizeFromLayout() {
            mFixedWidth = 0;
            mFixedHeight = 0;
        }

        @Override
        public void setFormat(int format) {
            mFormat = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, mWidth, mHeight);
        }

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }
}
