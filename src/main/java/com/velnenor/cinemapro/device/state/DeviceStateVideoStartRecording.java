/*
 * Prepares a recorder from a positional argument array and, once the camera reports that the
 * recording capture has started, starts that recorder and moves to DeviceStateVideoRecording. The
 * expected order is entry (which calls handlePrepareRecording), then handleStartRecording (called
 * from entry or from outside), then handleOnCaptureStarted. handleStartRecording switches the
 * repeating request to recording mode, and handleOnCaptureStarted starts the recorder. mIsPrepared
 * carries the result of the prepare step to entry, and mIsiActEnabled decides whether the
 * intelligent-active trigger is set or cancelled. Each failure path releases the recorder, cancels
 * the trigger when it is enabled, and reports onStartRecordingFailed.
 */
package com.velnenor.cinemapro.device.state;

import android.view.Surface;

import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.sonyericsson.cameracommon.storage.Storage;
import com.sonyericsson.cameracommon.utility.RecordingUtil;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraParameters;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.recorder.RecorderException;
import com.velnenor.cinemapro.recorder.RecorderFactory;
import com.velnenor.cinemapro.recorder.RecorderParameters;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.recorder.utility.Accessor;

/**
 * Device start recording.
 */
public class DeviceStateVideoStartRecording extends DeviceStateVideoBase {

    /**
     * When true, entry starts recording right after a successful prepare. When false, recording
     * waits for a separate handleStartRecording call.
     */
    private boolean mNeedStartRecordingInEntry;

    /**
     * Prepare arguments captured at construction and replayed in entry. They must follow the
     * positional layout that handlePrepareRecording reads.
     */
    private Object[] mObjects;

    /**
     * Set when the stabilization mode is "intelligent_active". The shown code only ever sets it to
     * true.
     */
    private boolean mIsiActEnabled;

    /**
     * Whether the last handlePrepareRecording call left a prepared recorder in the context.
     */
    private boolean mIsPrepared;

    DeviceStateVideoStartRecording(boolean needStartRecording, Object... objects) {
        super("StateVideoStartRecording");
        mNeedStartRecordingInEntry = needStartRecording;
        mObjects = objects;
    }

    @Override
    public void entry(DeviceStateContext context) {
        // Prepare always runs. Start runs only if it was requested and prepare succeeded, so a
        // failed prepare never switches the repeating request to recording.
        handlePrepareRecording(context, mObjects);

        if (mNeedStartRecordingInEntry && mIsPrepared) {
            handleStartRecording(context);
        }
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        // A close request during start-up goes straight to the closing state without stopping any
        // recorder.
        setNextState(new DeviceStateCameraClosing());
    }

    @Override
    public void handleStartObjectTracking(DeviceStateContext context, Object... objects) {
        startObjectTracking(context, objects);
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... objects) {
        stopObjectTracking(context, objects);
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... objects) {
        // A false return means no checker was registered. That case is only logged, and only in
        // debug builds.
        if (!context.removeFaceDetectionResultChecker() && CamLog.DEBUG) {
            CamLog.d("FaceDetection is already stopped.");
        }
    }

    @Override
    public void handleChangeSelectedFace(DeviceStateContext context, Object... objects) {
        changeSelectedFace(context, objects);
    }

    /**
     * Arguments are positional: [0] saving request builder, [1] thumbnail flag, [2] recording
     * profile, [3] storage write notifier, [4] accessor. mIsPrepared is cleared first, so every
     * early return or exception leaves it false.
     */
    @Override
    public void handlePrepareRecording(DeviceStateContext context, Object... objects) {
        mIsPrepared = false;
        RequestFactory.VideoSavingRequestBuilder builder =
                (RequestFactory.VideoSavingRequestBuilder) objects[0];
        boolean needThumb = (boolean) objects[1];
        RecordingProfile profile = (RecordingProfile) objects[2];
        // A missing profile is treated as a programming error and throws, instead of reporting
        // onStartRecordingFailed.
        if (profile == null) {
            CamLog.e("VideoProfile is null.");
            throw new RuntimeException("VideoProfile is null.");
        }

        Storage.StorageWriteNotifier notifier = (Storage.StorageWriteNotifier) objects[3];
        Accessor accessor = (Accessor) objects[4];
        // The builder is stored before the parameter check. Later steps read it back through
        // getLastVideoSavingRequest: the recorder parameters and the file deletion when start
        // fails.
        context.setLastVideoSavingRequest(builder);

        CameraDeviceHandler.CameraSessionId id = context.getCameraInfo().getSessionId();
        CameraParameters parameters = context.getDeviceHandler().getParameters(id);

        // With no camera parameters for this session, the method returns silently: no recorder is
        // created and the callback is not notified.
        if (parameters == null) {
            return;
        }
        RecorderFactory.Parameters factoryParams =
                new RecorderFactory.Parameters(context.getRecorderListener(),
                        profile.getProgressInterval(),
                        needThumb,
                        parameters.getVideoStabilizationMode());

        if ("intelligent_active".equals(parameters.getVideoStabilizationMode())) {
            mIsiActEnabled = true;
        }
        // Any earlier recorder is released before a new one is created, so the context holds at
        // most one recorder.
        context.releaseRecorder();

        RecorderController recorder = RecorderFactory.create(context.getApplicationContext(),
                accessor,
                context.getUiThreadHandler(),
                factoryParams,
                true);
        // A null recorder returns without calling onStartRecordingFailed, so mIsPrepared stays
        // false and entry skips the start.
        if (recorder == null) {
            CamLog.e("mVideoRecorder is null.");
            return;
        }
        context.setVideoRecorder(recorder);
        recorder.setStorageWriteNotifier(notifier);

        // Check the conditions for audio recording.
        boolean needCaptureAudio = true;
        if (RecordingUtil.isAudioPolicyActive(context.getApplicationContext())) {
            // If In-Call, muting needed.
            needCaptureAudio = false;
        }
        // Capture and playback rates that differ mean the time base is altered. For example, a
        // capture rate of 120 with a frame rate of 30 turns the microphone off, while 30 and 30
        // keeps it on unless the audio-policy check has already muted it.
        if (profile.getVideoCaptureRate() != profile.getVideoFrameRate()) {
            // If it is time-lapse recording or slow recording, muting needed.
            needCaptureAudio = false;
        }
        if (CamLog.DEBUG) {
            CamLog.d(" audio-record-enabled:" + needCaptureAudio);
        }

        RecorderParameters recorderParameters = new RecorderParameters.Builder(profile,
                context.getLastVideoSavingRequest())
                .setLocation(builder.mCommonStatus.location)
                .setMaxDuration((int) builder.mVideoStatus.maxDurationMills)
                .setMaxFileSize(builder.mVideoStatus.maxFileSizeBytes)
                .setMicrophoneEnabled(needCaptureAudio)
                .setOrientationHint(builder.mCommonStatus.orientation)
                .setHdr(parameters.getVideoHdr() == VideoHdr.HDR_ON)
                .setDataSpace(profile.getDataSpace())
                .build();

        Surface surface = context.getSurfaceInfo().getRecordingSurface();
        // Preparing without a recording surface throws instead of taking the normal failure path.
        if (surface == null) {
            CamLog.e("mRecordingSurface is not created");
            throw new RuntimeException();
        }

        // On a prepare failure the recorder is released and the trigger is cancelled before the
        // callback hears of the failure, and mIsPrepared stays false.
        if (!recorder.prepare(recorderParameters, surface)) {
            CamLog.e("Failed to prepare MediaRecorder.");
            context.releaseRecorder();
            if (mIsiActEnabled) {
                setIntelligentActiveTriggerToCancel(context);
            }
            context.getCameraDeviceHandlerCallback().onStartRecordingFailed();
            return;
        }
        mIsPrepared = true;
    }

    @Override
    public void handleStartRecording(DeviceStateContext context, Object... objects) {
        if (mIsiActEnabled) {
            setIntelligentActiveTrigger(context, 1, false);
        }
        repeatingRequestForRecording(context, true);
        context.setSavingRequestBuilder();
    }

    @Override
    public void handleOnCaptureStarted(DeviceStateContext context, Object... objects) {
        // Starts the recorder once the recording capture is running. Camera audio restriction is
        // turned on only after the start succeeds.
        RecorderController recorder = context.getVideoRecorder();
        if (recorder == null) {
            CamLog.e("mVideoRecorder is null");
            return;
        }
        try {
            recorder.start();

            setCameraAudioRestriction(context.getCameraInfo().getCameraDevice(), true);

        } catch (RecorderException e) {
            // When start fails, the callback is told first. Then any file already reserved for the
            // request is deleted, and deletion errors are only logged. The state does not change
            // after a failure.
            CamLog.e("mMediaRecorder.start() fail.");

            context.releaseRecorder();
            if (mIsiActEnabled) {
                setIntelligentActiveTriggerToCancel(context);
            }
            context.getCameraDeviceHandlerCallback().onStartRecordingFailed();

            RequestFactory.VideoSavingRequestBuilder request = context.getLastVideoSavingRequest();
            if (request.getRelativeFilePath() != null) {
                try {
                    MediaUtils.deleteVideoFile(context.getApplicationContext(),
                            request.getStorageType(), request.getRelativeFilePath());
                } catch (Exception ee) {
                    CamLog.e("startRecording: [Unable to delete empty media file.]");
                }
            }
            return;
        }
        // The state moves to recording only when start succeeded.
        setNextState(new DeviceStateVideoRecording());
    }

    @Override
    public void handleStopRecording(DeviceStateContext context, Object... objects) {
        // A stop that arrives before recording has started stops the recorder and returns to
        // preview.
        stopRecorder(context);
        setNextState(new DeviceStateVideoPreview(true));
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext context, Object... objects) {
        RecordingProfile videoProfile = (RecordingProfile) objects[0];

        // Reissues the repeating request in recording mode.
        repeatingRequestForRecording(context, true);
    }

    /**
     * Tracking and focus events are ignored while recording is starting.
     */
    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... objects) {
        // ignore.
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext context, Object... objects) {
        // ignore.
    }

    @Override
    public void handleStartFocus(DeviceStateContext context, Object... objects) {
        // ignore.
    }

    @Override
    public void handleStopFocus(DeviceStateContext context, Object... objects) {
        // ignore.
    }
}
