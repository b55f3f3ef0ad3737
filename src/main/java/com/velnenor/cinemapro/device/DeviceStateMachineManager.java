/*
 * Creates one DeviceStateMachine per camera session, each with its own HandlerThread as device
 * thread, and tracks the sessions in a list guarded by a lock. A new session is marked pending
 * when the list already holds another session, and that flag travels in the EVENT_INITIALIZE
 * params. A session leaves the list when its state machine reports it invalid through the
 * lifecycle callback, which then passes the report on to the outer callback.
 */
package com.velnenor.cinemapro.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.state.IDeviceStateMachineCallback;

import java.util.LinkedList;

/**
 * DeviceStateMachineManager controls DeviceStateMachine.
 */
class DeviceStateMachineManager {

    private Context mApplicationContext;
    private Handler mUiThreadHandler;
    private CameraDeviceHandler.CameraDeviceHandlerInquirer mCameraDeviceHandler;
    /**
     * Sessions in creation order; the first entry is the one named in the pending log. Read and
     * changed only under mActiveCameraSessionListLock.
     */
    private LinkedList<CameraDeviceHandler.CameraSessionId> mActiveCameraSessionList;
    private final Object mActiveCameraSessionListLock = new Object();

    /**
     * Called only after the session was actually removed from the list.
     */
    private DeviceStateMachine.IDeviceStateMachineLifeCycle mDeviceStateMachineCallback = null;

    DeviceStateMachineManager(Context appContext,
            CameraDeviceHandler.CameraDeviceHandlerInquirer cameraDeviceHandler,
            DeviceStateMachine.IDeviceStateMachineLifeCycle callback) {
        mApplicationContext = appContext;
        mCameraDeviceHandler = cameraDeviceHandler;
        // One UI handler shared by every state machine this manager creates.
        mUiThreadHandler = CinemaProApplication.getUiThreadHandler();
        mDeviceStateMachineCallback = callback;
        mActiveCameraSessionList = new LinkedList<CameraDeviceHandler.CameraSessionId>();
    }

    /**
     * Create new interface to able to interact with CAMERA unit for each session.
     * @param sessionId Created CameraSessionId instance
     * @param cameraId The Camera Id object.
     * @param callback The Callback interface object of the DeviceStateMachine.
     * @return the created DeviceStateMachine object.
     */
    DeviceStateMachine createDeviceStateMachine(CameraDeviceHandler.CameraSessionId sessionId,
            CameraInfo.CameraId cameraId, IDeviceStateMachineCallback callback) {
        if (CamLog.DEBUG) {
            CamLog.d("Initialize DeviceState. create sessionID:" + sessionId);
        }

        // Holding the lock across the pending check, the list insert and the initialize event
        // means two concurrent calls cannot both find the list empty and both start as not
        // pending.
        synchronized (mActiveCameraSessionListLock) {
            // A new thread per session, named after the session and given urgent-display priority;
            // its looper backs the machine's device thread.
            HandlerThread renderThread = new HandlerThread(
                    "CameraAccess_" + sessionId.toString(),
                    android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            renderThread.start();
            Handler renderThreadHandler = new Handler(renderThread.getLooper());

            // opening is pending while another session is active
            boolean pending = false;
            // Example: list is [s1]; creating s2 gives pending true and the list becomes [s1, s2].
            // Only an empty list yields false.
            if (mActiveCameraSessionList.size() > 0) {
                pending = true;
            }

            if (pending) {
                CamLog.d("Session[" + sessionId + "] is pending to open due to active session["
                        + mActiveCameraSessionList.getFirst() + "] exists.");
            }

            DeviceStateMachine stateMachine = new DeviceStateMachine(
                    mApplicationContext,
                    mCameraDeviceHandler,
                    renderThreadHandler,
                    mUiThreadHandler,
                    new DeviceStateMachineLifeCycleCallback());

            // Added after the pending check so a session never counts against itself.
            mActiveCameraSessionList.offer(sessionId);

            stateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_INITIALIZE,
                    sessionId,
                    cameraId,
                    pending,
                    callback);

            return stateMachine;
        }
    }

    /**
     * method to invalidate the CameraSessionId object.
     * @param id Id of the CameraSessionId object which to be removed.
     * @return true if the instance has removed from the list.
     */
    boolean removeActiveCameraSession(final CameraDeviceHandler.CameraSessionId id) {
        synchronized (mActiveCameraSessionListLock) {
            // remove(Object) drops only the first equal entry, so a session added twice would need
            // two removals.
            if (mActiveCameraSessionList.contains(id)) {
                mActiveCameraSessionList.remove(id);
                return true;
            }
            CamLog.w("Session[" + id + "] is already invalid.");
            return false;
        }
    }

    private class DeviceStateMachineLifeCycleCallback
            implements DeviceStateMachine.IDeviceStateMachineLifeCycle {

        @Override
        public void onInvalid(CameraDeviceHandler.CameraSessionId sessionId) {
            // A repeated report for a session already removed returns here, so the outer callback
            // is called at most once per listed entry.
            if (!removeActiveCameraSession(sessionId)) {
                return;
            }

            if (mDeviceStateMachineCallback != null) {
                mDeviceStateMachineCallback.onInvalid(sessionId);
            }
        }
    }

}
