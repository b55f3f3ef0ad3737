/*
 * Dispatches events from other modules to the current DeviceState on the device thread, handing
 * each handler the shared DeviceStateContext and the caller's params unchanged. After a handler
 * runs, the machine asks that state for its next state and, if it is a real change, calls exit on
 * the old state and entry on the new one. A deep copy of the capture request holder, stored by
 * updateCaptureRequestHolder, is pushed into the context at the start of every dispatched event,
 * so handlers see the latest copy. The machine starts in DeviceStateNone, so the first event is
 * handled by that state.
 */
package com.velnenor.cinemapro.device;

import android.content.Context;
import android.os.Handler;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.state.DeviceState;
import com.velnenor.cinemapro.device.state.DeviceStateContext;
import com.velnenor.cinemapro.device.state.DeviceStateNone;

/**
 * Handler for device specific state machine events from other modules.
 * Events are dispatched on the device thread to the current DeviceState,
 * then the state machine transits to the next state.
 * @see DeviceState
 */
public class DeviceStateMachine {

    /**
     * Only changeTo replaces this. Because changeTo ignores a DeviceStateNone target, a state
     * returning DeviceStateNone from getNextState means stay where we are, and the machine can
     * never go back to DeviceStateNone once it has left it.
     */
    private DeviceState mCurrentState = new DeviceStateNone();
    /**
     * Shared by every handler, entry and exit call; it owns the device and UI thread handlers and
     * receives the copied capture request holder before each event.
     */
    private DeviceStateContext mDeviceStateContext;

    /**
     * Null until updateCaptureRequestHolder is first called; it is never reset to null, so once
     * set the same copy is re-applied to the context on every later event until a newer copy
     * replaces it.
     */
    private CaptureRequestHolder mCopiedCaptureRequestHolder = null;

    static public final int DEVICE_INTERNAL_ERROR_CODE = -1;

    /**
     * Device specific Event Types.
     */
    public enum DeviceTransitterEvent {

        EVENT_INITIALIZE,

        EVENT_OPEN_CAMERA,

        EVENT_CLOSE_CAMERA,

        EVENT_FINALIZE,

        /**
         * Handled by handleError, as is EVENT_ON_EVF_PREPARE_TIMEOUT.
         */
        EVENT_ERROR,

        EVENT_FINALIZE_PREVIEW,

        EVENT_ON_EVF_PREPARED,

        EVENT_ON_CAMERA_DEVICE_OPENED,
        /**
         * Has no case in sendEvent, so it reaches the default branch: an error is logged and no
         * handler or transition runs.
         */
        EVENT_ON_CAMERA_DEVICE_CLOSED,

        EVENT_ON_CAPTURE_SESSION_READY,
        EVENT_ON_CAPTURE_SESSION_CONFIGURED,

        EVENT_CREATE_SESSION,

        EVENT_START_PREVIEW,

        EVENT_UPDATE_REQUEST,

        EVENT_STOP_PREVIEW,

        EVENT_ON_EVF_PREPARE_TIMEOUT,

        EVENT_ON_OBJECT_TRACKING_LOST,
        EVENT_ON_OBJECT_TRACKED,
        EVENT_ON_CAPTURE_STARTED,

        // =================================================================
        // for PoseDetection
        // =================================================================
        EVENT_POSE_ROTATION_START,
        EVENT_POSE_ROTATION_STOP,

        // =================================================================
        // for Whitebalance custom
        // =================================================================
        EVENT_START_WB_CUSTOM,

        EVENT_STOP_WB_CUSTOM,

        // =================================================================
        // for Recording
        // =================================================================

        EVENT_ON_VIDEO_RECORDING_DONE,
        /**
         * EVENT_RECORD_READY, EVENT_ON_RECORDING_STARTED and EVENT_ON_RECORDING_ERROR return early
         * in sendEvent: no handler is called and no transition happens.
         */
        EVENT_RECORD_READY,
        EVENT_START_RECORDING,
        EVENT_ON_RECORDING_STARTED,
        EVENT_ON_RECORDING_STOPPED,
        EVENT_STOP_RECORDING,
        EVENT_ON_RECORDING_ERROR,
        EVENT_PREPARE_RECORDING,
        EVENT_STOP_AUDIO_RECORDING,

        EVENT_CHANGE_SELECTED_FACE,
        EVENT_START_FACE_DETECTION,
        EVENT_STOP_FACE_DETECTION,

        EVENT_START_OBJECT_TRACKING,
        EVENT_STOP_OBJECT_TRACKING,

        EVENT_START_FOCUS,
        EVENT_STOP_FOCUS,

        EVENT_START_HISTOGRAM_MONITORING,
        EVENT_STOP_HISTOGRAM_MONITORING,

        /**
         * Api for Zoom. Start Zoom from this request
         */
        EVENT_START_MONITOR_ZOOM,
        /**
         * Api for Zoom. Stop Zoom from this request
         */
        EVENT_STOP_MONITOR_ZOOM,
        /**
         * Manual zooming
         */
        EVENT_CHANGE_ZOOM_RATIO,
    }

    /**
     * Lets a state machine report that its session is no longer valid; DeviceStateMachineManager
     * implements it to drop the session from its active list.
     */
    public interface IDeviceStateMachineLifeCycle {
        public void onInvalid(CameraDeviceHandler.CameraSessionId sessionId);
    }

    /**
     * Only builds the context, passing this machine so states can reach it; nothing is dispatched
     * until the first sendEvent. All handlers later run on deviceThreadHandler.
     */
    public DeviceStateMachine(Context context, CameraDeviceHandler.CameraDeviceHandlerInquirer inquirer,
            Handler deviceThreadHandler, Handler uiThreadhandler, IDeviceStateMachineLifeCycle listener) {
        mDeviceStateContext = new DeviceStateContext(
                context,
                inquirer,
                deviceThreadHandler,
                uiThreadhandler,
                this,
                listener);
    }

    /**
     * Return the current use thread of the device.
     * @return Handler object of current device thread.
     */
    public Handler getDeviceThreadhandler() {
        return mDeviceStateContext.getDeviceThreadHandler();
    }

    /**
     * method for post state to start.
     * @param event state which transit to.
     * @param params additional request objects
     * if you need object as info, set into params.
     */
    public void sendEvent(final DeviceTransitterEvent event, final Object... params) {
        // device handler thread.
        mDeviceStateContext.runOnDeviceThread(new Runnable() {

            // The whole dispatch, including the holder update and the transition, runs through
            // runOnDeviceThread rather than on the caller's thread.
            @Override
            public void run() {
                CamLog.d("invoke EVENT:" + event + ", state:" + mCurrentState.getName());

                // update capture request holder if it was updated.
                if (mCopiedCaptureRequestHolder != null) {
                    // Done before the switch so the handler for this event already sees the newest
                    // copy.
                    mDeviceStateContext.setCaptureRequestHolder(mCopiedCaptureRequestHolder);
                }
                // Each case forwards params untouched and the state decides how to read them; for
                // example DeviceStateMachineManager sends EVENT_INITIALIZE with sessionId,
                // cameraId, the pending flag and the callback, in that order.
                switch (event) {
                // propagates parameters to DeviceState
                case EVENT_INITIALIZE:
                    mCurrentState.handleInitialize(mDeviceStateContext, params);
                    break;
                case EVENT_OPEN_CAMERA:
                    mCurrentState.handleCameraOpen(mDeviceStateContext, params);
                    break;
                case EVENT_CLOSE_CAMERA:
                    mCurrentState.handleCameraClose(mDeviceStateContext, params);
                    break;
                case EVENT_FINALIZE:
                    mCurrentState.handleFinalize(mDeviceStateContext, params);
                    break;
                case EVENT_ERROR:
                    mCurrentState.handleError(mDeviceStateContext, params);
                    break;
                case EVENT_ON_EVF_PREPARED:
                    mCurrentState.handleEvfPrepared(mDeviceStateContext, params);
                    break;
                case EVENT_ON_CAMERA_DEVICE_OPENED:
                    mCurrentState.handleCameraOpened(mDeviceStateContext, params);
                    break;
                case EVENT_ON_CAPTURE_SESSION_READY:
                    mCurrentState.handleCaptureSessionReady(mDeviceStateContext, params);
                    break;
                case EVENT_ON_CAPTURE_SESSION_CONFIGURED:
                    mCurrentState.handleCaptureSessionConfigured(mDeviceStateContext, params);
                    break;
                case EVENT_CREATE_SESSION:
                    mCurrentState.handleCreateSession(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_PREVIEW:
                    mCurrentState.handleStopPreview(mDeviceStateContext, params);
                    break;
                case EVENT_START_PREVIEW:
                    mCurrentState.handleStartPreview(mDeviceStateContext, params);
                    break;
                case EVENT_FINALIZE_PREVIEW:
                    mCurrentState.handleFinalizePreview(mDeviceStateContext, params);
                    break;
                case EVENT_UPDATE_REQUEST:
                    mCurrentState.handleUpdateRequest(mDeviceStateContext, params);
                    break;
                case EVENT_ON_EVF_PREPARE_TIMEOUT:
                    // A preparation timeout is treated exactly like EVENT_ERROR.
                    mCurrentState.handleError(mDeviceStateContext, params);
                    break;
                case EVENT_ON_OBJECT_TRACKING_LOST:
                    mCurrentState.handleOnObjectTrackingLost(mDeviceStateContext, params);
                    break;
                case EVENT_ON_OBJECT_TRACKED:
                    mCurrentState.handleOnObjectTracked(mDeviceStateContext, params);
                    break;
                case EVENT_ON_CAPTURE_STARTED:
                    mCurrentState.handleOnCaptureStarted(mDeviceStateContext, params);
                    break;
                case EVENT_POSE_ROTATION_START:
                    mCurrentState.handleStartMonitorPoseRotation(mDeviceStateContext,
                            params);
                    break;
                case EVENT_POSE_ROTATION_STOP:
                    mCurrentState.handleStopMonitorPoseRotation(mDeviceStateContext,
                            params);
                    break;
                case EVENT_START_WB_CUSTOM:
                    mCurrentState.handleStartWbCustom(mDeviceStateContext,
                            params);
                    break;
                case EVENT_STOP_WB_CUSTOM:
                    mCurrentState.handleStopWbCustom(mDeviceStateContext,
                            params);
                    break;
                case EVENT_ON_VIDEO_RECORDING_DONE:
                    mCurrentState.handleOnRecordingDone(mDeviceStateContext, params);
                    break;
                case EVENT_RECORD_READY:
                    // Returning instead of breaking skips changeTo, so the state stays unchanged.
                    return;
                case EVENT_START_RECORDING:
                    mCurrentState.handleStartRecording(mDeviceStateContext, params);
                    break;
                case EVENT_ON_RECORDING_STARTED:
                    return;
                case EVENT_ON_RECORDING_STOPPED:
                    mCurrentState.handleOnRecordingStopped(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_RECORDING:
                    mCurrentState.handleStopRecording(mDeviceStateContext, params);
                    break;
                case EVENT_ON_RECORDING_ERROR:
                    return;
                case EVENT_PREPARE_RECORDING:
                    mCurrentState.handlePrepareRecording(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_AUDIO_RECORDING:
                    mCurrentState.handleStopAudioRecording(mDeviceStateContext, params);
                    break;
                case EVENT_CHANGE_SELECTED_FACE:
                    mCurrentState.handleChangeSelectedFace(mDeviceStateContext, params);
                    break;
                case EVENT_START_FACE_DETECTION:
                    mCurrentState.handleStartFaceDetection(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_FACE_DETECTION:
                    mCurrentState.handleStopFaceDetection(mDeviceStateContext, params);
                    break;
                case EVENT_START_OBJECT_TRACKING:
                    mCurrentState.handleStartObjectTracking(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_OBJECT_TRACKING:
                    mCurrentState.handleStopObjectTracking(mDeviceStateContext, params);
                    break;
                case EVENT_START_FOCUS:
                    mCurrentState.handleStartFocus(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_FOCUS:
                    mCurrentState.handleStopFocus(mDeviceStateContext, params);
                    break;
                case EVENT_START_HISTOGRAM_MONITORING:
                    mCurrentState.handleStartHistogramMonitoring(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_HISTOGRAM_MONITORING:
                    mCurrentState.handleStopHistogramMonitoring(mDeviceStateContext, params);
                    break;
                case EVENT_START_MONITOR_ZOOM:
                    mCurrentState.handleStartMonitorZoom(mDeviceStateContext, params);
                    break;
                case EVENT_STOP_MONITOR_ZOOM:
                    mCurrentState.handleStopMonitorZoom(mDeviceStateContext, params);
                    break;
                case EVENT_CHANGE_ZOOM_RATIO:
                    mCurrentState.handleChangeZoomRatio(mDeviceStateContext, params);
                    break;
                // Events with no case here, such as EVENT_ON_CAMERA_DEVICE_CLOSED, are logged and
                // return before changeTo.
                default:
                    CamLog.e("unknown event. [" + event + "]");
                    return;
                }

                // Reached only after a handler ran; the state that handled the event names the
                // next state and changeTo decides whether to switch.
                changeTo(mCurrentState.getNextState());
            }
        });
    }

    /**
     * Example: current state A returns B, so A.exit runs, B becomes current and B.entry runs. If A
     * returns itself or a DeviceStateNone, nothing happens.
     */
    private void changeTo(DeviceState next) {
        //skip transit if current state and next state are equal
        if (mCurrentState.equalsState(next)) {
            return;
        }

        //skip none state
        if (next instanceof DeviceStateNone) {
            return;
        }

        CamLog.d("changed state from:" + mCurrentState.getName() + ", to:" + next.getName());
        // Exit runs while the old state is still current and entry after the swap, so each side
        // sees the machine in its own state.
        mCurrentState.exit(mDeviceStateContext);
        mCurrentState = next;
        mCurrentState.entry(mDeviceStateContext);
    }

    /**
     * A deep copy, so later changes the caller makes to its holder do not reach the states; the
     * copy takes effect at the next dispatched event, not at once.
     */
    void updateCaptureRequestHolder(CaptureRequestHolder holder) {
        mCopiedCaptureRequestHolder = holder.deepCopy();
    }
}
