package com.velnenor.cinemapro.common.util;

import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performance markers: begin and end bracket a step (a trace section and a log line with its
 * duration), transit marks a moment.
 */
public enum PerfLog {
    ACTIVITY_ON_CREATE,
    ACTIVITY_ON_DESTROY,
    ACTIVITY_ON_PAUSE,
    ACTIVITY_ON_RESUME,
    ACTIVITY_ON_STOP,
    APPLICATION_ON_CREATE,
    DCF_PATH_BUILDER_SCAN,
    HANDLE_CAMERA_OPEN,
    HANDLE_CAMERA_OPENED,
    HANDLE_INITIALIZE,
    LOAD_USER_SETTING_CURRENT,
    ON_CONFIGURED,
    ON_OPENED,
    OPEN_CAMERA,
    RECORDING_BUTTON_TAP,
    RESIZE_EVF,
    SET_REPEATING_BURST_REQUEST,
    START_PREVIEW,
    START_REC,
    STATE_RESUME,
    STOP_REC,
    SURFACE_CHANGED,
    SURFACE_CREATED,
    SURFACE_DESTROYED;

    private static final String TAG = "CinemaProPerf";

    /** Cookies of the trace sections; a step begun and left without end keeps its own. */
    private static final AtomicInteger sCookies = new AtomicInteger();

    private volatile long mBeginTime;
    private volatile int mCookie;

    public void begin() {
        mBeginTime = SystemClock.elapsedRealtime();
        mCookie = sCookies.incrementAndGet();
        Trace.beginAsyncSection(name(), mCookie);
        Log.d(TAG, name() + " begin");
    }

    public void end() {
        Trace.endAsyncSection(name(), mCookie);
        Log.d(TAG, name() + " end: " + (SystemClock.elapsedRealtime() - mBeginTime) + " ms");
    }

    public void transit() {
        Log.d(TAG, name() + " at " + SystemClock.elapsedRealtime() + " ms");
    }
}
