package com.velnenor.cinemapro.device;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Holds the latest capture result of the session, for the result checkers.
 */
public class CaptureResultHolder {

    private TotalCaptureResult mLatest = null;

    /**
     * Stores a new capture result; it replaces the one held before.
     *
     * @param result the completed capture result
     */
    public synchronized void add(TotalCaptureResult result) {
        mLatest = result;
    }

    /**
     * Returns a value of the latest capture result.
     *
     * @param key the result key
     * @param <T> type of the value
     * @return the value, or null when no result is held or the result lacks the key
     */
    public synchronized <T> T getLatestValue(CaptureResult.Key<T> key) {
        if (mLatest == null) {
            return null;
        }
        return mLatest.get(key);
    }

    /**
     * Drops the held result, when the preview stops or the camera closes.
     */
    public synchronized void clear() {
        mLatest = null;
    }

    /**
     * Logs the keys and values of the latest capture result.
     */
    public synchronized void dumpLatest() {
        if (mLatest == null) {
            CamLog.v("CaptureResult: none");
            return;
        }
        StringBuilder sb = new StringBuilder("CaptureResult frame:");
        sb.append(mLatest.getFrameNumber());
        for (CaptureResult.Key<?> key : mLatest.getKeys()) {
            sb.append(' ').append(key.getName()).append('=')
                    .append(CaptureRequestDumper.valueToString(mLatest.get(key)));
        }
        CamLog.v(sb.toString());
    }
}
