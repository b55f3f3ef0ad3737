/*
 * Shows a flash-skip feedback and hides it FEEDBACK_DURATION milliseconds later through a
 * main-thread handler. showFlashFeedback sets the icon and text, makes the layout visible, tells
 * the listener, and reposts one shared hide runnable, so a further skip within the second restarts
 * the timer. The listener hears of a type change only when the direction differs from the last one
 * shown; mType starts null, so the first feedback always reports its type. Any of the three views
 * may be null and is then skipped.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.video.R;

/**
 * The short feedback over the video after a flash skip: an icon and the seconds skipped.
 */
class FeedbackController {

    /** How long a feedback shows. */
    private static final int FEEDBACK_DURATION = 1000;

    /**
     * The kinds of feedback.
     */
    enum FeedbackType {
        FlashBackwardFeedback,
        FlashForwardFeedback,
    }

    /**
     * Told as feedback shows and hides.
     */
    interface IFeedbackControllerListener {
        void onHideFeedback();

        void onShowFeedback();

        void onChangeFeedbackType(FeedbackType type);
    }

    private final Context mContext;
    private final View mLayout;
    private final TextView mText;
    private final ImageView mIcon;
    private final IFeedbackControllerListener mListener;
    /**
     * Bound to the main looper, so the hide runs on the UI thread whichever thread built the
     * controller.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private FeedbackType mType;

    /**
     * A single instance, so removeCallbacks in both methods can cancel a pending hide.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideFeedback();
        }
    };

    FeedbackController(Context context, View layout, TextView text, ImageView icon,
            IFeedbackControllerListener listener) {
        mContext = context;
        mLayout = layout;
        mText = text;
        mIcon = icon;
        mListener = listener;
    }

    /**
     * @param seconds the seconds skipped.
     * @param isBackward true for a skip backward.
     */
    void showFlashFeedback(int seconds, boolean isBackward) {
        FeedbackType type = isBackward
                ? FeedbackType.FlashBackwardFeedback : FeedbackType.FlashForwardFeedback;
        if (type != mType) {
            mType = type;
            mListener.onChangeFeedbackType(type);
        }
        if (mIcon != null) {
            mIcon.setImageResource(isBackward
                    ? R.drawable.mvp_flash_backward_icn : R.drawable.mvp_flash_forward_icn);
        }
        if (mText != null) {
            // The string resource takes the seconds as its format argument.
            mText.setText(mContext.getString(isBackward
                    ? R.string.mvp_flash_backward_seconds_txt
                    : R.string.mvp_flash_forward_seconds_txt, seconds));
        }
        if (mLayout != null) {
            mLayout.setVisibility(View.VISIBLE);
        }
        mListener.onShowFeedback();
        // Removing before posting keeps at most one hide pending; for example, skips at 0 ms and
        // 600 ms hide the feedback at 1600 ms, not at 1000 ms.
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, FEEDBACK_DURATION);
    }

    void hideFeedback() {
        mHandler.removeCallbacks(mHideRunnable);
        // The visibility check keeps the listener from hearing of a hide when nothing was showing,
        // as on a second call.
        if (mLayout != null && mLayout.getVisibility() == View.VISIBLE) {
            mLayout.setVisibility(View.GONE);
            mListener.onHideFeedback();
        }
    }
}
