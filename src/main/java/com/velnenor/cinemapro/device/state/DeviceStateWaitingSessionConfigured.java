/*
 * Waits for the capture session to be configured and buffers requests that arrive meanwhile:
 * session re-creation, prepare and start recording, and stop preview. A configured callback with a
 * buffered create-session request creates a new session from it, clears it, and stays here for the
 * next callback. Otherwise the session is reported through onConfigured, and the buffered
 * recording and stop requests are passed to DeviceStateVideoPreview. A null session or a missing
 * surface info moves to DeviceStateError. Preview surfaces may still arrive in this state and are
 * stored when accepted.
 */
package com.velnenor.cinemapro.device.state;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.recorder.RecordingProfile;

/**
 * Device state waiting for the capture session to be configured.
 */
public class DeviceStateWaitingSessionConfigured extends DeviceState {

    /**
     * Latest create-session request, replayed once the current session is configured. It is null
     * when nothing is pending.
     */
    private CameraDeviceHandler.PreviewSessionRequest mSavingPreviewSessionRequest = null;

    private RecordingProfile mSavingRecordingProfile = null;

    /**
     * First argument of a stop-preview request, passed on unchanged.
     */
    private Object mSavingStopPreviewObject = null;

    private boolean mIsStopRequested = false;

    /**
     * Prepare-recording arguments as received. They are null if prepare was never requested.
     */
    protected Object[] mSavingPrepareRecordingObjects = null;

    /**
     * Marks that start was requested, independent of whether prepare arrived.
     */
    protected boolean mIsStartRequested = false;


    DeviceStateWaitingSessionConfigured() {
        super("StateWaitingSessionConfigured");
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... objects) {
        CameraDeviceHandler.CameraSessionId id = (CameraDeviceHandler.CameraSessionId) objects[0];
        Surface surface = (Surface) objects[1];
        // A surface that is not accepted is only logged, in debug builds.
        if (context.getSurfaceInfo().setPreviewSurface(id, surface)) {
            //noop
        } else {
            if (CamLog.DEBUG) {
                CamLog.d("not set surface. id=" + id.toString());
            }
        }
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... objects) {
        // Later requests replace earlier ones, and only the last request is replayed.
        mSavingPreviewSessionRequest = (CameraDeviceHandler.PreviewSessionRequest) objects[0];
        mSavingRecordingProfile = (RecordingProfile) objects[1];
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext context, Object... objects) {
        CameraCaptureSession session = (CameraCaptureSession) objects[0];
        CameraDeviceHandler.CameraSessionId id = context.getCameraInfo().getSessionId();
        // A null session is treated as a configure failure. The callback is notified and the error
        // state receives the ordinal of ERROR_ON_CONFIGURE_FAILED.
        if (session == null) {
            sendNotifyOtherError(context, id, CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED);
            setNextState(new DeviceStateError("Failed to create capture session.",
                    CameraDeviceHandler.ErrorCode.ERROR_ON_CONFIGURE_FAILED.ordinal()));
        } else {
            // The session is stored before either branch, so a replayed creation and the preview
            // state can use it.
            context.createCaptureRequestDumper(session);
            context.getCaptureSessionInfo().captureSession = session;
            if (mSavingPreviewSessionRequest != null) {
                if (CamLog.DEBUG) {
                    CamLog.d("recreate session. request=" + mSavingPreviewSessionRequest.toString());
                }
                // Creating the session again leads to another configured callback. The saved
                // request is cleared so that callback moves to preview.
                createVideoPreviewSession(context, mSavingPreviewSessionRequest, mSavingRecordingProfile);
                mSavingPreviewSessionRequest = null;
                mSavingRecordingProfile = null;
            } else {
                if (context.getSurfaceInfo() != null) {
                    context.getCameraDeviceHandlerCallback().onConfigured(id, session);
                    setNextState(new DeviceStateVideoPreview(true, mSavingPrepareRecordingObjects,
                            mIsStartRequested, mSavingStopPreviewObject, mIsStopRequested));
                } else {
                    // Without surface info, the state reports an error with code -1 through
                    // handleError, which moves to the error state.
                    handleError(context, "Failed to open camera.", -1);
                }
            }
        }
    }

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
        mIsStopRequested = true;
        // Only objects[0] is kept, and it is handed to the preview state.
        mSavingStopPreviewObject = objects[0];
    }

    @Override
    public void handleError(DeviceStateContext context, Object... objects) {
        // Positional arguments: [0] message, [1] error code. The callback is not told here.
        String message = (String)objects[0];
        int errorCode = (int) objects[1];
        setNextState(new DeviceStateError(message, errorCode));
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext context, Object... objects) {
        // do nothing
    }

    @Override
    public void handlePrepareRecording(DeviceStateContext context, Object... objects) {
        // The same array is stored without copying and passed on later.
        mSavingPrepareRecordingObjects = objects;
    }

    @Override
    public void handleStartRecording(DeviceStateContext context, Object... objects) {
        mIsStartRequested = true;
    }
}
