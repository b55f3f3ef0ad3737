/*
 * Drives the camera screen through initialization, resume, ready, recording, storing, camera
 * switching, pause, warning and fatal stages by sending each incoming event to the handler of the
 * one current State object. Callers and device callbacks feed events through the synchronized
 * sendEvent and sendStaticEvent. Handlers act on the camera device handler, view binder, storage
 * and audio manager, and move on with changeTo, which runs the old state's exit, notifies
 * listeners, then runs the new state's entry. Several state constructors do real work as soon as
 * they are built, which is before the previous state's exit runs. Setting changes arrive through
 * the registered SettingsController and go to the device; finished grabs and clips come back
 * through the store listener, which writes clip metadata to the project database and raises
 * EVENT_ON_STORE_COMPLETED. The camera device handler is injected later by setDependencies and
 * must be set before EVENT_INITIALIZE or callback registration.
 */
package com.velnenor.cinemapro.controller;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.sonyericsson.cameracommon.mediasaving.MediaSavingResult;
import com.sonyericsson.cameracommon.mediasaving.StoreDataResult;
import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusCommon;
import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusVideo;
import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.sonyericsson.cameracommon.storage.RequestFactory.PhotoSavingRequestBuilder;
import com.sonyericsson.cameracommon.storage.RequestFactory.VideoSavingRequestBuilder;
import com.sonyericsson.cameracommon.storage.SavingRequest;
import com.sonyericsson.cameracommon.storage.SavingTaskManager.SavedFileType;
import com.sonyericsson.cameracommon.storage.Storage;
import com.sonyericsson.cameracommon.storage.Storage.StorageReadyState;
import com.sonyericsson.cameracommon.storage.Storage.StorageReadyStateListener;
import com.sonyericsson.cameracommon.storage.Storage.StorageState;
import com.sonyericsson.cameracommon.utility.LayoutOrientationResolver;
import com.sonyericsson.cameracommon.utility.PositionConverter;
import com.sonyericsson.cameracommon.utility.RotationUtil;
import com.velnenor.cameracommon.evf.Evf;
import com.velnenor.cinemapro.AutoPowerOffTimer;
import com.velnenor.cinemapro.CameraAccessor.CaptureAvailableState;
import com.velnenor.cinemapro.CameraAccessor.CaptureCallback;
import com.velnenor.cinemapro.CinemaProActivity;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.AwbLock;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.FocusMode;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Histogram;
import com.velnenor.cinemapro.configuration.parameters.Iris;
import com.velnenor.cinemapro.configuration.parameters.Iso;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.Look;
import com.velnenor.cinemapro.configuration.parameters.MeteredManual;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.PeakingColor;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingApplicable;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoCodec;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WbMode;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.configuration.parameters.ZoomRatio;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraDeviceHandler.CameraDeviceHandlerCallback;
import com.velnenor.cinemapro.device.CameraDeviceHandler.CameraSessionId;
import com.velnenor.cinemapro.device.CameraInfo.CameraId;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.device.CaptureSavingRequestHolder;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.service.SavingService;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.setting.parameters.AudioLevel;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.MaxVideoSize;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.LayoutDependencyResolver;
import com.velnenor.cinemapro.view.ViewBinder;
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.messagedialog.UiComponentKind;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * Make each event correspond to several states.
 */
public class StateMachine {

    /**
     * Delay in milliseconds before mNotifyResumeTimeoutTask raises EVENT_RESUME_TIMEOUT.
     * StateResume.startResuming posts it and StateCameraSwitching reposts it. Both cancel it in
     * exit, so it only fires if the state is still waiting 7000 ms later.
     */
    private static final int RESUME_TIMEOUT = 7000;
    /**
     * Delay in milliseconds between StateFatal scheduling a lazy abort and LazyAbortTask calling
     * terminateApplication.
     */
    private static final int TERMINATE_WAIT_TIME = 4000;
    /**
     * Name of the executor that runs RequestStoreTask, so picture store decisions happen off the
     * thread that dispatches events.
     */
    private static final String THREAD_NAME = "RequestStore";
    private static final boolean USE_PROGRESS_ON_PHOTO_THUMBNAIL = false;
    private static final boolean USE_PROGRESS_ON_VIDEO_THUMBNAIL = false;
    /**
     * Written into the database row of the next store result by the store listener, then reset to
     * false on any completion or failure. It therefore applies to exactly one result.
     */
    private boolean mMarkInFlag;

    @SuppressWarnings("unused")
    private static final String TAG = "StateMachine";
    private final CinemaProActivity mActivity;
    /**
     * Main-looper handler. Deferred work is posted here so it runs on the main thread in post
     * order: the start-recording task, resume timeouts, store-requested and store-completed
     * events, queued standby tasks and the lazy abort.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Storage mStorage;
    /**
     * Not set by the constructor but by setDependencies; it is null until then, and most state
     * handlers call into it.
     */
    private CameraDeviceHandler mCameraDeviceHandler;
    private ViewBinder mViewBinder;
    private AutoPowerOffTimer mAutoPowerOffTimer;
    /**
     * Saving request of the clip being recorded. doStartRecording creates it, the
     * recording-started callback refreshes its date taken, and each StateResume entry clears it.
     */
    private RequestFactory.VideoSavingRequestBuilder mLastVideoSavingRequest = null;
    /**
     * Runs RequestStoreTask. Work submitted here touches the state only inside synchronized
     * blocks, and reports back by posting to mHandler.
     */
    private final ExecutorService mExecService = ThreadUtil.buildExecutor(CinemaProApplication
            .getContext(), THREAD_NAME);
    /**
     * Set in the StateVideoRecording constructor and cleared by onVideoRecordingDone,
     * onRecordError and the StateWarning constructor. StatePause and StateResume read it to tell
     * whether a clip is still being finished.
     */
    private boolean mIsVideoRecording = false;
    /**
     * PREPARE after pause, fatal paths, camera switching and video size changes; READY only when
     * the device reports preview started. checkGrabAvailable requires READY.
     */
    private PreviewState mPreviewState;
    private final UserSettings mUserSettings;

    /**
     * Photo requests held back while the device is security-locked and their id is -1.
     * StateFinalize entry stores them in order and empties the list.
     */
    private final List<RequestFactory.PhotoSavingRequestBuilder> mPhotoSavingRequestList
            = new ArrayList<>();

    /**
     * Event which cause transition of this State machine.
     */
    public enum TransitterEvent {
        EVENT_INITIALIZE,
        EVENT_RESUME,
        EVENT_RESUME_TIMEOUT,
        EVENT_PAUSE,
        EVENT_FINALIZE,
        EVENT_ON_HEATED_OVER_WARNING,
        EVENT_ON_HEATED_OVER_WARNING_EXTRA,
        EVENT_ON_HEATED_OVER_COOLING_LOW,
        EVENT_ON_HEATED_OVER_COOLING_ULTRA_LOW,
        EVENT_ON_HEATED_OVER_CRITICAL,
        EVENT_ON_HEATED_OVER_NORMAL,
        EVENT_ON_REACH_BATTERY_LOW,
        EVENT_ON_REACH_BATTERY_LIMIT,
        EVENT_ON_BATTERY_LEVEL_CHANGED,
        EVENT_ON_EVF_PREPARED,
        /**
         * sendEvent has no case for this event, so it falls to default and is dropped.
         */
        EVENT_ON_EVF_PREPARATION_FAILED,
        EVENT_ON_EVF_FINALIZED,
        EVENT_ON_TAKE_PICTURE_DONE,
        EVENT_ON_VIDEO_RECORDING_DONE,
        EVENT_ON_SWITCH_CAMERA,
        EVENT_ON_STORE_REQUESTED,
        EVENT_ON_STORE_COMPLETED,
        EVENT_STORAGE_ERROR,
        EVENT_STORAGE_MOUNTED,
        EVENT_STORAGE_READY_STATE_CHANGED,
        EVENT_SET_TOUCHED_POSITION,
        EVENT_CLEAR_FOCUS,
        EVENT_ON_RECORDING_ERROR,
        EVENT_DIALOG_CLOSED,
        EVENT_ON_CAMERA_DEVICE_OPENED,
        EVENT_ON_CAMERA_DEVICE_CLOSED,
        EVENT_ON_CAMERA_ACTIVATED,
        EVENT_START_RECORDING,
        EVENT_STOP_RECORDING,
        EVENT_PROJECT_LOAD_TIMEOUT,
        EVENT_PREPARE_WB_CUSTOM,
        EVENT_START_WB_CUSTOM_TRIGGER,
        EVENT_STOP_WB_CUSTOM_TRIGGER,
        EVENT_START_MONITOR_POSEROTATION,
        EVENT_STOP_MONITOR_POSEROTATION,
        EVENT_START_MONITOR_HISTOGRAM,
        EVENT_STOP_MONITOR_HISTOGRAM,
        EVENT_START_MONITOR_ZOOM,
        EVENT_STOP_MONITOR_ZOOM
    }

    /**
     * Events routed by sendStaticEvent instead of sendEvent; EVENT_ON_RECORDING_STARTED is the
     * only one and reaches handleOnRecordingStarted.
     */
    public enum StaticEvent {
        EVENT_ON_RECORDING_STARTED
    }

    /**
     * Starts as StateNone, which reacts only to initialize and pause; only changeTo replaces it.
     */
    private State mCurrentState = new StateNone();

    /**
     * Reads the setting on each call instead of caching it, so a mode written by
     * setCurrentCapturingMode shows at once. When the setting is absent it throws RuntimeException
     * rather than returning null, so getCurrentCameraId and isVideo never see a null mode.
     */
    public CapturingMode getCurrentCapturingMode() {
        if (getUserSetting().get(UserSettingKey.CAPTURING_MODE) == null) {
            throw new RuntimeException("Cannot get CapturingMode from UserSettings.");
        }
        return (CapturingMode) getUserSetting().get(UserSettingKey.CAPTURING_MODE);
    }

    public CameraId getCurrentCameraId() {
        return CameraInfoUtil.getCameraId(getCurrentCapturingMode());
    }

    /**
     * Reads mCurrentState without the lock, so a concurrent changeTo may be seen just before or
     * after it happens. The five CaptureState values built with true count as recording, including
     * STATE_VIDEO_STOPPING and STATE_VIDEO_STORE, so a clip being stopped or handed to storage
     * still counts.
     */
    public boolean isRecording() {
        if (mCurrentState != null) {
            return mCurrentState.getCaptureState().isRecording();
        }
        return false;
    }

    /**
     * Writes the mode into user settings without committing. Callers commit or apply it
     * themselves: StatePause commits, and the in-place switch calls applyCapturingMode.
     */
    private void setCurrentCapturingMode(CapturingMode capturingMode) {
        getUserSetting().changeCapturingMode(capturingMode);
    }

    @Deprecated
    public synchronized CaptureState getCurrentCaptureState() {
        return mCurrentState.getCaptureState();
    }

    /**
     * Public label for each state; the boolean marks the values for which isRecording reports
     * true.
     */
    public enum CaptureState {
        STATE_NONE(false),
        STATE_INITIALIZE(false),
        STATE_RESUME(false),
        STATE_AWAIT_CAMERA_CLOSE_TO_SWITCH(false),
        STATE_CAMERA_SWITCHING(false),
        STATE_PREPARE_FOR_RECORDING(true),
        STATE_VIDEO_RECORDING(true),
        STATE_VIDEO_STORE(true),
        STATE_VIDEO_STOPPING(true),
        STATE_PAUSE(false),
        STATE_WARNING(false),
        STATE_FINALIZE(false),
        STATE_VIDEO_RECORDING_PAUSING(true),
        STATE_VIDEO_READY(false),
        STATE_FATAL(false);

        CaptureState(boolean isRecordingState) {
            mIsRecordingState = isRecordingState;
        }

        private final boolean mIsRecordingState ;
        private boolean isRecording() {
            return mIsRecordingState;
        }
    }

    /**
     * Listeners live in a CopyOnWriteArraySet, so adding or removing one during a notification
     * does not disturb the loop in changeTo. Each is called after the old state's exit and before
     * the new state's entry.
     */
    public interface OnStateChangedListener {
        /**
         * Called when State changed.
         *
         * @param captureState current state.
         * @param args arguments passed with the transition.
         */
        void onStateChanged(CaptureState captureState, Object... args);
    }

    /**
     * Base state. Every handler does nothing by default, except the shared behaviours below, and
     * subclasses override what their stage needs. Every changeTo call here passes a newly
     * constructed state, so state fields start fresh on each transition.
     */
    private class State {
        /**
         * Subclass constructors overwrite this; getCaptureState and toString return it, and
         * listeners receive it after a transition.
         */
        protected CaptureState mCaptureState = CaptureState.STATE_NONE;

        @Override
        public String toString() {
            if (mCaptureState == null) {
                return CaptureState.STATE_NONE.toString();
            }
            return mCaptureState.toString();
        }

        /**
         * Get CaptureState.
         *
         * @return CaptureState
         */
        public CaptureState getCaptureState() {
            return mCaptureState;
        }

        /**
         * The default resume only reports a disabled camera. States that can resume override it to
         * move to StateResume.
         */
        public void handleResume(Object... args) {
            if (mCameraDeviceHandler.isCameraDisabled()) {
                mViewBinder.showMessageDialog(DialogId.ERROR_USE_OF_CAMERA_RESTRICTED);
            }
        }

        /**
         * Called by changeTo after this state is installed and listeners are notified, so events
         * sent from here reach this state.
         */
        public void entry() {
        }

        /**
         * Called by changeTo before the swap. States release timers and listeners here that they
         * set up in entry.
         */
        public void exit() {
        }

        public void handleResumeTimeout(Object... args) {
        }

        public void handleInitialize(Object... args) {
        }

        public void handlePause(Object... args) {
        }

        public void handleFinalize(Object... args) {
        }

        public void handleOnHeatedOverWarning(Object... args) {
        }

        public void handleOnHeatedOverWarningExtra(Object... args) {
        }

        public void handleOnHeatedOverCoolingLow(Object... args) {
        }

        public void handleOnHeatedOverCoolingUltraLow(Object... args) {
        }

        /**
         * Used by any state that does not override it. args[0] must be a Boolean lazy-abort flag
         * or the cast fails. The fatal state is built with isSaving false, so it will not wait for
         * a store result. Preview is marked PREPARE after the transition, so grabbing is refused.
         */
        public void handleOnHeatedOverCritical(Object... args) {
            boolean lazyAbort = ((Boolean) args[0]);
            changeTo(new StateFatal(false, lazyAbort));
            changePreviewState(PreviewState.PREPARE);
        }

        public void handleOnHeatedOverNormal(Object... args) {
        }

        public void handleOnReachBatteryLow(Object... args) {
        }

        /**
         * The dispatcher calls this with no arguments, so listeners of the fatal transition
         * receive an empty argument array; preview goes to PREPARE afterwards.
         */
        public void handleOnReachBatteryLimit(Object... args) {
            changeTo(new StateFatal(false, false), args);
            changePreviewState(PreviewState.PREPARE);
        }

        public void handleOnReachBatteryLevelChanged(Object... args) {
        }

        public void handleOnRecordingStarted(Object... args) {
        }

        public void handleOnEvfPrepared(Object... args) {
        }

        public void handleOnEvfFinalized(Object... args) {
            mCameraDeviceHandler.stopPreview();
        }

        public void handleOnRecordingError(Object... args) {
        }

        /**
         * args[0] is the captured bitmap, possibly null, and args[1] is the holder built by
         * requestCapture. Grabbing is cleared first, so checkGrabAvailable stops reporting
         * UNAVAILABLE_CAPTURING. When a callback is present, a null bitmap reports failure and
         * stops. Otherwise success is reported before the photo request is built and handed to the
         * executor.
         */
        public void handleOnTakePictureDone(Object... args) {
            Bitmap photoBitmap = (Bitmap) args[0];
            CaptureSavingRequestHolder requestHolder = (CaptureSavingRequestHolder) args[1];
            mGrabState = GrabState.STATE_NORMAL;
            CaptureCallback callback = requestHolder.getCaptureCallback();
            if (callback != null) {
                if (photoBitmap == null) {
                    onCaptureFailed(callback);
                    return;
                } else {
                    onCaptureCompleted(callback);
                }
            }
            final PhotoSavingRequestBuilder request = createPhotoSavingRequest(photoBitmap,
                    requestHolder);
            if (CamLog.DEBUG) {
                CamLog.d("invoke id:" + request.getRequestId());
            }
            requestStorePicture(request);
        }

        /**
         * Both capture callbacks are delivered on the UI thread through runOnUiThread, whichever
         * thread dispatched the event.
         */
        private void onCaptureCompleted(final CaptureCallback callback) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted();
                }
            });

        }

        private void onCaptureFailed(final CaptureCallback callback) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureFailed();
                }
            });

        }

        public void handleOnVideoRecordingDone(Object... args) {
        }

        public void handleOnStoreRequested(Object... args) {
        }

        /**
         * Called when request of saving video or picture is fully completed.
         *
         * @param args If event using more than one argument, use this as value.
         */
        public void handleOnStoreCompleted(Object... args) {
            // Stops the SavingService that StatePause started for a still-running recording.
            // stopSavingService clears the running flag only when it finds the matching
            // notification, so later completions may try again.
            if (mIsSavingServiceRunning) {
                stopSavingService();
            }
        }

        /**
         * Handle storage error event.
         */
        public void handleStorageError(Object... args) {
            // Default storage error handling only informs the view. States that must leave on an
            // error override this and also call changeStateByStorageError.
            StorageType storageType = (StorageType) args[0];
            Storage.StorageState storageState = (Storage.StorageState) args[1];
            mViewBinder.onStorageErrorDetected(storageType, storageState, false);

        }

        /**
         * Handle storage mounted event.
         */
        public void handleStorageMounted(Object... args) {
        }

        public void handleDialogClosed(Object... args) {
        }

        public void handleOnCameraDeviceOpened(Object... args) {
        }

        public void handleOnCameraDeviceClosed(Object... args) {
        }

        public void handleOnCameraActivated(Object... args) {
        }

        public void handleSetTouchedPosition(Object... args) {
        }

        public void handleSwitchCamera(Object... args) {
        }

        public void handleStartRecording(Object... args) {
        }

        public void handleStopRecording(Object... args) {
        }

        public void handleOnStorageReadyStateChanged(Object... args) {
        }

        public void handleClearFocus(Object... args) {
        }

        /**
         * A project that does not load in time leads to StateFatal without saving or lazy abort.
         * The app then terminates when the fatal dialog closes, or when a store completes with no
         * dialog open.
         */
        public void handleProjectLoadTimeout(Object... args) {
            changeTo(new StateFatal(false, false));
        }

        /**
         * Custom white balance runs as prepare, start, stop. Prepare turns spot AE on; start
         * resets the AWB lock setting to its default and triggers the measurement; stop ends the
         * trigger and turns spot AE off.
         */
        public void handlePrepareWbCustom(Object... args) {
            mCameraDeviceHandler.setSpotAe(true);
        }
        
        public void handleStartWbCustomTrigger(Object... args) {
            mUserSettings.set(AwbLock.getDefaultValue());
            mCameraDeviceHandler.startWbCustomTrigger();
        }

        public void handleStopWbCustomTrigger(Object... args) {
            mCameraDeviceHandler.stopWbCustomTrigger();
            mCameraDeviceHandler.setSpotAe(false);
        }

        /**
         * Monitoring events pass straight through to the device in every state. Results come back
         * through the device callbacks onPoseRotationChanged, onHistogramChanged and
         * onZoomRatioChanged.
         */
        public void handleStartPoseRotationMonitoring(Object... args) {
            mCameraDeviceHandler.startPoseRotationMonitoring();
        }

        public void handleStopPoseRotationMonitoring(Object... args) {
            mCameraDeviceHandler.stopPoseRotationMonitoring();
        }

        public void handleStartHistogramMonitoring(Object... args) {
            mCameraDeviceHandler.startHistogramMonitoring();
        }

        public void handleStopHistogramMonitoring(Object... args) {
            mCameraDeviceHandler.stopHistogramMonitoring();
        }

        public void handleStartZoomMonitoring(Object... args) {
            mCameraDeviceHandler.startZoomMonitoring();
        }

        public void handleStopZoomMonitoring(Object... args) {
            mCameraDeviceHandler.stopZoomMonitoring();
        }
    }

    /**
     * Runnable posted by requestStartRecording. The StatePause and StateFatal constructors cancel
     * it through removeStartRecordingTask, so a pause or fatal error before it runs stops
     * recording from starting.
     */
    private StartRecordingTask mStartRecordingTask = null;
    /**
     * Holds the duration returned by the last stopRecording. null means nothing is waiting to be
     * reported.
     */
    private Optional<Long> mRecordDuration = null;
    /**
     * Runnables posted to mHandler when StateVideoReady is entered, then cleared; the StatePause
     * and StateFatal constructors discard any that are still waiting.
     */
    private final List<Runnable> mPendingTaskListForStandby = new ArrayList<>();
    /**
     * Set when startSavingService succeeds and cleared when stopSavingService stops the service.
     * StateResume entry and store completion check it.
     */
    private boolean mIsSavingServiceRunning = false;
    /**
     * One shared adapter, so StatePause can remove the exact instance that StateResume's ready
     * listener adds.
     */
    private final StorageStateAdapter mStorageStateListener = new StorageStateAdapter();

    /**
     * Project used by the grab and recording availability checks, by the max-clip dialog on
     * entering StateVideoReady, and by the database insert in the store listener.
     * saveContentParams skips the insert when it is null.
     */
    private final ProjectInfo mProjectInfo;

    /**
     * Turns storage state callbacks into EVENT_STORAGE_ERROR or EVENT_STORAGE_MOUNTED on the UI
     * thread. It compares against the last state seen for each storage type, so a recovery from a
     * full or removed state can be told apart.
     */
    private class StorageStateAdapter implements Storage.StorageStateListener {

        /**
         * Last known state per storage type. StorageStateChangeTask writes it and resume() refills
         * it.
         */
        private Map<StorageType, StorageState> mOldStorageState
                = new ConcurrentHashMap<>();

        /**
         * Called on each StateResume entry. Every mountable type is set to AVAILABLE, so after a
         * resume the first error is reported without the removed-then-mounted follow-up.
         */
        void resume() {
            for (StorageType type : StorageUtil.getMountableStorageTypes()) {
                mOldStorageState.put(type, StorageState.AVAILABLE);
            }
        }

        /**
         * Only ACCESSIBLE and COMPLETED ready states are acted on. The work is posted to the UI
         * thread handler, so the comparison and the events happen there, not on the calling
         * thread.
         */
        @Override
        public synchronized void onStorageStateChanged(StorageType storageType,
                StorageState storageState, Storage.StorageReadyState state) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke type:" + storageType + ", state:" + storageState +
                        ", readyState:" + state);
            }
            if (state == StorageReadyState.ACCESSIBLE || state == StorageReadyState.COMPLETED) {
                CinemaProApplication.getUiThreadHandler().post(
                        new StorageStateChangeTask(storageType, storageState));
            }
        }

        @Override
        public void onStorageSizeChanged(StorageType storageType, long maxFileSize) {
            // do nothing.
        }

        private class StorageStateChangeTask implements Runnable {
            private final StorageType mStorageType;
            private final StorageState mStorageState;

            private StorageStateChangeTask(StorageType storageType, StorageState storageState) {
                mStorageType = storageType;
                mStorageState = storageState;
            }

            @Override
            public void run() {
                // Reads the live state of the storage the activity currently selects, rather than
                // relying only on the reported state. Reports about any other storage type are
                // ignored.
                StorageType saveStorageType = getCurrentStorage();
                StorageState saveStorageState = mStorage.getCurrentState(saveStorageType);
                StorageState oldState = mOldStorageState.get(saveStorageType);
                if (mStorageType != saveStorageType) {
                    return;
                }

                // An error is raised only when both the reported and the live state are
                // unwritable. Example: REMOVED was recorded and the card comes back READ_ONLY, so
                // an error is sent and then a mounted event with false. When either state is
                // writable, a mounted event is sent instead; its flag is true only if the previous
                // state was FULL, which tells StateWarning to recheck storage.
                if (!mStorageState.isWritable() && !saveStorageState.isWritable()) {
                    sendEvent(TransitterEvent.EVENT_STORAGE_ERROR, mStorageType, mStorageState);
                    if (oldState == StorageState.REMOVED &&
                            (saveStorageState == StorageState.UNGRANTED
                            || saveStorageState == StorageState.FULL
                            || saveStorageState == StorageState.READ_ONLY)) {
                        sendEvent(TransitterEvent.EVENT_STORAGE_MOUNTED, mStorageType, false);
                    }
                } else {
                    sendEvent(TransitterEvent.EVENT_STORAGE_MOUNTED, mStorageType,
                            oldState == StorageState.FULL);
                }
                // The live state becomes the baseline for the next report. Because of the early
                // return, this runs only for the current storage type.
                mOldStorageState.put(saveStorageType, saveStorageState);
            }
        }
    }

    /**
     * Runs on mExecService. It holds the state machine lock while deciding, so the state cannot
     * change between the check and the store call. Afterwards it posts EVENT_ON_STORE_REQUESTED to
     * the main thread.
     */
    private class RequestStoreTask implements Runnable {
        private final PhotoSavingRequestBuilder mRequest;

        private RequestStoreTask(PhotoSavingRequestBuilder request) {
            mRequest = request;
        }

        @Override
        public void run() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke RequestStoreTask");
            }
            synchronized (StateMachine.this) {
                // While paused or finalizing, the request is stored at once, whatever the lock
                // status.
                if (mCurrentState.getCaptureState() == CaptureState.STATE_PAUSE
                        || mCurrentState.getCaptureState() == CaptureState.STATE_FINALIZE) {
                    storePicture(mRequest);
                } else {
                    // While security-locked, requests whose id is -1 are queued for StateFinalize
                    // and all others are stored. When unlocked, the id is set to -1 before
                    // storing.
                    if (mActivity.isDeviceInSecurityLock()) {
                        if (isNeedRepairRequestId(mRequest)) {
                            mPhotoSavingRequestList.add(mRequest);
                        } else {
                            storePicture(mRequest);
                        }
                    } else {
                        mRequest.setRequestId(-1);
                        storePicture(mRequest);
                    }
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendEvent(TransitterEvent.EVENT_ON_STORE_REQUESTED);
                }
            });
        }
    }

    /**
     * READY only between a device preview-started callback and the next change back to PREPARE.
     */
    private enum PreviewState {
        PREPARE,
        READY,
    }

    /**
     * Initial state; it reacts only to initialize and pause. StatePrepareForRecording extends it
     * and so also inherits its initialize handling.
     */
    private class StateNone extends State {

        private StateNone() {
            mCaptureState = CaptureState.STATE_NONE;
        }

        @Override
        public void handleInitialize(Object... args) {
            changeTo(new StateInitialize(), args);
        }

        @Override
        public void handlePause(Object... args) {
            // args[0] must be a Boolean; it is passed to the StatePause constructor as the
            // suspended flag.
            changeTo(new StatePause((Boolean) args[0]), args);
        }
    }

    /**
     * Keeps a viewfinder that becomes ready before resume, so StateResume can start with it
     * already attached.
     */
    private class StateInitialize extends State {
        private Evf mEvf;

        /**
         * Preloads the camera for the current mode's id while waiting for resume; the device is
         * opened later in StateResume.
         */
        @Override
        public void entry() {
            mCameraDeviceHandler.preloadCamera(CameraInfoUtil.getCameraId(
                    getCurrentCapturingMode()));
        }

        private StateInitialize() {
            mCaptureState = CaptureState.STATE_INITIALIZE;
        }

        @Override
        public void handleResume(Object... args) {
            if (mCameraDeviceHandler.isCameraDisabled()) {
                mViewBinder.showMessageDialog(DialogId.ERROR_USE_OF_CAMERA_RESTRICTED);
            } else {
                // Passes the cached Evf, or null if none arrived. Listeners receive false,
                // followed by the original argument array as one nested element.
                changeTo(new StateResume(mEvf), false, args);
            }
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void handleOnEvfPrepared(Object... args) {
            mEvf = (Evf) args[0];
        }
    }

    /**
     * On entry, stores each photo request that was held back during security lock.
     */
    private class StateFinalize extends State {
        private StateFinalize() {
            mCaptureState = CaptureState.STATE_FINALIZE;
        }

        @Override
        public void entry() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke StateFinalize");
            }
            storeSavingRequestList();
        }
    }

    /**
     * Building this state tears things down: preview goes to PREPARE, pending tasks are dropped,
     * preview stops, the storage listener is removed, AWB lock is reset and committed, the start
     * task is cancelled, and audio is stopped and deinitialized. All this runs while changeTo's
     * argument is built, before the previous state's exit.
     */
    private class StatePause extends State {
        private static final String TAG = "StateMachine.StatePause";

        private StatePause(boolean suspended) {
            mCaptureState = CaptureState.STATE_PAUSE;
            changePreviewState(PreviewState.PREPARE);
            if (!mPendingTaskListForStandby.isEmpty()) {
                mPendingTaskListForStandby.clear();
            }

            mCameraDeviceHandler.stopPreview();
            mStorage.removeStorageStateListener(mStorageStateListener);
            mUserSettings.set(AwbLock.getDefaultValue());
            mUserSettings.commit();
            removeStartRecordingTask();
            AudioDeviceManager.getInstance().stop();
            AudioDeviceManager.getInstance().deinit();
        }

        @Override
        public void entry() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke StatePause");
            }
            // A clip still marked as recording at pause keeps a foreground SavingService running
            // until resume or a store completion stops it.
            if (mIsVideoRecording) {
                startSavingService();
            }
        }

        @Override
        public void handleResume(Object... args) {
            if (mCameraDeviceHandler.isCameraDisabled()) {
                mViewBinder.showMessageDialog(DialogId.ERROR_USE_OF_CAMERA_RESTRICTED);
            } else {
                // With a null Evf, StateResume waits for EVENT_ON_EVF_PREPARED before counting the
                // viewfinder as ready.
                changeTo(new StateResume(null), false);
            }
        }

        @Override
        public void handleFinalize(Object... args) {
            changeTo(new StateFinalize(), args);
        }

        @Override
        public void handleSwitchCamera(Object... args) {
            // While paused the camera is not switched. Only the capturing mode is updated and
            // committed, so the next StateResume opens the device that matches the lens.
            Lens lens = (Lens) getUserSetting().get(UserSettingKey.LENS);
            setCurrentCapturingMode(lens.getCapturingMode());
            getUserSetting().commit();
        }
    }

    /**
     * Waits for three conditions: camera activated, viewfinder prepared and current storage
     * readable. Once all hold it moves on through changeToVideoReadyIfPossible; otherwise the 7000
     * ms timeout leads to StateWarning.
     */
    private class StateResume extends State {
        /**
         * Set by startResuming. Viewfinder-prepared events that arrive before then are sent back
         * to the view for a retry.
         */
        private boolean mIsResumeSequenceStarted;
        private boolean mIsCameraStarted;
        private boolean mIsEvfPrepared;
        private boolean mIsCurrentStorageReady;
        /**
         * Session expected from the device. It is null when entry did not open the camera, and
         * then the first opened event's id is adopted.
         */
        private CameraSessionId mSessionId;

        /**
         * For any ready state other than SUSPENDED it re-adds the storage state listener. Changes
         * for the current storage are posted to the main handler as
         * EVENT_STORAGE_READY_STATE_CHANGED.
         */
        private StorageReadyStateListener mStorageReadyStateListener
                = new StorageReadyStateListener() {
            @Override
            public void onStorageReadyStateChanged(final StorageType type,
                    final StorageReadyState state) {
                if (CamLog.DEBUG) {
                    CamLog.d("invoke type:" + type + ", state:" + state +
                            ", getCurrentStorage:" + getCurrentStorage());
                }
                if (state != StorageReadyState.SUSPENDED) {
                    mStorage.addStorageStateListener(mStorageStateListener);
                }
                if (getCurrentStorage() == type) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendEvent(TransitterEvent.EVENT_STORAGE_READY_STATE_CHANGED,
                                    type, state);
                        }
                    });
                }
            }
        };

        /**
         * Runs before the previous state's exit. A supplied Evf is attached at once and counted as
         * prepared. Audio is initialized as enabled only when FPS equals capture FPS. Example: FPS
         * 24 with capture FPS 120 differ, so audio starts disabled.
         */
        private StateResume(Evf evf) {
            PerfLog.STATE_RESUME.begin();
            mCaptureState = CaptureState.STATE_RESUME;
            mIsResumeSequenceStarted = false;
            mIsCameraStarted = false;
            mIsCurrentStorageReady = mStorage.isStorageReadable(getCurrentStorage());
            if (evf != null) {
                setEvfSurfaceToCameraDeviceHandler(evf);
                mIsEvfPrepared = true;
            } else {
                mIsEvfPrepared = false;
            }
            Fps fps = (Fps) mUserSettings.get(UserSettingKey.FPS);
            CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
            boolean isHighSpeedFps = fps.getFpsIntValue() != captureFps.getCaptureFpsIntValue();
            AudioDeviceManager.getInstance().init(!isHighSpeedFps);
        }

        /**
         * All three flags must be true. Then the first full draw is reported, touch coordinates
         * are set up, and the state moves to ready, or to an error state if storage is unwritable.
         */
        private void moveStateIfCaptureReady() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke isStorageReady:" + mIsCurrentStorageReady +
                        ", isCameraStarted:" + mIsCameraStarted +
                        ", isEvfPrepared:" + mIsEvfPrepared);
            }
            if (mIsCameraStarted && mIsEvfPrepared && mIsCurrentStorageReady) {
                mActivity.reportFullyDrawnOnce();
                startFastCapture();
                changeToVideoReadyIfPossible();
            }
        }

        @Override
        public void entry() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke StateResume");
            }
            super.entry();
            // A SavingService left running from pause is stopped first.
            if (mIsSavingServiceRunning) {
                stopSavingService();
            }
            mStorageStateListener.resume();
            mLastVideoSavingRequest = null;

            // Readability is read again because the constructor ran earlier; the ready listener
            // registered next reports later changes.
            mIsCurrentStorageReady = mStorage.isStorageReadable(getCurrentStorage());
            // add storage ready state listener.
            mStorage.addStorageReadyStateListener(mStorageReadyStateListener);

            CaptureFps fps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
            // With a high-speed capture FPS the camera is not opened here. handleOnEvfPrepared
            // opens it once the viewfinder is ready, and the session id is adopted from the opened
            // event.
            if (FpsUtil.INSTANCE.isHighSpeedFps(fps.getCaptureFpsIntValue())) {
                mSessionId = null;
            } else {
                mSessionId = prepareCameraDeviceHandler(getCurrentCapturingMode(),
                        mUserSettings);
            }

            // A clip still recording from before the pause delays the resume sequence. Auto
            // power-off is disabled, and startResuming waits for handleOnVideoRecordingDone.
            if (mIsVideoRecording) {
                mAutoPowerOffTimer.disableAutoPowerOffTimer();
            } else {
                startResuming();
                moveStateIfCaptureReady();
            }
        }

        @Override
        public void exit() {
            super.exit();
            mStorage.removeStorageReadyStateListener(mStorageReadyStateListener);
            // Removes every pending post of the timeout task, however many times startResuming
            // posted it.
            mHandler.removeCallbacks(mNotifyResumeTimeoutTask);
            PerfLog.STATE_RESUME.end();
        }

        @Override
        public void handleOnEvfPrepared(Object... args) {
            // Too early: the view is asked to check viewfinder preparation again.
            if (!mIsResumeSequenceStarted) {
                mViewBinder.requestCheckEvfPreparationRetrying();
                return;
            }

            PerfLog.RESIZE_EVF.end();

            if (!mIsEvfPrepared) {
                mIsEvfPrepared = true;
                // The camera opening that entry deferred for high speed happens only on the first
                // prepared event. The returned session is not kept here;
                // handleOnCameraDeviceOpened adopts it.
                if (mSessionId == null) {
                    prepareCameraDeviceHandler(getCurrentCapturingMode(),
                            mUserSettings);
                }
            }
            // The surface is set on every prepared event, so a viewfinder prepared again replaces
            // the earlier surface.
            setEvfSurfaceToCameraDeviceHandler((Evf) args[0]);
            moveStateIfCaptureReady();
        }

        @Override
        public void handleOnVideoRecordingDone(Object... args) {
            // The resumption that a background recording delayed starts here, once the clip is
            // done.
            mAutoPowerOffTimer.enableAutoPowerOffTimer();
            startResuming();
            moveStateIfCaptureReady();
        }

        @Override
        public void handleOnCameraDeviceOpened(Object... args) {
            // Once mSessionId is set, opened events from other sessions are ignored; while it is
            // null, the first id seen becomes the expected one.
            CameraSessionId id = (CameraSessionId) args[0];
            if (id != mSessionId && mSessionId != null) {
                return;
            }

            if (mSessionId == null) {
                mSessionId = id;
            }
            if (mActivity != null) {
                mActivity.disablePreviewScreenshots();
            }
        }

        @Override
        public void handleOnCameraDeviceClosed(Object... args) {
            // A camera closed before resume started also triggers startResuming.
            if (!mIsResumeSequenceStarted) {
                startResuming();
            }
        }

        @Override
        public void handleOnCameraActivated(Object... args) {
            // Activation is not matched against the session id here, unlike in
            // StateCameraSwitching.
            mIsCameraStarted = true;
            moveStateIfCaptureReady();
        }

        @Override
        public void handleResumeTimeout(Object... args) {
            // Logs which of the three conditions was still missing, marks a device error, shows
            // the in-use dialog and moves to StateWarning.
            CamLog.e(TAG, "Camera application resume is timed-out.");
            CamLog.e(TAG, "  CameraDevice is ready:" + mIsCameraStarted);
            CamLog.e(TAG, "  Evf is ready:" + mIsEvfPrepared);
            CamLog.e(TAG, "  Storage is ready:" + mIsCurrentStorageReady);
            PlatformCapability.setDeviceError(true);
            mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
            changeTo(new StateWarning());
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void handleOnStorageReadyStateChanged(Object... args) {
            // Readability is read again instead of trusting the event arguments; only a readable
            // result rechecks progress.
            mIsCurrentStorageReady = mStorage.isStorageReadable(getCurrentStorage());
            if (mIsCurrentStorageReady) {
                moveStateIfCaptureReady();
            }
        }

        /**
         * Starts audio, shows the surface, requests a viewfinder resize for the current mode
         * without the initialize/pause skip, and arms the resume timeout. The RESIZE_EVF
         * measurement begun here ends in handleOnEvfPrepared.
         */
        private void startResuming() {
            AudioDeviceManager.getInstance().start();
            mIsResumeSequenceStarted = true;
            mViewBinder.showSurface();
            requestResizeEvf(getCurrentCapturingMode(), false);
            PerfLog.RESIZE_EVF.begin();
            // fail-safe timeout for the resume sequence
            mHandler.postDelayed(mNotifyResumeTimeoutTask, RESUME_TIMEOUT);
        }
    }

    /**
     * A reduced but still running state. Touch focus, camera switching and cooling still work,
     * storage events can lead back to ready, and resume tries the ready transition again.
     */
    private class StateWarning extends State {
        private boolean mIsMountNotified;

        /**
         * Clearing the recording flag here means a later pause will not start SavingService.
         */
        private StateWarning() {
            mIsVideoRecording = false;

            mCaptureState = CaptureState.STATE_WARNING;
            mIsMountNotified = false;
        }

        @Override
        public void entry() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke StateWarning");
            }
            // This runs after the state is installed, so a cooling event sent from
            // checkThermalWarning is handled by StateWarning.
            checkThermalWarning();
        }

        @Override
        public void handleOnHeatedOverCoolingLow(Object... args) {
            mCameraDeviceHandler.setLowPower();
        }

        @Override
        public void handleOnHeatedOverCoolingUltraLow(Object... args) {

            mCameraDeviceHandler.setUltraLowPower();
        }

        @Override
        public void handleResume(Object... args) {
            changeToVideoReadyIfPossible();
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void handleStorageError(Object... args) {
            StorageType storageType = (StorageType) args[0];
            Storage.StorageState storageState = (Storage.StorageState) args[1];

            mViewBinder.onStorageErrorDetected(storageType, storageState, false);

            changeStateByStorageError(storageType, storageState);
        }

        @Override
        public void handleStorageMounted(Object... args) {
            // Only the first mounted event per StateWarning instance is handled; a later one needs
            // a new StateWarning.
            if (mIsMountNotified) {
                return;
            }
            mIsMountNotified = true;
            StorageType storageType = (StorageType) args[0];
            // args[1] is true when the storage was previously FULL, and then storage is rechecked
            // so the app returns to ready if it is writable. Otherwise the activity is told
            // storage mounted if access is granted, or asks for permission.
            boolean needRecheckStorage = (boolean) args[1];
            mViewBinder.onStorageMounted();
            if (needRecheckStorage) {
                changeToVideoReadyIfPossible();
            } else if (StorageUtil.isStorageAccessGranted(mActivity, storageType)) {
                mActivity.onStorageMounted();
            } else {
                mActivity.startStorageAccessPermissionActivity(storageType);
            }
        }

        @Override
        public void handleSwitchCamera(Object... args) {
            switchCamera();
        }

        @Override
        public void handleOnHeatedOverWarningExtra(Object... args) {
            mCameraDeviceHandler.enableFpsLimitation();
        }

        @Override
        public void handleSetTouchedPosition(Object... args) {
            // An empty touch rectangle is ignored; otherwise focus moves and is committed in one
            // call.
            Rect touchRect = (Rect) args[0];
            if (touchRect.isEmpty()) {
                return;
            }
            mCameraDeviceHandler.setFocusPositionAndCommit(touchRect);
        }

        @Override
        public void handleClearFocus(Object... args) {
            mCameraDeviceHandler.resetFocusModeAndCommit();
        }
    }

    /**
     * Terminal error state. It records whether a clip is still being saved and whether to abort
     * after a delay. The app terminates after the fatal dialog closes, after a store completes
     * with no dialog open, or when the lazy abort fires.
     */
    private class StateFatal extends State {
        private static final String TAG = "StateMachine.StateFatal";
        private boolean mIsSaving = false;
        private boolean mLazyAbort = false;
        private StoreDataResult mStoreDataResult = null;
        private LazyAbortTask mLazyAbortTask = null;

        /**
         * Runs before the previous state's exit. If lazy abort is requested and no dialog is
         * showing, termination is scheduled at once; otherwise handleDialogClosed schedules it.
         */
        private StateFatal(boolean isSaving, boolean lazyAbort) {
            mCaptureState = CaptureState.STATE_FATAL;

            mIsSaving = isSaving;
            mLazyAbort = lazyAbort;

            if (!mPendingTaskListForStandby.isEmpty()) {
                mPendingTaskListForStandby.clear();
            }

            mCameraDeviceHandler.stopPreview();
            removeStartRecordingTask();

            if (mLazyAbort && !mViewBinder.isMessageDialogOpened()) {
                doLazyAbort();
            }
        }

        /**
         * Cancels an earlier scheduled abort so only one is pending; terminate runs
         * TERMINATE_WAIT_TIME ms later on the main thread.
         */
        private void doLazyAbort() {
            if (mLazyAbortTask != null) {
                mHandler.removeCallbacks(mLazyAbortTask);
            }

            mLazyAbortTask = new LazyAbortTask();
            mHandler.postDelayed(mLazyAbortTask, TERMINATE_WAIT_TIME);
        }

        private class LazyAbortTask implements Runnable {
            @Override
            public void run() {
                if (CamLog.DEBUG) {
                    CamLog.d("invoke LazyAbortTask");
                }
                mActivity.terminateApplication();
            }
        }

        @Override
        public void handleOnStoreCompleted(Object... args) {
            super.handleOnStoreCompleted(args);
            // args[0] is the StoreDataResult posted by the store listener. Keeping it lets
            // handleDialogClosed terminate instead of waiting.
            mStoreDataResult = (StoreDataResult)args[0];
            if (!mViewBinder.isMessageDialogOpened()) {
                mActivity.terminateApplication();
            }
        }

        @Override
        public void handleDialogClosed(Object... args) {
            // Only the fatal alert dialog counts. Example: StateFatal(true, false) after a battery
            // limit during recording. If the dialog closes before the store result, this returns;
            // handleOnStoreCompleted then terminates because no dialog is open.
            if (args != null && args.length != 0
                    && args[0] == UiComponentKind.FATAL_ALERT_DIALOG) {

                if (mLazyAbort) {
                    doLazyAbort();
                } else {
                    // wait for the saving result before terminating
                    if (mIsSaving && mStoreDataResult == null) {
                        return;
                    }
                    mActivity.terminateApplication();
                }
            }
        }

        @Override
        public void handleFinalize(Object... args) {
            changeTo(new StateFinalize(), args);
        }

        @Override
        public void handlePause(Object... args) {
            // Pausing from the fatal state runs StatePause's teardown and then terminates.
            // StatePause entry may start SavingService if a clip is still marked as recording.
            changeTo(new StatePause((Boolean) args[0]), args);
            mActivity.terminateApplication();
        }

        @Override
        public void exit() {
            // Cancels a pending lazy abort when the state is left.
            if(mLazyAbortTask != null) {
                mHandler.removeCallbacks(mLazyAbortTask);
                mLazyAbortTask = null;
            }
        }
    }

    /**
     * Shared by the video states. Recording errors show a dialog and lead to StateWarning, and a
     * critical temperature stops a running recording before the fatal transition.
     */
    private class StateVideoBase extends State {

        @Override
        public void handleOnRecordingError(Object... args) {
            doHandleRecordingError();
        }

        @Override
        public void handleOnHeatedOverCritical(Object... args) {
            // The recorder is stopped before the fatal transition, which then waits for the
            // store result. args[0] is read as the lazy-abort flag.
            if (mIsVideoRecording) {
                doStopRecording(false);
                changeTo(new StateFatal(true, (Boolean) args[0]));
                changePreviewState(PreviewState.PREPARE);
                return;
            }
            // When not recording, the base handler goes fatal without waiting for a store.
            super.handleOnHeatedOverCritical(args);
        }
    }

    /**
     * Idle-and-ready state, from which recording and camera switching start.
     */
    private class StateVideoReady extends StateVideoBase {
        private static final String TAG = "StateMachine.StateVideoReady";
        private State mBeforeState;

        public StateVideoReady() {
            synchronized (StateMachine.this) {
                // Read under the lock while changeTo has not yet swapped states, so this holds the
                // state being left.
                mBeforeState = mCurrentState;
            }
            mCaptureState = CaptureState.STATE_VIDEO_READY;
        }

        @Override
        public void entry() {
            // Cooling events sent from here are handled by this state, which applies low or
            // ultra-low power.
            if (mActivity != null) {
                checkThermalWarning();
            }

            // Queued tasks are posted rather than run inline, so they run after this transition
            // completes.
            if (!mPendingTaskListForStandby.isEmpty()) {
                for (Runnable task : mPendingTaskListForStandby) {
                    mHandler.post(task);
                }
                mPendingTaskListForStandby.clear();
            }

            if (PlatformCapability.hasDeviceError()) {
                return;
            }

            // The max-clip dialog is skipped when arriving from a camera switch, so switching
            // lenses does not show it again.
            if (!(mBeforeState instanceof StateCameraSwitching)) {
                if (CinemaProject.isClipReachedMax(mProjectInfo)) {
                    showMaxClipErrorDialog(false);
                }
            }
        }

        @Override
        public void handleOnEvfPrepared(Object... args) {
            setEvfSurfaceToCameraDeviceHandler((Evf) args[0]);
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void handleStorageError(Object... args) {
            StorageType storageType = (StorageType) args[0];
            Storage.StorageState storageState = (Storage.StorageState) args[1];

            mViewBinder.onStorageErrorDetected(storageType, storageState, false);

            changeStateByStorageError(storageType, storageState);
        }

        @Override
        public void handleSwitchCamera(Object... args) {
            switchCamera();
        }

        @Override
        public void handleStartRecording(Object... args) {
            // args[0] must be the ProjectInfo for the new clip; missing arguments are logged and
            // ignored.
            if (args == null || args.length <= 0) {
                CamLog.e("Cannot start recording because project info is null.");
                return;
            }
            ProjectInfo projectInfo = (ProjectInfo) args[0];

            if (CinemaProject.isClipReachedMax(projectInfo)) {
                showMaxClipErrorDialog(false);
                return;
            }
            requestStartRecording(projectInfo);
        }

        /**
         * Nothing happens when storage cannot accept a store request. Otherwise the start sound
         * plays, other audio playback pauses, the state becomes StatePrepareForRecording, and the
         * start task is posted, so doStartRecording runs after this handler returns.
         */
        private void requestStartRecording(ProjectInfo projectInfo) {
            PerfLog.START_REC.begin();
            if (!mStorage.canPushStoreRequest(projectInfo.getStorageType())) {
                return;
            }
            mCameraDeviceHandler.playSound(getCurrentCapturingMode().getType());

            pauseAudioPlaybackForRecord();

            changeTo(new StatePrepareForRecording());
            mStartRecordingTask = new StartRecordingTask(projectInfo);
            mHandler.post(mStartRecordingTask);
            PerfLog.START_REC.end();
        }

        @Override
        public void handleOnHeatedOverWarningExtra(Object... args) {
            mCameraDeviceHandler.enableFpsLimitation();
        }

        @Override
        public void handleOnHeatedOverCoolingLow(Object... args) {
            mCameraDeviceHandler.setLowPower();
        }

        @Override
        public void handleOnHeatedOverCoolingUltraLow(Object... args) {

            mCameraDeviceHandler.setUltraLowPower();
        }

        @Override
        public void handleSetTouchedPosition(Object... args) {
            Rect touchRect = (Rect) args[0];
            if (touchRect.isEmpty()) {
                return;
            }
            mCameraDeviceHandler.setFocusPositionAndCommit(touchRect);
        }

        @Override
        public void handleClearFocus(Object... args) {
            mCameraDeviceHandler.resetFocusModeAndCommit();
        }
    }

    /**
     * Waits for the recorder's done event after a stop was requested. It keeps the finish result
     * so StateVideoStore can report a duration or file size limit.
     */
    private class StateVideoStopping extends StateVideoBase {
        private static final String TAG = "StateMachine.StateVideoStopping";
        private final RecorderController.Result mResult;

        /**
         * Example: MAX_FILESIZE_REACHED from onRecordFinished is held here and later makes
         * StateVideoStore call onMaxFileSizeReached.
         */
        public StateVideoStopping(RecorderController.Result result) {
            mCaptureState = CaptureState.STATE_VIDEO_STOPPING;
            mResult = result;
        }

        public StateVideoStopping() {
            this(RecorderController.Result.SUCCESS);
        }

        @Override
        public void handleOnVideoRecordingDone(Object... args) {
            changeTo(new StateVideoStore(mResult), args);
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }
    }

    /**
     * Waits for the store request to reach storage, then returns to ready and reports any limit
     * result.
     */
    private class StateVideoStore extends StateVideoBase {
        private final RecorderController.Result mResult;

        private StateVideoStore(RecorderController.Result result) {
            mCaptureState = CaptureState.STATE_VIDEO_STORE;
            mResult = result;
        }

        private StateVideoStore() {
            this(RecorderController.Result.SUCCESS);
        }

        @Override
        public void handleOnStoreRequested(Object... args) {
            // Storage is rechecked first, so unwritable storage leads to StateWarning or
            // StateFatal instead of StateVideoReady. The limit message is shown either way.
            changeToVideoReadyIfPossible();
            switch (mResult) {
                case MAX_DURATION_REACHED:
                    mViewBinder.onMaxDurationReached();
                    break;
                case MAX_FILESIZE_REACHED:
                    mViewBinder.onMaxFileSizeReached();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }
    }

    /**
     * Covers the time between posting the start task and the recorder confirming the start. A stop
     * requested here is remembered and replayed after the recording state is entered.
     */
    private class StatePrepareForRecording extends StateNone {

        private boolean mIsPrepareStopping = false;

        private StatePrepareForRecording() {
            mCaptureState = CaptureState.STATE_PREPARE_FOR_RECORDING;
        }

        @Override
        public void handleStopRecording(Object... args) {
            mIsPrepareStopping = true;
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void handleOnRecordingStarted(Object... args) {
            // Posted so the transition happens on the main thread after the current dispatch; the
            // pause check covers a pause that arrives in between.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (StateMachine.this) {
                        if (mCurrentState.getCaptureState() == CaptureState.STATE_PAUSE) {
                            return;
                        }
                    }
                    transitionToRecordingState();
                    mViewBinder.onStartRecording();
                    // a stop requested while preparing is applied now
                    if (mIsPrepareStopping) {
                        // Sent after the transition, so StateVideoRecording handles it and stops
                        // the clip.
                        sendEvent(TransitterEvent.EVENT_STOP_RECORDING);
                        mIsPrepareStopping = false;
                    }
                }
            });
        }

        @Override
        public void handleOnRecordingError(Object... args) {
            doHandleRecordingError();
        }
    }

    /**
     * Active recording. Its constructor sets mIsVideoRecording, which stays true until the
     * recorder reports done or an error.
     */
    private class StateVideoRecording extends StateVideoBase {
        private static final String TAG = "StateMachine.StateVideoRecording";

        public StateVideoRecording() {
            mCaptureState = CaptureState.STATE_VIDEO_RECORDING;
            mIsVideoRecording = true;
        }

        @Override
        public void entry() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke StateVideoRecording");
            }
            super.entry();
            // Applies cooling at once if a thermal warning arrived before recording began.
            checkThermalWarning();
        }

        @Override
        public void handleOnVideoRecordingDone(Object... args) {
            changeTo(new StateVideoStore(), args);
        }

        @Override
        public void handlePause(Object... args) {
            // The recorder is stopped with pause true before the pause teardown. mIsVideoRecording
            // is still true, so StatePause entry starts SavingService.
            doStopRecording(true);
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void handleStorageError(Object... args) {

            StorageType storageType = (StorageType) args[0];
            Storage.StorageState storageState = (Storage.StorageState) args[1];
            // Corruption while recording throws IllegalStateException when CamLog.DEBUG is set;
            // otherwise it is logged and stopping continues.
            if (storageState == StorageState.CORRUPT) {
                CamLog.w("Storage corruption : state = " + mCurrentState);
                if (CamLog.DEBUG) {
                    throw new IllegalStateException();
                }
            }

            // The view is told a recording was in progress. The state changes before
            // stopRecording, so a done event reaches StateVideoStopping instead of this state.
            mViewBinder.onStorageErrorDetected(storageType, storageState, true);
            changeTo(new StateVideoStopping());
            doStopRecording(false);
        }

        @Override
        public void handleStartRecording(Object... args) {
            // already recording.
        }

        @Override
        public void handleStopRecording(Object... args) {
            // Same order: StateVideoStopping with SUCCESS is installed before the recorder stops.
            // The returned duration is kept in mRecordDuration for onRecordFinished to report.
            changeTo(new StateVideoStopping());
            doStopRecording(false);
        }

        protected boolean isPaused() {
            return false;
        }

        @Override
        public void handleOnHeatedOverCoolingLow(Object... args) {
            mCameraDeviceHandler.setLowPower();
        }

        @Override
        public void handleOnHeatedOverCoolingUltraLow(Object... args) {

            mCameraDeviceHandler.setUltraLowPower();
        }

        /**
         * The recording is stopped first. The fatal state then waits for its store result, since
         * isSaving is true, before terminating.
         */
        @Override
        public void handleOnReachBatteryLimit(Object... args) {
            doStopRecording(false);
            changeTo(new StateFatal(true, false), args);
            changePreviewState(PreviewState.PREPARE);
        }

        @Override
        public void handleOnHeatedOverCritical(Object... args) {
            super.handleOnHeatedOverCritical(args);
        }

        @Override
        public void handleSetTouchedPosition(Object... args) {
            Rect touchRect = (Rect) args[0];
            if (touchRect.isEmpty()) {
                return;
            }
            mCameraDeviceHandler.setFocusPositionAndCommit(touchRect);
        }

        @Override
        public void handleClearFocus(Object... args) {
            mCameraDeviceHandler.resetFocusModeAndCommit();
        }

    }

    /**
     * Waits for the old camera to close after switchCamera, then opens the camera for the target
     * mode.
     */
    private class StateAwaitCameraCloseToSwitch extends State {
        private static final String TAG = "StateMachine.StateAwaitCameraCloseToSwitch";
        private final CapturingMode mCapturingMode;

        private StateAwaitCameraCloseToSwitch(CapturingMode capturingMode) {
            mCapturingMode = capturingMode;
            mCaptureState = CaptureState.STATE_AWAIT_CAMERA_CLOSE_TO_SWITCH;
        }

        @Override
        public void handleOnCameraDeviceClosed(Object... args) {
            super.handleOnCameraDeviceClosed(args);

            // The new session id is handed to StateCameraSwitching, which accepts activation only
            // for that session.
            CameraSessionId sessionId = prepareCameraDeviceHandler(mCapturingMode,
                    mUserSettings);
            changeTo(new StateCameraSwitching(sessionId));
            // The viewfinder is resized for the target mode and the view asked to check
            // preparation again; the switching state needs both before it is ready.
            requestResizeEvf(mCapturingMode, false);
            mViewBinder.requestCheckEvfPreparationRetrying();
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

    }

    /**
     * Ready once the new session is activated and the viewfinder is prepared; it arms its own
     * resume timeout.
     */
    private class StateCameraSwitching extends State {
        private static final String TAG = "StateMachine.StateCameraSwitching";
        private boolean mIsEvfPrepared = false;
        private boolean mIsCameraOpened = false;

        private final CameraSessionId mSessionId;
        private StateCameraSwitching(CameraSessionId sessionId) {
            mCaptureState = CaptureState.STATE_CAMERA_SWITCHING;
            mSessionId = sessionId;
            // Any earlier timeout post is removed first, so one timeout runs from now.
            mHandler.removeCallbacks(mNotifyResumeTimeoutTask);
            mHandler.postDelayed(mNotifyResumeTimeoutTask, RESUME_TIMEOUT);
        }

        private void moveStateIfCaptureReady() {
            if (mIsCameraOpened && mIsEvfPrepared) {
                // The view is told the switch finished, touch coordinates are rebuilt for the new
                // camera, and the state moves to ready if storage allows.
                mViewBinder.onSwitchCameraFinished();
                startFastCapture();
                changeToVideoReadyIfPossible();
            }
        }

        @Override
        public void handleOnCameraActivated(Object... args) {
            CameraSessionId sessionId = (CameraSessionId) args[0];
            // Reference comparison: activations from any other session are ignored.
            if (sessionId == mSessionId) {
                mIsCameraOpened = true;
                moveStateIfCaptureReady();
            }
        }

        @Override
        public void handleOnEvfPrepared(Object... args) {
            setEvfSurfaceToCameraDeviceHandler((Evf) args[0]);
            mIsEvfPrepared = true;
            moveStateIfCaptureReady();
        }

        @Override
        public void handleResumeTimeout(Object... args) {
            CamLog.i(TAG, "[CameraNotAvailable] resume timeout.");
            PlatformCapability.setDeviceError(true);
            mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);

            changeTo(new StateWarning());
        }

        @Override
        public void handlePause(Object... args) {
            changeTo(new StatePause((Boolean) args[0]), args);
        }

        @Override
        public void exit() {
            super.exit();
            mHandler.removeCallbacks(mNotifyResumeTimeoutTask);
        }
    }

    /**
     * Posted to mHandler by requestStartRecording and cancelled by removeStartRecordingTask. It
     * runs doStartRecording with the project captured when recording was requested.
     */
    private class StartRecordingTask implements Runnable {
        private final ProjectInfo mProjectInfo;
        
        public StartRecordingTask(ProjectInfo projectInfo) {
            mProjectInfo = projectInfo;
        }

        @Override
        public void run() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke StartRecordingTask");
            }
            doStartRecording(mProjectInfo);
        }
    }

    /**
     * Receives each user setting change and passes it to the camera device; most setters also tell
     * the view through notifySettingChanged. commit rebuilds the recording profile in video mode
     * before the device commit.
     */
    private class SettingsController implements UserSettingApplicable {

        @Override
        public void set(FocusMode value) {
            mCameraDeviceHandler.setFocusMode(value);
            notifySettingChanged(value);
        }

        @Override
        public void set(ShutterSpeed value) {
            // Shutter speed is sent together with the current capture FPS; set(CaptureFps) sends
            // shutter and ISO again with the new rate.
            CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
            mCameraDeviceHandler.setShutterSpeed(value, captureFps.getFpsValue());
            notifySettingChanged(value);
        }

        @Override
        public void set(FocusRange value) {
            // Ignored in fixed focus. The range is read back from settings as an int, not taken
            // from value.
            if (mUserSettings.get(UserSettingKey.FOCUS_MODE) == FocusMode.FIXED) {
                return;
            }
            mCameraDeviceHandler.setFocusRange(value, mUserSettings.getInt(UserSettingKey
                    .FOCUS_RANGE));
            notifySettingChanged(value);
        }

        @Override
        public void set(Iso value) {
            CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
            mCameraDeviceHandler.setIso(value, captureFps.getFpsValue());
            notifySettingChanged(value);
        }

        @Override
        public void set(MfHdrMode mode) {
            mCameraDeviceHandler.setMfHdrMode(mode);
            // The stabilizer is sent again after MF HDR, using the stored setting.
            mCameraDeviceHandler.setVideoStabilizer((VideoStabilizer) mUserSettings.get(UserSettingKey
                    .VIDEO_STABILIZER));
            notifySettingChanged(mode);
        }

        @Override
        public void set(VideoStabilizer stabilizer) {
            mCameraDeviceHandler.setVideoStabilizer(stabilizer);
            notifySettingChanged(stabilizer);
        }

        @Override
        public void set(VideoSize value) {
            // A size change sets the preview size for the mode's camera and the video size, then
            // sends MF HDR and stabilizer again. The viewfinder resize is skipped in initialize or
            // pause, and preview stays PREPARE until the device starts it again.
            CapturingMode capturingMode = (CapturingMode) mUserSettings.get(
                    UserSettingKey.CAPTURING_MODE);
            mCameraDeviceHandler.setPreviewSizeForVideo(CameraInfoUtil.getCameraId
                    (capturingMode), value);

            mCameraDeviceHandler.setVideoSize(value);
            mCameraDeviceHandler.setMfHdrMode((MfHdrMode)mUserSettings
                    .get(UserSettingKey.VIDEO_MFHDR));
            mCameraDeviceHandler.setVideoStabilizer((VideoStabilizer)mUserSettings
                    .get(UserSettingKey.VIDEO_STABILIZER));
            notifySettingChanged(value);
            requestResizeEvf(capturingMode, true);
            changePreviewState(PreviewState.PREPARE);
        }

        @Override
        public void set(Fps value) {
            // Example: FPS 24 with capture FPS 24 keeps audio enabled; FPS 24 with capture FPS 120
            // differ, so audio is disabled.
            notifySettingChanged(value);
            CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
            boolean isHighSpeedFps =
                    value.getFpsIntValue() != captureFps.getCaptureFpsIntValue();
            AudioDeviceManager.getInstance().setEnabled(!isHighSpeedFps);
        }

        @Override
        public void set(CaptureFps value) {
            // Shutter and ISO are sent again with the new rate before the rate itself, then MF HDR
            // and stabilizer. Audio follows the same FPS comparison as set(Fps), using the new
            // capture value.
            mCameraDeviceHandler.setShutterSpeed(((ShutterSpeed) mUserSettings
                            .get(UserSettingKey.SHUTTER_SPEED)),
                    value.getFpsValue());
            mCameraDeviceHandler.setIso((Iso)
                            mUserSettings.get(UserSettingKey.ISO),
                    value.getFpsValue());
            mCameraDeviceHandler.setCaptureFps(value);
            
            mCameraDeviceHandler.setMfHdrMode((MfHdrMode)mUserSettings
                    .get(UserSettingKey.VIDEO_MFHDR));
            mCameraDeviceHandler.setVideoStabilizer((VideoStabilizer)mUserSettings
                    .get(UserSettingKey.VIDEO_STABILIZER));

            notifySettingChanged(value);
            Fps fps = (Fps) mUserSettings.get(UserSettingKey.FPS);
            boolean isHighSpeedFps = fps.getFpsIntValue() != value.getCaptureFpsIntValue();
            AudioDeviceManager.getInstance().setEnabled(!isHighSpeedFps);
        }

        @Override
        public void set(Lens value) {
            notifySettingChanged(value);
        }

        @Override
        public void set(Iris value) {
            mCameraDeviceHandler.setIris(value);
            notifySettingChanged(value);
        }

        @Override
        public void set(VideoHdr value) {
            // An HDR change sends the stabilizer again, resets the preview size with the stored
            // size, and resizes the viewfinder unless in initialize or pause.
            CapturingMode capturingMode = (CapturingMode) mUserSettings.get(
                    UserSettingKey.CAPTURING_MODE);
            VideoSize size = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
            mCameraDeviceHandler.setVideoHdr(value);
            mCameraDeviceHandler.setVideoStabilizer((VideoStabilizer) mUserSettings.get(
                    UserSettingKey.VIDEO_STABILIZER));
            notifySettingChanged(value);

            mCameraDeviceHandler.setPreviewSizeForVideo(CameraInfoUtil.getCameraId
                    (capturingMode), size);
            requestResizeEvf(capturingMode, true);
        }

        @Override
        public void set(WhiteBalance value) {

            // Custom mode sends a ratio and a custom gm value from the extension data; temperature
            // mode sends the temperature. The ab and gm offsets are sent with the mode every time.
            // The custom gm and the offsets are looked up with the stored setting's value, while
            // ratio and temperature use value.
            WbExtensionData extensionValue
                    = (WbExtensionData) mUserSettings.getExtensionValue(UserSettingKey
                    .WHITE_BALANCE);
            if (value.isWhiteBalanceCustom()) {
                mCameraDeviceHandler.setWhiteBalanceRatio(extensionValue
                        .getCustomRatio(value.getValue()));
                float abf = extensionValue
                        .getCustomGm(mUserSettings.get(UserSettingKey.WHITE_BALANCE).getValue());
                mCameraDeviceHandler.setCustomGm(abf);
            }
            if (value.isWhiteBalanceTemperature()) {
                mCameraDeviceHandler.setWhiteBalanceTemperature(extensionValue
                        .getTemperature(value.getValue()));
            }
            float[] abGm = extensionValue.getAbGmValue(mUserSettings.get(UserSettingKey
                    .WHITE_BALANCE).getValue());
            float abf = abGm[0];
            float abGmf = abGm[1];

            mCameraDeviceHandler.setWhiteBalance(value, abf, abGmf);
            notifySettingChanged(value);
            ResearchUtil.getInstance()
                    .setAdditionalSettingsValue(UserSettingKey.WHITE_BALANCE, value, extensionValue);
        }

        /**
         * AWB lock bypasses notifySettingChanged and tells the view through onAwbLockStateChanged
         * instead.
         */
        @Override
        public void set(AwbLock value) {
            mCameraDeviceHandler.setAwbLock(value);
            if (mViewBinder != null) {
                mViewBinder.onAwbLockStateChanged();
            }
        }

        /**
         * In video mode the profile is rebuilt from current settings, passed to the device, and
         * its minimum file size shown, all before the device commit.
         */
        @Override
        public void commit() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            if (isVideo()) {
                RecordingProfile profile = createRecordingProfile();
                mCameraDeviceHandler.updateRecordingProfile(profile);
                mViewBinder.onRecordingFileSizeChanged(profile.getMinFileSize());
            }
            mCameraDeviceHandler.commit();
        }

        @Override
        public void set(VideoCodec value) {
            notifySettingChanged(value);
        }

        @Override
        public void set(MeteredManual manual) {
            notifySettingChanged(manual);
        }

        @Override
        public void set(Look look) {
            mCameraDeviceHandler.setLook(look);
            notifySettingChanged(look);
        }

        @Override
        public void set(Peaking value) {
            mCameraDeviceHandler.setPeaking(value);
            notifySettingChanged(value);
        }

        @Override
        public void set(PeakingColor value) {
            mCameraDeviceHandler.setPeakingColor(value);
            notifySettingChanged(value);
        }

        @Override
        public void set(WbMode mode) {
        }

        @Override
        public void set(Histogram histogram) {
            notifySettingChanged(histogram);
        }

        @Override
        public void set(ZoomRatio ratio) {
            // The ratio is read back from settings as a float, not taken from ratio.
            mCameraDeviceHandler.setZoomRatio(mUserSettings.getFloat(UserSettingKey.ZOOM_RATIO));
            notifySettingChanged(ratio);
        }

        /**
         * A mode change sets the mode, its focal length and the stored video size on the device.
         */
        @Override
        public void set(CapturingMode capturingMode) {
            VideoSize size = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
            mCameraDeviceHandler.setCapturingMode(capturingMode);
            mCameraDeviceHandler.setFocalLength(CameraInfoUtil.getFocalLength(capturingMode));
            mCameraDeviceHandler.setVideoSize(size);
            notifySettingChanged(capturingMode);
        }


        /**
         * Notify that setting has been changed.
         *
         * @param value changed setting value.
         */
        private void notifySettingChanged(UserSettingValue value) {
            // Under the lock, so the state check and the view call see the same state. It is
            // skipped during camera switching and while the view binder is null.
            synchronized (StateMachine.this) {
                if (mViewBinder != null
                        && mCurrentState.getCaptureState() != CaptureState.STATE_CAMERA_SWITCHING) {
                    mViewBinder.onSettingChanged(value);
                }
            }

        }

    }

    /**
     * GRABBING lasts from requestCapture until the picture-done event, so only one grab is in
     * flight.
     */
    private enum GrabState {
        STATE_NORMAL,
        STATE_GRABBING,
    }

    private GrabState mGrabState = GrabState.STATE_NORMAL;
    /**
     * One shared runnable, so removeCallbacks on it cancels every pending timeout post.
     */
    private final Runnable mNotifyResumeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke NotifyResumeTimeoutTask");
            }
            sendEvent(TransitterEvent.EVENT_RESUME_TIMEOUT);
        }
    };
    private final Set<OnStateChangedListener> mOnStateChangedListenerSet
            = new CopyOnWriteArraySet<OnStateChangedListener>();
    /**
     * One listener on every photo and video store request. On success it builds a record of the
     * current settings, inserts it with the mark-in flag into the project database, posts
     * EVENT_ON_STORE_COMPLETED to the main thread and resets the flag. Failure posts the result
     * without a database row.
     */
    private final Storage.OnStoreCompletedListener mOnStoreCompletedListener =
            new Storage.OnStoreCompletedListener() {

                @Override
                public void onStoreCompleted(final Uri uri, SavingRequest request,
                        StorageType savedStorage) {
                    // Settings are read when the store completes, not when the clip was taken, so
                    // a setting changed in between is what gets recorded.
                    ContentRecordSettingsItem contentRecordSettingsItem
                            = createContentRecordSettingsItem();
                    if (CamLog.DEBUG) {
                        CamLog.d("invoke uri:" + uri + ", request:" + request + ", savedStorage:"
                                + savedStorage + ", isFlagged:" + mMarkInFlag
                                + ", look:" + contentRecordSettingsItem.getLook()
                                + ", resolution:" + contentRecordSettingsItem.getResolution()
                                + ", projectFps:" + contentRecordSettingsItem.getProjectFps()
                                + ", fps:" + contentRecordSettingsItem.getFps()
                                + ", lens:" + contentRecordSettingsItem.getLens()
                                + ", stabilizer:" + contentRecordSettingsItem.getStabilizer()
                                + ", whiteBalance:" + contentRecordSettingsItem.getWhiteBalance()
                                + ", temperature:" + contentRecordSettingsItem.getTemperature()
                                + ", ab:" + contentRecordSettingsItem.getAb()
                                + ", gm:" + contentRecordSettingsItem.getGm()
                                + ", iso:" + contentRecordSettingsItem.getIso()
                                + ", shutterAngle:" + contentRecordSettingsItem.getShutterAngle()
                                + ", focusRange:" + contentRecordSettingsItem.getFocus()
                                + ", AudioLevel:" + contentRecordSettingsItem.getAudioLevel());
                    }

                    saveContentParams(request, mMarkInFlag ,contentRecordSettingsItem);

                    notifyResult(new StoreDataResult(MediaSavingResult.SUCCESS, uri, request));
                    mMarkInFlag = false;
                }

                @Override
                public void onStoreFailed(Uri uri, SavingRequest request, int reason) {
                    if (CamLog.DEBUG) {
                        CamLog.d("invoke uri:" + uri + ", request:" + request
                                + ", reason:" + reason);
                    }
                    notifyResult(new StoreDataResult(MediaSavingResult.FAIL, uri, request));
                    mMarkInFlag = false;
                }

                private void notifyResult(final StoreDataResult result) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendEvent(TransitterEvent.EVENT_ON_STORE_COMPLETED, result);
                        }
                    });
                }

                // Snapshot of current settings as text and numbers; the lens text comes from the
                // activity's string resources.
                private ContentRecordSettingsItem createContentRecordSettingsItem() {
                    VideoSize videoSize = (VideoSize) mUserSettings
                            .get(UserSettingKey.VIDEO_SIZE);
                    Fps fps = (Fps) mUserSettings
                            .get(UserSettingKey.FPS);
                    CaptureFps captureFps = (CaptureFps) mUserSettings
                            .get(UserSettingKey.CAPTURE_FPS);
                    Look look = (Look) mUserSettings
                            .get(UserSettingKey.LOOK);
                    Lens lens = (Lens) mUserSettings
                            .get(UserSettingKey.LENS);
                    VideoStabilizer videoStabilizer = (VideoStabilizer) mUserSettings
                            .get(UserSettingKey.VIDEO_STABILIZER);
                    WhiteBalance whiteBalance = (WhiteBalance) mUserSettings
                            .get(UserSettingKey.WHITE_BALANCE);
                    WbExtensionData wbData = (WbExtensionData) mUserSettings
                            .getExtensionValue(UserSettingKey.WHITE_BALANCE);
                    // Element 0 is the ab offset and element 1 the gm offset, looked up with the
                    // white balance value.
                    float[] abGmValue = wbData.getAbGmValue(whiteBalance.getValue());
                    float temperatureValue = wbData.getTemperature(whiteBalance.getValue());
                    // The temperature text stays empty unless white balance is not AUTO and the WB
                    // mode is TEMPERATURE.
                    String temperatureText = "";
                    if (whiteBalance != WhiteBalance.AUTO) {
                        WbMode wbMode
                                = (WbMode) mUserSettings.get(UserSettingKey.WB_MODE);
                        if (wbMode == WbMode.TEMPERATURE) {
                            temperatureText = WhiteBalance.getTemperatureDisplayText(mActivity,
                                    getCurrentCameraId(), temperatureValue,
                                    R.string.cinema_rec_temperature_kelvin_txt);
                        }
                    }
                    float ab = abGmValue[0];
                    float gm = abGmValue[1];
                    Iso iso = (Iso) mUserSettings
                            .get(UserSettingKey.ISO);
                    ShutterSpeed shutter = (ShutterSpeed) mUserSettings
                            .get(UserSettingKey.SHUTTER_SPEED);
                    FocusRange focusRange = (FocusRange) mUserSettings
                            .get(UserSettingKey.FOCUS_RANGE);
                    AudioLevel audioLevel = AudioDeviceManager.getInstance().getAudioLevel();

                    return new ContentRecordSettingsItem(
                            videoSize.toString(),
                            fps.toString(),
                            captureFps.toString(),
                            look.toString(),
                            mActivity.getString(UserSettingResource
                                    .getMiddleStringResId(lens)),
                            videoStabilizer.toString(),
                            whiteBalance.toString(),
                            temperatureText,
                            ab, gm,
                            iso.getIsoValue(),
                            shutter.getShutterSpeedValue(),
                            focusRange.toString(),
                            audioLevel.toString());
                }

                private void saveContentParams(SavingRequest request, boolean isFlagged ,
                        ContentRecordSettingsItem item) {
                    // Without a project there is no database row.
                    if (mProjectInfo == null) {
                        return;
                    }
                    ContentValues contentvalues = createContentValue(request,isFlagged, item);
                    ProjectDatabaseManager.getInstance().insert(
                                    mActivity,
                                    mProjectInfo.getProjectName(),
                                    contentvalues,
                                    getCurrentStorage());

                }

                // Stores the clip path relative to the project directory. Example: project path
                // "p/q" and file path "p/q/r/s" give "r/s".
                private ContentValues createContentValue(SavingRequest request, boolean isFlagged,
                        ContentRecordSettingsItem item) {
                    String projectPath = mProjectInfo.getProjectRelativePath();
                    String contentRelativePath = request.getRelativeFilePath();
                    ContentValues contentValues = new ContentValues();

                    Path basePath = Paths.get(projectPath);
                    Path contentPath = Paths.get(contentRelativePath);
                    Path relativePath = basePath.relativize(contentPath);
                    contentValues.put("_data", relativePath.toString());
                    contentValues.put("flagged", isFlagged);
                    contentValues.put("look", item.getLook());
                    contentValues.put("resolution", item.getResolution());
                    contentValues.put("project_fps", item.getProjectFps());
                    contentValues.put("fps", item.getFps());
                    contentValues.put("lens", item.getLens());
                    contentValues.put("stabilizer", item.getStabilizer());
                    contentValues.put("white_balance",
                            item.getWhiteBalance());
                    contentValues.put("temperature", item.getTemperature());
                    contentValues.put("ab", item.getAb());
                    contentValues.put("gm", item.getGm());
                    contentValues.put("iso", item.getIso());
                    contentValues.put("shutter_angle",
                            item.getShutterAngle());
                    contentValues.put("focus", item.getFocus());
                    contentValues.put("audio_level", item.getAudioLevel());
                    return contentValues;
                }

            };

    /**
     * Registered with user settings in the constructor.
     */
    private final UserSettingApplicable mSettingController = new SettingsController();

    /**
     * Construct.
     */
    public StateMachine(CinemaProActivity activity, Storage storage,
            ViewBinder viewBinder, AutoPowerOffTimer autoPowerOffTimer, ProjectInfo projectInfo,
            UserSettings userSettings
    ) {
        // The camera device handler is not passed here. setDependencies must run before
        // EVENT_INITIALIZE and before registerCameraDeviceCallback.
        mActivity = activity;
        mStorage = storage;
        mViewBinder = viewBinder;

        mAutoPowerOffTimer = autoPowerOffTimer;
        mProjectInfo = projectInfo;
        mUserSettings = userSettings;
        // From here on, setting changes can reach SettingsController. Its setters use
        // mCameraDeviceHandler, so settings must not be applied before setDependencies.
        mUserSettings.register(mSettingController);
    }

    /**
     * Picked up by the next store completion or failure, which resets it.
     */
    public void setMarkInFlag(boolean mMarkInFlag) {
        this.mMarkInFlag = mMarkInFlag;
    }

    /**
     * commit rebuilds the recording profile only when this is true.
     */
    private boolean isVideo() {
        return getCurrentCapturingMode().getType() == 2;
    }

    /**
     * Device callbacks are registered with the main-looper handler; setDependencies must have run
     * first.
     */
    public void registerCameraDeviceCallback() {
        CameraDeviceHandlerCallback callback = new CameraDeviceHandlerCallbackImpl();
        mCameraDeviceHandler.registerCallback(callback, mHandler);
    }

    public void unregisterCameraDeviceCallback() {
        mCameraDeviceHandler.unregisterCallback();
    }

    /**
     * Get a UserSettings.
     *
     * @return UserSettings
     */
    public UserSettings getUserSetting() {
        return mUserSettings;
    }

    public void addOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListenerSet.add(listener);
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListenerSet.remove(listener);
    }

    /**
     * Synchronized with changePreviewState, so it sees the latest value.
     */
    public synchronized boolean isPreviewStateReady() {
        return mPreviewState == PreviewState.READY;
    }

    /**
     * Request viewBinder to resize surface.
     * Skipped in the initialize or pause state when ignoreInitializeOrPause is set.
     */
    private void requestResizeEvf(CapturingMode mode,
            boolean ignoreInitializeOrPause) {
        // Setting changes pass true, so they do not resize while not resumed; resume and switching
        // pass false. The size is read for the given mode, which differs from the current one
        // during a switch. A null device preview rect skips the resize.
        if (ignoreInitializeOrPause
                && (mCurrentState.getCaptureState() == CaptureState.STATE_INITIALIZE
                || mCurrentState.getCaptureState() == CaptureState.STATE_PAUSE)) {
            return;
        }
        VideoSize videoSize = (VideoSize) mUserSettings.get(mode, UserSettingKey.VIDEO_SIZE);
        Rect rect = videoSize.getVideoRect();

        rect = mCameraDeviceHandler.getPreviewRect(
                CameraInfoUtil.getCameraId(mode), rect);
        if (rect != null) {
            mViewBinder.requestResizeEvfScope(rect);
        }
    }

    public void setFocusModeToDevice(FocusMode value) {

        mCameraDeviceHandler.setFocusMode(value);
    }

    public void releaseContentsViewController() {
        if (CamLog.DEBUG) {
            CamLog.d("invoke");
        }
    }

    public void setDependencies(
            CameraDeviceHandler cameraDeviceHandler) {
        if (CamLog.DEBUG) {
            CamLog.d("invoke");
        }

        mCameraDeviceHandler = cameraDeviceHandler;
    }

    /**
     * Accept a communication EVENT_XXX.
     * Also accept arguments of Object type.
     *
     * @param event a EVENT_XXX
     * @param args  extended arguments for the communication.
     *
     */
    public synchronized void sendEvent(
            TransitterEvent event, Object... args) {
        // Dispatches to the current state under the machine lock. The lock is reentrant, so an
        // event sent from a handler or entry is handled inline by whatever state is current at
        // that moment.
        if (CamLog.DEBUG) {
            CamLog.d("invoke TransitterEvent:" + event + ", current state:" + mCurrentState);
        }
        switch (event) {
            case EVENT_INITIALIZE:
                mCurrentState.handleInitialize(args);
                break;
            case EVENT_RESUME:
                mCurrentState.handleResume(args);
                break;
            case EVENT_RESUME_TIMEOUT:
                mCurrentState.handleResumeTimeout(args);
                break;
            case EVENT_PAUSE:
                mCurrentState.handlePause(args);
                break;
            case EVENT_FINALIZE:
                mCurrentState.handleFinalize(args);
                break;
            case EVENT_ON_HEATED_OVER_WARNING:
                mCurrentState.handleOnHeatedOverWarning(args);
                break;
            case EVENT_ON_HEATED_OVER_WARNING_EXTRA:
                mCurrentState.handleOnHeatedOverWarningExtra(args);
                break;
            case EVENT_ON_HEATED_OVER_COOLING_LOW:
                mCurrentState.handleOnHeatedOverCoolingLow(args);
                break;
            case EVENT_ON_HEATED_OVER_COOLING_ULTRA_LOW:
                mCurrentState.handleOnHeatedOverCoolingUltraLow(args);
                break;
            case EVENT_ON_REACH_BATTERY_LIMIT:
                // Battery limit and battery low are dispatched with no arguments.
                mCurrentState.handleOnReachBatteryLimit();
                break;
            case EVENT_ON_REACH_BATTERY_LOW:
                mCurrentState.handleOnReachBatteryLow();
                break;
            case EVENT_ON_BATTERY_LEVEL_CHANGED:
                // args[0] must be an Integer level, or the cast fails.
                int level = (int) args[0];
                mCurrentState.handleOnReachBatteryLevelChanged(level);
                break;
            case EVENT_ON_HEATED_OVER_CRITICAL:
                mCurrentState.handleOnHeatedOverCritical(args);
                break;
            case EVENT_ON_HEATED_OVER_NORMAL:
                mCurrentState.handleOnHeatedOverNormal(args);
                break;
            case EVENT_ON_EVF_PREPARED:
                mCurrentState.handleOnEvfPrepared(args);
                break;
            case EVENT_ON_TAKE_PICTURE_DONE:
                mCurrentState.handleOnTakePictureDone(args);
                break;
            case EVENT_ON_VIDEO_RECORDING_DONE:
                mCurrentState.handleOnVideoRecordingDone(args);
                break;
            case EVENT_ON_STORE_REQUESTED:
                mCurrentState.handleOnStoreRequested(args);
                break;
            case EVENT_ON_STORE_COMPLETED:
                mCurrentState.handleOnStoreCompleted(args);
                break;
            case EVENT_CLEAR_FOCUS:
                mCurrentState.handleClearFocus(args);
                break;
            case EVENT_DIALOG_CLOSED:
                mCurrentState.handleDialogClosed(args);
                break;
            case EVENT_STORAGE_ERROR:
                mCurrentState.handleStorageError(args);
                break;
            case EVENT_STORAGE_MOUNTED:
                mCurrentState.handleStorageMounted(args);
                break;
            case EVENT_SET_TOUCHED_POSITION:
                mCurrentState.handleSetTouchedPosition(args);
                break;
            case EVENT_ON_RECORDING_ERROR:
                mCurrentState.handleOnRecordingError(args);
                break;
            case EVENT_ON_CAMERA_DEVICE_OPENED:
                mCurrentState.handleOnCameraDeviceOpened(args);
                break;
            case EVENT_ON_CAMERA_DEVICE_CLOSED:
                mCurrentState.handleOnCameraDeviceClosed(args);
                break;
            case EVENT_ON_CAMERA_ACTIVATED:
                mCurrentState.handleOnCameraActivated(args);
                break;

            case EVENT_ON_SWITCH_CAMERA:
                mCurrentState.handleSwitchCamera(args);
                break;
            case EVENT_START_RECORDING:
                mCurrentState.handleStartRecording(args);
                break;
            case EVENT_STOP_RECORDING:
                mCurrentState.handleStopRecording(args);
                break;

            case EVENT_STORAGE_READY_STATE_CHANGED:
                mCurrentState.handleOnStorageReadyStateChanged(args);
                break;
            case EVENT_ON_EVF_FINALIZED:
                mCurrentState.handleOnEvfFinalized(args);
                break;
            case EVENT_PROJECT_LOAD_TIMEOUT:
                mCurrentState.handleProjectLoadTimeout(args);
                break;

            case EVENT_PREPARE_WB_CUSTOM:
                mCurrentState.handlePrepareWbCustom(args);
                break;
            case EVENT_START_WB_CUSTOM_TRIGGER:
                mCurrentState.handleStartWbCustomTrigger(args);
                break;
            
            case EVENT_STOP_WB_CUSTOM_TRIGGER:
                mCurrentState.handleStopWbCustomTrigger(args);
                break;
            case EVENT_START_MONITOR_POSEROTATION:
                mCurrentState.handleStartPoseRotationMonitoring(args);
                break;
            case EVENT_STOP_MONITOR_POSEROTATION:
                mCurrentState.handleStopPoseRotationMonitoring(args);
                break;
            case EVENT_START_MONITOR_HISTOGRAM:
                mCurrentState.handleStartHistogramMonitoring(args);
                break;
            case EVENT_STOP_MONITOR_HISTOGRAM:
                mCurrentState.handleStopHistogramMonitoring(args);
                break;

            case EVENT_START_MONITOR_ZOOM:
                mCurrentState.handleStartZoomMonitoring(args);
                break;
            case EVENT_STOP_MONITOR_ZOOM:
                mCurrentState.handleStopZoomMonitoring(args);
                break;

            default:
                break;
        }

    }

    /**
     * Uses the same lock as sendEvent. StatePrepareForRecording posts its transition to mHandler
     * instead of changing state inside this call.
     */
    public synchronized void sendStaticEvent(StaticEvent event, Object... args) {
        if (CamLog.DEBUG) {
            CamLog.d("invoke StaticEvent:" + event + ", current state:" + mCurrentState);
        }
        switch (event) {
            case EVENT_ON_RECORDING_STARTED:
                mCurrentState.handleOnRecordingStarted(args);
                break;
            default:
                break;
        }
    }

    /**
     * Called from StateFinalize entry. It stores queued photo requests in insertion order, then
     * empties the list.
     */
    private void storeSavingRequestList() {
        if (CamLog.DEBUG) {
            CamLog.d("invoke mPhotoSavingRequestList.size():" + mPhotoSavingRequestList.size());
        }
        if (!mPhotoSavingRequestList.isEmpty()) {
            for (final PhotoSavingRequestBuilder request : mPhotoSavingRequestList) {
                if (CamLog.DEBUG) {
                    CamLog.d("storePicture() requestId:" + request.getRequestId());
                }
                storePicture(request);
            }
            mPhotoSavingRequestList.clear();
        }
    }

    /**
     * Order: old exit, swap, listeners notified with the new capture state and args, new entry.
     * Entry runs last and the lock is reentrant, so an entry that changes state again finishes
     * that nested transition before this call returns. StateResume does this when it reaches
     * changeToVideoReadyIfPossible.
     */
    private synchronized void changeTo(final State toState, Object... args) {
        if (CamLog.DEBUG) {
            CamLog.d("invoke current:" + mCurrentState.getClass().getSimpleName() + ", to:"
                    + toState.getClass().getSimpleName());
        }
        mCurrentState.exit();
        mCurrentState = toState;
        for (OnStateChangedListener listener : mOnStateChangedListenerSet) {
            listener.onStateChanged(mCurrentState.getCaptureState(), args);
        }
        mCurrentState.entry();
    }

    /**
     * Sets up PositionConverter for touch mapping from three rects: the preview rect oriented to
     * the layout, the on-screen surface rect, and the sensor active array. The surface rect comes
     * from the activity, or is computed from the preview and screen aspects when null. Example: a
     * 1920x1080 preview gives aspect 1920/1080 ≈ 1.78.
     */
    private void startFastCapture() {
        Rect evfRect = getPreviewRect();
        Rect evfScopeRect = mActivity.getSurfacePreviewRect();
        if (evfScopeRect == null) {
            evfScopeRect = LayoutDependencyResolver.getSurfaceViewRect(mActivity,
                    (float) evfRect.width() / evfRect.height(),
                    mActivity.getScreenAspect());
        }
        Rect cameraRect = PlatformCapability.getActiveArraySize(getCurrentCameraId());
        PositionConverter.getInstance().init(false, evfScopeRect, evfRect, cameraRect);
        PositionConverter.getInstance().setSurfaceSize(evfScopeRect.width(),
                evfScopeRect.height());
        PositionConverter.getInstance().setPreviewSize(evfRect.width(),
                evfRect.height());
    }

    /**
     * Switches to the capturing mode of the lens setting. If the mode is the same, the view is
     * just told the switch finished. If the camera id is the same, settings are reset and the mode
     * applied without reopening. A different camera is closed and reopened through
     * StateAwaitCameraCloseToSwitch.
     */
    private void switchCamera() {
        Lens requestLens = (Lens) mUserSettings.get(UserSettingKey.LENS);
        CapturingMode requestMode = requestLens.getCapturingMode();

        if (getCurrentCapturingMode() == requestMode) {
            mViewBinder.onSwitchCameraFinished();
            return;
        }
        if (CameraInfoUtil.getCameraId(getCurrentCapturingMode())
                == CameraInfoUtil.getCameraId(requestMode)) {
            // same camera device: only the capturing mode changes
            mUserSettings.resetTempParameters();
            mUserSettings.set(AwbLock.getDefaultValue());
            setCurrentCapturingMode(requestMode);
            mUserSettings.applyCapturingMode();

            mViewBinder.onSwitchCameraFinished();
        } else {
            switchCamera(requestMode);
        }
    }

    /**
     * Closes the device, shows a black screen until the next preview start, marks preview PREPARE,
     * then changes mode and state. The closed event is what StateAwaitCameraCloseToSwitch waits
     * for.
     */
    private void switchCamera(CapturingMode requestMode) {
        if (CamLog.DEBUG) {
            CamLog.d("invoke requestMode:" + requestMode);
        }
        mCameraDeviceHandler.closeCamera();

        mViewBinder.showBlackScreen();
        changePreviewState(PreviewState.PREPARE);
        changeModeTo(requestMode);
    }

    private void changeModeTo(CapturingMode capturingMode) {
        mUserSettings.resetTempParameters();
        mUserSettings.set(AwbLock.getDefaultValue());
        setCurrentCapturingMode(capturingMode);
        changeTo(new StateAwaitCameraCloseToSwitch(capturingMode));
    }

    /**
     * Returns null without opening when prepareCamera fails. Otherwise it applies the mode's
     * settings, opens the camera, and ties a preview-started listener to the returned session, so
     * only that session reports the first full draw.
     */
    private CameraSessionId prepareCameraDeviceHandler(CapturingMode capturingMode,
            UserSettings userSettings) {
        if (CamLog.DEBUG) {
            CamLog.d("prepareCameraDeviceHandler() capturing-mode:" + capturingMode.name());
        }
        if (!mCameraDeviceHandler.prepareCamera(CameraInfoUtil.getCameraId(capturingMode))) {
            CamLog.e("Failed to prepare camera.");
            return null;
        }
        userSettings.applyCapturingMode();
        CameraSessionId sessionId = mCameraDeviceHandler.openCamera();
        mCameraDeviceHandler.setOnPreviewStartedListener(
                new OnPreviewStartedListenerImpl(sessionId));
        return sessionId;
    }

    private class OnPreviewStartedListenerImpl
            implements CameraDeviceHandler.OnPreviewStartedListener{

        private final CameraSessionId mCameraSessionId;
        public OnPreviewStartedListenerImpl(CameraSessionId cameraSessionId) {
            mCameraSessionId = cameraSessionId;
        }

        @Override
        public void onPreviewStarted(CameraSessionId sessionId) {
            if (mCameraSessionId != sessionId) {
                return;
            }
            mActivity.reportFullyDrawnOnce();
        }
    }

    /**
     * Refused when the project has reached its clip maximum. Otherwise grabbing is set, a saving
     * holder is built and the device is asked to capture; the project directory is created and the
     * project marked as having a screen grab. A null holder resets grabbing and reports failure.
     * The picture arrives later as EVENT_ON_TAKE_PICTURE_DONE.
     */
    public void requestCapture(Context context, final ProjectInfo projectInfo,
            final CaptureCallback callback) {
        if (CinemaProject.isClipReachedMax(projectInfo)) {
            callback.onCaptureFailed();
            return;
        }

        mGrabState = GrabState.STATE_GRABBING;
        CaptureSavingRequestHolder saveRequest = createSavingRequestHolder(context, projectInfo,
                callback);

        int orientation = getSensorOrientation();
        if (saveRequest != null) {

            mCameraDeviceHandler.requestCapture(orientation, saveRequest);

            // Write project params into the project file.
            boolean isSuccess = CinemaProject.createProjectDir(mActivity.getApplicationContext(),
                    projectInfo);
            if (isSuccess) {
                projectInfo.setHasScreenGrab(true);
                if (!CinemaProject.writeProjectParams(mActivity.getApplicationContext(),
                        projectInfo)) {
                    CamLog.w("Failed to write project params into project file.");
                }
            }

        } else {
            mGrabState = GrabState.STATE_NORMAL;
            callback.onCaptureFailed();
        }
    }

    /**
     * Called to check availability of Grab.
     *
     * @return CaptureAvailableState
     */
    public synchronized CaptureAvailableState checkGrabAvailable() {
        // Checks run in order and the first match wins: grab in flight, peaking on, storage unable
        // to take a request (mapped from the current storage's state), clip maximum. It reports
        // AVAILABLE only with preview READY, writable project storage and camera info present;
        // anything else is still preparing.
        if (mGrabState == GrabState.STATE_GRABBING) {
            return CaptureAvailableState.UNAVAILABLE_CAPTURING;
        }

        StorageType currentStorage = getCurrentStorage();
        Storage.StorageState state = mStorage.getCurrentState(currentStorage);
        if (Peaking.ON.equals(mUserSettings.get(UserSettingKey.PEAKING))) {
            return CaptureAvailableState.UNAVAILABLE_PEAKING_ON;
        }
        if (!mStorage.canPushStoreRequest(mProjectInfo.getStorageType())) {
            return getCaptureAvailableStorageState(currentStorage, state);
        }
        if (CinemaProject.isClipReachedMax(mProjectInfo)) {
            return CaptureAvailableState.UNAVAILABLE_CLIP_MAX_GRAB;
        }
        if (mPreviewState == PreviewState.READY
                && isStorageWritable(mProjectInfo.getStorageType())
                && mCameraDeviceHandler.getCameraInfo() != null) {
            return CaptureAvailableState.AVAILABLE;
        }
        return CaptureAvailableState.UNAVAILABLE_CAPTURE_PREPARING;
    }

    /**
     * Called to check availability of VideoRecording.
     *
     * @return CaptureAvailableState
     */
    public CaptureAvailableState checkRecordingAvailable() {
        // Same order as the grab check, without peaking; AVAILABLE only in STATE_VIDEO_READY,
        // checked under the lock. isRecording includes STATE_VIDEO_STORE, so a clip still being
        // handed to storage reports capturing.
        if (isRecording()) {
            return CaptureAvailableState.UNAVAILABLE_CAPTURING;
        }
        StorageType currentStorage = getCurrentStorage();
        Storage.StorageState state = mStorage.getCurrentState(currentStorage);
        if (!mStorage.canPushStoreRequest(mProjectInfo.getStorageType())) {
            return getCaptureAvailableStorageState(currentStorage, state);
        }
        if (CinemaProject.isClipReachedMax(mProjectInfo)) {
            return CaptureAvailableState.UNAVAILABLE_CLIP_MAX_RECORD;
        }
        synchronized (this) {
            if (mCurrentState.getCaptureState() == CaptureState.STATE_VIDEO_READY) {
                return CaptureAvailableState.AVAILABLE;
            }
        }
        return CaptureAvailableState.UNAVAILABLE_CAPTURE_PREPARING;
    }

    private CaptureAvailableState getCaptureAvailableStorageState(
            StorageType storageType, Storage.StorageState state) {
        // FULL maps to a full message, and REMOVED or UNGRANTED to a removed message, each split
        // into internal and other storage; every other state gives UNAVAILABLE_UNKNOWN.
        switch (state) {
            case FULL:
                if (storageType == StorageType.INTERNAL) {
                    return CaptureAvailableState.UNAVAILABLE_INTERNAL_STORAGE_FULL;
                } else {
                    return CaptureAvailableState.UNAVAILABLE_SD_STORAGE_FULL;
                }

            case UNGRANTED:
            case REMOVED:
                if (storageType == StorageType.INTERNAL) {
                    return CaptureAvailableState.UNAVAILABLE_INTERNAL_STORAGE_REMOVED;
                } else {
                    return CaptureAvailableState.UNAVAILABLE_SD_STORAGE_REMOVED;
                }

            default:
                return CaptureAvailableState.UNAVAILABLE_UNKNOWN;
        }
    }

    /**
     * "StopVideoRecording" can be accepted or not.
     *
     * @return true when camera's status is "in Video-Recording".
     */
    public boolean canStopRecording() {
        // Only STATE_VIDEO_RECORDING qualifies. During StatePrepareForRecording this returns
        // false, though that state still remembers EVENT_STOP_RECORDING.
        synchronized (this) {
            if (mCurrentState.getCaptureState() != CaptureState.STATE_VIDEO_RECORDING){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs from StartRecordingTask on the main thread. A null saving request, from an unavailable
     * orientation, returns to ready. Otherwise audio is stopped and the thread waits on its latch;
     * the project's last clip id is then advanced and written, and the device prepares and starts
     * recording. Confirmation arrives through onRecordingStarted, and a RuntimeException shows a
     * device-in-use dialog.
     */
    private void doStartRecording(ProjectInfo projectInfo) {
        RecordingProfile profile = createRecordingProfile();

        mLastVideoSavingRequest = createVideoSavingRequest(profile, projectInfo);
        if (mLastVideoSavingRequest != null) {
            AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();
            // The latch is taken before stop is called, so the wait covers that stop.
            CountDownLatch requestStopLatch = deviceManager.requestStopLatch();
            deviceManager.stop();
            try {
                requestStopLatch.await();
            } catch (InterruptedException e) {
                CamLog.e("Failed to await by InterruptedException.");
            }

            try {
                final Storage.StorageWriteNotifier writeNotifier =
                        mStorage.createNotifier(projectInfo.getStorageType(), 10 );
                mCameraDeviceHandler.setOrientation(mLastVideoSavingRequest
                        .mCommonStatus.orientation);

                // Write project params into the project file.
                boolean isSuccess = CinemaProject.
                        createProjectDir(mActivity.getApplicationContext(), projectInfo);
                // The clip id advances only when the project directory exists or was created. A
                // failed params write is logged and recording continues.
                if (isSuccess) {
                    projectInfo.setLastClipId(projectInfo.getLastClipId() + 1);
                    if (!CinemaProject.writeProjectParams(mActivity.getApplicationContext(),
                            projectInfo)) {
                        CamLog.w("Failed to write project params into project file.");
                    }
                }
                mCameraDeviceHandler.prepareRecording(mLastVideoSavingRequest, profile,
                          writeNotifier);
                mCameraDeviceHandler.requestStartRecording();
                updateDateTaken(mLastVideoSavingRequest);

            } catch (RuntimeException e) {
                CamLog.w("Prepare recording failed.", e);
                // The SD card dialog appears only on boards other than those two and when
                // recording to the external card; otherwise the generic in-use dialog is shown.
                if (!PlatformCapability.isNagaraBoard()
                        && !PlatformCapability.isSagamiBoard()
                        && getCurrentStorage() == StorageType.EXTERNAL_CARD) {
                    mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_SD_CARD);
                } else {
                    mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
                }
            }
        } else {
            changeToVideoReadyIfPossible();
        }
    }

    private void transitionToRecordingState() {
        if (mActivity != null) {
            changeTo(new StateVideoRecording());
        }
    }

    private void removeStartRecordingTask() {
        mHandler.removeCallbacks(mStartRecordingTask);
    }

    /**
     * Each progress tick restarts the auto power-off countdown before the view is updated.
     */
    private void updateRecordingProgress(long currentDuration) {
        mAutoPowerOffTimer.restartAutoPowerOffTimer();
        if (mViewBinder == null) {
            return;
        }

        mViewBinder.onRecordingProgressChanged(currentDuration);
    }

    private Event.StopOperation getCurrentRecordingStopOperation() {
        if (mActivity.isAlreadyHighTemperature()) {
            return Event.StopOperation.THERMAL_STOP;
        } else {
            return Event.StopOperation.USER_STOP;
        }
    }

    /**
     * pause is true only on the pause path. The returned duration is reported once by
     * onRecordFinished.
     */
    private void doStopRecording(boolean pause) {
        PerfLog.STOP_REC.begin();
        mRecordDuration = mCameraDeviceHandler.stopRecording(pause);
        PerfLog.STOP_REC.end();
    }

    /**
     * The dialog depends on board and storage. The view is then told recording failed, and the
     * state becomes StateWarning, whose constructor clears mIsVideoRecording.
     */
    private void doHandleRecordingError() {
        if (!PlatformCapability.isNagaraBoard()
                && !PlatformCapability.isSagamiBoard()
                && getCurrentStorage() == StorageType.EXTERNAL_CARD) {
            mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_SD_CARD);
        } else {
            mViewBinder.showMessageDialog(DialogId.ERROR_UNKNOWN);
        }
        mViewBinder.onRecordingFailed();
        changeTo(new StateWarning());
    }

    /**
     * Returns null when getOrientation yields -1, and callers treat null as a failed grab or a
     * skipped recording. The take time is the wall clock at this call.
     */
    private TakenStatusCommon createTakenStatusCommon(SavedFileType fileType, Rect outputSize,
            String mimeType, String extension,
            StorageType storageType, String fileName) {
        final int orientation = getOrientation();
        if (orientation == -1) {
            CamLog.d("Orientation is unexpected value.");
            return null;
        }
        final long takeTime = System.currentTimeMillis();

        return new TakenStatusCommon(takeTime, orientation,
                null, outputSize.width(), outputSize.height(), mimeType,
                extension, fileType, storageType, fileName, "", true);
    }

    /**
     * Clears the recording flag before the done event, so the next state sees no recording in
     * progress. After a pause and resume, StateResume then runs startResuming.
     */
    public void onVideoRecordingDone() {
        if (CamLog.DEBUG) {
            CamLog.d("invoke");
        }
        mIsVideoRecording = false;
        sendEvent(TransitterEvent.EVENT_ON_VIDEO_RECORDING_DONE);
    }

    /**
     * Adds the camera's orientation to the normalized device rotation, wrapped to 0..359. Example:
     * camera 90 and rotation 270 give 360 % 360 = 0.
     */
    private int getOrientation() {
        final int degree = mActivity.getSensorOrientationDegree();
        final int cameraOrientation = PlatformCapability.getCameraOrientation(
                getCurrentCameraId());
        final int sensorOrientation = RotationUtil.getNormalizedRotation(degree);

        final int returnOrientation = (cameraOrientation + sensorOrientation) % 360;

        if (CamLog.DEBUG) {
            CamLog.d("ORIENTATION:degree            :" + degree);
            CamLog.d("ORIENTATION:cameraOrientation :" + cameraOrientation);
            CamLog.d("ORIENTATION:sensorOrientation :" + sensorOrientation);
            CamLog.d("ORIENTATION:returnOrientation :" + returnOrientation);
        }
        return returnOrientation;
    }

    /**
     * @return preview rect according to the layout orientation.
     */
    private Rect getPreviewRect() {
        // The video size rect is mapped through the device's preview rect for the current camera,
        // then adjusted to the layout orientation.
        CapturingMode capturingMode = (CapturingMode) mUserSettings.get(UserSettingKey.CAPTURING_MODE);
        VideoSize size = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
        Rect rect = size.getVideoRect();
        rect = mCameraDeviceHandler.getPreviewRect(CameraInfoUtil.getCameraId
                (capturingMode), rect);

        rect = LayoutOrientationResolver.getInstance().getRectAccordingToLayoutOrientation(rect);
        return rect;
    }

    /**
     * Photo holder with JPEG type, preview-rect size and a new screen grab name; null when
     * orientation is unavailable.
     */
    private CaptureSavingRequestHolder createSavingRequestHolder(Context context,
                                                                 ProjectInfo projectInfo,
                                                                 CaptureCallback callback) {

        TakenStatusCommon status = createTakenStatusCommon(SavedFileType.PHOTO, getPreviewRect(),
                "image/jpeg", ".JPG",
                projectInfo.getStorageType(),
                CinemaProject.getNewCinemaScreenGrabName(context, projectInfo));
        if (status != null) {
            return new CaptureSavingRequestHolder(status, callback);
        }
        return null;
    }

    private PhotoSavingRequestBuilder createPhotoSavingRequest(Bitmap bitmap,
            final CaptureSavingRequestHolder requestHolder) {
        PhotoSavingRequestBuilder photoSavingRequest = new PhotoSavingRequestBuilder(
                requestHolder.getTakenStatusCommon());
        photoSavingRequest.addCallback(mOnStoreCompletedListener);
        photoSavingRequest.setImageData(bitmap);
        return photoSavingRequest;
    }

    /**
     * Video request sized by the video size setting, with limits from getMaxVideoSize for the
     * project's storage and a new clip name; null when orientation is unavailable.
     */
    private VideoSavingRequestBuilder createVideoSavingRequest(RecordingProfile profile,
            ProjectInfo projectInfo) {
        VideoSize size = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
        String fileName = CinemaProject.getNewCinemaClipFileName(
                CinemaProApplication.getContext(), projectInfo);
        MaxVideoSize maxSize = mUserSettings.getMaxVideoSize(mStorage,
                projectInfo.getStorageType());
        long maxFileSize = maxSize.getMaxFileSize();
        long maxDuration = maxSize.getMaxDuration();

        String mimeType = profile.getMime();
        String extension = profile.getExtension();
        TakenStatusCommon commonStatus = createTakenStatusCommon(SavedFileType.VIDEO,
                size.getVideoRect(), mimeType, extension, projectInfo.getStorageType(), fileName);
        if (commonStatus == null) {
            return null;
        }
        VideoSavingRequestBuilder videoSavingRequest = new VideoSavingRequestBuilder(commonStatus,
                new TakenStatusVideo(maxDuration, maxFileSize));
        videoSavingRequest.addCallback(mOnStoreCompletedListener);
        return videoSavingRequest;
    }

    private void updateDateTaken(VideoSavingRequestBuilder videoSavingRequest) {
        videoSavingRequest.setDateTaken(System.currentTimeMillis());
    }

    /**
     * A null state counts as not writable.
     */
    private boolean isStorageWritable(StorageType storageType) {
        Storage.StorageState state = mStorage.getCurrentState(storageType);
        return (state != null && state.isWritable());
    }

    /**
     * The activity decides which storage is current.
     */
    private StorageType getCurrentStorage() {
        return mActivity.getCurrentStorageType();
    }

    /**
     * Device callbacks. Most become events; progress, exposure, focus, white balance, zoom,
     * histogram and pose results go straight to the view.
     */
    private class CameraDeviceHandlerCallbackImpl implements CameraDeviceHandlerCallback {

        @Override
        public void onDeviceError() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }

            // A device error with the screen on shows a dialog; with the screen off, the app
            // finishes and kills its process.
            PowerManager powerManager = (PowerManager) mActivity.getSystemService(
                    Context.POWER_SERVICE);
            PlatformCapability.setDeviceError(true);
            if (powerManager.isScreenOn()) {
                CamLog.e("ERROR:[Screen backlight is ON.");
                mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
            } else {
                CamLog.e("ERROR:[Screen backlight is OFF. Force close application.]");
                mActivity.finishAndKillProcess();
            }
        }

        @Override
        public void onCameraOpened(CameraSessionId sessionId) {
            // Session ids are passed along with the events so the current state can match them.
            sendEvent(StateMachine.TransitterEvent.EVENT_ON_CAMERA_DEVICE_OPENED, sessionId);
        }

        @Override
        public void onCameraClosed(CameraSessionId sessionId) {
            sendEvent(StateMachine.TransitterEvent.EVENT_ON_CAMERA_DEVICE_CLOSED, sessionId);
        }

        @Override
        public void onCameraActivated(CameraSessionId sessionId) {
            sendEvent(StateMachine.TransitterEvent.EVENT_ON_CAMERA_ACTIVATED, sessionId);
        }

        @Override
        public void onCaptureRequested() {
            if (mViewBinder != null) {
                mViewBinder.onCaptureRequested();
            }
        }

        @Override
        public void onPreviewStarted() {
            // The first preview makes grabbing possible and removes the black screen left by a
            // switch.
            changePreviewState(PreviewState.READY);
            mViewBinder.hideBlackScreen();
        }

        @Override
        public void onRecordingStarted(boolean result) {
            // Success refreshes the clip's date taken to the real start and sends the static
            // started event. Failure shows a dialog and moves to StateWarning on the main thread.
            if (result) {
                updateDateTaken(mLastVideoSavingRequest);
                sendStaticEvent(StateMachine.StaticEvent.EVENT_ON_RECORDING_STARTED);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!PlatformCapability.isNagaraBoard()
                                && !PlatformCapability.isSagamiBoard()
                                && getCurrentStorage() == StorageType.EXTERNAL_CARD) {
                            mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_SD_CARD);
                        } else {
                            mViewBinder.showMessageDialog(
                                    DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
                        }
                        changeTo(new StateWarning());
                    }
                });
            }
        }

        @Override
        public void onStartRecordingFailed() {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the state without the lock; a paused app shows no dialog. No state
                    // change happens here.
                    if (mCurrentState.getCaptureState() != CaptureState.STATE_PAUSE) {
                        if (!PlatformCapability.isNagaraBoard()
                                && !PlatformCapability.isSagamiBoard()
                                && getCurrentStorage() == StorageType.EXTERNAL_CARD) {
                            mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_SD_CARD);
                        } else {
                            mViewBinder.showMessageDialog(
                                    DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
                        }
                    }
                }
            });
        }

        @Override
        public void onRecordError(int what, int extra) {
            CamLog.e("ERROR:MediaRecorder (" + what + ", " + extra + ")");
            // The recording flag is cleared at once. The error event is skipped while paused, so
            // StatePause stays in place.
            mIsVideoRecording = false;
            final boolean needToStop;
            synchronized (StateMachine.this) {
                needToStop = (mCurrentState.getCaptureState() != CaptureState.STATE_PAUSE);
            }
            if (needToStop) {
                sendEvent(TransitterEvent.EVENT_ON_RECORDING_ERROR);
            }
        }

        @Override
        public void onRecordProgress(long progressMillis) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke progressMillis:" + progressMillis);
            }
            updateRecordingProgress((int) progressMillis);
        }

        @Override
        public void onRecordFinished(final RecorderController.Result result,
                final VideoSavingRequestBuilder request) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke result:" + result);
            }

            if (CamLog.DEBUG) {
                CamLog.d("invoke onRecordFinished");
            }
            // SUCCESS sends the done event first, so StateVideoStopping or StateVideoRecording
            // moves to StateVideoStore. The view is then told, audio restarts and the store is
            // requested, which raises EVENT_ON_STORE_REQUESTED and returns to ready. A limit
            // result stops the recorder and keeps the result in StateVideoStopping. FAIL restarts
            // audio and raises a recording error.
            switch (result) {
                case SUCCESS:
                    onVideoRecordingDone();
                    mViewBinder.onStopRecording();
                    AudioDeviceManager.getInstance().start();
                    requestStoreVideo(request);
                    break;
                case MAX_DURATION_REACHED:
                case MAX_FILESIZE_REACHED:
                    changeTo(new StateVideoStopping(result));
                    doStopRecording(false);
                    break;
                case FAIL:
                    AudioDeviceManager.getInstance().start();
                    sendEvent(TransitterEvent.EVENT_ON_RECORDING_ERROR);
                    break;
                default:
                    break;
            }

            // mRecordDuration is null until the first doStopRecording and may hold an empty
            // Optional. Each duration is reported once and then cleared.
            if (mRecordDuration != null && mRecordDuration.isPresent()) {
                ResearchUtil.getInstance().sendRecordingEvent(
                        getCurrentRecordingStopOperation(), mRecordDuration.get().intValue());
                mRecordDuration = null;
            }
        }

        @Override
        public void onTakePictureDone(Bitmap bitmap, CaptureSavingRequestHolder requestHolder) {
            sendEvent(TransitterEvent.EVENT_ON_TAKE_PICTURE_DONE, bitmap, requestHolder);
        }

        @Override
        public void onProperExposureGapChanged(
                CaptureResultNotifier.ProperExposureGapResult resultData) {
            if (mViewBinder != null) {
                mViewBinder.onProperExposureGapChanged(resultData);
            }
        }

        @Override
        public void onFocusRangeChanged(CaptureResultNotifier.FocusRangeResult resultData) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // ignored while a thermal warning is received
            if (mActivity.isThermalWarningReceived()) {
                return;
            }

            // -1 when the distance is negative; otherwise the distance becomes a knob position for
            // the current camera, truncated to int for the view.
            float resultFocusRange = -1;
            float distance = resultData.getDistance();
            if (Float.compare(distance, 0) >= 0) {
                resultFocusRange = FocusRange.getFocusRangeKnobPosition(
                        mCameraDeviceHandler.getCameraId(), distance);
            }

            if (CamLog.DEBUG) {
                CamLog.d("convert focus distance {" + resultData.getDistance()
                        + "} to range {" + resultFocusRange + "}");
            }

            if (mViewBinder != null) {
                mViewBinder.onFocusRangeChanged((int) resultFocusRange, resultData.isSuccess());
            }
        }

        @Override
        public void onWbStatusChanged(CaptureResultNotifier.WbCustomStatusResult resultData) {
            if (mViewBinder != null) {
                mViewBinder.onWbCustomStateChanged(resultData);
            }
        }

        @Override
        public void onZoomRatioChanged(float zoomRatio) {
            if (mViewBinder != null) {
                mViewBinder.onZoomChanged(zoomRatio);
            }
        }

        @Override
        public void onHistogramChanged(CaptureResultNotifier.HistogramResult histogramResult) {
            if (mViewBinder != null) {
                mViewBinder.onHistogramChanged(histogramResult);
            }
        }

        @Override
        public void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult poseRotationResult,
                                          CameraId cameraId) {
            if (mViewBinder != null) {
                mViewBinder.onPoseRotationChanged(poseRotationResult, cameraId);
            }
        }
    }

    private boolean checkSaveDestinationCanBeChange(StorageType destination) {
        return false;
    }

    private int getSensorOrientation() {
        return 2;
    }

    /**
     * True for id -1, the value RequestStoreTask assigns when the device is not locked.
     */
    private boolean isNeedRepairRequestId(PhotoSavingRequestBuilder request) {
        return (request.getRequestId() == -1);
    }

    /**
     * Built from current size, HDR, FPS and capture FPS plus the device's intelligent active flag.
     * commit, doStartRecording and getMinRecordingFileSize each build a fresh one.
     */
    private RecordingProfile createRecordingProfile() {
        VideoSize size = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
        VideoHdr hdr = (VideoHdr) mUserSettings.get(UserSettingKey.VIDEO_HDR);
        Fps fps = (Fps) mUserSettings.get(UserSettingKey.FPS);
        CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
        boolean isEnabledIntelligent = mCameraDeviceHandler.isIntelligentActiveEnabled();
        return new RecordingProfile.Builder()
                .videoSize(size)
                .videoHdr(hdr)
                .fps(fps)
                .captureFps(captureFps)
                .intelligentActive(isEnabledIntelligent)
                .build();
    }

    /**
     * Turns the builder into a request and queues it on the request's own storage type; completion
     * goes to the shared listener.
     */
    private void storePicture(RequestFactory.PhotoSavingRequestBuilder request) {
        SavingRequest saveRequest = RequestFactory.createSavingRequest(request);

        mStorage.requestStore(saveRequest, saveRequest.getStorageType(),
                mOnStoreCompletedListener);
    }

    /**
     * Only submits the task; RequestStoreTask decides whether to store or queue.
     */
    private synchronized void requestStorePicture(
            RequestFactory.PhotoSavingRequestBuilder request) {
        RequestStoreTask task = new RequestStoreTask(request);
        mExecService.execute(task);
    }

    /**
     * A null request is ignored. Date taken is set again at store time, and
     * EVENT_ON_STORE_REQUESTED is sent inline, reaching StateVideoStore.
     */
    private synchronized void requestStoreVideo(
            RequestFactory.VideoSavingRequestBuilder videoSavingRequest) {
        if (videoSavingRequest == null) {
            return;
        }
        videoSavingRequest.setDateTaken(System.currentTimeMillis());
        SavingRequest saveRequest = RequestFactory.createSavingRequest(videoSavingRequest);
        mStorage.requestStore(saveRequest, saveRequest.getStorageType(),
                mOnStoreCompletedListener);
        sendEvent(TransitterEvent.EVENT_ON_STORE_REQUESTED);
    }

    /**
     * Same handling as the device callback's onRecordingStarted, for callers outside the callback.
     */
    public void onRecordingStarted(boolean success) {
        if (success) {
            updateDateTaken(mLastVideoSavingRequest);
            sendStaticEvent(StateMachine.StaticEvent.EVENT_ON_RECORDING_STARTED);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!PlatformCapability.isNagaraBoard()
                            && !PlatformCapability.isSagamiBoard()
                            && getCurrentStorage() == StorageType.EXTERNAL_CARD) {
                        mViewBinder.showMessageDialog(DialogId.ERROR_IN_USE_BY_SD_CARD);
                    } else {
                        mViewBinder.showMessageDialog(
                                DialogId.ERROR_IN_USE_BY_ANOTHER_APPLICATION);
                    }
                    changeTo(new StateWarning());
                }
            });
        }
    }

    private void setEvfSurfaceToCameraDeviceHandler(final Evf evf) {
        mCameraDeviceHandler.setPreviewSurface(evf.asSurface());
    }

    private void pauseAudioPlaybackForRecord() {
        mActivity.pauseAudioPlayback();
    }

    private void showMaxClipErrorDialog(boolean fromCapturing) {
        if (mViewBinder != null) {
            DialogId dialogId = fromCapturing ? DialogId.MAX_CLIP_NUMBER_REACHED_FOR_CAPTURE
                    : DialogId.MAX_CLIP_NUMBER_REACHED_FOR_RECORDING;
            mViewBinder.showMessageDialog(dialogId);
        }
    }

    /**
     * Synchronized, so isPreviewStateReady and checkGrabAvailable see the latest value.
     */
    private synchronized void changePreviewState(PreviewState previewState) {
        CamLog.d("Change preview state { " + mPreviewState + " } to { " + previewState + " }");
        mPreviewState = previewState;
    }

    /**
     * Sends cooling events only for cameras that support power saving. It sends ultra-low when a
     * thermal warning was received, low in the extra warning state, and nothing otherwise; events
     * go inline to the current state.
     */
    private void checkThermalWarning() {
        if (PlatformCapability.isPowerSavingSupported(getCurrentCameraId())) {
            if (mActivity.isThermalWarningReceived()) {
                sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_COOLING_ULTRA_LOW);
            } else if (mActivity.isThermalWarningExtraState()) {
                sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_COOLING_LOW);
            }
        }
    }

    /**
     * Same checks and events as checkThermalWarning.
     */
    private void checkupThermalCoolingRequest() {
        if (PlatformCapability.isPowerSavingSupported(getCurrentCameraId())) {
            if (mActivity.isThermalWarningReceived()) {
                sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_COOLING_ULTRA_LOW);
            } else if (mActivity.isThermalWarningExtraState()) {
                sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_COOLING_LOW);
            }
        }
    }

    /**
     * Internal storage corruption is fatal without saving. Anything else goes to StateWarning,
     * first telling the view storage is unmounted when the state is REMOVED or UNGRANTED.
     */
    private void changeStateByStorageError(StorageType storageType,
                                           Storage.StorageState storageState) {
        if (storageType == StorageType.INTERNAL
                && storageState == StorageState.CORRUPT) {
            CamLog.w("Storage corruption : type = " + storageType
                    + ", state = " + mCurrentState);
            changeTo(new StateFatal(false, false));
        } else {
            if (storageState == StorageState.REMOVED
                    || storageState == StorageState.UNGRANTED) {
                mViewBinder.onStorageUnmounted();
            }
            changeTo(new StateWarning());
        }
    }

    /**
     * Built from current settings on each call.
     */
    public long getMinRecordingFileSize() {
        RecordingProfile profile = createRecordingProfile();
        return profile.getMinFileSize();
    }

    /**
     * Shared gate into StateVideoReady for resume, switching, storing and warning. Unwritable
     * current storage goes through changeStateByStorageError instead.
     */
    private void changeToVideoReadyIfPossible() {
        StorageType currentStorageType = getCurrentStorage();
        Storage.StorageState currentState = mStorage.getCurrentState(currentStorageType);
        if (!isStorageWritable(currentStorageType)) {
            changeStateByStorageError(currentStorageType, currentState);
            return;
        }
        changeTo(new StateVideoReady());
    }

    /**
     * A start failure is logged and leaves the running flag false.
     */
    private void startSavingService() {
        if (mActivity != null) {
            Intent savingIntent = new Intent(mActivity, SavingService.class);
            try {
                mActivity.startForegroundService(savingIntent);
                mIsSavingServiceRunning = true;
            } catch (RuntimeException e) {
                CamLog.w("start SavingService failed.", e);
            }
        }
    }

    /**
     * Stops the service only if an active notification with id 1 is found; otherwise the running
     * flag stays set.
     */
    private void stopSavingService() {
        if (mActivity != null) {
            final NotificationManager manager =
                    (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = manager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == 1) {
                    Intent savingIntent = new Intent(mActivity, SavingService.class);
                    try {
                        mActivity.stopService(savingIntent);
                        mIsSavingServiceRunning = false;
                    } catch (RuntimeException e) {
                        CamLog.w("stop SavingService failed.", e);
                    }
                }
            }
        }
    }
}
