/*
 * Waits for the camera device to report that it is open, then starts building the preview. On
 * open, it publishes a power-on status for this camera and the built-in camera ids, and tells the
 * callback onOpened. It then creates the video preview session from the request and profile given
 * at construction, and moves to DeviceStateWaitingSessionConfigured. An error is reported to the
 * callback and leads to DeviceStateError. Preview, tracking, face detection and request updates
 * are ignored until the device is open.
 */
package com.velnenor.cinemapro.device.state;

import android.content.Context;

import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.status.EachCameraStatusPublisher;
import com.velnenor.cinemapro.status.GlobalCameraStatusPublisher;
import com.velnenor.cinemapro.status.eachcamera.DeviceStatus;
import com.velnenor.cinemapro.status.global.BuiltInCameraIds;

/**
 * Device state waiting for the camera to be opened.
 */
public class DeviceStateWaitingCameraOpened extends DeviceState {

    /**
     * Preview session request kept from construction until the device opens.
     */
    private CameraDeviceHandler.PreviewSessionRequest mPreviewRequest;

    private RecordingProfile mRecordingProfile;

    DeviceStateWaitingCameraOpened(CameraDeviceHandler.PreviewSessionRequest request,
            RecordingProfile profile) {
        super("StateWaitingCameraOpened");
        mPreviewRequest = request;
        mRecordingProfile = profile;
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleCameraOpened(DeviceStateContext context, Object... objects) {
        CameraDeviceHandler.CameraSessionId id = context.getCameraInfo().getSessionId();

        // update camera status
        Context applicationContext = context.getApplicationContext();
        CameraInfo.CameraId cameraId = context.getCameraInfo().getCameraId();
        // The per-camera power-on status and the global camera id list are published before the
        // callback hears of the open.
        new EachCameraStatusPublisher(applicationContext, cameraId)
                .put(new DeviceStatus(DeviceStatus.Value.POWER_ON))
                .publish();
        new GlobalCameraStatusPublisher(applicationContext)
                .put(new BuiltInCameraIds(cameraId))
                .publish();

        // The callback is notified before session creation starts, and the next state then waits
        // for the session configured callback.
        context.getCameraDeviceHandlerCallback().onOpened(id);
        createVideoPreviewSession(context, mPreviewRequest, mRecordingProfile);
        setNextState(new DeviceStateWaitingSessionConfigured());
    }

    @Override
    public void handleError(DeviceStateContext context, Object... objects) {
        // The error arguments are positional: [0] message, [1] error code. The callback receives
        // only the code.
        String message = (String) objects[0];
        int errorCode = (int) objects[1];
        context.getCameraDeviceHandlerCallback().onError(context.getCameraInfo().getSessionId(),
                errorCode);
        setNextState(new DeviceStateError(message, errorCode));
    }

    /**
     * Preview, face detection, tracking and request updates are ignored before the device is open.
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
