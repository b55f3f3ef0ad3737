package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.sonyericsson.album.video.R;

/**
 * Shows and hides the controllers (the controller group and the action bar) and the system
 * navigation, at once or after a delay, and the scale indicator that shows while they are hidden.
 */
class ShowHideController {

    /** How long the controllers stay after showAndDelayedHide. */
    private static final int DEFAULT_DELAY = 3000;

    /**
     * Told as the controllers show and hide.
     */
    interface OnShowHideListener {
        void onShow();

        void onHide();

        void onRequestBackGroundSettings();

        void onRequestBackGroundClear();

        void onHideAnimationEnd();
    }

    private final Activity mActivity;
    private final ActionBarController mActionBarController;
    private final View mControllerGroup;
    private final OnShowHideListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mExtraTargetView;
    private View mExtraReverseTargetView;
    private boolean mIsShowing;
    private boolean mIsHideEnabled = true;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideNow();
        }
    };

    private final Runnable mHideExtraReverseRunnable = new Runnable() {
        @Override
        public void run() {
            if (mExtraReverseTargetView != null) {
                mExtraReverseTargetView.setVisibility(View.GONE);
            }
            mListener.onRequestBackGroundClear();
        }
    };

    private final Runnable mHideNavigationRunnable = new Runnable() {
        @Override
        public void run() {
            setNavigationVisible(false);
        }
    };

    /**
     * @param activity the player activity.
     * @param actionBarController the action bar, shown and hidden with the controllers.
     * @param root the player's root view, which holds the controller group.
     * @param listener told as the controllers show and hide.
     */
    ShowHideController(Activity activity, ActionBarController actionBarController, ViewGroup root,
            OnShowHideListener listener) {
        mActivity = activity;
        mActionBarController = actionBarController;
        mControllerGroup = root.findViewById(R.id.controller_group);
        mListener = listener;
    }

    /**
     * Starts with the controllers hidden.
     */
    void initPlayerModeDisplay() {
        mIsShowing = false;
        setTargetsVisible(false);
    }

    void setExtraTargetView(View view) {
        mExtraTargetView = view;
        if (view != null) {
            view.setVisibility(mIsShowing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void setExtraReverseToggleTargetView(View view) {
        mExtraReverseTargetView = view;
    }

    private void setTargetsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (mControllerGroup != null) {
            mControllerGroup.setVisibility(visibility);
        }
        if (mExtraTargetView != null) {
            mExtraTargetView.setVisibility(visibility);
        }
    }

    /**
     * Shows the controllers until hide is asked.
     */
    void show() {
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.removeCallbacks(mHideNavigationRunnable);
        setTargetsVisible(true);
        mActionBarController.show();
        setNavigationVisible(true);
        if (!mIsShowing) {
            mIsShowing = true;
            mListener.onRequestBackGroundSettings();
            mListener.onShow();
        }
    }

    /**
     * Shows the controllers and hides them after a while.
     */
    void showAndDelayedHide() {
        show();
        hide(DEFAULT_DELAY);
    }

    /**
     * Hides the controllers after the delay, unless hiding is off.
     */
    void hide(int delay) {
        if (!mIsHideEnabled) {
            return;
        }
        mHandler.removeCallbacks(mHideRunnable);
        if (delay <= 0) {
            hideNow();
        } else {
            mHandler.postDelayed(mHideRunnable, delay);
        }
    }

    /**
     * Hides the play controls; the action bar and the controller group go together.
     */
    void hidePlayController(int delay) {
        hide(delay);
    }

    private void hideNow() {
        if (!mIsHideEnabled) {
            return;
        }
        setTargetsVisible(false);
        mActionBarController.hide();
        setNavigationVisible(false);
        if (mIsShowing) {
            mIsShowing = false;
            mListener.onHide();
            mListener.onRequestBackGroundClear();
            mListener.onHideAnimationEnd();
        }
    }

    boolean isShowing() {
        return mIsShowing;
    }

    /**
     * @param enable false keeps the controllers from hiding, as for an item without picture.
     */
    void enableHide(boolean enable) {
        mIsHideEnabled = enable;
        if (!enable) {
            mHandler.removeCallbacks(mHideRunnable);
        }
    }

    boolean isHideEnabled() {
        return mIsHideEnabled;
    }

    void cancelShowHideRequest() {
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.removeCallbacks(mHideExtraReverseRunnable);
        mHandler.removeCallbacks(mHideNavigationRunnable);
    }

    void hideActionBarWithoutAnimation() {
        mActionBarController.hide();
    }

    void showExtraReverseTargetView() {
        mHandler.removeCallbacks(mHideExtraReverseRunnable);
        if (mExtraReverseTargetView != null) {
            mExtraReverseTargetView.setVisibility(View.VISIBLE);
        }
        mListener.onRequestBackGroundSettings();
    }

    void hideExtraReverseTargetView(int delay) {
        mHandler.removeCallbacks(mHideExtraReverseRunnable);
        if (delay <= 0) {
            mHideExtraReverseRunnable.run();
        } else {
            mHandler.postDelayed(mHideExtraReverseRunnable, delay);
        }
    }

    boolean isShowExtraReverseView() {
        return mExtraReverseTargetView != null
                && mExtraReverseTargetView.getVisibility() == View.VISIBLE;
    }

    void showNavigation() {
        mHandler.removeCallbacks(mHideNavigationRunnable);
        setNavigationVisible(true);
    }

    void hideNavigation(int delay) {
        mHandler.removeCallbacks(mHideNavigationRunnable);
        mHandler.postDelayed(mHideNavigationRunnable, Math.max(0, delay));
    }

    private void setNavigationVisible(boolean visible) {
        WindowInsetsController controller = mActivity.getWindow().getInsetsController();
        if (controller == null) {
            return;
        }
        if (visible) {
            controller.show(WindowInsets.Type.navigationBars());
        } else {
            controller.hide(WindowInsets.Type.navigationBars());
        }
    }
}
