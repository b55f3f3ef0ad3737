package com.sonyericsson.album.video.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the step that must be done before a player is created, and reports it on the main thread.
 * The player needs nothing done beforehand, so the step succeeds once the views that started it
 * are set up. A step cancelled before it reports, as when the state is saved, can be started
 * again.
 */
class PreProcessTaskManager {

    private static final String BUNDLE_KEY_CANCELED = "pre_process_canceled";

    /**
     * Told when the step is done.
     */
    interface PreProcessTaskCallback {
        /**
         * @param success false when the player must not be created.
         */
        void done(boolean success);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mPending;

    private boolean mWasCanceled;

    void start(final PreProcessTaskCallback callback) {
        mWasCanceled = false;
        mPending = new Runnable() {
            @Override
            public void run() {
                mPending = null;
                callback.done(true);
            }
        };
        mHandler.post(mPending);
    }

    /**
     * Cancels a step that has not reported yet; {@link #wasCanceled()} then tells so.
     */
    void cancel() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
            mWasCanceled = true;
        }
    }

    void saveState(Bundle outState) {
        outState.putBoolean(BUNDLE_KEY_CANCELED, mWasCanceled);
    }

    boolean wasCanceled() {
        return mWasCanceled;
    }

    /**
     * Drops a pending step and forgets a cancelled one.
     */
    void clear() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
        mWasCanceled = false;
    }
}
