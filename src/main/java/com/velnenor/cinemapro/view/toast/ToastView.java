package com.velnenor.cinemapro.view.toast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.cinemapro.R;

/**
 * The view to show the toast.
 */
public class ToastView extends LinearLayout {
    /**
     * Applies to every MessageType whose timeout flag is true, not only the custom white balance
     * results.
     */
    private static final int CUSTOM_WB_RESULT_TOAST_HIDE_DURATION_MILLIS = 4000;
    /**
     * Bound to the main looper, so the delayed hide always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mHideToastTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * The type of the message.
     */
    public enum MessageType {
        // If the value of {@code mIsTimeout} is true, the toast is hidden after showing for a few
        // seconds automatically.
        AUTO_POWER_OFF_TIMER(R.string.cinema_rec_hint_apo_txt, false),
        CUSTOM_WB_SUCCESS(R.string.cinema_rec_wb_custom_complete_txt, true),
        CUSTOM_WB_FAILED(R.string.cinema_rec_wb_custom_fail_txt, true),
        PROPER_EXPOSURE_GAP_TOO_DARK(
                R.string.cinema_rec_error_toast_metered_manual_dark_txt, true),
        PROPER_EXPOSURE_GAP_TOO_BRIGHT(
                R.string.cinema_rec_error_toast_metered_manual_bright_txt, true);

        private final int mTextId;
        private final boolean mIsTimeout;

        MessageType(int textId, boolean isTimeout) {
            mTextId = textId;
            mIsTimeout = isTimeout;
        }

        public int getTextId() {
            return mTextId;
        }

        public boolean getIsTimeout() {
            return mIsTimeout;
        }
    }

    /**
     * Inflates the toast view in the {@link Activity}.
     * The toast view is represented by {@link ToastView}.
     */
    public static ToastView inflate(Activity activity) {
        // Use ViewStub to delay the inflation.
        ViewStub viewStub = (ViewStub) activity.findViewById(R.id.toast);
        return (ToastView) viewStub.inflate();
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a {@code ToastView}.
     *
     * @param type The value of {@link ToastView.MessageType}
     */
    public void show(MessageType type) {
        // Drops a hide still pending from an earlier show, so it cannot cut the new message short;
        // a type without timeout stays visible until hide() is called.
        mHandler.removeCallbacks(mHideToastTask);
        setMessageType(type);
        if (type.getIsTimeout()) {
            mHandler.postDelayed(mHideToastTask, CUSTOM_WB_RESULT_TOAST_HIDE_DURATION_MILLIS);
        }
        setVisibility(VISIBLE);
    }

    /**
     * Hides a {@code ToastView}.
     */
    public void hide() {
        setVisibility(GONE);
        // Cancels any pending auto-hide, so it cannot fire after a later show() with a type that
        // should stay up.
        mHandler.removeCallbacks(mHideToastTask);
    }

    private void setMessageType(MessageType type) {
        TextView view = (TextView) findViewById(R.id.toast_message);
        view.setText(type.getTextId());
    }
}
