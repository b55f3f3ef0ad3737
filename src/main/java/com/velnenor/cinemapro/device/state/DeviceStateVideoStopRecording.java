/*
 * Ends a recording: the recorder is stopped on entry, the repeating request is optionally flushed,
 * and the state then waits for handleOnRecordingDone. That callback goes to camera closing when a
 * flush was requested or a close arrived. Otherwise it returns to video preview. A close request
 * during the stop only sets a flag, so closing waits until the recording is done.
 */
package com.velnenor.cinemapro.device.state;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Device stop recording.
 */
public class DeviceStateVideoStopRecording extends DeviceStateVideoBase {

    /**
     * When true, entry flushes the repeating request, request updates are ignored, and the camera
     * closes once recording is done.
     */
    private boolean mIsNeedFlush;

    /**
     * Set by the constructor or by a close request that arrives during the stop. It sends the
     * finished recording to camera closing instead of preview.
     */
    private boolean mIsClose;

    DeviceStateVideoStopRecording(boolean needFlush) {
        super("StateVideoStopRecording");
        mIsNeedFlush = needFlush;
        mIsClose = false;
    }

    DeviceStateVideoStopRecording(boolean needFlush, boolean isClose) {
        super("StateVideoStopRecording");
        mIsNeedFlush = needFlush;
        mIsClose = isClose;
    }

    @Override
    public void entry(DeviceStateContext context) {
        // The recorder is stopped before the optional flush.
        stopRecorder(context);

        if (mIsNeedFlush) {
            setRepeatingRequestFlushRecording(context);
        }
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        // The close is deferred and only applied in handleOnRecordingDone.
        mIsClose = true;
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext context, Object... objects) {
        stopObjectTracking(context, objects);
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext context, Object... objects) {
        if (!context.removeFaceDetectionResultChecker() && CamLog.DEBUG) {
            CamLog.d("FaceDetection is already stopped.");
        }
    }

    @Override
    public void handleStopAudioRecording(DeviceStateContext context, Object... objects) {
        stopAudioRecording(context);
    }

    @Override
    public void handleFinalizePreview(DeviceStateContext context, Object... objects) {
        // abort captures before finalizing the preview.
        abortCaptures(context);
        // Captures are aborted before the base class finalizes the preview.
        super.handleFinalizePreview(context, objects);
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext context, Object... objects) {

        // After a flush, request updates are dropped so that they do not replace the flushed
        // repeating request.
        if (mIsNeedFlush) {
            return;
        }

        repeatingRequestForRecording(context, false);
    }

    @Override
    public void handleOnRecordingDone(DeviceStateContext context, Object... objects) {
        // For example, needFlush false with a close arriving during the stop goes to closing, and
        // both flags false goes to preview.
        if (mIsNeedFlush || mIsClose) {
            setNextState(new DeviceStateCameraClosing());
        } else {
            setNextState(new DeviceStateVideoPreview(true));
        }
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext context, Object... objects) {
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

    @Override
    protected boolean isRecording() {
        // While it is stopping, this state still reports that recording is in progress.
        return true;
    }

    @Override
    public void handleStopPreview(DeviceStateContext context, Object... objects) {
        // Do nothing.
    }
}
