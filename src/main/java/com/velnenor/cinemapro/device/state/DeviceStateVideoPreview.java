/*
 * Drives one camera's video preview state within a device state machine. A pending stop-preview or
 * prepare-recording request carried over from an earlier state can be replayed on entry. Session
 * creation runs at once, except for high-speed recording without a valid preview surface: that
 * request is held until handleEvfPrepared supplies the surface. handleStartPreview checks the
 * surface and session, then attaches and finalizes any deferred output configuration. It then
 * builds a preview request with the converted FPS range and frame duration, wraps it for
 * high-speed sessions when needed, submits it as a repeating burst and publishes the resulting
 * camera status. Every move to another state goes through setNextState.
 */
package com.velnenor.cinemapro.device.state;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

import com.velnenor.camera.device.SomcCaptureRequestKeys;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CameraParameters;
import com.velnenor.cinemapro.device.CaptureRequestHolder;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.status.EachCameraStatusPublisher;
import com.velnenor.cinemapro.status.eachcamera.DeviceStatus;
import com.velnenor.cinemapro.status.eachcamera.Hdr;
import com.velnenor.cinemapro.status.eachcamera.PreviewMaxFps;
import com.velnenor.cinemapro.status.eachcamera.PreviewResolution;
import com.velnenor.cinemapro.status.eachcamera.VideoRecordingFps;
import com.velnenor.cinemapro.status.eachcamera.VideoResolution;
import com.velnenor.cinemapro.status.eachcamera.VideoStabilizerStatus;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * State representing the video preview
 */
public class DeviceStateVideoPreview extends DeviceStateVideoBase {

    /**
     * Session request and profile held by handleCreateSession when a high-speed session cannot yet
     * be created for lack of a valid preview surface; handleEvfPrepared uses them once a surface
     * arrives.
     */
    private CameraDeviceHandler.PreviewSessionRequest mSavingPreviewSessionRequest = null;
    private RecordingProfile mSavingRecordingProfile = null;
    private boolean mNeedRepeatingRequestInEntry;
    /**
     * Stop-preview argument and flag handed over by the constructor; when the flag is set, entry
     * replays the stop instead of starting preview.
     */
    private Object mSavingStopPreviewObject = null;
    private boolean mIsStopRequested = false;
    /**
     * Prepare-recording arguments and start flag handed over by the constructor; entry replays
     * them, and handlePrepareRecording passes the flag on to the start-recording state.
     */
    protected Object[] mSavingPrepareRecordingObjects = null;
    protected boolean mIsStartRequested = false;

    /**
     * Constructor of DeviceStateVideoPreview.
     * @param needRepeatingRequestInEntry true if need to set repeating request in entry
     */
    DeviceStateVideoPreview(boolean needRepeatingRequestInEntry) {
        super("StateVideoPreview");
        mNeedRepeatingRequestInEntry = needRepeatingRequestInEntry;
    }

    /**
     * Constructor of DeviceStateVideoPreview.
     * @param needRepeatingRequestInEntry true if need to set repeating request in entry
     * @param prepareRecordingObjects Objects for prepare recording from other events.
     * @param isStartRequested true if the start recording is requested.
     * @param stopPreviewObject Objects for stop preview from other events.
     * @param isStopRequested true if the stop preview is requested.
     */
    DeviceStateVideoPreview(boolean needRepeatingRequestInEntry,
                            Object[] prepareRecordingObjects,
                            boolean isStartRequested,
                            Object stopPreviewObject,
                            boolean isStopRequested) {
        super("StateVideoPreview");
        mNeedRepeatingRequestInEntry = needRepeatingRequestInEntry;
        mSavingPrepareRecordingObjects = prepareRecordingObjects;
        mIsStartRequested = isStartRequested;
        mSavingStopPreviewObject = stopPreviewObject;
        mIsStopRequested = isStopRequested;
    }

    /**
     * Constructor of DeviceStateVideoPreview. Set repeating request doesn't execute by default.
     */
    DeviceStateVideoPreview() {
        this(false);
    }

    @Override
    public void entry(DeviceStateContext context) {
        // A carried-over stop request wins: status publishing, preview start and the
        // prepare-recording replay are all skipped.
        if (mIsStopRequested) {
            handleStopPreview(context, mSavingStopPreviewObject);
        } else {
            new EachCameraStatusPublisher(
                    context.getApplicationContext(),
                    context.getCameraInfo().getCameraId())
                    .put(new DeviceStatus(DeviceStatus.Value.VIDEO_PREVIEW))
                    .publish();

            // Preview is started before prepare-recording is replayed, because
            // handlePrepareRecording hands control to DeviceStateVideoStartRecording.
            if (mNeedRepeatingRequestInEntry) {
                handleStartPreview(context);
            }
            if (mSavingPrepareRecordingObjects != null) {
                handlePrepareRecording(context, mSavingPrepareRecordingObjects);
            }
        }
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext context, Object... objects) {
        // Expected arguments are the session id at index 0 and the preview Surface at index 1.
        CameraDeviceHandler.CameraSessionId sessionId = (CameraDeviceHandler.CameraSessionId)objects[0];
        Surface surface = (Surface)objects[1];
        // Session creation resumes only when the surface is accepted for that session id;
        // otherwise the event is only logged.
        if (context.getSurfaceInfo().setPreviewSurface(sessionId, surface)) {
            // Non-null only if handleCreateSession held back a high-speed request while waiting
            // for this surface.
            if (mSavingPreviewSessionRequest != null) {
                createVideoPreviewSession(context, mSavingPreviewSessionRequest,
                        mSavingRecordingProfile);
                setNextState(new DeviceStateWaitingSessionConfigured());
            }
        } else if (CamLog.DEBUG) {
            CamLog.d("not set surface. id=" + sessionId.toString());
        }
    }

    @Override
    public void handleCreateSession(DeviceStateContext context, Object... objects) {
        CameraDeviceHandler.PreviewSessionRequest request =
                (CameraDeviceHandler.PreviewSessionRequest)objects[0];
        RecordingProfile recordingProfile = (RecordingProfile)objects[1];

        // Normal-speed sessions are created without checking the surface and go to the
        // deferred-configured wait state; the high-speed path needs a valid preview surface before
        // creation.
        if (!recordingProfile.isHighSpeedRecording()) {
            createVideoPreviewSession(context, request, recordingProfile);
            setNextState(new DeviceStateWaitingDeferredSessionConfigured());
        } else {
            Surface surface = context.getSurfaceInfo().getPreviewSurface();
            if (surface != null && surface.isValid()) {
                createVideoPreviewSession(context, request, recordingProfile);
                setNextState(new DeviceStateWaitingSessionConfigured());
            } else {
                // No usable surface yet, so the request and profile are kept for handleEvfPrepared
                // instead of being dropped.
                mSavingPreviewSessionRequest = request;
                mSavingRecordingProfile = recordingProfile;
            }
        }
    }

    @Override
    public void handleStopPreview(DeviceStateContext context, Object... objects) {
        // The first argument is passed unchanged to the shared stopPreview logic.
        stopPreview(context, objects[0]);
    }

    @Override
    public void handleStartPreview(DeviceStateContext context, Object... objects) {
        if (CamLog.DEBUG) CamLog.d("repeatingRequest process [IN]");

        // Missing surface, invalid surface and missing capture session each end the call quietly,
        // with no request submitted and the check flag untouched.
        Surface previewSurface = context.getSurfaceInfo().getPreviewSurface();
        if (previewSurface == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is not created, so the request is refused.");
            }
            return;
        }
        if (!previewSurface.isValid()) {
            if (CamLog.DEBUG) CamLog.d("Preview surface is not valid, so the request is refused.");
            return;
        }

        CameraCaptureSession captureSession = context.getCaptureSessionInfo().captureSession;
        if (captureSession == null) {
            CamLog.d("CaptureSession is not set. need to create capture session.");
            return;
        }

        // CaptureRequest
        CameraDeviceHandler.CameraSessionId sessionId = context.getCameraInfo().getSessionId();
        CameraParameters parameters = context.getDeviceHandler().getParameters(sessionId);
        OutputConfiguration outputConfiguration =
                context.getCaptureSessionInfo().outputConfiguration;
        // A non-null output configuration means the preview surface has not been attached to the
        // session yet; for normal-speed FPS it is added and finalized here before the first
        // request.
        if (outputConfiguration != null) {
            if (!FpsUtil.INSTANCE.isHighSpeedFps(parameters.getCaptureFps())) {
                try {
                    outputConfiguration.addSurface(previewSurface);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException is rethrown only while the surface is still
                    // valid; if the surface became invalid meanwhile, the call is treated as a
                    // refused request.
                    if (previewSurface.isValid()) {
                        throw e;
                    } else {
                        CamLog.w("Preview surface is not valid, so the request is refused.");
                        return;
                    }
                }

                try {
                    captureSession.finalizeOutputConfigurations(Arrays.asList(outputConfiguration));
                } catch (CameraAccessException e) {
                    CamLog.e("finalizeOutputConfigurations failed.");
                    // An access failure during finalization is reported as ERROR_ON_CAMERA_OPEN
                    // rather than thrown.
                    sendNotifyOtherError(context, sessionId,
                            CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
                    return;
                } catch (IllegalArgumentException e) {
                    if (previewSurface.isValid()) {
                        throw e;
                    } else {
                        CamLog.w("Preview surface is not valid, so the request is refused.");
                        return;
                    }
                }
            }
            // Cleared only after a successful finalization or on the high-speed path, so later
            // calls such as handleUpdateRequest skip this block; the early returns above leave it
            // set for the next attempt.
            context.getCaptureSessionInfo().outputConfiguration = null;
        }

        List<CaptureRequest> captureRequests = new ArrayList<>();
        CaptureRequestHolder captureRequestHolder = context.copyCaptureRequestHolder();
        // The AE target range comes from the preview FPS range converted for this camera id and
        // video size, and the frame duration is converted in the same way.
        captureRequestHolder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                FpsUtil.INSTANCE.getConvertedFpsRange(
                        parameters.getPreviewFpsRange(),
                        parameters.getCameraId(),
                        parameters.getVideoSize(),
                        false));
        captureRequestHolder.set(CaptureRequest.SENSOR_FRAME_DURATION,
                FpsUtil.INSTANCE.getConvertedFrameDuration(parameters.getFrameDuration(), false));
        CaptureRequest captureRequest = captureRequestHolder.createCaptureRequest(
                context.getCameraInfo().getCameraDevice(),
                CameraDevice.TEMPLATE_PREVIEW,
                previewSurface);

        if (captureRequest == null) {
            CamLog.e("SetRepeatingRequestTask : CaptureRequest cannot be created. " +
                    "mCaptureSurface is null.");
            return;
        } else if (FpsUtil.INSTANCE.isHighSpeedFps(parameters.getCaptureFps())) {
            if (captureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                CameraConstrainedHighSpeedCaptureSession session =
                        (CameraConstrainedHighSpeedCaptureSession)captureSession;
                try {
                    captureRequests.add(session.createHighSpeedRequestList(captureRequest).get(0));
                } catch (CameraAccessException e) {
                    CamLog.e("SetRepeatingRequestTask : Failed to create " +
                            "high speed Request list.", e);
                    return;
                } catch (IllegalArgumentException | UnsupportedOperationException e) {
                    if (previewSurface.isValid()) {
                        throw e;
                    } else {
                        // No return here: the list stays empty, and the validity check below then
                        // ends the call because the surface is invalid.
                        CamLog.w("SetRepeatingRequestTask : Preview surface is not" +
                                " valid, so the request is refused.");
                    }
                }
            } else {
                if (CamLog.DEBUG) {
                    CamLog.d("Capture session is not valid, so the request is refused.");
                }
                return;
            }
        } else {
            captureRequests.add(captureRequest);
        }

        // Checked again because the surface can become invalid while the request is being built,
        // so submission is skipped in that case.
        if (!previewSurface.isValid()) {
            if (CamLog.DEBUG) CamLog.d("Preview surface is not valid, so the request is refused.");
            return;
        }

        PerfLog.SET_REPEATING_BURST_REQUEST.begin();
        try {
            if (CamLog.DEBUG) CamLog.d("setRepeatingBurst() requestNum:" + captureRequests.size());
            // Parameters are validated and status is published only after the burst is accepted.
            captureSession.setRepeatingBurstRequests(
                    captureRequests,
                    context.getCaptureSessionCallbackExecutor(),
                    context.getCaptureSessionCallback());
            context.validateParameter(context.getCaptureRequestHolder());
            if (CamLog.DEBUG) {
                context.updateCaptureRequestDumper(captureRequests.get(0));
            }
            updateCameraStatus(context, parameters);
        } catch (CameraAccessException e) {
            // When camera errors are being ignored and no error has been raised yet, an invalid
            // surface is only logged; a CAMERA_ERROR reason is reported as ERROR_ON_CAMERA_OPEN;
            // any other reason becomes a RuntimeException. In all other cases the failure is just
            // logged.
            if (context.getDeviceHandler().isIgnoreCameraError() &&
                    !context.getCameraErrorStatus().isErrorCaused()){
                if (!previewSurface.isValid()) {
                    CamLog.d("setRepeatingRequest : mPreviewSurface is invalid." +
                            "(after performing set repeating request)");
                } else {
                    int reason = e.getReason();
                    if (reason == CameraAccessException.CAMERA_ERROR) {
                        CamLog.d("Failed in setRepeatingRequest  by CameraAccessException. Reason:"
                                + reason);
                        sendNotifyOtherError(
                                context, sessionId,
                                CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN);
                    } else {
                        throw new RuntimeException("Failed in setRepeatingRequest by " +
                                "CameraAccessException. Reason:" + reason);
                    }
                }
            } else {
                CamLog.w("Failed in setRepeatingRequest", e);
            }
        } catch (IllegalArgumentException e) {
            CamLog.w("Failed in setRepeatingRequest.", e);
        } finally {
            // onCaptureRequested fires at most once per pending check and the flag is cleared
            // whether submission succeeded or failed; returns before the try block leave the flag
            // set.
            if (context.needCheckRepeatingRequest()) {
                context.getCameraDeviceHandlerCallback().onCaptureRequested();
            }
            context.setNeedCheckRepeatingRequest(false);
        }
        PerfLog.SET_REPEATING_BURST_REQUEST.end();
        if (CamLog.DEBUG) CamLog.d("repeatingRequest process [OUT]");
    }

    @Override
    public void handleStartObjectTracking(DeviceStateContext context, Object... objects) {
        startObjectTracking(context, objects);
    }

    /**
     * Tracking result events are accepted and ignored in this state.
     */
    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... objects) {
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... objects) {
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... objects) {
        stopObjectTracking(context, objects);
    }

    @Override
    public void handleStartFaceDetection(DeviceStateContext context, Object... objects) {
        // A false result means a face detection checker is already registered, so the call is only
        // logged.
        if (!context.setFaceDetectionResultChecker()) {
            if (CamLog.DEBUG) CamLog.d("FaceDetection is already running.");
        }
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... objects) {
        if (!context.removeFaceDetectionResultChecker()) {
            if (CamLog.DEBUG) CamLog.d("FaceDetection is already stopped.");
        }
    }

    @Override
    public void handleChangeSelectedFace(DeviceStateContext context, Object... objects) {
        changeSelectedFace(context, objects);
    }

    @Override
    public void handleStartWbCustom(DeviceStateContext context, Object... objects) {
        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        // The checker is registered before the trigger request is sent, so it is in place for the
        // results of that capture.
        context.setCustomWbResultChecker();
        // 1: start custom white balance
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER, 1);
        setOneTimeRequest(context, holder, null);
    }

    @Override
    public void handleStopWbCustom(DeviceStateContext context, Object... objects) {
        CaptureRequestHolder holder = context.copyCaptureRequestHolder();
        // The checker is removed before the stop trigger is sent.
        context.removeCustomWbResultChecker();
        // 2: stop custom white balance
        holder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER, 2);
        setOneTimeRequest(context, holder, null);
    }

    @Override
    public void handleCaptureSessionReady(DeviceStateContext context, Object... objects) {
        // Do nothing
    }

    @Override
    public void handlePrepareRecording(DeviceStateContext context, Object... objects) {
        // The saved start flag travels with the prepare-recording arguments into the
        // start-recording state.
        setNextState(new DeviceStateVideoStartRecording(mIsStartRequested, objects));
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext context, Object... objects) {
        // An update runs the full start-preview path again, checks included, so the repeating
        // request is rebuilt from the current parameters.
        handleStartPreview(context);
    }

    /**
     * Publishes the full preview status set from the given parameters, and publishes nothing when
     * they are null.
     */
    private void updateCameraStatus(DeviceStateContext context, CameraParameters parameters) {
        if (parameters == null) {
            return;
        }
        CameraInfo.CameraId cameraId = parameters.getCameraId();
        EachCameraStatusPublisher publisher = new EachCameraStatusPublisher(
            context.getApplicationContext(), cameraId);

        publisher.put(new DeviceStatus(DeviceStatus.Value.VIDEO_PREVIEW));
        publisher.put(new PreviewResolution(parameters.getPreviewSize()));
        publisher.put(new VideoResolution(parameters.getVideoSize().getVideoRect()));
        // The maximum preview FPS comes from the platform capability for the camera, not from the
        // current parameters.
        publisher.put(new PreviewMaxFps(PlatformCapability.getMaxPreviewFps(
                parameters.getCameraId())));
        publisher.put(VideoStabilizerStatus.fromCameraParameter(
                parameters.getVideoStabilizationMode()));
        publisher.put(new VideoRecordingFps(parameters.getCaptureFps()));
        publisher.put(new Hdr(Hdr.fromCameraParameter(parameters.getVideoHdr())));

        publisher.publish();
    }

    @Override
    public void handleError(DeviceStateContext context, Object... objects) {
        // Expected arguments are a String message at index 0 and an int error code at index 1; the
        // callback is told of the error before the state moves to DeviceStateError.
        String message = (String)objects[0];
        int errorCode = (int)objects[1];
        context.getCameraDeviceHandlerCallback().onError(
                context.getCameraInfo().getSessionId(),
                errorCode);
        setNextState(new DeviceStateError(message, errorCode));
    }

}
