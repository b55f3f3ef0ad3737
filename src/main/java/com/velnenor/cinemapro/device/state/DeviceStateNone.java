/*
 * Starting state that accepts only initialization. It creates the camera info for the session and
 * camera, stores the state-machine callback, and moves to the pending-open state or the initialize
 * state depending on a flag.
 */
package com.velnenor.cinemapro.device.state;

import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;

/**
 * Class of non state.
 */
public class DeviceStateNone extends DeviceState {

    public DeviceStateNone() {
        super("StateNone");
    }

    /**
     * {@inheritDoc}
     *
     *  Create Camera information.
     *  Transit [DeviceStatePendingCameraOpen] or [DeviceStateInitialize].
     */
    @Override
    public void handleInitialize(DeviceStateContext context, Object... args) {
        PerfLog.HANDLE_INITIALIZE.begin();
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        CameraInfo.CameraId cameraId = (CameraInfo.CameraId) args[1];

        // Camera info is created before the next state is chosen, because the following states
        // read the session and camera ids from it.
        context.createCameraInfo(sessionId, cameraId);
        boolean pendingCameraOpen = (boolean) args[2];
        IDeviceStateMachineCallback callback = (IDeviceStateMachineCallback) args[3];
        context.setCallback(callback);
        if (pendingCameraOpen) {
            setNextState(new DeviceStatePendingCameraOpen());
        } else {
            setNextState(new DeviceStateInitialize());
        }

        PerfLog.HANDLE_INITIALIZE.end();
    }
}
