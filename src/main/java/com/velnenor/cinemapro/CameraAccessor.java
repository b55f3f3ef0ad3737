package com.velnenor.cinemapro;

import android.graphics.Rect;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.view.fragment.RecordControlFrameFragment;

/**
 * This is an interface for accessing camera.
 * <p>
 * Configurations of the camera, such as register/unregister for receiving
 * callback, request the camera operation(for example 'start to record') or
 * check the current camera status are executed via this interface.
 * </p>
 */
public interface CameraAccessor {

    /**
     * Notifies the capture request.
     */
    interface CaptureSessionListener {

        /**
         * Callback when the capture request is performed.
         */
        void onCaptureRequested();
    }

    /**
     * Methods of this callback will be invoked according to the result of
     * grabbing.
     */
    interface CaptureCallback {

        /**
         * Callback for informing the capture completion.
         */
        void onCaptureCompleted();

        /**
         * Callback for informing the capture failure.
         */
        void onCaptureFailed();
    }

    /**
     * Notifies the progress of video recording.
     */
    interface RecordingEventListener {

        /**
         * Called when video recording start.
         */
        void onStartRecording();

        /**
         * Called when video recording stop.
         */
        void onStopRecording();

        /**
         * Called when video recording progress change.
         *
         * @param elapsedTime
         *            the elapsed recording time
         */
        void onRecordingProgressChanged(long elapsedTime);

        /**
         * Called when video recording failed.
         */
        void onRecordingFailed();

        /**
         * Called when the max file size is reached.
         */
        void onMaxFileSizeReached();

        /**
         * Called when the max duration time is reached.
         */
        void onMaxDurationReached();

    }

    /**
     * Receive the result of histogram calculation.
     *
     * @see CameraAccessor#registerHistogramChangedListener(HistogramChangedListener)
     * @see CameraAccessor#unregisterHistogramChangedListener(HistogramChangedListener)
     */
    interface HistogramChangedListener {

        /**
         * Callback the result of histogram calculation.
         *
         * @param histogram
         *            The latest histogram information as work reference
         */
        void onHistogramChanged(CaptureResultNotifier.HistogramResult histogram);
    }

    /**
     * Receive the change of zoom ratio.
     */
    interface ZoomChangedListener {

        /**
         * Callback the change of zoom ratio.
         *
         * @param zoomRatio
         *            The zoom ratio set by the user
         */
        void onZoomChanged(float zoomRatio);
    }

    /**
     * Receive the notification when setting value is changed.
     */
    interface SettingValueChangedListener {

        /**
         * Callback for notifying when the setting value is changed.
         *
         * @param userSettingValue
         *            The setting value.
         */
        void onSettingChanged(UserSettingValue userSettingValue);
    }

    /**
     * Notifies switching camera states.
     */
    interface SwitchCameraListener {

        /**
         * Called when camera switch begins.
         */
        void onStarted();

        /**
         * Called when camera switch ends.
         */
        void onFinished();
    }

    /**
     * Notify AWB state changes.
     */
    interface AwbLockStateChangedListener {

        /**
         * Callback for informing that the AWB lock state is changed.
         */
        void onAwbLockStateChanged();
    }

    /**
     * Notify the storage state changes.
     */
    interface StorageStateChangedListener {

        /**
         * Callback for informing that storage is not mounted.
         */
        void onStorageUnmounted();
    }

    /**
     * Notify the project info changes.
     */
    interface ProjectInfoListener {
        /**
         * Callback for informing that the loading of project information has start.
         */
        public void onProjectLoadStarted();

        /**
         * Callback for informing that the loading of project information has completed.
         *
         * @param newProject the new project information.
         */
        public void onProjectLoadCompleted(ProjectInfo newProject);

        /**
         * Callback for informing that the updating of project information has completed.
         *
         * @param updatedProject the updated project information.
         */
        public void onProjectUpdated(ProjectInfo updatedProject);

        /**
         * Callback for informing that the loading of project information has been failed.
         */
        public void onProjectLoadFailed();
    }

    /**
     * Notify the focus information changes.
     */
    interface FocusInfoCallback {
        /**
         * Callback to notify focus range change.
         *
         * @param currentRangeIndex
         *            the current focus lens range index
         * @param isFocusRangeSettable
         *            when focus throw is finished, true will be set.
         */
        void onFocusRangeChanged(int currentRangeIndex, boolean isFocusRangeSettable);
    }

    /**
     * Notify the WB custom status changes.
     */
    interface WbCustomStateChangedListener {
        /**
         * Callback for informing the result of WB custom status.
         *
         * @param result The result of WB custom status.
         */
        void onWbCustomStateChanged(CaptureResultNotifier.WbCustomStatusResult result);
    }

    /**
     * Notify the WB custom prepared state changes.
     */
    interface WbCustomPrepareStateChangedListener {
        /**
         * Callback for informing the result of WB custom prepared state.
         *
         * @param prepared The result of WB custom prepared state.
         */
        void onWbCustomPrepareStateChanged(boolean prepared);
    }

    /**
     * Notify the proper exposure gap changes.
     */
    interface ProperExposureGapChangedListener {
        /**
         * Callback for informing the result of proper exposure gap.
         *
         * @param result The result of proper exposure gap.
         */
        void onProperExposureGapChanged(CaptureResultNotifier.ProperExposureGapResult result);
    }

    /**
     * Notify the pose rotation changes.
     */
    interface PoseRotationListener {
        /**
         * Callback for informing the result of pose rotation.
         *
         * @param result The result of pose rotation.
         * @param id The camera ID.
         */
        void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult result,
                CameraInfo.CameraId id);
    }

    /**
     * The value of CaptureAvailableState.
     */
    enum CaptureAvailableState {
        /**
         * The value when still image capturing is available.
         */
        AVAILABLE(true),
        /**
         * The value when capture state is unknown.
         */
        UNAVAILABLE_UNKNOWN(false),
        /**
         * The value when the camera preparation is incomplete.
         */
        UNAVAILABLE_CAMERA_NOT_PREPARE(false),
        /**
         * The value when the number of created clips has reached maximum. No more clip can be
         * grabbed.
         */
        UNAVAILABLE_CLIP_MAX_GRAB(false),
        /**
         * The value when the number of created clips has reached maximum. No more recording can be
         * performed.
         */
        UNAVAILABLE_CLIP_MAX_RECORD(false),
        /**
         * The value when internal storage is full. Video recording is not allowed.
         */
        UNAVAILABLE_INTERNAL_STORAGE_FULL(false),
        /**
         * The value when internal storage is unmounted.
         */
        UNAVAILABLE_INTERNAL_STORAGE_REMOVED(false),
        /**
         * The value when External storage is full. Video recording is not allowed.
         */
        UNAVAILABLE_SD_STORAGE_FULL(false),
        /**
         * The value when External storage is unmounted.
         */
        UNAVAILABLE_SD_STORAGE_REMOVED(false),
        /**
         * The value when the capture processing is preparation. No other capture request is
         * performed.
         */
        UNAVAILABLE_CAPTURE_PREPARING(false),
        /**
         * The value when the capture processing is performing. No other capture request is
         * performed.
         */
        UNAVAILABLE_CAPTURING(false),
        /**
         * The value when the peaking processing is turn on.
         */
        UNAVAILABLE_PEAKING_ON(false),
        /**
         * This semicolon ends the constant list. Each new state goes above it and must pass
         * whether it permits capture.
         */
        ;

        /**
         * Only AVAILABLE is built with true, so every UNAVAILABLE_ constant reports false here.
         */
        private final boolean mIsAvailable;
        /**
         * Enum constructors can only run for the constants declared above, so the set of states is
         * fixed at compile time.
         */
        private CaptureAvailableState(boolean isAvailable) {
            mIsAvailable = isAvailable;
        }

        /**
         * Check the value is available state.
         *
         * @return true:Available state. false:Unavailable state
         */
        public boolean isAvailable() {
            // Callers can test this instead of comparing with AVAILABLE, so a new state built with
            // true would also count as available.
            return mIsAvailable;
        }
    }

    /**
     * Sets if the current capture starts by long click.
     * @param isMarkInFlag True means long click.
     */
    void setMarkInFlag(boolean isMarkInFlag);

    /**
     * Start performing a video recording with a specific approach.
     *
     * @param projectInfo Project information
     */
    void requestStartRecording(ProjectInfo projectInfo);

    /**
     * Stop video recording.
     */
    void requestStopRecording();

    /**
     * Register a RecordingEventListener as a callback receiver.
     *
     * @param listener
     *            The RecordingEventListener.
     */
    void registerRecordingEventListener(RecordingEventListener listener);

    /**
     * Unregister the registered RecordingEventListener.
     *
     * @param listener
     *            The RecordingEventListener.
     */
    void unregisterRecordingEventListener(RecordingEventListener listener);

    /**
     * Determines whether the user can stop a recording.
     *
     * @return true(able to stop) or false(not able to stop)
     */
    boolean canStopRecording();

    /**
     * Register a CaptureSessionListener to recieve the capture request.
     *
     * @param listener
     *            The CaptureSessionListener object to be notified
     */
    void registerCaptureSessionListener(CaptureSessionListener listener);

    /**
     * Unregister a CaptureSessionListener which des not want to recieve the
     * capture request.
     *
     * @param listener
     *            The CaptureSessionListener object
     */
    void unregisterCaptureSessionListener(CaptureSessionListener listener);

    /**
     * Request still image capture.
     *
     * @param callback the callback to be informed completion of grabbing.
     */
    void requestCapture(CaptureCallback callback);

    /**
     * Check the available state of grabbing.
     *
     * @return The state of available capture
     */
    CaptureAvailableState checkGrabAvailable();

    /**
     * Check the available state of recording.
     *
     * @return The state of available capture
     */
    CaptureAvailableState checkRecordingAvailable();

    /**
     * Register SwitchCameraListener as a callback receiver.
     *
     * @param listener
     *            The SwitchCameraListener.
     */
    void registerSwitchCameraListener(SwitchCameraListener listener);

    /**
     * Unregister the registered SwitchCameraListener.
     *
     * @param listener
     *            The SwitchCameraListener.
     */
    void unregisterSwitchCameraListener(SwitchCameraListener listener);

    /**
     * Request for switching camera.
     */
    void requestSwitchCamera();

    /**
     * Register a HistogramChangedListener to receive the result of histogram
     * calculation.
     *
     * @param listener
     *            The HistogramChangedListener
     */
    void registerHistogramChangedListener(HistogramChangedListener listener);

    /**
     * Register a PoseRotationListener to receive the result of pose rotation
     * calculation.
     *
     * @param listener
     *            The PoseRotationListener
     */
    void registerPoseRotationListener(PoseRotationListener listener);

    /**
     * Register a ProperExposureGapChangedListener to receive the result of proper exposure gap
     * calculation.
     *
     * @param listener
     *            The ProperExposureGapChangedListener
     */
    void registerProperExposureGapChangedListener(ProperExposureGapChangedListener listener);

    /**
     * UnRegister a HistogramChangedListener to receive the result of histogram
     * calculation.
     *
     * @param listener
     *            The HistogramChangedListener
     */
    void unregisterHistogramChangedListener(HistogramChangedListener listener);

    /**
     * UnRegister a PoseRotationListener to receive the result of pose rotation
     * calculation.
     *
     * @param listener
     *            The PoseRotationListener
     */
    void unregisterPoseRotationListener(PoseRotationListener listener);

    /**
     * UnRegister a ProperExposureGapChangedListener to receive the result of proper exposure gap
     * calculation.
     *
     * @param listener
     *            The ProperExposureGapChangedListener
     */
    void unregisterProperExposureGapChangedListener(ProperExposureGapChangedListener listener);

    /**
     * Register a ZoomChangedListener to receive the change of zoom ratio.
     *
     * @param listener
     *            The ZoomChangedListener
     */
    void registerZoomChangedListener(ZoomChangedListener listener);

    /**
     * Unregister the registered ZoomChangedListener.
     *
     * @param listener
     *            The ZoomChangedListener
     */
    void unregisterZoomChangedListener(ZoomChangedListener listener);

    /**
     * Start functionality for calculating and returning the histogram information.
     */
    void requestStartHistogramMonitoring();

    /**
     * Stop functionality for calculating and returning the histogram information.
     */
    void requestStopHistogramMonitoring();

    /**
     * Start functionality for monitoring and returning the zoom change.
     */
    void requestStartZoomChangeMonitoring();

    /**
     * Stop functionality for monitoring and returning the zoom change.
     */
    void requestStopZoomChangeMonitoring();

    /**
     * Force ZoomControlFragment to do the zoom transition.
     *
     * @param ratios the zoom ratio
     * @param bounce bounce
     */
    void changeZoomRatio(float[] ratios, boolean bounce);

    /**
     * Notifies camera state changed to RecordControlFrameFragment to change button apearance.
     *
     * @param state
     *            the current RecordButton state.
     */
    void notifyRecordButtonState(RecordControlFrameFragment.RecordButtonState state);

    /**
     * Register the listener for observing setting changes.
     *
     * @param listener
     *            the listener to be notified.
     */
    void registerSettingValueChangedListener(SettingValueChangedListener listener);

    /**
     * Unregister the listener for observing setting changes.
     *
     * @param listener
     *            the listener to be notified.
     */
    void unregisterSettingValueChangedListener(SettingValueChangedListener listener);

    /**
     * Get Storage.
     *
     * @return Storage
     */
    Storage getStorage();

    /**
     * Notifies the touched position to camera.
     * @param rect The touched position.
     */
    void requestNotifyTouchedPosition(Rect rect);

    /**
     * Set to forcibly display the touch AF mode.
     */
    void requestForceTouchFocusMode();

    /**
     * Clear the focus position currently set.
     */
    void requestClearFocus();

    /**
     * Register the listener for receiving updated information of camera focus.
     *
     * @param callback the listener to be notified.
     */
    void registerFocusInfoCallback(FocusInfoCallback callback);

    /**
     * Unregister the listener for receiving updated information of camera focus.
     *
     * @param callback the listener to be notified.
     */
    void unregisterFocusInfoCallback(FocusInfoCallback callback);

    /**
     * Gets if setup of device handler has finished.
     * @return True if device handler has completed initialization.
     */
    boolean isPreviewStateReady();

    /**
     * Launches the recall settings activity.
     */
    void requestLaunchRecallSettingsActivity();

    /**
     * Launch the save settings activity.
     */
    void requestLaunchSaveSettingsActivity();

    /**
     * Gets the storage type currently used.
     * @return StorageType Current storage type.
     */
    StorageType getCurrentStorageType();

    /**
     * Start functionality for guiding white balance custom function.
     */
    void requestPrepareWbCustom();

    /**
     * Start functionality for capturing extract image for getting result is white balance.
     */
    void requestStartWbCustom();

    /**
     * Stop functionality for capturing extract image.
     */
    void requestStopWbCustom();

    /**
     * Register a WbCustomStateChangedListener to receive the white balance custom state.
     *
     * @param listener
     *            The WbCustomStateChangedListener
     */
    void registerWbCustomStateChangedListener(WbCustomStateChangedListener listener);

    /**
     * Unregister the registered WbCustomStateChangedListener.
     *
     * @param listener
     *            The WbCustomStateChangedListener
     */
    void unregisterWbCustomStateChangedListener(WbCustomStateChangedListener listener);

    /**
     * Register a WbCustomPrepareStateChangedListener to return white balance custom prepared state.
     *
     * @param listener
     *            The WbCustomPrepareStateChangedListener
     */
    void registerWbCustomPrepareStateChangedListener(WbCustomPrepareStateChangedListener listener);

    /**
     * Unregister the registered WbCustomPrepareStateChangedListener.
     *
     * @param listener
     *            The WbCustomPrepareStateChangedListener
     */
    void unregisterWbCustomPrepareStateChangedListener(
            WbCustomPrepareStateChangedListener listener);

    /**
     * Register a listener for observing the change of storage state.
     *
     * @param listener
     *            the listener to be notified.
     */
    void registerStorageStateChangedListener(StorageStateChangedListener listener);

    /**
     * Unregister the registered StorageStateChangedListener.
     *
     * @param listener
     *            The StorageStateChangedListener.
     */
    void unregisterStorageStateChangedListener(StorageStateChangedListener listener);

    /**
     * Launches the project picker activity.
     */
    public void requestProjectPickerActivity();

    /**
     * Register a listener for observing the change of project information.
     *
     * @param listener
     *            The ProjectInfoListener
     */
    public void registerProjectInfoListener(ProjectInfoListener listener);

    /**
     * Unregister the registered ProjectInfoListener.
     *
     * @param listener
     *            The ProjectInfoListener
     */
    public void unregisterProjectInfoListener(ProjectInfoListener listener);

    /**
     * Switch AWB lock state.
     *
     * @param isLocked Lock state.
     */
    void requestSwitchAwbLock(boolean isLocked);

    /**
     * Register a listener for observing the change of AWB lock state.
     *
     * @param listener
     *            The AwbLockStateChangedListener
     */
    void registerAwbLockStateChangedListener(AwbLockStateChangedListener listener);

    /**
     * Unregister the registered AwbLockStateChangedListener.
     *
     * @param listener
     *            The AwbLockStateChangedListener
     */
    void unregisterAwbLockStateChangedListener(AwbLockStateChangedListener listener);

    /**
     * Whether AWB lock is the state just set or not.
     * @return True when AWB lock is the state just set.
     */
    boolean isAwbLocked();

    /**
     * Get minimum file size of recording.
     *
     * @return the size of minimum file.
     */
    public long getMinRecordingFileSize();

    /**
     * get neutral user settings.
     *
     * @return UserSettings for Recall and Save.
     */
    public UserSettings getUserSettings();

}
