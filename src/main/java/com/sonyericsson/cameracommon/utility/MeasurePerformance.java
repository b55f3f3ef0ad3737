package com.sonyericsson.cameracommon.utility;

import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Measures how long the steps of the activity's life cycle take and how much memory is in use
 * around them, and logs the results.
 */
public class MeasurePerformance {

    private static final String TAG = "MeasurePerformance";

    /**
     * The steps that are timed.
     */
    public enum PerformanceIds {
        ON_CREATE,
        ON_START,
        ON_RESTART,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY,
    }

    private static final Map<PerformanceIds, Long> sStartTimes =
            new EnumMap<>(PerformanceIds.class);
    private static final Map<PerformanceIds, Long> sDurations = new EnumMap<>(PerformanceIds.class);

    private MeasurePerformance() {
    }

    /**
     * Marks the start or the end of a step.
     *
     * @param id the step
     * @param isStart true at its start, false at its end
     */
    public static synchronized void measureTime(PerformanceIds id, boolean isStart) {
        long now = SystemClock.elapsedRealtime();
        if (isStart) {
            sStartTimes.put(id, now);
        } else {
            Long start = sStartTimes.remove(id);
            if (start != null) {
                sDurations.put(id, now - start);
            }
        }
    }

    /**
     * Logs the memory in use, under a label.
     */
    public static void measureResource(String label) {
        Runtime runtime = Runtime.getRuntime();
        long javaHeapKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        long nativeHeapKb = Debug.getNativeHeapAllocatedSize() / 1024;
        Log.d(TAG, label + ": java heap " + javaHeapKb + " KB, native heap " + nativeHeapKb
                + " KB");
    }

    /**
     * Logs the durations measured since the last output, and forgets them.
     */
    public static synchronized void outResult() {
        for (Map.Entry<PerformanceIds, Long> entry : sDurations.entrySet()) {
            Log.d(TAG, entry.getKey() + ": " + entry.getValue() + " ms");
        }
        sDurations.clear();
    }
}
