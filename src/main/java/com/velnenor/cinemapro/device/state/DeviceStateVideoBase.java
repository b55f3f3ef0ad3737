/*
 * Base behaviour for video device states. It builds camera2 capture requests from the context's
 * request holder, sets the keys for each feature (object and face selection triggers, autofocus
 * triggers, zoom ratio, stabilization triggers, AE fps range and frame duration), and submits them
 * to the context's capture session as single captures, bursts or repeating bursts. Recording start
 * goes through repeatingRequestForRecording, which picks a high-speed request list or a
 * preview-plus-video-only burst based on the capture fps. Most one-shot feature changes go through
 * setOneTimeRequest. A static flag shared by all instances drops repeated flush triggers until the
 * next start trigger. isRecording returns false here, and it decides the template and surfaces
 * used by one-shot and zoom requests.
 */
package com.velnenor.cinemapro.device.state;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.SystemClock;
import android.view.Surface;

import com.velnenor.camera.device.SomcCaptureRequestKeys;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CameraParameters;
import com.velnenor.cinemapro.device.CaptureRequestHolder;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.recorder.RecorderException;
import com.velnenor.cinemapro.util.FpsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device basic state using video.
 */
public abstract class DeviceStateVideoBase extends DeviceState {

    /**
     * Static, so one value is shared by every instance of every subclass. A start trigger (1)
     * clears it. The first flush trigger (2) sets it, and any later flush is dropped until the
     * next start. A cancel trigger (3) leaves it unchanged.
     */
    private static boolean mIntelligentActiveFlushRequested = false;

    DeviceStateVideoBase(String stateName) {
        super(stateName);
    }

    /**
     * Expects params[0] and params[1] to be boxed Integer touch coordinates; any other type fails
     * the unboxing cast. The tracking result checker is registered before the trigger is sent.
     */
    protected void startObjectTracking(DeviceStateContext stateContext, Object... params) {
        int touchX = (Integer) params[0];
        int touchY = (Integer) params[1];
        DeviceStateContext.CameraDeviceInfo cameraInfo = stateContext.getCameraInfo();
        CameraInfo.CameraId cameraId = cameraInfo.getCameraId();
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();

        stateContext.setObjectTrackingResultChecker();
        // The rect is sent as {left, top, right, bottom} in the area array below. The same layout
        // is used for face selection.
        Rect rect = get1x1RectOnActiveArrayCoordinate(cameraId, touchX, touchY);
        // 1: start object selection.
        capReqHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 1);
        capReqHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA,
                new int[] {
                        rect.left,
                        rect.top,
                        rect.right,
                        rect.bottom
                });
        // The trigger key is passed as sectionKey. Because the trigger goes out in a single
        // capture rather than the repeating request, it is sent only once.
        setOneTimeRequest(stateContext, capReqHolder,
                SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER);
    }

    /**
     * removeObjectTrackingResultChecker reports whether tracking was active. When it returns
     * false, no request is sent, so calling stop twice is harmless.
     */
    protected void stopObjectTracking(DeviceStateContext stateContext, Object... params) {
        boolean isObjectTracking = stateContext.removeObjectTrackingResultChecker();
        if (!isObjectTracking) {
            if (CamLog.DEBUG) {
                CamLog.d("ObjectTracking is already stopped.");
            }
            return;
        }
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        // 2: cancel object selection.
        capReqHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER, 2);
        // The cancel value goes out once, through the same one-shot path as the start trigger.
        setOneTimeRequest(stateContext, capReqHolder,
                SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER);
    }

    /**
     * Uses the same touch-to-rect path as startObjectTracking, but with the face selection keys.
     * No result checker is registered, and sectionKey is null.
     */
    protected void changeSelectedFace(DeviceStateContext stateContext, Object... params) {
        int touchX = (Integer) params[0];
        int touchY = (Integer) params[1];
        DeviceStateContext.CameraDeviceInfo cameraInfo = stateContext.getCameraInfo();
        CameraInfo.CameraId cameraId = cameraInfo.getCameraId();
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        Rect rect = get1x1RectOnActiveArrayCoordinate(cameraId, touchX, touchY);
        capReqHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER, 1);
        capReqHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER_AREA,
                new int[]{
                        rect.left,
                        rect.top,
                        rect.right,
                        rect.bottom
                });
        setOneTimeRequest(stateContext, capReqHolder, null);
    }

    /**
     * Installs the repeating burst used while recording. isCreateRecorder marks a call that starts
     * a recording. If the request for both surfaces cannot be created, or
     * setRepeatingBurstRequests fails, the recorder is released, and the cancel trigger plus
     * onStartRecordingFailed follow only when isCreateRecorder is true. A failure while building
     * the request list reports failure whatever the flag is. A missing session returns without
     * either.
     */
    protected void repeatingRequestForRecording(DeviceStateContext stateContext,
            boolean isCreateRecorder) {

        Surface previewSurface = stateContext.getSurfaceInfo().getPreviewSurface();
        Surface recordingSurface = stateContext.getSurfaceInfo().getRecordingSurface();
        // The preview surface stays first and the recording surface second. The same order is used
        // for the two-surface requests elsewhere in this class.
        Surface[] surfaces = {
                previewSurface,
                recordingSurface,
        };

        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        DeviceStateContext.CameraDeviceInfo cameraInfo = stateContext.getCameraInfo();
        CameraDeviceHandler.CameraSessionId sessionId = cameraInfo.getSessionId();
        CameraDeviceHandler.CameraDeviceHandlerInquirer dhi = stateContext.getDeviceHandler();
        CameraParameters params = dhi.getParameters(sessionId);
        // The fps range and frame duration both come from the session's CameraParameters,
        // converted with the flag set to true. The flush path converts the same values with false.
        capReqHolder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, FpsUtil.INSTANCE
                .getConvertedFpsRange(params.getPreviewFpsRange(), params.getCameraId(),
                        params.getVideoSize(), true));
        capReqHolder.set(CaptureRequest.SENSOR_FRAME_DURATION, FpsUtil.INSTANCE
                .getConvertedFrameDuration(params.getFrameDuration(), true));

        CameraDevice cameraDevice = cameraInfo.getCameraDevice();
        CaptureRequest captureRequest = capReqHolder.createCaptureRequest(cameraDevice,
                CameraDevice.TEMPLATE_RECORD, surfaces);
        if (captureRequest == null) {
            CamLog.e("SetRecordingRequestTask : CaptureRequest cannot be created. "
                    + "mCaptureSurface is not null.");
            stateContext.releaseRecorder();
            if (isCreateRecorder) {
                setIntelligentActiveTriggerToCancel(stateContext);
                stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
            }
            return;
        }

        List<CaptureRequest> captureRequestList = new ArrayList<>();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = stateContext.getCaptureSessionInfo();
        CameraCaptureSession captureSession = captureSessionInfo.captureSession;
        // With no session yet, the method returns quietly: the recorder is not released and no
        // failure is reported.
        if (captureSession == null) {
            CamLog.d("CaptureSession is not set. need to create capture session.");
            return;
        }
        // High-speed capture fps assumes the session is a constrained high-speed session, so the
        // cast would fail on any other session type. createHighSpeedRequestList expands the
        // two-surface request into the list that session needs, logged as one preview+video
        // request followed by video-only ones.
        if (FpsUtil.INSTANCE.isHighSpeedFps(params.getCaptureFps())) {
            if (CamLog.DEBUG) {
                CamLog.d(">=120FPS : ([P,V],V,V,V)");
            }
            try {
                captureRequestList = ((CameraConstrainedHighSpeedCaptureSession)captureSession)
                        .createHighSpeedRequestList(captureRequest);
            } catch (CameraAccessException e) {
                CamLog.e("SetRecordingRequestTask: Failed to create high speed Request list.", e);
                setIntelligentActiveTriggerToCancel(stateContext);
                stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
                return;
            } catch (IllegalArgumentException e) {
                // The IllegalArgumentException is rethrown only while the preview surface is still
                // valid. With a dead preview surface it is logged, and the list stays empty.
                // setRepeatingBurstRequests then rejects the empty list with
                // IllegalArgumentException, which the catch below handles.
                if (previewSurface.isValid()) {
                    throw e;
                }
                CamLog.w("SetRepeatingRequestTask : Preview surface is not valid, so the request "
                        + "is refused.");
            }

        } else {
            CaptureRequest captureRequestVideo = capReqHolder.createCaptureRequest(cameraDevice,
                    CameraDevice.TEMPLATE_RECORD, recordingSurface);
            if (captureRequestVideo == null) {
                CamLog.i("SetRecordingRequestTask : CaptureRequest cannot be created. "
                        + "mRecordingSurface is not null.");
                setIntelligentActiveTriggerToCancel(stateContext);
                stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
                return;
            }
            // One preview+video request followed by video-only requests per 30fps slot.
            int numberOfFrames = (int) Math.ceil(params.getCaptureFps() / 30.0);
            // Example: capture fps 60 gives ceil(2.0) = 2, so the burst is [preview+video, video].
            // Capture fps 24 gives ceil(0.8) = 1, so it is [preview+video]. A value of 0 or less
            // gives an empty list.
            for (int i = 0; i < numberOfFrames; i++) {
                captureRequestList.add(i == 0 ? captureRequest : captureRequestVideo);
            }
        }

        try {
            if (CamLog.VERBOSE) {
                String uptimeString;
                uptimeString = "T1 setRepeatingBurst uptimeMillis:" + SystemClock.uptimeMillis();
                CamLog.d(uptimeString);
            }
            // This call uses the two-argument session callback with (true, isCreateRecorder); the
            // other submissions use the no-argument form. validateParameter runs only after a
            // successful submission, and only the first request of the burst is dumped.
            captureSession.setRepeatingBurstRequests(captureRequestList,
                    stateContext.getCaptureSessionCallbackExecutor(),
                    stateContext.getCaptureSessionCallback(true, isCreateRecorder));
            stateContext.validateParameter(capReqHolder);
            if (CamLog.DEBUG) {
                stateContext.updateCaptureRequestDumper(captureRequestList.get(0));
            }
        } catch (CameraAccessException e) {
            // Every CameraAccessException ends with the recorder released. Stopping on camera
            // error and sending ERROR_ON_CAMERA_ERROR happen only when no earlier error was
            // caused, both surfaces are still valid, and the reason is CAMERA_ERROR.
            boolean isIgnoreError = stateContext.getDeviceHandler().isIgnoreCameraError();
            if (!isIgnoreError || stateContext.getCameraErrorStatus().isErrorCaused()) {
                CamLog.w("Failed in setRepeatingRequest", e);
            }
            if (stateContext.getCameraErrorStatus().isErrorCaused()) {
                CamLog.w("Failed in setRepeatingRequest", e);
            } else if (!previewSurface.isValid()) {
                CamLog.d("setRepeatingRequest : mPreviewSurface is invalid.(after performing set "
                        + "repeating request)");
            } else if (!recordingSurface.isValid()) {
                CamLog.d("setRepeatingRequest : recordingSurface is invalid.(after performing set "
                        + "repeating request)");
            } else if (e.getReason() == CameraAccessException.CAMERA_ERROR) {
                CamLog.d("Failed in setRepeatingRequest  by CameraAccessException. "
                        + "Reason:" + e.getReason());
                if (isRecording()) {
                    stopOnCameraError(stateContext);
                }
                sendNotifyOtherError(stateContext, sessionId,
                        CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
            }
            stateContext.releaseRecorder();
            if (isCreateRecorder) {
                setIntelligentActiveTriggerToCancel(stateContext);
                stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, for example an empty request list, gets the same
            // cleanup as a camera access failure but without any error notification.
            stateContext.releaseRecorder();
            if (isCreateRecorder) {
                setIntelligentActiveTriggerToCancel(stateContext);
                stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
            }
            CamLog.w("Failed in setRepeatingRequest.", e);
        }
    }

    /**
     * Sends capReqHolder as one capture, or as a high-speed burst. It returns silently when the
     * preview surface is null or invalid, or when the session info or session is missing. Every
     * failure here is logged or thrown, and none reports a recording failure.
     */
    protected void setOneTimeRequest(DeviceStateContext stateContext,
            CaptureRequestHolder capReqHolder, Object sectionKey) {

        CamLog.d("setOneTimeRequest Process [IN]");

        DeviceStateContext.CameraDeviceInfo cameraInfo = stateContext.getCameraInfo();
        CameraDevice cameraDevice = cameraInfo.getCameraDevice();
        CameraDeviceHandler.CameraSessionId sessionId = cameraInfo.getSessionId();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = stateContext.getCaptureSessionInfo();
        Surface previewSurface = stateContext.getSurfaceInfo().getPreviewSurface();
        Surface recordingSurface = stateContext.getSurfaceInfo().getRecordingSurface();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = stateContext.getDeviceHandler();
        if (previewSurface == null) {
            CamLog.d("SetOneTimeRequestTask : mPreviewSurface is null.");
            return;
        }
        if (!previewSurface.isValid()) {
            CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid."
                    + "(before creating capture request)");
            return;
        }

        CaptureRequest captureRequest = null;
        if (captureSessionInfo != null && captureSessionInfo.captureSession != null) {
            // Attach the preview surface to a deferred output configuration and finalize it once.
            if (captureSessionInfo.outputConfiguration != null &&
                captureSessionInfo.outputConfiguration.getSurface() == null) {
                // A null getSurface() marks a deferred configuration that has not yet received its
                // surface. After a successful finalize the field is cleared, so later calls skip
                // this step. If finalize fails, the method returns before clearing it.
                captureSessionInfo.outputConfiguration.addSurface(previewSurface);
                try {
                    captureSessionInfo.captureSession.finalizeOutputConfigurations(
                            Arrays.asList(new OutputConfiguration[]{captureSessionInfo.outputConfiguration}));
                } catch (CameraAccessException e) {
                    CamLog.e("SetOneTimeRequestTask: finalizeOutputConfigurations failed.");
                    if (isRecording()) {
                        stopOnCameraError(stateContext);
                    }
                    sendNotifyOtherError(stateContext, sessionId,
                            CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
                    return;
                }
                captureSessionInfo.outputConfiguration = null;
            }
            // Not recording: preview template on the preview surface only. Recording: record
            // template on both preview and recording surfaces.
            if (!isRecording()) {
                captureRequest = capReqHolder.createCaptureRequest(cameraDevice,
                        CameraDevice.TEMPLATE_PREVIEW, previewSurface);
            } else {
                captureRequest = capReqHolder.createCaptureRequest(cameraDevice,
                        CameraDevice.TEMPLATE_RECORD, previewSurface, recordingSurface);
            }
            if (captureRequest == null) {
                CamLog.e("SetOneTimeRequestTask : CaptureRequest cannot be created.");
                return;
            }

            // The preview surface is checked again right before submission, because building the
            // request does not guarantee the surface is still alive.
            if (!previewSurface.isValid()) {
                CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid."
                        + "(before performing capture)");
                return;
            }

            try {
                if (CamLog.VERBOSE) {
                    String uptimeString;
                    uptimeString = "T3 capture() uptimeMillis:" + SystemClock.uptimeMillis();
                    CamLog.d(uptimeString);
                }

                // A constrained high-speed session accepts only request lists made by
                // createHighSpeedRequestList. So even a single one-shot request is expanded and
                // sent as a burst there.
                if (captureSessionInfo.captureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                    List<CaptureRequest> captureRequestList = ((CameraConstrainedHighSpeedCaptureSession) captureSessionInfo.captureSession)
                            .createHighSpeedRequestList(captureRequest);
                    captureSessionInfo.captureSession.captureBurstRequests(
                            captureRequestList, stateContext.getCaptureSessionCallbackExecutor(),
                            stateContext.getCaptureSessionCallback());
                } else {
                    captureSessionInfo.captureSession.captureSingleRequest(captureRequest,
                            stateContext.getCaptureSessionCallbackExecutor(),
                            stateContext.getCaptureSessionCallback());
                }
                stateContext.validateParameter(capReqHolder);
                if (CamLog.DEBUG) {
                    stateContext.updateCaptureRequestDumper(captureRequest);
                }
            } catch (CameraAccessException e) {
                // If camera errors are not ignored, or an error was already caused, the failure is
                // only logged. Otherwise, a valid preview surface escalates it to a
                // RuntimeException, and an invalid one is only logged. The same policy is repeated
                // in setIntelligentActiveTrigger and handleChangeZoomRatio.
                boolean isIgnoreError = deviceHandler.isIgnoreCameraError();
                if (!isIgnoreError || stateContext.getCameraErrorStatus().isErrorCaused()) {
                    CamLog.w("Failed in SetOneTimeRequestTask", e);
                } else {
                    if (previewSurface.isValid()) {
                        throw new RuntimeException(
                                "Failed in SetOneTimeRequestTask by CameraAccessException. "
                                        + "Reason:" + e.getReason());
                    } else {
                        CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid."
                                + "(after performing capture)");
                    }
                }
            } catch (IllegalArgumentException e) {
                CamLog.w("Failed in SetOneTimeRequestTask.", e);
            }
        } else {
            CamLog.d("CaptureSessionInfo or CaptureSession is null");
            return;
        }
        CamLog.d("setOneTimeRequest Process [OUT]");

    }

    /**
     * Sends the flush trigger, then replaces the repeating burst with a single video-only request
     * whose fps values are converted with false. The trigger call does nothing if a flush was
     * already sent since the last start, but the repeating request is still replaced.
     */
    protected void setRepeatingRequestFlushRecording(DeviceStateContext stateContext) {
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        CameraDevice cameraDevice = stateContext.getCameraInfo().getCameraDevice();
        Surface recordingSurface = stateContext.getSurfaceInfo().getRecordingSurface();

        CameraCaptureSession captureSession =
                stateContext.getCaptureSessionInfo().captureSession;
        if (captureSession == null) {
            CamLog.d("CaptureSession is not set. need to create capture session.");
            return;
        }

        // 2: flush trigger.
        setIntelligentActiveTrigger(stateContext, 2, true);

        CameraDeviceHandler.CameraSessionId sessionId = stateContext.getCameraInfo().getSessionId();
        CameraParameters params = stateContext.getDeviceHandler().getParameters(sessionId);
        capReqHolder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, FpsUtil.INSTANCE
                .getConvertedFpsRange(params.getPreviewFpsRange(), params.getCameraId(),
                        params.getVideoSize(), false));
        capReqHolder.set(CaptureRequest.SENSOR_FRAME_DURATION, FpsUtil.INSTANCE
                .getConvertedFrameDuration(params.getFrameDuration(), false));

        List<CaptureRequest> captureRequestList = new ArrayList<>();
        captureRequestList.add(capReqHolder.createCaptureRequest(
                cameraDevice, CameraDevice.TEMPLATE_RECORD, recordingSurface));

        try {
            if (CamLog.DEBUG) {
                CamLog.d("setRepeatingBurstRequests for iAct: ([V])");
            }
            captureSession.setRepeatingBurstRequests(captureRequestList,
                    stateContext.getCaptureSessionCallbackExecutor(),
                    stateContext.getCaptureSessionCallback());
            stateContext.validateParameter(capReqHolder);
            if (CamLog.DEBUG) {
                stateContext.updateCaptureRequestDumper(captureRequestList.get(0));
            }
        } catch (CameraAccessException e) {
            // Only the CAMERA_ERROR reason with a valid recording surface sends an error
            // notification; the recorder is not stopped here. Every CameraAccessException or
            // IllegalArgumentException ends with the cancel trigger and onStartRecordingFailed.
            if (!recordingSurface.isValid()) {
                CamLog.d("setRepeatingRequest : mRecordingSurface is invalid.(after performing "
                        + "set repeating request)");
            } else if (e.getReason() == CameraAccessException.CAMERA_ERROR) {
                CamLog.d("Failed in setRepeatingRequest  by CameraAccessException. "
                        + "Reason:" + e.getReason());
                sendNotifyOtherError(stateContext, stateContext.getCameraInfo().getSessionId(),
                            CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_ERROR);
            }
            setIntelligentActiveTriggerToCancel(stateContext);
            stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
        } catch (IllegalArgumentException e) {
            if (!recordingSurface.isValid()) {
                CamLog.d("setRepeatingRequest : mRecordingSurface is invalid.(after performing "
                        + "set repeating request)");
            } else {
                CamLog.d("Failed in setRepeatingRequest.", e);
            }
            setIntelligentActiveTriggerToCancel(stateContext);
            stateContext.getCameraDeviceHandlerCallback().onStartRecordingFailed();
        }
    }

    /**
     * A RecorderException is logged and swallowed, so error reporting continues. In this class it
     * is called only when isRecording() is true.
     */
    private void stopOnCameraError(DeviceStateContext stateContext) {
        try {
            stateContext.getVideoRecorder().stopOnCameraError();
        } catch (RecorderException rex) {
            CamLog.e("Stop recording by Camera error fail." + rex.getMessage());
        }
    }

    /**
     * Passes the request straight to the context's recorder, with no state check.
     */
    protected void stopAudioRecording(DeviceStateContext stateContext) {
        RecorderController recorder = stateContext.getVideoRecorder();
        recorder.stopAudioRecording();
    }

    /**
     * A missing recorder is only logged. stop is called only when the recorder reports recording
     * or paused, so an idle recorder is left alone. The audio restriction is cleared only after a
     * successful stop; a RecorderException becomes a RuntimeException before that step runs.
     */
    protected void stopRecorder(DeviceStateContext stateContext) {
        RecorderController recorder = stateContext.getVideoRecorder();
        if (recorder == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Recorder doesn't exists, so this request is refused.");
            }
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("invoked recording:" + recorder.isRecording()
                    + " paused:" + recorder.isPaused());
        }
        if (recorder.isRecording() || recorder.isPaused()) {
            try {
                CamLog.d("invoke Recorder.stop.");
                recorder.stop();
                setCameraAudioRestriction(stateContext.getCameraInfo().getCameraDevice(), false);
            } catch (RecorderException e) {
                throw new RuntimeException("stopRecording():"
                        + "[Failed to stop MediaRecorder.]");
            }
        }
    }

    /**
     * true maps to AUDIO_RESTRICTION_VIBRATION_SOUND and false to AUDIO_RESTRICTION_NONE. A
     * CameraAccessException is logged and not rethrown.
     */
    protected void setCameraAudioRestriction(CameraDevice cameraDevice, boolean isRecording) {
        int audioRestriction = CameraDevice.AUDIO_RESTRICTION_NONE;
        if (isRecording) {
            audioRestriction = CameraDevice.AUDIO_RESTRICTION_VIBRATION_SOUND;
        }
        try {
            cameraDevice.setCameraAudioRestriction(audioRestriction);
        } catch (CameraAccessException e) {
            CamLog.e("Failed in setCameraAudioRestriction.", e);
        }
    }

    /**
     * Cancel targets the recording surface only, and it does not change the shared flush flag.
     */
    protected void setIntelligentActiveTriggerToCancel(DeviceStateContext stateContext) {
        // 3: cancel trigger.
        setIntelligentActiveTrigger(stateContext, 3, true);
    }

    /**
     * Does nothing in this class.
     */
    protected void doCapture(DeviceStateContext stateContext, int imageFormat) {
    }

    /**
     * Sends an intelligent active trigger (1: start, 2: flush, 3: cancel).
     */
    protected void setIntelligentActiveTrigger(DeviceStateContext stateContext, int trigger, boolean isVideoSurfaceOnly) {
        // Start (1) resets the flush flag. A repeated flush (2) returns before any request is
        // built. Any other value, such as cancel (3), goes through without touching the flag.
        if (trigger == 1) {
            CamLog.d("start");
            mIntelligentActiveFlushRequested = false;
        } else if (trigger == 2) {
            CamLog.d("flush");
            if (mIntelligentActiveFlushRequested) {
                CamLog.d("already flush");
                return;
            }
            mIntelligentActiveFlushRequested = true;
        }
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        capReqHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_TRIGGER, trigger);

        DeviceStateContext.CameraDeviceInfo cameraInfo = stateContext.getCameraInfo();
        CameraDevice cameraDevice = cameraInfo.getCameraDevice();
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = stateContext.getCaptureSessionInfo();
        Surface previewSurface = stateContext.getSurfaceInfo().getPreviewSurface();
        Surface recordingSurface = stateContext.getSurfaceInfo().getRecordingSurface();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = stateContext.getDeviceHandler();

        CameraDeviceHandler.CameraSessionId sessionId = stateContext.getCameraInfo().getSessionId();
        CameraParameters params = stateContext.getDeviceHandler().getParameters(sessionId);
        // Only the start trigger converts with true. Example: trigger 2 or 3 passes false to both
        // the fps range and the frame duration conversion.
        capReqHolder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, FpsUtil.INSTANCE
                .getConvertedFpsRange(params.getPreviewFpsRange(), params.getCameraId(),
                        params.getVideoSize(), trigger == 1));
        capReqHolder.set(CaptureRequest.SENSOR_FRAME_DURATION, FpsUtil.INSTANCE
                .getConvertedFrameDuration(params.getFrameDuration(), trigger == 1));

        CaptureRequest captureRequestPreview = null;
        // Video-only uses the recording surface alone. Otherwise both surfaces are targeted in
        // preview-then-recording order. Every call in this class passes true.
        if (isVideoSurfaceOnly) {
            CamLog.d("Video surface only.");
            captureRequestPreview = capReqHolder.createCaptureRequest(cameraDevice,
                    CameraDevice.TEMPLATE_RECORD, recordingSurface);
        } else {
            Surface[] surfaces = new Surface[]{
                    previewSurface,
                    recordingSurface,
            };
            if (CamLog.DEBUG) {
                CamLog.d("Preview surface is valid.");
            }
            captureRequestPreview = capReqHolder.createCaptureRequest(cameraDevice,
                    CameraDevice.TEMPLATE_RECORD, surfaces);
        }
        if (captureRequestPreview == null) {
            CamLog.e("SetOneTimeRequestTask : CaptureRequest cannot be created.");
            return;
        }

        try {
            if (CamLog.DEBUG) {
                CamLog.d("capture()");
            }
            // Always sent as a single capture, with the default session callback.
            captureSessionInfo.captureSession.captureSingleRequest(captureRequestPreview,
                    stateContext.getCaptureSessionCallbackExecutor(),
                    stateContext.getCaptureSessionCallback());
            stateContext.validateParameter(capReqHolder);
            if (CamLog.DEBUG) {
                stateContext.updateCaptureRequestDumper(captureRequestPreview);
            }
        } catch (CameraAccessException e) {
            boolean isIgnoreError = deviceHandler.isIgnoreCameraError();
            if (!isIgnoreError || stateContext.getCameraErrorStatus().isErrorCaused()) {
                CamLog.w("Failed in SetOneTimeRequestTask", e);
            } else {
                if (previewSurface.isValid()) {
                    throw new RuntimeException(
                            "Failed in SetOneTimeRequestTask by CameraAccessException. "
                                    + "Reason:" + e.getReason());
                } else {
                    CamLog.d("SetOneTimeRequestTask : mPreviewSurface is invalid."
                            + "(after performing capture)");
                }
            }
        } catch (IllegalArgumentException e) {
            CamLog.w("Failed in SetOneTimeRequestTask.", e);
        }
    }

    /**
     * Only the stabilization mode "intelligent_active" sends a flush trigger; any other mode or
     * null does nothing.
     */
    private void flushRecording(DeviceStateContext stateContext) {
        CameraDeviceHandler.CameraSessionId sessionId = stateContext.getCameraInfo().getSessionId();
        CameraParameters params = stateContext.getDeviceHandler().getParameters(sessionId);
        String currentVsMode = params.getVideoStabilizationMode();
        if ("intelligent_active".equals(currentVsMode)) {
            setIntelligentActiveTrigger(stateContext, 2, true);
        }
    }

    /**
     * Returns false here. An override changes the templates and surfaces used by setOneTimeRequest
     * and handleChangeZoomRatio, and enables stopOnCameraError on camera errors.
     */
    protected boolean isRecording() {
        return false;
    }

    @Override
    public void handleStartMonitorZoom(DeviceStateContext stateContext, Object... params) {
        stateContext.setZoomChecker();
    }

    /**
     * Expects params[0] as a float[] of zoom ratios and params[1] as a boxed boolean. High-speed
     * sessions return before anything is built. The array must hold at least one ratio; an empty
     * array falls into the single-ratio branch and fails at index 0.
     */
    @Override
    public void handleChangeZoomRatio(DeviceStateContext stateContext, Object... params) {
        float[] targetZoomRatio = (float[]) params[0];
        boolean isVideoSurfaceOnly = (boolean) params[1];
        DeviceStateContext.CaptureSessionInfo captureSessionInfo = stateContext.getCaptureSessionInfo();
        if (captureSessionInfo.captureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
            return; // Zoom change is skipped for high speed sessions.
        }
        List<CaptureRequest> captureRequestList = new ArrayList<>();

        Surface previewSurface = stateContext.getSurfaceInfo().getPreviewSurface();
        Surface recordingSurface = stateContext.getSurfaceInfo().getRecordingSurface();
        Surface[] surfaces = {
                previewSurface,
                recordingSurface
        };
        Surface[] surface2nd = {recordingSurface};
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler = stateContext.getDeviceHandler();
        CameraParameters param = deviceHandler.getParameters(stateContext.getCameraInfo().getSessionId());

        if (targetZoomRatio.length > 1) {
            for (int i = 0; i < targetZoomRatio.length; i++) {
                // Each iteration sets its own ratio on the holder before building that iteration's
                // request, so the list follows the array order.
                capReqHolder.set(CaptureRequest.CONTROL_ZOOM_RATIO, targetZoomRatio[i]);
                CaptureRequest captureRequestZoomRatio;
                if (!isRecording()) {
                    captureRequestZoomRatio = capReqHolder.createCaptureRequest(
                                stateContext.getCameraInfo().getCameraDevice(),
                                CameraDevice.TEMPLATE_PREVIEW, previewSurface);
                } else {
                    Surface[] selectedSurface = surfaces;
                    // While recording at capture fps 60, odd indices target the recording surface
                    // only. Example: four ratios give [preview+video, video, preview+video,
                    // video]. At 30 fps all four use both surfaces.
                    if (i % 2 == 1 && param.getCaptureFps() == 60) {
                        selectedSurface = surface2nd;
                    }
                    captureRequestZoomRatio = capReqHolder.createCaptureRequest(
                                stateContext.getCameraInfo().getCameraDevice(),
                                CameraDevice.TEMPLATE_RECORD, selectedSurface);
                }
                captureRequestList.add(captureRequestZoomRatio);
            }
        } else {
            capReqHolder.set(CaptureRequest.CONTROL_ZOOM_RATIO, targetZoomRatio[0]);
            CaptureRequest captureRequestZoomRatio;
            if (!isRecording()) {
                captureRequestZoomRatio = capReqHolder.createCaptureRequest(
                        stateContext.getCameraInfo().getCameraDevice(),
                        CameraDevice.TEMPLATE_PREVIEW, previewSurface);
            } else {
                // isVideoSurfaceOnly matters only while recording. When not recording, the preview
                // template on the preview surface is used regardless of the flag.
                Surface[] selectedSurface = isVideoSurfaceOnly ? surface2nd : surfaces;
                captureRequestZoomRatio = capReqHolder.createCaptureRequest(
                        stateContext.getCameraInfo().getCameraDevice(),
                        CameraDevice.TEMPLATE_RECORD, selectedSurface);
            }
            captureRequestList.add(captureRequestZoomRatio);
        }
        if (captureRequestList.isEmpty()) {
            CamLog.e("handleChangeZoomRatio : CaptureRequest cannot be created.");
            return;
        }
        if (!previewSurface.isValid()) {
            CamLog.d("handleChangeZoomRatio : previewSurface is invalid."
                    + "(before performing capture)");
            return;
        }

        try {
            // Several ratios go out as one burst, so the steps are applied in order. A single
            // ratio is sent as a single capture.
            if (captureRequestList.size() > 1) {
                stateContext.getCaptureSessionInfo().captureSession.captureBurstRequests(
                        captureRequestList, stateContext.getCaptureSessionCallbackExecutor(),
                        stateContext.getCaptureSessionCallback());
            } else {
                stateContext.getCaptureSessionInfo().captureSession.captureSingleRequest(
                        captureRequestList.get(0),
                        stateContext.getCaptureSessionCallbackExecutor(),
                        stateContext.getCaptureSessionCallback());
            }
        } catch (CameraAccessException e) {
            boolean isIgnoreError = deviceHandler.isIgnoreCameraError();
            if (!isIgnoreError || stateContext.getCameraErrorStatus().isErrorCaused()) {
                CamLog.w("Failed in handleChangeZoomRatio", e);
            } else {
                if (previewSurface.isValid()) {
                    throw new RuntimeException(
                            "Failed in handleChangeZoomRatio by CameraAccessException. "
                                    + "Reason:" + e.getReason());
                } else {
                    CamLog.d("handleChangeZoomRatio : mPreviewSurface is invalid."
                            + "(after performing capture)");
                }
            }
        } catch (IllegalArgumentException e) {
            CamLog.w("Failed in handleChangeZoomRatio.", e);
        }
    }

    @Override
    public void handleStopMonitorZoom(DeviceStateContext stateContext, Object... params) {
        stateContext.removeZoomChecker();
    }

    /**
     * The focus result checker is registered before the request is built. AF mode AUTO and
     * TRIGGER_START are sent together in one capture.
     */
    @Override
    public void handleStartFocus(DeviceStateContext stateContext, Object... params) {
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        stateContext.setFocusResultChecker();
        int afTrigger = CaptureRequest.CONTROL_AF_TRIGGER_START;
        capReqHolder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        capReqHolder.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
        setOneTimeRequest(stateContext, capReqHolder, null);
    }

    /**
     * In "continuous-video" focus mode no cancel trigger is added, but a one-shot request is still
     * sent. The checker is removed before sending in both cases.
     */
    @Override
    public void handleStopFocus(DeviceStateContext stateContext, Object... params) {
        CameraDeviceHandler.CameraSessionId sessionId = stateContext.getCameraInfo().getSessionId();
        CameraParameters currentParams =
                stateContext.getDeviceHandler().getParameters(sessionId);
        CaptureRequestHolder capReqHolder = stateContext.copyCaptureRequestHolder();
        if (!"continuous-video".equals(currentParams.getFocusMode())) {
            int afTrigger = CaptureRequest.CONTROL_AF_TRIGGER_CANCEL;
            capReqHolder.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
        }
        stateContext.removeFocusResultChecker();
        setOneTimeRequest(stateContext, capReqHolder, null);
    }

    /**
     * A stopped recording only sends a flush trigger, and only in intelligent-active stabilization
     * mode.
     */
    @Override
    public void handleOnRecordingStopped(DeviceStateContext stateContext, Object... params) {
        flushRecording(stateContext);
    }
}
