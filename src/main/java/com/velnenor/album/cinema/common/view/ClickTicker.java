/*
 * Debounces clicks app-wide with one static flag that a main-looper message clears.
 */
package com.velnenor.album.cinema.common.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Disallows consecutive clicks for given miliseconds.
 */
public class ClickTicker {
    private static final long RATIO = 500;
    private static boolean sDisallow;

    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sDisallow = false;
        }
    };

    /**
     * Checks consecutive click.
     * @return Whether consecutive click is disallowed.
     */
    public static boolean tick() {
        // Example: a tick at 0 ms returns false and schedules the reset, a tick at 200 ms returns
        // true, and after 500 ms the flag clears.
        boolean disallow = sDisallow;
        if (!disallow) {
            sDisallow = true;
            sHandler.sendEmptyMessageDelayed(0, RATIO);
        }
        return disallow;
    }

}
