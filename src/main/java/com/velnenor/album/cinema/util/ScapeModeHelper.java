/*
 * Tracks the rotation of an activity's display and tells one listener when it changes. The
 * constructor records the current rotation and registers a DisplayManager listener on the main
 * looper, so callbacks and the stored value change on the main thread. destroy must be called to
 * unregister the listener, which holds the activity.
 */
package com.velnenor.album.cinema.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

public class ScapeModeHelper {

    private final Activity mActivity;

    private final DisplayManager mDisplayManager;

    private ScapeModeChangeListener mScapeModeChangeListener;

    /**
     * Last seen rotation value, updated on every display change even when no listener is set.
     */
    private int mDisplayOrientation;

    public ScapeModeHelper(Activity activity) {
        mActivity = activity;
        mDisplayOrientation = activity.getDisplay().getRotation();
        mDisplayManager = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
    }

    public void setScapeModeChangeListener(ScapeModeChangeListener scapeModeChangeListener) {
        mScapeModeChangeListener = scapeModeChangeListener;
    }

    public void destroy() {
        mScapeModeChangeListener = null;
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
    }

    public int getCurrentDisplayOrientation() {
        return mDisplayOrientation;
    }

    private final DisplayManager.DisplayListener mDisplayListener
            = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
            // A change on any display ID triggers a fresh read of this activity's display
            // rotation. The listener fires only when the value differs, such as 0 to 1, or 1 to 3
            // for a half turn.
            final int newRotation = mActivity.getDisplay().getRotation();
            final boolean hasOrientationChanged = mDisplayOrientation != newRotation;
            mDisplayOrientation = newRotation;
            if (hasOrientationChanged) {
                if (mScapeModeChangeListener != null) {
                    mScapeModeChangeListener.onScapeModeChanged();
                }
            }
        }
    };

    public interface ScapeModeChangeListener {
        void onScapeModeChanged();
    }
}
