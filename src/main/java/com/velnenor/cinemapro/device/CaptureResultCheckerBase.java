package com.velnenor.cinemapro.device;

import android.os.Handler;

/**
 * Base of the checkers that look at each capture result and report what they find on a handler.
 */
public abstract class CaptureResultCheckerBase {

    /**
     * The handler the checker posts its notifications to.
     */
    protected final Handler mHandler;

    /**
     * Constructs the checker.
     *
     * @param handler {@link Handler} posting an event
     */
    protected CaptureResultCheckerBase(Handler handler) {
        mHandler = handler;
    }

    /**
     * Checks the latest capture result. Runs on the thread that delivers capture results, so a
     * notification is posted to {@link #mHandler} rather than made here.
     *
     * @param holder the holder of the latest capture result
     */
    public abstract void check(CaptureResultHolder holder);
}
