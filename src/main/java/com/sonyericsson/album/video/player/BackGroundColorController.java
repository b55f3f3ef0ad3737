package com.sonyericsson.album.video.player;

import android.graphics.Color;
import android.view.View;

/**
 * The colour behind the video. The controllers ask for a dimmed backdrop while they show; in the
 * background (screen off) the video is covered with an opaque colour.
 */
class BackGroundColorController {

    /** Backdrop while the controllers show. */
    private static final int CONTROLLER_BACKGROUND = Color.argb(0x66, 0, 0, 0);

    private boolean mIsRequestForController;

    private boolean mIsSetBackground;

    private boolean mIsForced;

    void setRequestedForController(boolean requested, View rootView) {
        mIsRequestForController = requested;
        apply(rootView);
    }

    boolean isRequestForController() {
        return mIsRequestForController;
    }

    boolean isSetBackground() {
        return mIsSetBackground;
    }

    /**
     * @param isBackground true to cover the video, false to show it again.
     */
    void setIsBackground(boolean isBackground, View rootView,
            PlayerViewsController viewsController) {
        mIsSetBackground = isBackground;
        viewsController.setScreenTransparent(!isBackground);
        apply(rootView);
    }

    /**
     * Sets a colour that stays until cleared, as before the player closes on an error.
     */
    void forceSetBackGround(View rootView, boolean force, int color) {
        mIsForced = force;
        rootView.setBackgroundColor(color);
    }

    void clearBackgroundForcibly(View rootView, PlayerViewsController viewsController) {
        mIsForced = false;
        mIsSetBackground = false;
        viewsController.setScreenTransparent(true);
        apply(rootView);
    }

    private void apply(View rootView) {
        if (mIsForced || rootView == null) {
            return;
        }
        if (mIsSetBackground) {
            rootView.setBackgroundColor(Color.BLACK);
        } else if (mIsRequestForController) {
            rootView.setBackgroundColor(CONTROLLER_BACKGROUND);
        } else {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
