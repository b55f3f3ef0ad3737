/*
 * Reports turns of the screen by watching the default display's rotation through the display
 * manager. The constructor stores the starting rotation and registers a display listener on the
 * main looper, so events arrive on the main thread. Each event rereads the rotation and, when it
 * differs from the stored one, stores it before calling the listener. The listener can be set or
 * cleared at any time, and destroy unregisters and clears it.
 */
package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

/**
 * Tells when the display turns between landscape and seascape (or portrait and upside down):
 * such a turn changes no configuration, but moves the navigation bar to the other side.
 */
public class ScapeModeHelper {

    /**
     * Told of the turn.
     */
    public interface ScapeModeChangeListener {
        void onScapeModeChanged();
    }

    private final Activity mActivity;

    private final DisplayManager mDisplayManager;

    private ScapeModeChangeListener mListener;

    private int mRotation;

    private final DisplayManager.DisplayListener mDisplayListener =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    // Events for any display id lead here, but only the activity's default display
                    // is read, so changes elsewhere with no rotation here call nothing.
                    int rotation = getRotation();
                    if (rotation != mRotation) {
                        mRotation = rotation;
                        if (mListener != null) {
                            mListener.onScapeModeChanged();
                        }
                    }
                }
            };

    public ScapeModeHelper(Activity activity) {
        mActivity = activity;
        mDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        mRotation = getRotation();
        mDisplayManager.registerDisplayListener(mDisplayListener,
                new Handler(Looper.getMainLooper()));
    }

    private int getRotation() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        // With no display the rotation counts as 0.
        return display != null ? display.getRotation() : 0;
    }

    /**
     * @param listener the listener, or null to stop telling.
     */
    public void setScapeModeChangeListener(ScapeModeChangeListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        mListener = null;
    }
}
