package com.sonyericsson.album.video.common;

import android.os.SystemClock;

/**
 * Logs the time from the start of a measure to the points of the player's launch.
 */
public final class VideoPerformanceReporter {

    /**
     * The points of the launch.
     */
    public enum Trace {
        ACTIVITY_ON_CREATE,
    }

    private static long sStartTime;

    private VideoPerformanceReporter() {
    }

    public static void startMeasure() {
        sStartTime = SystemClock.elapsedRealtime();
    }

    public static void printElapsedTime(Trace trace) {
        Logger.d(trace + ": " + (SystemClock.elapsedRealtime() - sStartTime) + " ms");
    }
}
