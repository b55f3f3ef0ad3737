package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.OrientationEventListener;

/**
 * Manual rotation: turns the screen to the other orientation on request and holds it there, until
 * the user turns the device to that orientation with auto-rotate on; then the screen follows the
 * device again.
 */
class ScreenRotateController {

    private final Activity mActivity;

    private final int mInitialRequestedOrientation;

    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    private OrientationEventListener mListener;

    ScreenRotateController(Activity activity) {
        mActivity = activity;
        mInitialRequestedOrientation = activity.getRequestedOrientation();
    }

    /**
     * @param orientation the current Configuration orientation.
     */
    void setOrientationDegree(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Turns the screen to the orientation it is not in, and holds it.
     */
    void requestOrientation() {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    boolean isAutoRotate() {
        return Settings.System.getInt(mActivity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Waits for the device to be turned to the held orientation, then lets the screen follow it.
     */
    void startOnOrientationEventListener() {
        stopOnOrientationEventListener();
        mListener = new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int degree) {
                if (degree == ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean deviceLandscape = (degree > 45 && degree < 135)
                        || (degree > 225 && degree < 315);
                boolean screenLandscape = mOrientation == Configuration.ORIENTATION_LANDSCAPE;
                if (deviceLandscape == screenLandscape) {
                    mActivity.setRequestedOrientation(mInitialRequestedOrientation);
                    stopOnOrientationEventListener();
                }
            }
        };
        if (mListener.canDetectOrientation()) {
            mListener.enable();
        }
    }

    void stopOnOrientationEventListener() {
        if (mListener != null) {
            mListener.disable();
            mListener = null;
        }
    }

    void destroy() {
        stopOnOrientationEventListener();
    }
}
