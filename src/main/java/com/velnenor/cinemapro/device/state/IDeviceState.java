package com.velnenor.cinemapro.device.state;

/**
 * Contract for each state of the device state machine. Every handler receives the shared
 * DeviceStateContext and untyped varargs, so the caller and each state must agree on argument
 * order and types. Because nothing checks them at compile time, a mismatch shows up only at
 * runtime as ClassCastException or ArrayIndexOutOfBoundsException. For example, handleEvfPrepared
 * expects a session id followed by a Surface, handleCaptureSessionConfigured expects a
 * CameraCaptureSession that may be null to signal failure, and handleError expects a String
 * message followed by an int code. A state may ignore events that do not apply to it; a waiting
 * state, for instance, ignores start and stop preview. It changes state by handing a new state
 * instance to the machine rather than reusing one. entry and exit bracket the time a state is
 * current. Adding a method here means every implementing state must decide whether to handle or
 * ignore the new event.
 */
public interface IDeviceState {
    /**
     * Called when this state is entered.
     *
     * @param stateContext IDeviceState Context
     */
    void entry(DeviceStateContext stateContext);

    /**
     * Called when this state is left.
     *
     * @param stateContext IDeviceState Context
     */
    void exit(DeviceStateContext stateContext);

    /**
     * Handle initialization.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleInitialize(DeviceStateContext stateContext, Object... args);

    /**
     * Handle finalization.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleFinalize(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to create capture session.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleCreateSession(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start preview(start repeating).
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStartPreview(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop preview(stop repeating).
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStopPreview(DeviceStateContext stateContext, Object... args);

    /**
     * Handle capture started.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleOnCaptureStarted(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to change zoom ratio.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleChangeZoomRatio(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start recording.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStartRecording(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop recording.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStopRecording(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to prepare recording.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handlePrepareRecording(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to receive Recording Done.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    public void handleOnRecordingDone(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to receive Recording Stopped.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    public void handleOnRecordingStopped(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to finalize preview.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleFinalizePreview(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to camera open.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleCameraOpen(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to camera opened.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleCameraOpened(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to camera close.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleCameraClose(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to EVF prepared.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleEvfPrepared(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to capture session ready.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleCaptureSessionReady(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to capture session configured.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleCaptureSessionConfigured(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to IDeviceState error.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleError(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start focus.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStartFocus(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop focus.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStopFocus(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start HistogramMonitoring.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStartHistogramMonitoring(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop HistogramMonitoring.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStopHistogramMonitoring(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start monitor zoom.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStartMonitorZoom(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop monitor zoom.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStopMonitorZoom(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start WB custom.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStartWbCustom(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop WB custom.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStopWbCustom(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start pose rotation monitoring.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStartMonitorPoseRotation(DeviceStateContext stateContext, Object... args);


    /**
     * Handle to stop pose rotation monitoring.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleStopMonitorPoseRotation(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start face detection.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStartFaceDetection(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop face detection.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStopFaceDetection(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to start object tracking.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStartObjectTracking(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop object tracking.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStopObjectTracking(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to stop audio recording.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleStopAudioRecording(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to change selected face.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleChangeSelectedFace(DeviceStateContext stateContext, Object... args);

    /**
     * Handle to request updating Request.
     *
     * @param stateContext IDeviceState Context
     * @param args         Arguments for handler
     */
    void handleUpdateRequest(DeviceStateContext stateContext, Object... args);

    /**
     * Handle object tracked.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleOnObjectTracked(DeviceStateContext stateContext, Object... args);

    /**
     * Handle object tracking lost.
     *
     * @param stateContext DeviceState context
     * @param args         Arguments for handler
     */
    void handleOnObjectTrackingLost(DeviceStateContext stateContext, Object... args);
}
