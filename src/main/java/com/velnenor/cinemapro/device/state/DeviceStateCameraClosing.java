/*
 * State entered when the camera is being closed: on entry it clears result checkers and the result
 * holder, closes the camera, and reports onClosed for the session that was open. A stop-recording
 * event is ignored here, and only a finalize event for the same session moves on to
 * DeviceStateFinalize.
 */
package com.velnenor.cinemapro.device.state;

import com.velnenor.cinemapro.device.CameraDeviceHandler;

/**
 * This is state for the transition from close_camera to finalize.
 */
public class DeviceStateCameraClosing extends DeviceState {

    /**
     * Constructor.
     */
    DeviceStateCameraClosing() {
        super("StateCameraClosing");
    }

    @Override
    public void entry(DeviceStateContext deviceStateContext) {

        // The session id is read before closeCamera clears the device, so the final onClosed
        // reports the session that was open.
        CameraDeviceHandler.CameraSessionId sessionId = deviceStateContext.getCameraInfo().getSessionId();
        deviceStateContext.clearResultCheckersForCameraClose();
        deviceStateContext.clearCaptureResultHolder();
        closeCamera(deviceStateContext);
        deviceStateContext.getCameraDeviceHandlerCallback().onClosed(sessionId);
    }

    @Override
    public void handleStopRecording(DeviceStateContext deviceStateContext, Object... args) {

        // NOP
    }

    @Override
    public void handleFinalize(DeviceStateContext deviceStateContext, Object... args) {

        // Session ids are compared by reference; a finalize event for any other session leaves
        // this state in place.
        if ((CameraDeviceHandler.CameraSessionId) args[0] == deviceStateContext.getCameraInfo().getSessionId()) {
            setNextState(new DeviceStateFinalize());
        }
    }
}
