package com.velnenor.cinemapro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils;
import com.velnenor.cinemapro.research.ResearchUtil;

/**
 * Ends the camera after three minutes without user interaction. Thirty seconds before, its
 * listener is told to warn the user; an interaction after the warning restarts the time and
 * tells the listener so. The debug switch KEY_DEBUG_DISABLE_AUTO_POWER_OFF keeps it off.
 */
public class AutoPowerOffTimer {

    /** Three minutes without user interaction. */
    private static final long AUTO_POWER_OFF_TIME_OUT_MILLIS = 180000;
    /** The warning comes this long before the end. */
    private static final long AUTO_POWER_OFF_WARNING_MILLIS = 30000;
    /**
     * Restarts are taken at most once a second, so a burst of touch events does not reschedule
     * each time.
     */
    private static final long AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS = 1000;

    /**
     * Hears the timer, on the main thread.
     */
    public interface AutoPowerOffListener {
        /** The end is near. */
        void onAutoPowerOffWarning();

        /** The user interacted after the warning; the time runs anew. */
        void onAutoPowerOffTimerRestarted();

        /** The time is up. */
        void onAutoPowerOff();
    }

    private final Context mContext;
    private final AutoPowerOffListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsEnabled = false;
    private boolean mIsWarningShown = false;
    private long mStartTimeMillis = 0;

    private final Runnable mWarningTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AutoPowerOffTimer.this) {
                mIsWarningShown = true;
            }
            // The research event of the warning's end is sent only while this is set.
            ResearchUtil.getInstance().setAutoPowerOffWarning(true);
            mListener.onAutoPowerOffWarning();
        }
    };

    private final Runnable mPowerOffTask = new Runnable() {
        @Override
        public void run() {
            disableAutoPowerOffTimer();
            mListener.onAutoPowerOff();
            ResearchUtil.getInstance().setAutoPowerOffWarning(false);
        }
    };

    public AutoPowerOffTimer(Context context, AutoPowerOffListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Starts the time, from the activity's resume or when the camera is idle again.
     */
    public final synchronized void enableAutoPowerOffTimer() {
        mIsEnabled = !DebugParameterUtils.INSTANCE.isAutoPowerOffDisabled(mContext);
        stopTimer();
        startTimer();
    }

    /**
     * Stops the time, on pause or while recording.
     */
    public final synchronized void disableAutoPowerOffTimer() {
        mIsEnabled = false;
        stopTimer();
    }

    /**
     * Starts the time anew, on a user interaction or recording progress.
     */
    public final void restartAutoPowerOffTimer() {
        boolean wasWarningShown;
        synchronized (this) {
            long now = SystemClock.uptimeMillis();
            if (!mIsEnabled
                    || (now - mStartTimeMillis) < AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS) {
                return;
            }
            wasWarningShown = mIsWarningShown;
            stopTimer();
            startTimer();
        }
        if (wasWarningShown) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAutoPowerOffTimerRestarted();
                    ResearchUtil.getInstance().setAutoPowerOffWarning(false);
                }
            });
        }
    }

    private void startTimer() {
        if (!mIsEnabled) {
            return;
        }
        mStartTimeMillis = SystemClock.uptimeMillis();
        mHandler.postDelayed(mWarningTask,
                AUTO_POWER_OFF_TIME_OUT_MILLIS - AUTO_POWER_OFF_WARNING_MILLIS);
        mHandler.postDelayed(mPowerOffTask, AUTO_POWER_OFF_TIME_OUT_MILLIS);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(mWarningTask);
        mHandler.removeCallbacks(mPowerOffTask);
        mIsWarningShown = false;
    }
}
