/*
 * Notifies the listener about every 66 ms on the main looper until it is stopped; start() posts
 * the first run at once, and each run() re-posts itself.
 */
package com.velnenor.cinemapro.controller;

import android.os.Handler;
import android.os.Looper;

/**
 * Update display control and notify to listener.
 */
public class UpdateDisplayController implements Runnable {

    private static final int UPDATE_DURATION = 66;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface UpdateDisplayControlListener {
        void onNotifyUpdateDisplay();
    }

    private UpdateDisplayControlListener mListener;

    public UpdateDisplayController(UpdateDisplayControlListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        if (mListener != null) {
            mListener.onNotifyUpdateDisplay();
        }
        mHandler.postDelayed(this, UPDATE_DURATION);
    }

    public void start() {
        mHandler.post(this);
    }

    public void stop() {
        // Removes every pending post of this runnable, so a loop started twice ends as well.
        mHandler.removeCallbacks(this);
    }
}
