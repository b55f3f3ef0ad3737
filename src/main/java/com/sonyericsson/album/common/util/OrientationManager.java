package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Brings the UI up when the user turns the device to another side, so that the controls are at
 * hand in the new orientation.
 */
public class OrientationManager {

    /**
     * How the UI is shown.
     */
    public interface ShowUiStrategy {
        void showUi();

        boolean isUiShowing();
    }

    private static final int UNKNOWN_SIDE = -1;

    private final ShowUiStrategy mStrategy;

    private final OrientationEventListener mListener;

    private int mSide = UNKNOWN_SIDE;

    public OrientationManager(Activity activity, ShowUiStrategy strategy) {
        mStrategy = strategy;
        mListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // One of the four sides, each 90 degrees wide around its axis.
                int side = ((orientation + 45) / 90) % 4;
                if (mSide != UNKNOWN_SIDE && side != mSide && !mStrategy.isUiShowing()) {
                    mStrategy.showUi();
                }
                mSide = side;
            }
        };
    }

    public void enable() {
        if (mListener.canDetectOrientation()) {
            mListener.enable();
        }
    }

    public void disable() {
        mListener.disable();
        mSide = UNKNOWN_SIDE;
    }
}
