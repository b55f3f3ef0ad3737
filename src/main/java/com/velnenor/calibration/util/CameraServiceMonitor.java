/*
 * Tracks whether every camera id in a fixed set is available, using CameraManager availability
 * callbacks, and runs a queued task on the UI thread once all of them are. runAfterCameraAvailable
 * stores the task and arms a timeout on the monitor thread's handler. If the timeout fires first,
 * the error runnable is posted to the UI thread instead. When onCameraAvailable finds every
 * tracked camera available, it posts the pending task, then clears it and its timeout. The pending
 * task is guarded by mLock, while the availability map and flag are guarded by the object's own
 * monitor.
 */
package com.velnenor.calibration.util;

import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.velnenor.calibration.ui.SpiritLevelCalibrationActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitor the Camera service.
 */
public class CameraServiceMonitor extends CameraManager.AvailabilityCallback {
    /**
     * Delay between runAfterCameraAvailable and the error runnable being posted, unless every
     * camera becomes available first.
     */
    private static final long TIMEOUT_WAIT_FOR_CAMERA_AVAILABLE_MILLIS = 7000L;
    private final Object mLock = new Object();
    private boolean mIsCameraAvailable = false;
    private Handler mCameraMonitorThreadHandler = null;

    /**
     * Every entry starts false, so nothing runs until each listed id has reported available at
     * least once; an id not in the constructor list is added by its first callback and then counts
     * too.
     */
    private Map<String, Boolean> mCameraAvailableMap = new HashMap<>();

    private Runnable mRunnable = null;
    private Runnable mErrorRunnable = null;
    private CameraAvailableTimeoutTask mCameraAvailableTimeoutTask;
    private Handler mUiThreadHandler = SpiritLevelCalibrationActivity.getUiThreadHandler();

    public CameraServiceMonitor(Handler cameraMonitorThreadHandler, List<String> availableCameraList) {
        mCameraMonitorThreadHandler = cameraMonitorThreadHandler;
        for (String cameraId : availableCameraList) {
            mCameraAvailableMap.put(cameraId, false);
        }
    }

    @Override
    public void onCameraAvailable(String cameraId) {
        super.onCameraAvailable(cameraId);
        setCameraAvailable(cameraId, true);
        // The pending task is read under the lock but posted outside it, so the UI handler is
        // never called while mLock is held.
        Runnable runnable;
        synchronized (mLock) {
            runnable = mRunnable;
        }
        if (runnable != null && isCameraAvailable()) {
            mUiThreadHandler.post(runnable);
            // The identity check keeps a task set by a concurrent runAfterCameraAvailable call,
            // along with its freshly armed timeout, from being cleared here.
            synchronized (mLock) {
                if (mRunnable == runnable) {
                    cancelCameraAvailableTimeoutTask();
                    mRunnable = null;
                }
            }
        }
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        super.onCameraUnavailable(cameraId);
        setCameraAvailable(cameraId, false);
    }

    /**
     * Replaces any pending task and restarts the timeout window from now; it does not run the task
     * even if every camera is already available.
     */
    public void runAfterCameraAvailable(Runnable runnable) {
        synchronized (mLock) {
            mRunnable = runnable;
            requestCameraAvailableTimeoutTask();
        }
    }

    public void cancelRunAfterCameraAvailable() {
        synchronized (mLock) {
            // The task may already be posted to the UI thread but not yet run, so it is also
            // removed from that queue.
            mUiThreadHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        mErrorRunnable = null;
    }

    public void setErrorRunnable(Runnable runnable) {
        mErrorRunnable = runnable;
    }

    /**
     * Recomputes the overall flag after each change: it is true only when every value in the map
     * is true, and true for an empty map.
     */
    private synchronized void setCameraAvailable(String cameraId, boolean isAvailable) {
        mCameraAvailableMap.put(cameraId, isAvailable);
        boolean isCameraAvailable = true;
        for (Boolean available : mCameraAvailableMap.values()) {
            if (available == false) {
                isCameraAvailable = false;
                break;
            }
        }
        if (isCameraAvailable) {
            mIsCameraAvailable = true;
        } else {
            mIsCameraAvailable = false;
        }
    }

    public synchronized boolean isCameraAvailable() {
        return mIsCameraAvailable;
    }

    public void cancelDelayedRunnable() {
        cancelCameraAvailableTimeoutTask();
        cancelRunAfterCameraAvailable();
    }

    private void requestCameraAvailableTimeoutTask() {
        // One task instance is reused, and removing it before postDelayed makes repeated calls
        // restart the window instead of stacking timeouts.
        if (mCameraAvailableTimeoutTask == null) {
            mCameraAvailableTimeoutTask = new CameraAvailableTimeoutTask();
        }
        if (mCameraMonitorThreadHandler != null) {
            mCameraMonitorThreadHandler.removeCallbacks(mCameraAvailableTimeoutTask);
            mCameraMonitorThreadHandler.postDelayed(mCameraAvailableTimeoutTask,
                    TIMEOUT_WAIT_FOR_CAMERA_AVAILABLE_MILLIS);
        }
    }

    private void cancelCameraAvailableTimeoutTask() {
        if (mCameraMonitorThreadHandler != null) {
            mCameraMonitorThreadHandler.removeCallbacks(mCameraAvailableTimeoutTask);
            // Clearing the field makes the next request create a new task; this happens only when
            // a monitor handler exists.
            mCameraAvailableTimeoutTask = null;
        }
    }

    private class CameraAvailableTimeoutTask implements Runnable {
        boolean mIsOpenCloseCompleted = false;

        @Override
        public void run() {
            // Posts whatever error runnable is set when the timeout fires, which is null if none
            // was set or it was cancelled.
            mUiThreadHandler.post(mErrorRunnable);
        }

    }
}
