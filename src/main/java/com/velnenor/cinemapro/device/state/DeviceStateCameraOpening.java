/*
 * State active while the camera is opening, holding the preview request and recording profile
 * until the session can be created. A prepared preview surface that the context accepts moves it
 * to DeviceStateWaitingCameraOpened. When the camera reports opened, it publishes power-on and
 * camera-id status, notifies onOpened, and then either creates the video preview session or moves
 * to DeviceStateError. With a deferred surface the session is created at once and the next state
 * is DeviceStateWaitingSessionConfiguring. Otherwise a valid preview surface is required, and the
 * next state is DeviceStateWaitingSessionConfigured.
 */
package com.velnenor.cinemapro.device.state;

import android.content.Context;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.status.EachCameraStatusPublisher;
import com.velnenor.cinemapro.status.GlobalCameraStatusPublisher;
import com.velnenor.cinemapro.status.eachcamera.DeviceStatus;
import com.velnenor.cinemapro.status.global.BuiltInCameraIds;

/**
 * This state is when the process of opening camera.
 */
public class DeviceStateCameraOpening extends DeviceState {

    /** Whether a deferred surface is used for the preview or not. */
    private final boolean mIsUseDeferredSurface;
    /**
     * The request and profile are passed on unchanged to the next state or to
     * createVideoPreviewSession.
     */
    private CameraDeviceHandler.PreviewSessionRequest mPreviewRequest;
    private RecordingProfile mRecordingProfile;

    /**
     * Constructor.
     * @param previewRequest the request for the preview
     * @param profile the recording profile
     * @param isUseDeferredSurface Whether a deferred surface is used for the preview or not.
     */
    DeviceStateCameraOpening(final CameraDeviceHandler.PreviewSessionRequest previewRequest, RecordingProfile profile, final boolean isUseDeferredSurface) {
        super("StateCameraOpening");

        mPreviewRequest = previewRequest;
        mRecordingProfile = profile;
        mIsUseDeferredSurface = isUseDeferredSurface;
    }

    @Override
    public void handleCameraClose(DeviceStateContext deviceStateContext, Object... args) {
        // A close request while opening goes straight to the closing state without any session
        // teardown here.
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext deviceStateContext, Object... args) {

        CameraDeviceHandler.CameraSessionId cameraSessionId = (CameraDeviceHandler.CameraSessionId) args[0];
        Surface previewSurface = (Surface) args[1];

        // args[0] is the session id and args[1] the preview surface. The context's
        // setPreviewSurface decides whether the surface is taken; when it returns false, only a
        // debug log is written and the state does not change.
        if (deviceStateContext.getSurfaceInfo().setPreviewSurface(cameraSessionId, previewSurface)) {
            setNextState(new DeviceStateWaitingCameraOpened(mPreviewRequest, mRecordingProfile));
        } else {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + cameraSessionId.toString());
            }
        }
    }

    @Override
    public void handleCameraOpened(DeviceStateContext deviceStateContext, Object... args) {
        // The begin and end marks bracket the whole opened handling, including session creation.
        PerfLog.HANDLE_CAMERA_OPENED.begin();
        Context context = deviceStateContext.getApplicationContext();
        CameraInfo.CameraId cameraId = deviceStateContext.getCameraInfo().getCameraId();
        CameraDeviceHandler.CameraSessionId cameraSessionId = deviceStateContext.getCameraInfo().getSessionId();
        // Publish the device power-on status and the built-in camera ids.
        new EachCameraStatusPublisher(context, cameraId).put(
                new DeviceStatus(DeviceStatus.Value.POWER_ON))
                .publish();
        new GlobalCameraStatusPublisher(context).put(
                new BuiltInCameraIds(cameraId))
                .publish();
        deviceStateContext.getCameraDeviceHandlerCallback().onOpened(cameraSessionId);
        DeviceState nextState;

        // With a deferred surface the session is created without checking the preview surface.
        // Otherwise a missing or invalid surface moves to DeviceStateError with code -1 instead of
        // creating a session.
        if (this.mIsUseDeferredSurface) {
            createVideoPreviewSession(deviceStateContext, mPreviewRequest, mRecordingProfile);
            setNextState(new DeviceStateWaitingSessionConfiguring());
        } else {
            DeviceStateContext.SurfaceInfo surfaceInfo = deviceStateContext.getSurfaceInfo();
            if ((null != surfaceInfo) && (null != surfaceInfo.getPreviewSurface())
                    && (surfaceInfo.getPreviewSurface().isValid())) {
                createVideoPreviewSession(deviceStateContext, mPreviewRequest, mRecordingProfile);
                nextState = new DeviceStateWaitingSessionConfigured();
                setNextState(nextState);
            } else {
                handleError(deviceStateContext, "Not set surface.", -1);
            }
        }
        PerfLog.HANDLE_CAMERA_OPENED.end();
    }

    @Override
    public void handleError(DeviceStateContext deviceStateContext, Object... args) {

        String msg = (String) args[0];
        int code = (int) args[1];
        setNextState(new DeviceStateError(msg, code));
    }
}
