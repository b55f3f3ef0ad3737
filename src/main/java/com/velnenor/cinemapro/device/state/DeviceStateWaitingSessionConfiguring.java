/*
 * Handles device events while a capture session is being configured, waiting for whichever arrives
 * first: the preview surface or the session-configured result. A surface that is accepted moves
 * the machine to DeviceStateWaitingDeferredSessionConfigured. A configured session is stored in
 * the shared context and reported through onConfigured, and the machine then moves to
 * DeviceStateWaitingEvfPrepared. A null session, or an error event, leads to DeviceStateError, and
 * a close request leads to DeviceStateCameraClosing. Preview start and stop, stopping face
 * detection or object tracking, and request updates are all ignored here.
 */
package com.velnenor.cinemapro.device.state;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;

public class DeviceStateWaitingSessionConfiguring extends DeviceState {
    DeviceStateWaitingSessionConfiguring() {
        super("StateWaitingSessionConfiguring");
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext stateContext, Object... args) {
        // Expects args[0] to be the session id and args[1] the surface; too few arguments or the
        // wrong order throws before anything is set.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface evfSurface = (Surface) args[1];
        // When setPreviewSurface returns false, the state does not change and the event is only
        // logged in debug builds.
        if (stateContext.getSurfaceInfo().setPreviewSurface(sessionId, evfSurface)) {
            // Surface is set successfully. -> Proceed to next state.
            setNextState(new DeviceStateWaitingDeferredSessionConfigured());
        } else {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + sessionId.toString());
            }
        }
    }

    @Override
    public void handleStartPreview(DeviceStateContext stateContext, Object... args) {
        // Ignored in this state.
    }

    @Override
    public void handleStopPreview(DeviceStateContext stateContext, Object... args) {
        // Ignored in this state.
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext stateContext, Object... args) {
        CameraCaptureSession captureSession = (CameraCaptureSession) args[0];
        // A null session in args[0] is the failure signal; the error is reported under the
        // context's current session id.
        if (captureSession == null) {
            sendNotifyOtherError(stateContext,
                    stateContext.getCameraInfo().getSessionId(),
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED);
            String errorMessage = "Failed to create capture session.";
            setNextState(new DeviceStateError(errorMessage, CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED.ordinal()));
            return;
        }
        // The dumper is created and the session is stored in the shared context before the
        // callback runs, so the context already holds the session when onConfigured is called.
        stateContext.createCaptureRequestDumper(captureSession);
        stateContext.getCaptureSessionInfo().captureSession = captureSession;

        stateContext.getCameraDeviceHandlerCallback().onConfigured(
                stateContext.getCameraInfo().getSessionId(), captureSession);

        setNextState(new DeviceStateWaitingEvfPrepared(true));
    }

    @Override
    public void handleCameraClose(DeviceStateContext stateContext, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext stateContext, Object... args) {
        // Do nothing.
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext stateContext, Object... args) {
        // Do nothing.
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext stateContext, Object... args) {
        // Do nothing.
    }

    @Override
    public void handleError(DeviceStateContext stateContext, Object... args) {
        // args[1] must be a boxed Integer; a null there fails on unboxing.
        String errorMessage = (String) args[0];
        int errorCode = (int) args[1];
        // The callback receives the error before the transition, using the context's session id
        // rather than one carried in args.
        stateContext.getCameraDeviceHandlerCallback().onError(
                stateContext.getCameraInfo().getSessionId(), errorCode);
        setNextState(new DeviceStateError(errorMessage, errorCode));
    }
}
