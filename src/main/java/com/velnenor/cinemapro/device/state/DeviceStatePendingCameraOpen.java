/*
 * Waits to open the camera until another session is finalized, keeping the latest open request and
 * accepting an early preview surface. A finalize for its own session ends it directly. A finalize
 * for any other session starts the real open, then moves to the waiting-opened state if a valid
 * preview surface is already held, or to the opening state otherwise. Close skips the device close
 * and finalizes, and open failures or errors lead to the error state.
 */
package com.velnenor.cinemapro.device.state;

import android.hardware.camera2.CameraAccessException;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.util.CameraExtensionServiceUtil;

/**
 * Class definition of pending state for waiting to open camera device.
 */
public class DeviceStatePendingCameraOpen extends DeviceState {
    /**
     * Stays null until an open request arrives; a finalize that comes earlier passes null on to
     * the next state.
     */
    private CameraDeviceHandler.PreviewSessionRequest mPreviewRequest = null;

    private RecordingProfile mRecordingProfile = null;

    private boolean mIsUseDeferredSurface = false;

    DeviceStatePendingCameraOpen() {
        super("StatePendingCameraOpen");
    }

    @Override
    public void handleCameraOpen(DeviceStateContext context, Object... args) {
        // Only stores the values; a later call replaces earlier ones, and the actual open happens
        // in handleFinalize.
        mPreviewRequest = (CameraDeviceHandler.PreviewSessionRequest) args[0];
        mRecordingProfile = (RecordingProfile) args[1];
        mIsUseDeferredSurface = (boolean) args[2];

    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        // No device has been opened in this state, so the close is reported at once with null and
        // the state goes straight to finalize.
        context.getCameraStateCallback().onClosed(null);

        setNextState(new DeviceStateFinalize());
    }

    @Override
    public void handleFinalize(DeviceStateContext context, Object... args) {
        context.getDeviceHandler();

        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId) args[0];

        DeviceStateContext.CameraDeviceInfo cameraInfo = context.getCameraInfo();
        CameraInfo.CameraId cameraId = cameraInfo.getCameraId();
        // This is a reference comparison: the same session object as the one held means this
        // machine's own session is ending, so it finalizes instead of opening.
        if (cameraInfo.getSessionId() == sessionId) {
            // waiting for different sessionId, go to finalize.
            CamLog.d("current session is closed.");
            setNextState(new DeviceStateFinalize());
            return;
        }
        DeviceStateContext.CameraStateCallback callback = context.getCameraStateCallback();

        CameraExtensionServiceUtil.getInstance().bindService();

        CamLog.d("openCamera Process [IN]");
        try {
            // The device opened is this context's camera, even though the trigger was another
            // session's finalize.
            context.getCameraManager().openCamera(cameraId.getCameraDeviceId(), callback, context.getCameraDeviceStatusThreadHandler());
        } catch (SecurityException e) {
            CamLog.e("Failed by SecurityException", e);
            // Notify Camera open failed.
            sendNotifyOtherError(context, sessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
            setNextState(new DeviceStateError("Failed by CameraAccessException.",
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal()));
            return;
        } catch (CameraAccessException | IllegalArgumentException e) {
            CamLog.e("Failed by CameraAccessException", e);
            // Notify Camera open failed.
            sendNotifyOtherError(context, sessionId, CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
            setNextState(new DeviceStateError("Failed by CameraAccessException.", CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal()));
            return;
        }

        context.getCameraDeviceHandlerCallback().onOpening(sessionId);

        CamLog.d("openCamera Process. [OUT]");
        Surface surface = context.getSurfaceInfo().getPreviewSurface();
        // A stored surface that is still valid lets the flow skip the opening state, and the
        // deferred-surface flag is then not passed on.
        if((surface != null) && (surface.isValid())) {
            setNextState(new DeviceStateWaitingCameraOpened(mPreviewRequest, mRecordingProfile));
        } else {
            setNextState(new DeviceStateCameraOpening(mPreviewRequest, mRecordingProfile, mIsUseDeferredSurface));
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... args) {
        CameraDeviceHandler.CameraSessionId id = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface surface = (Surface) args[1];

        if (!context.getSurfaceInfo().setPreviewSurface(id, surface)) {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + id.toString());
            }
        }
    }

    @Override
    public void handleError(DeviceStateContext context, Object... args) {
        String message = (String) args[0];
        int errorCode = (int) args[1];

        context.getCameraDeviceHandlerCallback().onError(context.getCameraInfo().getSessionId(),
                errorCode);

        setNextState(new DeviceStateError(message, errorCode));
    }
}
