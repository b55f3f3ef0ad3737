/*
 * Waits for the preview surface. A timeout is started on entry and stopped on exit, so it is
 * cancelled on every transition out of this state. An accepted surface leads to preview if the
 * session was already configured, and otherwise to DeviceStateWaitingSessionConfigured. A rejected
 * surface is logged and the state keeps waiting. Errors and close requests leave the state
 * directly, and other requests are ignored.
 */
package com.velnenor.cinemapro.device.state;

import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;

/**
 * Device state waiting for the preview surface to be prepared.
 */
public class DeviceStateWaitingEvfPrepared extends DeviceState {

    /**
     * Chooses the next state once a surface is accepted.
     */
    private boolean mIsAlreadySessionConfigured;

    /**
     * Value passed to startDeferredSurfaceTimeout.
     */
    private static final int WAITING_TIMEOUT = 7000;

    DeviceStateWaitingEvfPrepared(boolean isAlreadySessionConfigured) {
        super("StateWaitingEvfPrepared");
        mIsAlreadySessionConfigured = isAlreadySessionConfigured;
    }

    @Override
    public void entry(DeviceStateContext context) {
        context.startDeferredSurfaceTimeout(WAITING_TIMEOUT);
    }

    @Override
    public void exit(DeviceStateContext context) {
        // Runs on every exit, including to the error and closing states, so the timeout never
        // outlives this state.
        context.stopDeferredSurfaceTimeout();
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... objects) {
        CameraDeviceHandler.CameraSessionId id = (CameraDeviceHandler.CameraSessionId) objects[0];
        Surface surface = (Surface) objects[1];
        // Only a surface that setPreviewSurface accepts moves the state on. A rejected one leaves
        // the state still waiting.
        if (context.getSurfaceInfo().setPreviewSurface(id, surface)) {
            if (mIsAlreadySessionConfigured) {
                setNextState(new DeviceStateVideoPreview(true));
            } else {
                setNextState(new DeviceStateWaitingSessionConfigured());
            }
        } else {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + id.toString());
            }
        }
    }

    @Override
    public void handleError(DeviceStateContext context, Object... objects) {
        // The error arguments are positional: [0] message, [1] error code.
        String message = (String) objects[0];
        int errorCode = (int) objects[1];
        setNextState(new DeviceStateError(message, errorCode));
    }

    /**
     * Preview, face detection, tracking, stop and request updates are ignored until the surface is
     * ready.
     */
    @Override
    public void handleStartPreview(DeviceStateContext context, Object... objects) {
        // do nothing
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... objects) {
        // do nothing
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... objects) {
        // do nothing
    }

    @Override
    public void handleStopPreview(DeviceStateContext context, Object... objects) {
        // do nothing
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext context, Object... objects) {
        // do nothing
    }
}
