/*
 * Runs a subclass's doInBackground on whatever thread calls run, and forwards status and progress
 * to one observer on the main looper. publishProgress records progress and max on the main thread.
 * run reports RUNNING before the work and FINISHED after it, then drops the observer. An observer
 * registered late is told the current state at once and is kept only while the task has not
 * finished.
 */
package com.velnenor.album.cinema.ui.action;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressActionTask implements Runnable {

    private int mProgress;

    private int mMax;

    private ProgressObserver mProgressObserver;

    private Status mStatus = Status.PENDING;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract void doInBackground();

    /**
     * values[0] is the progress and values[1] the max, so callers must pass at least two values.
     */
    protected void publishProgress(final Integer... values) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress = values[0];
                mMax = values[1];
                if (mProgressObserver != null) {
                    mProgressObserver.onProgress(Status.RUNNING, mProgress, mMax);
                }
            }
        });
    }

    @Override
    public void run() {
        mStatus = Status.RUNNING;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressObserver != null) {
                    mProgressObserver.onProgress(Status.RUNNING, mProgress, mMax);
                }
            }
        });
        doInBackground();
        mStatus = Status.FINISHED;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressObserver != null) {
                    mProgressObserver.onProgress(Status.FINISHED, mProgress, mMax);
                    // Clearing the observer after FINISHED means it is called at most once with
                    // that status.
                    mProgressObserver = null;
                }
            }
        });
    }

    public void registerProgressObserver(ProgressObserver progressObserver) {
        // The observer is called right away on the registering thread with the last recorded
        // progress, which may still be 0 of 0.
        final Status status = getStatus();
        if (progressObserver != null) {
            progressObserver.onProgress(status, mProgress, mMax);
        }
        if (status != Status.FINISHED) {
            mProgressObserver = progressObserver;
        }
    }

    public void unregisterProgressObserver() {
        mProgressObserver = null;
    }

    private void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    private final Status getStatus() {
        return mStatus;
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    public interface ProgressObserver {

        void onProgress(Status status, int progress, int max);
    }
}
