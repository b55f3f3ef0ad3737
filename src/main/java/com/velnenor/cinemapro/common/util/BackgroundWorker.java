package com.velnenor.cinemapro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread of its own with a handler to post work to. quit lets the posted work finish and waits
 * for the thread to end.
 */
public class BackgroundWorker {

    private final HandlerThread mThread;
    private final Handler mHandler;

    public BackgroundWorker(Context context, String name) {
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void quit() throws InterruptedException {
        mThread.quitSafely();
        mThread.join();
    }
}
