/*
 * Wraps a SurfaceView so the camera draws into its holder's surface, and passes the holder's
 * create, change and destroy events on to the lifecycle callback. onCreate must come first: before
 * it and after onDestroy, each method that touches the view does nothing or returns null or false.
 * The surface size is recorded both by setFixedSurfaceSize and by each surfaceChanged, and the
 * later of the two wins.
 */
package com.velnenor.cameracommon.evf;

import android.content.Context;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * A viewfinder on a {@link SurfaceView}, whose holder surface the camera draws into.
 */
class SurfaceViewEvf implements Evf, SurfaceHolder.Callback {

    private SurfaceView mSurfaceView;
    private LifeCycleCallback mCallback;
    private Size mSurfaceSize;

    SurfaceViewEvf() {
    }

    @Override
    public void setLifeCycleCallback(LifeCycleCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Context context) {
        mSurfaceView = new SurfaceView(context);
        // Registering as holder callback is what routes surface events through surfaceCreated,
        // surfaceChanged and surfaceDestroyed to mCallback.
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        // The surface follows the view's window; nothing to do here.
    }

    @Override
    public void onPause() {
        // The surface follows the view's window; nothing to do here.
    }

    @Override
    public void onDestroy() {
        if (mSurfaceView != null) {
            // Unregisters so holder events that come after this no longer reach this object.
            mSurfaceView.getHolder().removeCallback(this);
            mSurfaceView = null;
        }
        mCallback = null;
        mSurfaceSize = null;
    }

    @Override
    public View asView() {
        return mSurfaceView;
    }

    @Override
    public Surface asSurface() {
        return mSurfaceView == null ? null : mSurfaceView.getHolder().getSurface();
    }

    @Override
    public Size getSurfaceSize() {
        return mSurfaceSize;
    }

    @Override
    public void setFixedSurfaceSize(int width, int height) {
        if (mSurfaceView == null) {
            return;
        }
        // The size is reported at once, before surfaceChanged confirms it; a later surfaceChanged
        // overwrites it with the size the holder actually has.
        mSurfaceSize = new Size(width, height);
        mSurfaceView.getHolder().setFixedSize(width, height);
    }

    @Override
    public boolean isShown() {
        return mSurfaceView != null && mSurfaceView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        if (mSurfaceView != null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            mSurfaceView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int width = 0;
        int height = 0;
        // The frame can still be empty when the surface is created, so the callback may get 0 by 0
        // here and the real size only in surfaceChanged.
        if (holder.getSurfaceFrame() != null) {
            width = holder.getSurfaceFrame().width();
            height = holder.getSurfaceFrame().height();
        }
        if (mCallback != null) {
            mCallback.onEvfInitialized(this, width, height);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing clears this in surfaceDestroyed, so getSurfaceSize keeps returning the last size
        // after the surface has gone.
        mSurfaceSize = new Size(width, height);
        if (mCallback != null) {
            mCallback.onEvfSizeChanged(this, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCallback != null) {
            mCallback.onEvfFinalized(this);
        }
    }
}
