/*
 * Handles a camera whose info exists but whose device is not open yet. An open request binds the
 * extension service, asks the camera manager to open the device with the context's state callback
 * on the status thread, reports the session as opening, and moves to the opening state with the
 * request, profile and deferred-surface flag. A failed open request is reported as an open error
 * and leads to the error state. A preview surface that arrives early is stored in the context, and
 * close or error requests move straight to closing or error.
 */
package com.velnenor.cinemapro.device.state;

import android.hardware.camera2.CameraAccessException;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.util.CameraExtensionServiceUtil;

/**
 * Class of initialize state.
 */
public class DeviceStateInitialize extends DeviceState {

    DeviceStateInitialize() {
        super("StateInitialize");
    }

    /**
     * {@inheritDoc}
     *
     * Start open camera to transit [DeviceStateCameraOpening].
     */
    @Override
    public void handleCameraOpen(DeviceStateContext context, Object... args) {
        PerfLog.HANDLE_CAMERA_OPEN.begin();
        // Arguments are positional: session request, recording profile, then the deferred-surface
        // flag. Any other order or count fails with ClassCastException or
        // ArrayIndexOutOfBoundsException.
        CameraDeviceHandler.PreviewSessionRequest openSessionRequest = (CameraDeviceHandler.PreviewSessionRequest) args[0];
        RecordingProfile recordingProfile = (RecordingProfile) args[1];
        boolean isUseDeferredSurface = (boolean) args[2];

        DeviceStateContext.CameraDeviceInfo cameraInfo = context.getCameraInfo();
        CameraInfo.CameraId cameraId = cameraInfo.getCameraId();
        DeviceStateContext.CameraStateCallback callback = context.getCameraStateCallback();

        CameraExtensionServiceUtil.getInstance().bindService();


        CamLog.d("openCamera Process [IN]");

        PerfLog.OPEN_CAMERA.begin();
        try {
            // openCamera only submits the request; the result arrives later on the state callback
            // through the status-thread handler.
            context.getCameraManager().openCamera(cameraId.getCameraDeviceId(), callback, context.getCameraDeviceStatusThreadHandler());
        } catch (SecurityException e) {
            CamLog.e("OpenCameraTask() : Failed by SecurityException", e);
            // Notify Camera open failed.
            sendNotifyOtherError(context, context.getCameraInfo().getSessionId(),
                                 CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
            // The error state keeps the open-failure ordinal, so a later close is answered at once
            // instead of closing a device that never opened.
            setNextState(new DeviceStateError("Failed by CameraAccessException.",
                                              CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal()));
            return;
        } catch (CameraAccessException | IllegalArgumentException e) {
            CamLog.e("OpenCameraTask() : Failed by CameraAccessException", e);
            // Notify Camera open failed.
            sendNotifyOtherError(context, context.getCameraInfo().getSessionId(),
                                 CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
            setNextState(new DeviceStateError("Failed by CameraAccessException.",
                                              CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal()));
            return;
        }
        PerfLog.OPEN_CAMERA.end();

        context.getCameraDeviceHandlerCallback().onOpening(context.getCameraInfo().getSessionId());

        CamLog.d("openCamera Process. [OUT]");

        setNextState(new DeviceStateCameraOpening(openSessionRequest, recordingProfile, isUseDeferredSurface));

        PerfLog.HANDLE_CAMERA_OPEN.end();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        setNextState(new DeviceStateCameraClosing());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        CameraDeviceHandler.CameraSessionId id = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];

        // A false result is only logged when debugging; the state does not change in either case.
        if (!context.getSurfaceInfo().setPreviewSurface(id, surface)) {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + id.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleError(DeviceStateContext context, Object... args) {
        String message = (String) args[0];
        int errorCode = (int) args[1];

        // The error is passed to the handler callback before the switch, because the error state
        // itself only logs it.
        context.getCameraDeviceHandlerCallback().onError(context.getCameraInfo().getSessionId(),
                                                         errorCode);

        setNextState(new DeviceStateError(message, errorCode));
    }
}
