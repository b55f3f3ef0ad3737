/*
 * Handles one camera's state while video recording runs. Entry publishes preview resolution,
 * maximum preview FPS and VIDEO_RECORDING from the session's open/close status info, and publishes
 * nothing if that info or its parameters are missing. Both a close and a stop-recording event lead
 * to DeviceStateVideoStopRecording, stop-preview events are ignored, and request updates go to the
 * recording repeating request.
 */
package com.velnenor.cinemapro.device.state;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraParameters;
import com.velnenor.cinemapro.status.EachCameraStatusPublisher;
import com.velnenor.cinemapro.status.eachcamera.DeviceStatus;
import com.velnenor.cinemapro.status.eachcamera.PreviewMaxFps;
import com.velnenor.cinemapro.status.eachcamera.PreviewResolution;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

/**
 * State representing the Video Recording
 */
public class DeviceStateVideoRecording extends DeviceStateVideoBase {

    /**
     * Constructor of DeviceStateVideoRecording.
     */
    DeviceStateVideoRecording() {
        super("StateVideoRecording");
    }

    @Override
    public void entry(DeviceStateContext context) {
        // Parameters are read from the open/close status info for this session id.
        CameraDeviceHandler.CameraSessionInfo info =
                CameraDeviceHandler.CameraSessionInfo.getOpenCloseStatusInfo(
                                     context.getCameraInfo().getSessionId());
        if (info == null) {
            if (CamLog.DEBUG) CamLog.e("getOpenCloseStatusInfo is null.");
            return;
        }

        CameraParameters parameters = info.getParameters();
        if (parameters == null) {
            if (CamLog.DEBUG) CamLog.d("Camera is not available.");
            return;
        }
        new EachCameraStatusPublisher(
                context.getApplicationContext(), parameters.getCameraId())
                .put(new PreviewResolution(parameters.getPreviewSize()))
                .put(new PreviewMaxFps(PlatformCapability.getMaxPreviewFps(parameters.getCameraId())))
                .put(new DeviceStatus(DeviceStatus.Value.VIDEO_RECORDING))
                .publish();
    }

    @Override
    public void handleCameraClose(DeviceStateContext context, Object... objects) {
        // A close during recording goes through the stop-recording state instead of straight to
        // closing.
        setNextState(new DeviceStateVideoStopRecording(false, true));
    }

    @Override
    public void handleStartObjectTracking(DeviceStateContext context, Object... objects) {
        startObjectTracking(context, objects);
    }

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
    public void handleStopPreview(DeviceStateContext context, Object... objects) {
        // Do nothing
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
    public void handleStopAudioRecording(DeviceStateContext context, Object... objects) {
        stopAudioRecording(context);
    }

    @Override
    public void handleStopRecording(DeviceStateContext context, Object... objects) {
        // The first argument must be a boolean telling whether the stop is for speed lapse; it is
        // passed to the stop-recording state.
        boolean isStoppedForSpeedLapse = (boolean)objects[0];
        setNextState(new DeviceStateVideoStopRecording(isStoppedForSpeedLapse));
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext context, Object... objects) {
        // Updates resubmit the recording repeating request instead of the preview request used in
        // DeviceStateVideoPreview.
        repeatingRequestForRecording(context, false);
    }

    @Override
    protected boolean isRecording() {
        // Always true for this state, so inherited logic treats it as recording.
        return true;
    }

}
