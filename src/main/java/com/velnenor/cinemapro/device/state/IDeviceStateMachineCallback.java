package com.velnenor.cinemapro.device.state;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.recorder.RecorderController;

/**
 * This class is Interface of Callback for IDeviceState.
 */
public interface IDeviceStateMachineCallback {

    /**
     * Called just before start the camera device.
     * @param sessionId id of the camera device will be start.
     */
    void onOpening(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Called when the camera device has been successfully opened.
     * @param sessionId id of the camera device opened.
     */
    void onOpened(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Called just before start to close the camera device.
     * @param sessionId id of the camera device will be closed.
     */
    void onClosing(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Called when the camera device has been closed.
     * @param sessionId id of the camera device closed.
     */
    void onClosed(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Called when the camera device is no longer available.
     * @param sessionId id of the camera device has been disconnected.
     */
    void onDisconnected(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Called when an error occurred.
     * @param sessionId id of the camera device.
     * @param errorCode error code.
     */
    void onError(CameraDeviceHandler.CameraSessionId sessionId, int errorCode);

    /**
     * Called when CaptureSession is configured correctly.
     * @param sessionId id of the camera session has been created.
     * @param captureSession {@link android.hardware.camera2.CameraCaptureSession}
     **/
    void onConfigured(CameraDeviceHandler.CameraSessionId sessionId,
            CameraCaptureSession captureSession);

    /**
     * Called when {@link android.hardware.camera2.CaptureRequest} is requested.
     */
    void onCaptureRequested();

    /**
     * Called when capture started.
     */
    void onCaptureStarted();

    /**
     * Called when preview started.
     * @param sessionId id of the camera device.
     */
    void onPreviewStarted(CameraDeviceHandler.CameraSessionId sessionId);

    /**
     * Called when face detection started.
     */
    void onFaceDetectionStarted();

    /**
     * Called when face detection stopped.
     */
    void onFaceDetectionStopped();

    /**
     * Called when some face has been found in current frame for FD.
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.FaceDetectionResult}
     * @param isFaceFound true if any faces are found in current frame.
     * @param isSmileFound true if any smile are found in current frame.
     * @param isBlinkFound true if any blinks are found in current frame.
     * @param isSlightEyeFound true if any slight eyes are found in current frame.
     */
    void onFaceDetected(CaptureResultNotifier.FaceDetectionResult result,
            boolean isFaceFound, boolean isSmileFound, boolean isBlinkFound,
            boolean isSlightEyeFound);

    /**
     * Called when proper exposure gap changed.
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.ProperExposureGapResult}
     */
    void onProperExposureGapChanged(CaptureResultNotifier.ProperExposureGapResult result);

    /**
     * Called when HistogramMonitor is updated.
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.HistogramResult}
     */
    void onHistogramChanged(CaptureResultNotifier.HistogramResult result);

    /**
     * Called after a zoom operation with a new zoom ratio.
     * @param zoomRatio a new zoom ratio
     */
    void onZoomRatioChanged(float zoomRatio);

    /**
     * Called when object tracking mode was changed.
     * @param objectTracking tracking status
     */
    void onObjectTrackingRunning(boolean objectTracking);

    /**
     * Called when object was tracked.
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.ObjectTrackingResult}
     */
    void onObjectTracked(CaptureResultNotifier.ObjectTrackingResult result);

    /**
     * Called when start recording failed.
     */
    void onStartRecordingFailed();

    /**
     * Called when record progress is updated.
     * @param progressTimeMs current progress time in ms
     */
    void onRecordProgress(long progressTimeMs);

    /**
     * Called when recording error is occurred.
     * @param what an error category.
     * @param extra an error code.
     */
    void onRecordError(int what, int extra);

    /**
     * Called when recording is finished.
     * @param result a {@link com.velnenor.cinemapro.recorder.RecorderController.Result}
     * @param builder a {@link com.sonyericsson.cameracommon.storage.RequestFactory.VideoSavingRequestBuilder}
     */
    void onRecordFinished(RecorderController.Result result,
            RequestFactory.VideoSavingRequestBuilder builder);

    /**
     * Called when focus range changed.
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.FocusRangeResult}
     */
    void onFocusRangeChanged(CaptureResultNotifier.FocusRangeResult result);

    /**
     * Called when pose rotation changed
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.PoseRotationResult}
     */
    void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult result);

    /**
     * Called when white balance status changed
     * @param result {@link com.velnenor.cinemapro.device.CaptureResultNotifier.WbCustomStatusResult}
     */
    void onWbStatusChanged(CaptureResultNotifier.WbCustomStatusResult result);

    /**
     * Called when capture request holder are updated.
     *
     * @param key target key of capture request
     * @param value updated value
     */
    <T> void onUpdatedCaptureRequestHolder(CaptureRequest.Key<T> key, T value);

    /**
     * Called when other error is occurred.
     * @param sessionId id of the camera device.
     * @param errorCode error code.
     */
    void onCameraOtherErrorDetected(CameraDeviceHandler.CameraSessionId sessionId,
                                    CameraDeviceHandler.ErrorCode errorCode);
}
