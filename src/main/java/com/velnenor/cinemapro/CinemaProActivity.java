/*
 * Hosts the cinema recording screen. Startup is gated on the settings migration, the tutorial
 * flag, runtime permissions, storage access and PlatformCapability preparation. Once those pass,
 * setup builds the ViewBinder, StateMachine and fragments and routes lifecycle callbacks, keys,
 * touches and thermal and battery alerts into StateMachine events. Project loading runs on its own
 * executor under a main-thread timeout; the result is copied into the shared mProjectInfo, pushed
 * to the ViewBinder and written back to CinemaSettings. Receiver and photos-service work runs as
 * background tasks that share mBackgroundWorkLock and become no-ops once mIsBackgroundWorkFinished
 * is set, and most listener registration is forwarded to the ViewBinder only after setup has
 * created it.
 */
package com.velnenor.cinemapro;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sonyericsson.cameracommon.activity.OnActivityResultListener;
import com.sonyericsson.cameracommon.activity.TerminateListener;
import com.sonyericsson.cameracommon.storage.Storage;
import com.sonyericsson.cameracommon.systemmonitor.BatteryChangedReceiver;
import com.sonyericsson.cameracommon.systemmonitor.PhotosServiceConnection;
import com.sonyericsson.cameracommon.systemmonitor.ThermalAlertReceiver;
import com.sonyericsson.cameracommon.utility.MeasurePerformance;
import com.sonyericsson.cameracommon.utility.PermissionsUtil;
import com.sonyericsson.cameracommon.utility.ProductConfig;
import com.velnenor.album.cinema.service.ProjectMigrationService;
import com.velnenor.album.cinema.util.MarkInMigrationServiceClient;
import com.velnenor.cameracommon.evf.Evf;
import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseCopyResultNotifier;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageAccessPermissionActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.AwbLock;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.ExtensionData;
import com.velnenor.cinemapro.configuration.parameters.FocusMode;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoCodec;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.controller.StateMachine;
import com.velnenor.cinemapro.controller.StateMachine.TransitterEvent;
import com.velnenor.cinemapro.controller.UpdateDisplayController;
import com.velnenor.cinemapro.controller.launcher.MrActivityLauncher;
import com.velnenor.cinemapro.controller.launcher.RequestCode;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraServiceMonitor;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator.TranslatedKeyCode;
import com.velnenor.cinemapro.mr.setting.MrCameraSettings;
import com.velnenor.cinemapro.mr.setting.MrCommonSettings;
import com.velnenor.cinemapro.parameter.UserSettingManager;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.CinemaSettingsMigrator;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.util.AccessibilityUtil;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.SpiritLevelMonitor;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.LayoutDependencyResolver;
import com.velnenor.cinemapro.view.ViewBinder;
import com.velnenor.cinemapro.view.fragment.ControlFrameFragment;
import com.velnenor.cinemapro.view.fragment.RecordControlFrameFragment;
import com.velnenor.cinemapro.view.fragment.ViewFinderFragment;
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogRequest;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogResultHandler;
import com.velnenor.cinemapro.view.toast.ToastView;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Main activity of the cinema recording app.
 */
public class CinemaProActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
        TerminateListener, CameraAccessor, Messageable, SystemEventNotifier, PreviewRequestable,
        UpdateDisplayMonitor, KeyEventNotifier, RecordButtonEventNotifier,
        RecordingFileSizeMonitor {

    /**
     * Used as the class-name tag for the lifecycle in/out logs and as the prefix of the key logs.
     */
    private static final String TAG = "CinemaProActivity";

    /**
     * Compared with the launching intent's explicit package in doResume; any other value,
     * including no package at all, is reported to ResearchUtil as a HOME launch.
     */
    private static final String PACKAGE_LAUNCH_BY_CINEMA_ARCHIVE = "com.velnenor.cinemapro";
    private static final String PROJECT_LOAD_THREAD_NAME = "ProjectLoad";
    public static final int SETUP_DEVICE_SETUP_WAIT_TIME = 100;
    /**
     * Bound for each PlatformCapability.awaitPrepare call in setup. Setup can wait twice on the UI
     * thread, so the retry path can block for about 4000 ms in total.
     */
    private static final long PREPARE_PLATFORM_CAPABILITY_TIMED_OUT_MILLIS = 2000;
    /**
     * Delay before mCancelProjectLoadTask runs; onProjectLoadCompleted and onPause remove it, so
     * it only fires when a load has not reported back within 5000 ms.
     */
    private static final long PROJECT_LOAD_TIMEOUT_MILLIS = 5000;

    /**
     * Bound used by getFuture, so each thermal state accessor can block its caller for up to 3000
     * ms while the resume task is still running.
     */
    private static final int ASYNC_ACT_TIMEOUT_MILLIS = 3000;

    /**
     * The single ProjectInfo handed to StateMachine at construction. It is updated in place
     * through copyFrom rather than replaced, so the reference StateMachine holds always shows the
     * current project.
     */
    private final ProjectInfo mProjectInfo = new ProjectInfo();
    /**
     * Runs ProjectLoadTask off the UI thread; it is built while the activity object is
     * constructed, using the application context.
     */
    private final ExecutorService mProjectLoadExecService = ThreadUtil
            .buildExecutor(CinemaProApplication.getContext(), PROJECT_LOAD_THREAD_NAME);
    /**
     * Initialised by an instance-method call during construction, so getPermissionList must not
     * depend on any other field of this activity.
     */
    private final String[] REQUESTED_PERMISSIONS = getPermissionList();
    /**
     * Guards both receivers, mPhotosServiceConnection and mIsBackgroundWorkFinished, which are
     * touched by the UI thread and by tasks on mBackgroundWorker.
     */
    private final Object mBackgroundWorkLock = new Object();
    private final Object mCalledOnDestroyLock = new Object();
    private final MarkInMigrationServiceClient mMarkInMigrationServiceClient
            = new MarkInMigrationServiceClient(this);

    /**
     * Copy-on-write lists let the dispatch loops on the UI thread iterate while listeners are
     * added or removed from other code; addIfAbsent keeps each listener registered at most once.
     */
    private final CopyOnWriteArrayList<SystemEventNotifier.SystemEventListener> mSystemEventListeners
            = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UpdateDisplayMonitor.UpdateDisplayListener> mUpdateDisplayListeners
            = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<KeyEventNotifier.KeyEventListener> mKeyEventListeners
            = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RecordButtonEventNotifier.RecordButtonEventListener>
            mRecordButtonEventListeners = new CopyOnWriteArrayList<>();

    /**
     * Static, so the flag lives as long as the process: reportFullyDrawn is called once per
     * process, not once per activity instance.
     */
    private static boolean sIsReportFullyDrawnAlreadyReported;

    /**
     * Once true, every background task that checks it does nothing; it is set by
     * BackgroundWorkFinishedCheckTask or by the onDestroy fallback when the worker does not finish
     * in time.
     */
    private boolean mIsBackgroundWorkFinished;
    /**
     * Makes setup run its body only once per instance. It is set only at the very end, so the
     * early return after the device error dialog leaves it false and a later setup call tries
     * again.
     */
    private boolean mIsSetupCompleted = false;
    private boolean mIsPaused;
    /**
     * Keeps a single StorageAccessPermissionActivity outstanding; cleared when its result arrives
     * in onActivityResult.
     */
    private boolean mIsAccessPermissionRequesting = false;
    private boolean mIsReceiverResistered = false;
    /**
     * The permission request posted to the UI handler, kept so a repeated request or onPause can
     * remove it before it runs.
     */
    private Runnable mCheckAndRequestSelfPermissionsTask;
    /**
     * One-shot result listeners keyed by request code, created lazily by addActivityResultListener
     * and set back to null in onActivityResult once empty.
     */
    private SparseArray<OnActivityResultListener> mActivityResultListeners;
    /**
     * Set in onResume from the application's camera device and cleared by releaseCamera. A null
     * value means this activity has released the camera, which the thermal, zoom and exposure-gap
     * code checks.
     */
    private CameraDeviceHandler mCameraDeviceHandler;
    private ExecutorService mBackgroundWorker = null;
    /**
     * Future of the last ThermalAlertReceiverOnResumeTask; the thermal accessors wait on it before
     * reading the receiver. tearDownAll clears it, after which they no longer wait.
     */
    private Future<?> mThermalAlertReceiverReadyTaskFuture = null;
    private ThermalAlertReceiver mThermalAlertReceiver;
    private BatteryChangedReceiver mBatteryChangedReceiver;
    private AutoPowerOffTimer mAutoPowerOffTimer;
    /**
     * Key code whose down event is being handled until its matching up event; null when no key is
     * in progress.
     */
    private Integer mHandlingKeyEvent;
    private PhotosServiceConnection mPhotosServiceConnection;
    private MessageDialogResultHandler mMessageDialogResultHandler;

    protected StateMachine mStateMachine;

    private Future mProjectLoadFuture;
    /**
     * Posted on mHandler by loadProject. If it fires, the running load is cancelled with
     * interruption, the state machine receives the timeout event and the failure dialog is shown.
     * Before setup has built the state machine and view binder, it only cancels.
     */
    private Runnable mCancelProjectLoadTask = new Runnable() {
        @Override
        public void run() {
            if (mProjectLoadFuture != null) {
                mProjectLoadFuture.cancel(true);
            }
            if (mStateMachine == null || mViewBinder == null) {
                return;
            }
            mStateMachine.sendEvent(TransitterEvent.EVENT_PROJECT_LOAD_TIMEOUT);
            mViewBinder.showMessageDialog(DialogId.PROJECT_LOAD_FAILED);
        }
    };
    /**
     * Registered in every onResume that gets past the capability check and unregistered in
     * onPause.
     */
    private ShutDownReceiver mShutDownReceiver = new ShutDownReceiver();
    /**
     * Tracks a project picker round trip. loadProject is skipped in doResume while the state is
     * REQUESTED and resets it to NONE after copying it into the new task.
     */
    private StartPickerActivityState mStartPickerActivityState = StartPickerActivityState.NONE;
    /**
     * Set when a load ends without a project; onPause then skips saveProjectInfo. Opening the
     * PROJECT_LOAD_FAILED dialog also clears it.
     */
    private boolean mIsProjectLoadFailed;
    /**
     * Lets registerProjectInfoListener replay the current project to listeners that register after
     * a load has finished.
     */
    private boolean mIsProjectLoadCompleted = false;
    private String mLoadProjectName;
    /**
     * Returned by getCurrentStorageType. It starts from the last stored type, is forced to
     * INTERNAL by clearProjectInfo, and becomes null when the picker returns RESULT_OK without
     * data.
     */
    private StorageType mLoadStorageType;
    private Storage mStorage;
    private Storage.StorageReadyStateListener mStorageReadyStateListener;
    /**
     * Cached by getScreenAspect after the first call; it is not recomputed later.
     */
    private LayoutDependencyResolver.ScreenAspect mScreenAspect;
    private ViewBinder mViewBinder;
    /**
     * ThermalAlertReceiver callbacks. Each sends a research event and a state machine event only
     * when the state machine exists, then always passes the new state to system event listeners
     * through thermalStateChanged.
     */
    private ThermalAlertReceiver.ThermalAlertReceiverListener mThermalAlertListener
            = new ThermalAlertReceiver.ThermalAlertReceiverListener() {

        // isOnCreate selects the launch-time dialog and research event over the in-use ones. The
        // camera is released in both cases, even when the state machine or view binder is missing.
        @Override
        public void onReachCriticalTemperature(boolean isOnCreate) {
            if (mStateMachine != null) {
                if (isOnCreate) {
                    ResearchUtil.getInstance().sendThermalEvent(
                            Event.ThermalMitigation.FAIL_TO_START, isRecording());
                } else {
                    ResearchUtil.getInstance().sendThermalEvent(
                            Event.ThermalMitigation.FORCE_QUIT, isRecording());
                }
                mStateMachine.sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_CRITICAL, isOnCreate);
            }
            if (mViewBinder != null) {
                if (isOnCreate) {
                    mViewBinder.showMessageDialog(DialogId.THERMAL_CRITICAL_ON_LAUNCH);
                } else {
                    mViewBinder.showMessageDialog(DialogId.THERMAL_CRITICAL);
                }
            }
            thermalStateChanged(ThermalState.CRITICAL);
            releaseCamera();
        }

        @Override
        public void onNotifyThermalWarning(boolean isOnCreate) {
            if (mStateMachine != null) {
                mStateMachine.sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_WARNING);
                if (isOnCreate) {
                    ResearchUtil.getInstance().sendThermalEvent(
                            Event.ThermalMitigation.HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP,
                            isRecording());
                } else {
                    ResearchUtil.getInstance().sendThermalEvent(
                            Event.ThermalMitigation.HEATED_OVER_COOLING_ULTRA_LOW,
                            isRecording());
                }

                // Send EVENT_ON_HEATED_OVER_COOLING_ULTRA_LOW only when the current
                // camera supports power saving.
                if (mCameraDeviceHandler != null
                        && PlatformCapability.isPowerSavingSupported(
                                mStateMachine.getCurrentCameraId())) {
                    mStateMachine.sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_COOLING_ULTRA_LOW);
                }
            }
            thermalStateChanged(ThermalState.WARNING);
        }

        @Override
        public void onNotifyThermalWarningExtra(boolean isOnCreate) {
            if (mStateMachine != null) {
                if (!isThermalWarningReceived()) {
                    if (isOnCreate) {
                        ResearchUtil.getInstance().sendThermalEvent(
                                Event.ThermalMitigation.HEATED_OVER_COOLING_LOW_ON_STARTUP,
                                isRecording());
                    } else {
                        ResearchUtil.getInstance().sendThermalEvent(
                                Event.ThermalMitigation.HEATED_OVER_COOLING_LOW, isRecording());
                    }
                }

                // Send EVENT_ON_HEATED_OVER_COOLING_LOW only when the current
                // camera supports power saving.
                if (mCameraDeviceHandler != null
                        && PlatformCapability.isPowerSavingSupported(
                                mStateMachine.getCurrentCameraId())) {
                    if (!isThermalWarningReceived()) {
                        mStateMachine.sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_COOLING_LOW);
                    }
                } else {
                    mStateMachine.sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_WARNING_EXTRA);
                }
            }
            thermalStateChanged(ThermalState.WARNING_EXTRA);
        }

        @Override
        public void onNotifyThermalNormal() {
            if (mStateMachine != null) {
                mStateMachine.sendEvent(TransitterEvent.EVENT_ON_HEATED_OVER_NORMAL);
            }
            thermalStateChanged(ThermalState.NORMAL);
        }
    };

    /**
     * BatteryChangedReceiver callbacks. Only the limit path checks for a missing view binder or
     * state machine; the low and level paths call the state machine directly.
     */
    private BatteryChangedReceiver.BatteryChangedReceiverListener mBatteryChangedListener
            = new BatteryChangedReceiver.BatteryChangedReceiverListener() {
        @Override
        public void onReachBatteryLimit(boolean isStartUp) {
            if (mViewBinder != null) {
                if (isRecording()) {
                    mViewBinder.showMessageDialog(DialogId.LOW_BATTERY_CRITICAL_ON_RECORDING);
                } else {
                    mViewBinder.showMessageDialog(DialogId.LOW_BATTERY_CRITICAL_ON_IDLE);
                }
            }
            batteryStateChanged(BatteryState.CRITICAL, getBatteryLevel());

            if (mStateMachine != null) {
                mStateMachine.sendEvent(TransitterEvent.EVENT_ON_REACH_BATTERY_LIMIT);
            }
            releaseCamera();
        }

        @Override
        public void onReachLowBattery() {
            mStateMachine.sendEvent(TransitterEvent.EVENT_ON_REACH_BATTERY_LOW);
            batteryStateChanged(BatteryState.WARNING, getBatteryLevel());
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            if (CamLog.VERBOSE) {
                CamLog.d("onBatteryLevelChanged : " + level);
            }
            mStateMachine.sendEvent(TransitterEvent.EVENT_ON_BATTERY_LEVEL_CHANGED, level);

            SystemEventNotifier.BatteryState state = SystemEventNotifier.BatteryState.NORMAL;
            if (isAlreadyBcl()) {
                state = SystemEventNotifier.BatteryState.CRITICAL;
            } else if (isLowBattery()) {
                state = SystemEventNotifier.BatteryState.WARNING;
            }
            batteryStateChanged(state, level);
        }
    };
    /**
     * -1 and the null states below mean nothing has been reported yet; registerSystemEventListener
     * replays these values as they stand to each new listener.
     */
    private int mLastBatteryLevel = -1;
    private SystemEventNotifier.BatteryState mLastBatteryState;
    private SystemEventNotifier.ThermalState mLastThermalState;
    private UserSettings mUserSettings;
    /**
     * True from a key down until the next non-down key event; dispatchTouchEvent drops all touches
     * while it is set.
     */
    private boolean mIsTouchEventIntercepted = false;
    /**
     * Last touch event that was dispatched, used to build the synthetic cancel when touches start
     * being intercepted.
     */
    private MotionEvent mLastMotionEvent;

    /**
     * Forwards each UpdateDisplayController tick to updateDisplay, which fans out to the
     * registered display listeners on the UI thread.
     */
    private UpdateDisplayController.UpdateDisplayControlListener
            mUpdateDisplayControlListener = new UpdateDisplayController
            .UpdateDisplayControlListener() {
        @Override
        public void onNotifyUpdateDisplay() {
            updateDisplay();
        }
    };
    private UpdateDisplayController mUpdateDisplayController;

    /**
     * Moves from NONE to REQUESTED when the picker launches. The result sets COMPLETED on
     * RESULT_OK or returns to NONE otherwise, and loadProject then resets it to NONE after handing
     * the value to its task.
     */
    private static enum StartPickerActivityState {

        /**
         * No state.
         */
        NONE,

        /**
         * Already sent a request.
         */
        REQUESTED,

        /**
         * Get response. Request is completed.
         */
        COMPLETED
    }

    /**
     * Pairs each lifecycle callback with its MeasurePerformance id; toString returns the label
     * used in the lifecycle logs.
     */
    public enum LifeCycleIds {
        ON_CREATE(MeasurePerformance.PerformanceIds.ON_CREATE,
                "onCreate()"),
        ON_START(MeasurePerformance.PerformanceIds.ON_START,
                "onStart()"),
        ON_RESTART(MeasurePerformance.PerformanceIds.ON_RESTART,
                "onRestart()"),
        ON_RESUME(MeasurePerformance.PerformanceIds.ON_RESUME,
                "onResume()"),
        ON_PAUSE(MeasurePerformance.PerformanceIds.ON_PAUSE,
                "onPause()"),
        ON_STOP(MeasurePerformance.PerformanceIds.ON_STOP,
                "onStop()"),
        ON_DESTROY(MeasurePerformance.PerformanceIds.ON_DESTROY,
                "onDestroy()");

        private final MeasurePerformance.PerformanceIds mPerformanceIds;
        private final String mLog;

        private LifeCycleIds(
                MeasurePerformance.PerformanceIds performanceIds, String log) {
            mPerformanceIds = performanceIds;
            mLog = log;
        }

        @Override
        public String toString() {
            return mLog;
        }
    }

    /**
     * Main-looper handler used only to post and remove the project load timeout.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Opening the PROJECT_LOAD_FAILED dialog clears mIsProjectLoadFailed, so the next onPause can
     * save project info again. Clicks and dismissals are handled by MessageDialogResultHandler,
     * not here.
     */
    private MessageDialogListener mMessageDialogListener = new MessageDialogListener() {
        @Override
        public void onOpened(MessageDialogRequest requestId) {
            switch (requestId.mDialogId) {
                case PROJECT_LOAD_FAILED:
                    mIsProjectLoadFailed = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClick(MessageDialogRequest request, int button) {
        }

        @Override
        public void onDismiss(MessageDialogRequest request) {
        }
    };

    /**
     * Registered in setup; a failed database copy shows MEMORY_UNAVAILABLE, provided the view
     * binder exists.
     */
    private ProjectDatabaseCopyResultNotifier.DatabaseCopyResultListener mDatabaseCopyResultListener
            = new ProjectDatabaseCopyResultNotifier.DatabaseCopyResultListener() {
        @Override
        public void onError() {
            requestShowDialog(DialogId.MEMORY_UNAVAILABLE);
        }
    };

    /**
     * Writes a performance trace line at error level under the TraceLog tag, with wall-clock time
     * and the calling thread name.
     */
    private static void logPerformance(String string) {
        Log.e("TraceLog", "[PERFORMANCE] "
                + "[TIME = " + System.currentTimeMillis() + "]"
                + " [CinemaProActivity] "
                + "[" + Thread.currentThread().getName() + " : " + string + "]");
    }

    /**
     * A null future counts as ready. Otherwise it is true only when the task finishes within 3000
     * ms; a timeout, cancellation, task exception or interruption is logged and gives false.
     */
    private static boolean getFuture(Future<?> future) {
        try {
            if (future == null) {
                return true;
            }

            future.get(ASYNC_ACT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            return true;
        }
        catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
            CamLog.e("Failed to get Future.", e);
            return false;
        }
    }

    @Override
    public void terminateApplication() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (CamLog.DEBUG) {
            CamLog.d("onCreate() : E");
        }
        PerfLog.ACTIVITY_ON_CREATE.begin();
        // A window feature has to be requested before the content is set up, so this precedes
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Saved instance state is intentionally not restored.
        super.onCreate(null);
        // Created before any early return, so tearDownAll and the settings accessors always have
        // an instance even if setup never runs.
        mUserSettings = new UserSettingManager(getApplicationContext());

        // Blocks until the settings migration reports its result; on failure the task is removed
        // and the process is killed at once.
        if (!CinemaSettingsMigrator.await()) {
            CamLog.e("Cinema settings migrate failed unexpectedly.");
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        ResearchUtil.getInstance().init();

        // Until the tutorial flag is set, the first-boot activity is shown and this activity
        // finishes without calling setup.
        if (!CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REQUEST_TUTORIAL)) {
            startActivity(new Intent(this, CinemaProFirstBootActivity.class));
            finish();
            return;
        }

        mStorage = ((CinemaProApplication) getApplication()).getStorage();
        // Seeds getCurrentStorageType from the last stored type before any permission or storage
        // check uses it.
        mLoadStorageType = getLastStorageType();

        // If permissions are missing, setup is deferred: onResume posts the permission request,
        // and its result listener calls setup once everything is granted.
        if (PermissionsUtil.arePermissionsGranted(this, REQUESTED_PERMISSIONS)) {
            if (StorageUtil.isStorageAccessGranted(this, StorageType.INTERNAL)) {
                setup();
            } else {
                // Without internal storage access, the project is reset to an unnamed internal one
                // and saved before the access screen is shown; the access result then calls setup.
                clearProjectInfo();
                startStorageAccessPermissionActivity(StorageType.INTERNAL);
            }
        }

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_CREATE);
        }
        if (CamLog.DEBUG) {
            CamLog.d("onCreate() : X");
        }
        PerfLog.ACTIVITY_ON_CREATE.end();
    }

    /**
     * Called from onCreate, onNewIntent, the storage access result and the permission result; the
     * flag below makes any call after a completed setup return at once.
     */
    private void setup() {
        if (mIsSetupCompleted) {
            return;
        }

        // Register listener to be notified if database copy failed.
        ProjectDatabaseCopyResultNotifier.registerListener(mDatabaseCopyResultListener);

        // Wait for PlatformCapability to be prepared.
        boolean isTimedOut = !PlatformCapability.awaitPrepare(
                PREPARE_PLATFORM_CAPABILITY_TIMED_OUT_MILLIS, TimeUnit.MILLISECONDS);
        // A retry is attempted only when the first wait did not time out. If the first wait timed
        // out and capability is still not ready, execution falls through to the error dialog.
        if (!PlatformCapability.isPrepared() || PlatformCapability.hasDeviceError()) {
            if (CamLog.DEBUG) {
                CamLog.d("PlatformCapability is not prepared yet");
            }

            // Call prepare() and wait to be completed.
            if (!isTimedOut) {
                if (CamLog.DEBUG) {
                    CamLog.d("Retry preparing PlatformCapability");
                }

                // The callback reloads user settings and starts camera availability monitoring
                // once capability becomes ready.
                PlatformCapability.prepareAsync(
                        new PlatformCapability.OnPlatformCapabilityPreparedCallback() {
                    @Override
                    public void onPrepared() {
                        if (CamLog.DEBUG) {
                            CamLog.d("PlatformCapability Prepared");
                        }
                        // Reload user settings.
                        ((CinemaProApplication) getApplication())
                                .getUserSettingsLoader().load();
                        CameraServiceMonitor.INSTANCE.startAvailabilityMonitoring();
                    }
                });
                PlatformCapability.awaitPrepare(
                        PREPARE_PLATFORM_CAPABILITY_TIMED_OUT_MILLIS, TimeUnit.MILLISECONDS);
            }

            // Still not prepared after the retry: the device error flag set here makes onStop kill
            // the process, and dismissing the dialog finishes at once through finishUrgently.
            if (!PlatformCapability.isPrepared()) {
                // Show device setup error dialog.
                PlatformCapability.setDeviceError(true);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cinema_rec_error_dialog_title_txt)
                        .setMessage(R.string.cinema_rec_error_dialog_not_available_txt)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.cinema_rec_dialog_button_ok_txt,
                                null)
                        .setOnDismissListener(
                                new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ResearchUtil.getInstance()
                                    .sendDialogClosedEvent(9999);
                                finishUrgently();
                            }
                        })
                        .show();
                return;
            }
        }

        // The layout provides the fragment containers used by setupCoreInstance, so it must be set
        // before that call.
        setContentView(R.layout.activity_cinema_pro_main);

        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_CREATE);
        }

        // Gives launches without an action the main action, so later code can read an action from
        // the intent.
        if (getIntent().getAction() == null) {
            getIntent().setAction(Intent.ACTION_MAIN);
        }
        // ThermalAlertReceiverOnCreateTask dereferences the receiver built by
        // ThermalAlertReceiverCreateTask, so it depends on the create task having already run on
        // this worker.
        mBackgroundWorker = ThreadUtil.buildExecutor(
                getApplicationContext(), "AsyncAct", 10);
        // Cleared before any task is queued so the tasks submitted below do their work.
        synchronized (mBackgroundWorkLock) {
            mIsBackgroundWorkFinished = false;
        }
        // User settings are prepared and put in the last capturing mode before setupCoreInstance
        // passes them to the StateMachine.
        mUserSettings.prepare(getApplicationContext());
        mUserSettings.changeCapturingMode(getLastCapturingMode());
        setupCoreInstance();
        // Sent only after setupCoreInstance has given the state machine its camera device
        // dependency.
        mStateMachine.sendEvent(TransitterEvent.EVENT_INITIALIZE);

        if (mStorage.isStorageReadable()) {
            if (CamLog.VERBOSE) {
                CamLog.d("StorageActivated was already finished.");
            }
        } else {
            if (CamLog.VERBOSE) {
                CamLog.d("StorageActivated was not finished yet.");
            }

            // This listener only removes itself once storage becomes readable; the removal is
            // posted to the UI thread instead of being done inside the callback. onDestroy also
            // removes it if it is still set.
            mStorageReadyStateListener = new Storage.StorageReadyStateListener() {
                @Override
                public void onStorageReadyStateChanged(StorageType type, Storage.StorageReadyState state) {
                    if (mStorage.isStorageReadable()) {
                        if (CamLog.DEBUG) {
                            CamLog.d("onStorageReadyStateChanged: Storage can be readable, Got to setupAll");
                        }
                        final Storage.StorageReadyStateListener listener = this;

                        CinemaProApplication.getUiThreadHandler().post(new Runnable() {
                            public void run() {
                                mStorage.removeStorageReadyStateListener(listener);
                            }
                        });
                    }
                }
            };
            mStorage.addStorageReadyStateListener(mStorageReadyStateListener);
        }

        // The battery receiver is built synchronously under the lock, so the battery accessors can
        // use it at once; the thermal receiver is built on the worker.
        createBatteryChangedReceiver();
        mBackgroundWorker.execute(new ThermalAlertReceiverCreateTask());
        mBackgroundWorker.execute(new ThermalAlertReceiverOnCreateTask());
        // The photos service connection is skipped on the Nagara and Sagami boards; the bind,
        // unbind and destroy tasks use the same board check.
        if (!PlatformCapability.isNagaraBoard() && !PlatformCapability.isSagamiBoard()) {
            mBackgroundWorker.execute(new PhotosServiceConnectionCreateTask());
        }
        // Deletes the private project database in the background each time setup completes; this
        // task does not take the lock.
        mBackgroundWorker.execute(new PrivateDatabaseClearTask());
        mUpdateDisplayController = new UpdateDisplayController(mUpdateDisplayControlListener);
        mIsSetupCompleted = true;
    }

    /**
     * Each successful onResume registers the receiver again, matching the unregister call in each
     * prepared onPause.
     */
    private void registerShutDownReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutDownReceiver, intentFilter);
    }

    private void unRegisterShutDownReceiver() {
        unregisterReceiver(mShutDownReceiver);
    }

    /**
     * Call reportFullyDrawn only one time.
     */
    public void reportFullyDrawnOnce() {
        // The static flag is set before reportFullyDrawn is called, so only the first call in the
        // process reports.
        if (!sIsReportFullyDrawnAlreadyReported) {
            setIsReportFullyDrawnAlreadyReported(true);
            CamLog.d("Report fully drawn");
            reportFullyDrawn();
        }
    }

    private static void setIsReportFullyDrawnAlreadyReported(boolean value) {
        sIsReportFullyDrawnAlreadyReported = value;
    }

    /**
     * Set up core instances including : {@link ViewBinder},{@link StateMachine}
     * , and {@link ControlFrameFragment}.
     */
    private void setupCoreInstance() {
        if (CamLog.VERBOSE) {
            CamLog.d("invoked setupCoreInstance()");
        }

        mViewBinder = new ViewBinder(this);
        mAutoPowerOffTimer = new AutoPowerOffTimer(this, new AutoPowerOffListenerImpl());
        mStateMachine = new StateMachine(this, mStorage, mViewBinder, mAutoPowerOffTimer,
                mProjectInfo, mUserSettings);

        mMessageDialogResultHandler = new MessageDialogResultHandler(this, mStateMachine);
        registerMessageDialogListener(mMessageDialogResultHandler);
        registerMessageDialogListener(mMessageDialogListener);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // ControlFrameFragment is always added, while the view finder and record control fragments
        // are replaced only when no attached fragment with their tag already exists.
        transaction.add(R.id.control_frame, new ControlFrameFragment(), "ControlFrameFragment");
        Fragment processFragment =
                manager.findFragmentByTag(ViewFinderFragment.class.getName());
        if (processFragment == null || !processFragment.isAdded()) {
            transaction.replace(R.id.preview_frame, ViewFinderFragment.newInstance(),
                    ViewFinderFragment.class.getName());
        }
        processFragment = manager.findFragmentByTag(RecordControlFrameFragment.class.getName());
        if (processFragment == null || !processFragment.isAdded()) {
            transaction.replace(R.id.record_control_frame, RecordControlFrameFragment.newInstance(),
                    RecordControlFrameFragment.class.getName());
        }
        transaction.commit();
        // Runs the transaction now instead of on a later main-loop pass, so the fragments are
        // attached before setup continues.
        manager.executePendingTransactions();

        mStateMachine.setDependencies(getCameraDevice());
    }

    /**
     * Detects screen aspect.
     *
     * @return Screen aspect
     */
    public LayoutDependencyResolver.ScreenAspect getScreenAspect() {
        if (mScreenAspect != null) {
            return mScreenAspect;
        }
        Display display = getDisplay();
        Point size = new Point();
        display.getRealSize(size);
        float aspect = 1.0f * Math.max(size.y, size.x) / Math.min(size.y, size.x);
        if (Math.abs(aspect - 2.3333333f) < 0.01f) {
            mScreenAspect = LayoutDependencyResolver.ScreenAspect.TWENTYONE_NINE;
        } else if (Math.abs(aspect - 2.0f) < 0.01f) {
            mScreenAspect = LayoutDependencyResolver.ScreenAspect.EIGHTEEN_NINE;
        } else if (Math.abs(aspect - 1.7777778f) < 0.01f) {
            mScreenAspect = LayoutDependencyResolver.ScreenAspect.SIXTEEN_NINE;
        } else {
            mScreenAspect = LayoutDependencyResolver.ScreenAspect.NOT_DEFINED;
        }
        return mScreenAspect;
    }

    @Override
    public void onStart() {
        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_START);
        }

        super.onStart();

        // Returns before the exit log when capability is not prepared, so the start measurement is
        // left open in that case.
        if (!PlatformCapability.isPrepared()) {
            return;
        }

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_START);
        }
    }

    @Override
    public void onRestart() {
        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_RESTART);
        }

        super.onRestart();

        if (!PlatformCapability.isPrepared()) {
            return;
        }

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_RESTART);
        }
    }

    /**
     * The picker state decides the project source. While REQUESTED, loading is left to the
     * picker's result listener. NONE first reloads the last name and storage type from settings,
     * and COMPLETED keeps what the picker returned.
     */
    private void doResume() {
        mMarkInMigrationServiceClient.startMigration();
        if (mStartPickerActivityState != StartPickerActivityState.REQUESTED) {
            if (mStartPickerActivityState == StartPickerActivityState.NONE) {
                resetLoadProjectInfo();
            }
            loadProject();
        }

        hideSystemUi();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Uses the application camera device directly, since mCameraDeviceHandler may be cleared
        // by a release.
        getCameraDevice().disableFpsLimitation();

        if (PACKAGE_LAUNCH_BY_CINEMA_ARCHIVE.equals(getIntent().getPackage())) {
            ResearchUtil.getInstance().sendLaunchEvent(Event.LaunchedBy
                    .CINEMA_ARCHIVE, ((AccessibilityUtil.INSTANCE.isTalkBackEnabled())
                    ? "ON" : "OFF"));
        } else {
            ResearchUtil.getInstance().sendLaunchEvent(Event.LaunchedBy
                    .HOME, ((AccessibilityUtil.INSTANCE.isTalkBackEnabled())
                    ? "ON" : "OFF"));
        }

        synchronized (mBackgroundWorkLock) {
            // Held under the lock because the receiver's lifecycle methods run in worker tasks
            // under the same lock.
            mBatteryChangedReceiver.checkStartupStatus();
        }

        // The future is stored so the thermal accessors can wait for the receiver's resume; no
        // tasks are queued once the activity is finishing.
        if (!isFinishing()) {
            mThermalAlertReceiverReadyTaskFuture =
                    mBackgroundWorker.submit(new ThermalAlertReceiverOnResumeTask());
            if (!PlatformCapability.isNagaraBoard() && !PlatformCapability.isSagamiBoard()) {
                mBackgroundWorker.execute(new PhotosServiceConnectionBindTask());
            }
        }

        mUpdateDisplayController.start();
        SpiritLevelMonitor.getInstance(this).setCameraAccessor(this);
    }

    /**
     * Any touch or key restarts the auto power off countdown and hides the current toast.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mAutoPowerOffTimer != null) {
            mAutoPowerOffTimer.restartAutoPowerOffTimer();
        }
        if (mViewBinder != null) {
            mViewBinder.requestHideToast();
        }
    }

    /**
     * Also returns true without waiting when the stored future is null, as before the first resume
     * or after tearDownAll.
     */
    private boolean awaitThermalAlertReceiverReady() {
        // A thread holding the lock is inside a receiver task, which the wait could not outlast.
        if (Thread.holdsLock(mBackgroundWorkLock)) {
            return true;
        }
        return getFuture(mThermalAlertReceiverReadyTaskFuture);
    }

    /**
     * Waits up to 3000 ms for the resume task before taking mBackgroundWorkLock, and answers
     * false if that task is not ready. Before the first resume no future exists, so the receiver
     * is read directly and must already have been built by ThermalAlertReceiverCreateTask.
     */
    public boolean isAlreadyHighTemperature() {
        if (!awaitThermalAlertReceiverReady()) {
            return false;
        }
        synchronized (mBackgroundWorkLock) {
            return mThermalAlertReceiver.isAlreadyHighTemperature();
        }
    }

    /**
     * Same wait and lock as isAlreadyHighTemperature; a resume task that is not ready within 3000
     * ms makes this and the other two thermal accessors report false.
     */
    public boolean isThermalWarningState() {
        if (!awaitThermalAlertReceiverReady()) {
            return false;
        }
        synchronized (mBackgroundWorkLock) {
            return mThermalAlertReceiver.isWarningState();
        }
    }

    public boolean isThermalWarningExtraState() {
        if (!awaitThermalAlertReceiverReady()) {
            return false;
        }
        synchronized (mBackgroundWorkLock) {
            return mThermalAlertReceiver.isWarningExtraState();
        }
    }

    public boolean isThermalWarningReceived() {
        if (!awaitThermalAlertReceiverReady()) {
            return false;
        }
        synchronized (mBackgroundWorkLock) {
            return mThermalAlertReceiver.isThermalWarningReceived();
        }
    }

    /**
     * Runs the job on the application's UI handler; the private cancelDelayedEvent removes it with
     * the same Runnable instance.
     */
    public void postDelayedEvent(Runnable job, long delayMs) {
        CinemaProApplication.getUiThreadHandler().postDelayed(job, delayMs);
    }

    public void startStorageAccessPermissionActivity(StorageType type) {
        // A second call while a request is outstanding is ignored, even for another storage type.
        if (!mIsAccessPermissionRequesting) {
            Intent intent = StorageAccessPermissionActivity.newIntent(getPackageName(), type);
            // 24: storage access permission request
            startActivityForResult(intent, RequestCode.REQUEST_STORAGE_ACCESS_PERMISSION);
            mIsAccessPermissionRequesting = true;
        }
    }

    /**
     * Reloads the project with the current name and storage type after storage becomes available.
     */
    public void onStorageMounted() {
        loadProject();
    }

    private void cancelDelayedEvent(Runnable job) {
        CinemaProApplication.getUiThreadHandler().removeCallbacks(job);
    }

    /**
     * The pause event is sent and the camera closed before the receiver pause and photos unbind
     * tasks are queued. prepareFinish sends the same event with false instead of true.
     */
    private void doPause() {
        getCameraDevice().removeOnPreviewStartedListener();
        mStateMachine.sendEvent(TransitterEvent.EVENT_PAUSE, true);
        releaseCamera();
        mBackgroundWorker.execute(new ThermalAlertReceiverOnPauseTask());
        if (!PlatformCapability.isNagaraBoard() && !PlatformCapability.isSagamiBoard()) {
            mBackgroundWorker.execute(new PhotosServiceConnectionUnbindTask());
        }
        mStateMachine.releaseContentsViewController();
        if (mIsReceiverResistered) {
            mIsReceiverResistered = false;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unmuteSound();
        mUpdateDisplayController.stop();
        SpiritLevelMonitor.getInstance(this).setCameraAccessor(null);
    }

    /**
     * When this activity holds the camera, it disables the FPS limitation, closes it, unregisters
     * the state machine callback and drops the reference, so this branch runs once per hold;
     * otherwise the application camera device is still closed.
     */
    private void releaseCamera() {
        if (mCameraDeviceHandler != null) {
            mCameraDeviceHandler.disableFpsLimitation();
            mCameraDeviceHandler.closeCamera();
            if (mStateMachine != null) {
                mStateMachine.unregisterCameraDeviceCallback();
            }
            mCameraDeviceHandler = null;
        } else {
            getCameraDevice().closeCamera();
        }
    }

    @Override
    public void onStop() {
        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_STOP);
        }
        PerfLog.ACTIVITY_ON_STOP.begin();

        super.onStop();

        // Kill process when the device has an error.
        if (PlatformCapability.hasDeviceError()) {
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        if (!PlatformCapability.isPrepared()) {
            return;
        }

        // Stops the migration that doResume starts on each resume.
        mMarkInMigrationServiceClient.stopMigration();
        PerfLog.ACTIVITY_ON_STOP.end();

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_STOP);
        }
    }

    @Override
    public void onDestroy() {
        PerfLog.ACTIVITY_ON_DESTROY.begin();
        if (CamLog.DEBUG) {
            CamLog.d("onDestroy() : E");
        }

        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_DESTROY);
        }

        super.onDestroy();

        if (!PlatformCapability.isPrepared()) {
            return;
        }

        if (CamLog.VERBOSE) {
            CamLog.d("onDestroy():[IN]");
        }
        tearDownAll();
        if (mStorageReadyStateListener != null) {
            mStorage.removeStorageReadyStateListener(mStorageReadyStateListener);
            mStorageReadyStateListener = null;
        }
        synchronized (mBackgroundWorkLock) {
            mIsBackgroundWorkFinished = false;
        }
        if (null != mBackgroundWorker) {
            if (!PlatformCapability.isNagaraBoard() && !PlatformCapability.isSagamiBoard()) {
                mBackgroundWorker.execute(new PhotosServiceConnectionDestroyTask());
            }
            mBackgroundWorker.execute(new ThermalAlertReceiverOnDestroyTask());
            mBackgroundWorker.execute(new BackgroundWorkFinishedCheckTask());
            mBackgroundWorker.shutdown();
            try {
                if (!mBackgroundWorker.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    synchronized (mBackgroundWorkLock) {
                        if (!mIsBackgroundWorkFinished) {
                            mIsBackgroundWorkFinished = true;
                            mThermalAlertReceiver.onDestroy();
                            mBatteryChangedReceiver.onDestroy();
                        }
                        mPhotosServiceConnection = null;
                    }
                }
            } catch (InterruptedException e) {
                CamLog.e("mBackgroundWorker.shutdown is Timeout.");
                synchronized (mBackgroundWorkLock) {
                    if (!mIsBackgroundWorkFinished) {
                        mIsBackgroundWorkFinished = true;
                        mThermalAlertReceiver.onDestroy();
                        mBatteryChangedReceiver.onDestroy();
                    }
                    mPhotosServiceConnection = null;
                }
            }
        }

        // Unregister DatabaseCopyResultListener
        if (PermissionsUtil.arePermissionsGranted(this, REQUESTED_PERMISSIONS)) {
            ProjectDatabaseCopyResultNotifier.unregisterListener(mDatabaseCopyResultListener);
        }

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_DESTROY);
        }
        if (CamLog.DEBUG) {
            CamLog.d("onDestroy() : X");
        }
        PerfLog.ACTIVITY_ON_DESTROY.end();
    }

    /**
     * EVENT_FINALIZE is sent before the state machine is dropped, and the dialog listeners are
     * unregistered while mViewBinder still exists. After this, every method that checks
     * mStateMachine does nothing.
     */
    private void tearDownAll() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_FINALIZE);
        }
        if (mUserSettings != null) {
            mUserSettings.release();
        }
        unregisterMessageDialogListener(mMessageDialogResultHandler);
        unregisterMessageDialogListener(mMessageDialogListener);
        mMessageDialogResultHandler = null;
        mStateMachine = null;
        mAutoPowerOffTimer = null;
        mThermalAlertReceiverReadyTaskFuture = null;
        mShutDownReceiver = null;
    }

    /**
     * Listeners get the key first. Keys that isIgnoreKey matches are consumed even when no
     * listener handles them, so the platform's default long-press handling does not see them.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (mViewBinder != null) {
            if (onKeyEvent(keyCode, event)) {
                return true;
            }
        }
        boolean isConsumed = isIgnoreKey(keyCode);

        if (isConsumed) {
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (CamLog.DEBUG) {
            CamLog.d("KeyEvent.getEventTime() = " + event.getEventTime());
        }
        if (CamLog.DEBUG) {
            CamLog.d(TAG + ".onKeyDown() : KEYCODE=" + keyCode);
        }
        if (CamLog.VERBOSE) {
            CamLog.d("onKeyDown():[IN]");
        }
        if (isFinishing()) {
            return true;
        }
        if (mViewBinder != null) {
            if (onKeyEvent(keyCode, event)) {
                return true;
            }
        }
        boolean isConsumed = isIgnoreKey(keyCode);

        if (isConsumed) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (CamLog.DEBUG) {
            CamLog.d("KeyEvent.getEventTime() = " + event.getEventTime());
        }
        if (CamLog.DEBUG) {
            CamLog.d(TAG + ".onKeyUp() : KEYCODE=" + keyCode);
        }
        if (CamLog.VERBOSE) {
            CamLog.d("onKeyUp():[IN]");
        }
        if (isFinishing()) {
            return true;
        }
        if (mViewBinder != null) {
            if (onKeyEvent(keyCode, event)) {
                return true;
            }
        }
        boolean isConsumed = isIgnoreKey(keyCode);

        if (isConsumed) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Consumes the power-off, grab, record, manual focus and zoom keys after translation, so the
     * default handling never receives them; any other translated code is passed on.
     */
    private boolean isIgnoreKey(int keyCode) {
        TranslatedKeyCode translatedKey = KeyEventTranslator.translateKeyCode(keyCode);
        switch (translatedKey) {
            case OFF:
            case GRAB:
            case RECORDING:
            case MANUAL_FOCUS_DOWN:
            case MANUAL_FOCUS_UP:
            case ZOOM_DOWN:
            case ZOOM_UP:
                return true;
        }
        return false;
    }

    /**
     * The synthetic cancel is dispatched before the flag is set, because dispatchTouchEvent drops
     * every event while intercepting. A last event that was already a cancel is not repeated.
     */
    private void interceptTouchEvent(boolean intercept) {
        if (intercept && mLastMotionEvent != null && mLastMotionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
            // "Cancel" to input events that a user operates.
            MotionEvent cancelEvent = MotionEvent.obtain(mLastMotionEvent);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            dispatchTouchEvent(cancelEvent);
        }
        mIsTouchEventIntercepted = intercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mIsTouchEventIntercepted) {
            return true;
        }

        mLastMotionEvent = event;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!startKeyEventHandling(event.getKeyCode())) {
                CamLog.d("onKeyEvent() startEventHandling() not accepted. requested:" + event.getKeyCode()
                        + " current:" + mHandlingKeyEvent);
                return true;
            }
        } else {
            if (!stopKeyEventHandling(event.getKeyCode())) {
                CamLog.d("onKeyEvent() stopEventHandling() not accepted. requested:" + event.getKeyCode()
                        + " current:" + mHandlingKeyEvent);
                return true;
            }
        }
        interceptTouchEvent(event.getAction() == KeyEvent.ACTION_DOWN);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Accepts a down when no key is held, when the same key repeats, or when CAMERA follows FOCUS,
     * in which case CAMERA becomes the held key.
     */
    private boolean startKeyEventHandling(int keyCode) {
        if (mHandlingKeyEvent == null) {
            mHandlingKeyEvent = keyCode;
            return true;
        }
        if (mHandlingKeyEvent.intValue() == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_FOCUS == mHandlingKeyEvent.intValue()
                && KeyEvent.KEYCODE_CAMERA == keyCode) {
            mHandlingKeyEvent = keyCode;
            return true;
        }
        return false;
    }

    /**
     * With no key held any release passes; otherwise only the held key's release clears the state.
     */
    private boolean stopKeyEventHandling(int keyCode) {
        if (mHandlingKeyEvent == null) {
            return true;
        }
        if (mHandlingKeyEvent.equals(keyCode)) {
            mHandlingKeyEvent = null;
            return true;
        }

        return false;
    }

    /**
     * Finishes for any dialog that uses this activity as its cancel listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (CamLog.VERBOSE) {
            CamLog
                    .d(
                            "onCancel finish()");
        }
        finish();
    }

    /**
     * Checks security lock state of the device.
     *
     * @return True : The device is in security status.
     *         False : The device is not in security status.
     */
    public boolean isDeviceInSecurityLock() {
        // A missing keyguard service counts as not locked.
        KeyguardManager keyguardManager
                = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return null != keyguardManager && keyguardManager.isKeyguardLocked();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (CamLog.DEBUG) {
            CamLog.d("onNewIntent() : E");
        }
        // Replaces the stored intent so later getIntent calls, such as the launch-source check in
        // doResume, see the new one.
        setIntent(intent);

        if (PermissionsUtil.arePermissionsGranted(this, REQUESTED_PERMISSIONS)) {
            // Access is requested only for a mounted storage that lacks it; otherwise setup runs,
            // which returns at once if it has already completed.
            if (StorageUtil.isStorageMounted(this, getCurrentStorageType())
                    && !StorageUtil.isStorageAccessGranted(this, getCurrentStorageType())) {
                startStorageAccessPermissionActivity(getCurrentStorageType());
            } else {
                setup();
            }
        }

        if (CamLog.DEBUG) {
            CamLog.d("onNewIntent() : X");
        }
    }

    /**
     * False whenever no state machine exists, such as before setup or after tearDownAll.
     */
    private boolean isRecording() {
        return mStateMachine != null && mStateMachine.isRecording();
    }

    /**
     * Shared through the application, so it exists even when this activity has released its own
     * hold on it.
     */
    public CameraDeviceHandler getCameraDevice() {
        return ((CinemaProApplication) (getApplicationContext())).getCameraDevice();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hiding is reapplied each time the window regains focus.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Sends the pause event, then finishes and removes the task from recents.
     */
    public void finishAndKillProcess() {
        prepareFinish();
        finishAndRemoveTask();
    }

    private void hideSystemUi() {
        // Hide the system bars.
        WindowInsetsController windowInsetsController = getWindow().getDecorView().
                                                        getWindowInsetsController();
        // No controller means nothing is hidden; the bars reappear briefly on a swipe and hide
        // again.
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsets.Type.statusBars());
            windowInsetsController.hide(WindowInsets.Type.navigationBars());

            // Configure the behavior of the hidden system bars.
            windowInsetsController.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        }
    }

    /**
     * A no-op before setup or after tearDownAll, since the state machine is null then.
     */
    private void prepareFinish() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_PAUSE, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (CamLog.VERBOSE) {
            CamLog.d("onActivityResult: requestCode: " + requestCode + ", resultCode: "
                    + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, intent);

        // Only permission (12) and storage access (24) results are handled
        // while PlatformCapability is not prepared.
        if (!PlatformCapability.isPrepared() &&
                requestCode != RequestCode.REQUEST_MANDATORY_PERMISSIONS &&
                requestCode != RequestCode.REQUEST_STORAGE_ACCESS_PERMISSION) {
            return;
        }

        switch (requestCode) {
            case RequestCode.REQUEST_STORAGE_ACCESS_PERMISSION: // Storage access permission
                mIsAccessPermissionRequesting = false;
                if (resultCode == Activity.RESULT_OK) {
                    setup();
                } else if (resultCode == StorageAccessPermissionActivity.RESULT_USER_CANCEL) {
                    // A cancel for internal storage closes the app; a cancel for another storage
                    // falls back to an unnamed project on internal storage.
                    if (getCurrentStorageType() == StorageType.INTERNAL) {
                        finish();
                    } else {
                        clearProjectInfo();
                    }
                }
                break;
            case RequestCode.REQUEST_SPIRIT_LEVEL_CALIBRATION: // Spirit level user calibration
                if (resultCode == Activity.RESULT_OK) {
                    // The returned offset is stored and applied at once; a missing extra stores 0.
                    final float horizontalOffset = intent.getFloatExtra(
                            "EXTRA_CALIBRATION_OFFSET", 0.0f);
                    CinemaSettings settings = CinemaSettings.getInstance();
                    settings.set(CinemaSettingKeys.KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET,
                            horizontalOffset);
                    settings.apply();
                    ResearchUtil.getInstance().sendCalibrationFinishEvent();
                }
                break;
            default:
                break;
        }

        if (mActivityResultListeners != null) {
            OnActivityResultListener listener = mActivityResultListeners.get(requestCode);
            if (listener != null) {
                if (listener.onActivityResult(requestCode, resultCode, intent)) {
                    mActivityResultListeners.remove(requestCode);
                }
            }
            if (mActivityResultListeners.size() == 0) {
                mActivityResultListeners = null;
            }
        }
    }

    @Override
    public void finish() {
        // Skip the finishing preparation while in lock task (pinning) mode.
        if (!isInLockTaskMode()) {
            prepareFinish();
        }
        super.finish();
    }

    /**
     * Unlike finish, always runs prepareFinish, even in lock task mode; used when the setup error
     * dialog is dismissed.
     */
    private void finishUrgently() {
        prepareFinish();
        super.finish();
    }

    private void createBatteryChangedReceiver() {
        // Built under the lock because the worker's receiver tasks read this field under the same
        // lock.
        synchronized (mBackgroundWorkLock) {
            mBatteryChangedReceiver = new BatteryChangedReceiver(this, mBatteryChangedListener);
        }
    }

    @Override
    public final void onResume() {
        mIsPaused = false;

        // True means permissions are missing and a request has been posted. The doResume branch
        // below runs only when this is false.
        boolean isAnyPermissionNotGranted =
                checkAndRequestSelfPermissions(RequestCode.REQUEST_MANDATORY_PERMISSIONS);

        if (!PlatformCapability.isPrepared()) {
            super.onResume();
            return;
        }

        // Takes a fresh hold on the camera for this resume; releaseCamera in pause or on an alert
        // clears it again.
        mCameraDeviceHandler = getCameraDevice();
        if (mStateMachine != null) {
            mStateMachine.registerCameraDeviceCallback();
        }
        getCameraDevice().setIsInShutdownNow(false);
        registerShutDownReceiver();

        PerfLog.ACTIVITY_ON_RESUME.begin();

        if (CamLog.DEBUG) {
            CamLog.d("onResume() : E");
        }
        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_RESUME);
        }

        getCameraDevice().setActivityForeground(true);
        if (!isAnyPermissionNotGranted) {
            // Missing internal access resets the project and asks for access. A mounted external
            // card without access only asks. In every other case doResume runs, including an
            // unmounted external card.
            if (!StorageUtil.isStorageAccessGranted(this, StorageType.INTERNAL)) {
                clearProjectInfo();
                startStorageAccessPermissionActivity(StorageType.INTERNAL);
            } else if (getCurrentStorageType() == StorageType.EXTERNAL_CARD
                    && StorageUtil.isStorageMounted(this, getCurrentStorageType())
                    && !StorageUtil.isStorageAccessGranted(this, getCurrentStorageType())) {
                startStorageAccessPermissionActivity(getCurrentStorageType());
            } else {
                doResume();
            }
        }

        sendBroadcast(new Intent("com.velnenor.cinemapro.intent.action.LAUNCH"));

        if (mAutoPowerOffTimer != null) {
            mAutoPowerOffTimer.enableAutoPowerOffTimer();
        }
        // Display "High Temperature" dialog except on YODO board.
        if (mViewBinder != null && !PlatformCapability.isYodoBoard()) {
            mViewBinder.showMessageDialog(DialogId.HIGH_TEMP_WARNING);
        }

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_RESUME);
        }
        if (CamLog.DEBUG) {
            CamLog.d("onResume() : X");
        }
        PerfLog.ACTIVITY_ON_RESUME.end();

        super.onResume();
    }

    @Override
    public final void onPause() {
        // Tentative process when onCreate() ~ onResume() are not processed.
        if (!PlatformCapability.isPrepared()) {
            super.onPause();
            getCameraDevice().closeCamera();
            return;
        }

        mIsPaused = true;

        if (mCheckAndRequestSelfPermissionsTask != null) {
            CinemaProApplication.getUiThreadHandler().removeCallbacks(mCheckAndRequestSelfPermissionsTask);
            mCheckAndRequestSelfPermissionsTask = null;
        }

        // Checked before cancelling, because a cancelled future also reports done. Project info is
        // saved only when the load finished, did not fail and the project has a storage type.
        boolean isProjectLoadDone = mProjectLoadFuture != null && mProjectLoadFuture.isDone();
        if (mProjectLoadFuture != null) {
            mProjectLoadFuture.cancel(true);
        }
        mHandler.removeCallbacks(mCancelProjectLoadTask);
        if (!TextUtils.isEmpty(mProjectInfo.getProjectName())) {
            if (isProjectLoadDone
                    && !mIsProjectLoadFailed && mProjectInfo.getStorageType() != null) {
                saveProjectInfo();
            }
        }
        mIsProjectLoadFailed = false;
        CinemaSettings.getInstance().apply();

        // Only the audio side is stopped here; the camera itself is closed later by doPause or
        // releaseCamera.
        if (isRecording()) {
            // Stop audio recording.
            mCameraDeviceHandler.stopAudioRecording();
        }

        if (CamLog.VERBOSE) {
            CamLog.d("onPause()");
        }
        PerfLog.ACTIVITY_ON_PAUSE.begin();

        if (CamLog.DEBUG) {
            CamLog.d("onPause() : E");
        }
        if (CamLog.VERBOSE) {
            logLifeCycleIn(TAG, LifeCycleIds.ON_PAUSE);
        }

        getCameraDevice().setActivityForeground(false);
        sendBroadcast(new Intent("com.velnenor.cinemapro.intent.action.FINISH"));

        // doPause is used only when the same permission and storage conditions that let onResume
        // reach doResume still hold; otherwise only the camera is released.
        if (PermissionsUtil.arePermissionsGranted(getApplicationContext(), REQUESTED_PERMISSIONS)
                && (!StorageUtil.isStorageMounted(this, getCurrentStorageType())
                || StorageUtil.isStorageAccessGranted(this, getCurrentStorageType()))) {
            doPause();
        } else {
            releaseCamera();
        }

        if (CamLog.VERBOSE) {
            logLifeCycleOut(TAG, LifeCycleIds.ON_PAUSE);
        }
        if (CamLog.DEBUG) {
            CamLog.d("onPause() : X");
        }
        PerfLog.ACTIVITY_ON_PAUSE.end();

        unRegisterShutDownReceiver();
        if (mAutoPowerOffTimer != null) {
            mAutoPowerOffTimer.disableAutoPowerOffTimer();
        }
        super.onPause();
    }

    /**
     * Requests permanent music-stream audio focus with no focus listener; the result is only
     * logged.
     */
    private void muteSound() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (CamLog.VERBOSE) {
                    CamLog.d("muteSound: success");
                }
            } else if (CamLog.VERBOSE) {
                CamLog.d("muteSound: fail");
            }
        }
    }

    /**
     * Gives up the focus taken by muteSound, again with no listener; called on each doPause.
     */
    private void unmuteSound() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int result = am.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (CamLog.VERBOSE) {
                    CamLog.d("unmuteSound: success");
                }
            } else if (CamLog.VERBOSE) {
                CamLog.d("unmuteSound: fail");
            }
        }
    }

    public void pauseAudioPlayback() {
        // Ask music players to pause, then take the audio focus.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command",
                "pause");
        sendBroadcast(intent);
        muteSound();
    }

    /**
     * Portrait gives 90 and landscape 0, plus the mount angle, modulo 360; any other orientation
     * returns -1 without the mount angle. For example, with a mount angle of 270, landscape gives
     * 270 and portrait gives 360 % 360 = 0.
     */
    private int getOrientationDegree() {
        int degree;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                degree = 90;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                degree = 0;
                break;
            default:
                return -1;
        }
        return (degree + ProductConfig.getMountAngle(this)) % 360;
    }

    public int getSensorOrientationDegree() {
        if (CamLog.VERBOSE) {
            CamLog.d("ORIENTATION:getSensorOrientationDegree = "
                    + getOrientationDegree());
        }
        return getOrientationDegree();
    }

    /**
     * Starts the time measurement for the callback. Create and destroy also log the instance hash
     * code so separate activity instances can be told apart.
     */
    private void logLifeCycleIn(String className, LifeCycleIds id) {
        MeasurePerformance.measureTime(id.mPerformanceIds, true);
        MeasurePerformance.measureResource("Start " + id);
        if ((id == LifeCycleIds.ON_CREATE) || (id == LifeCycleIds.ON_DESTROY)) {
            if (CamLog.VERBOSE) {
                CamLog.d(className, id + " is called:" + hashCode());
            }
        } else {
            if (CamLog.VERBOSE) {
                CamLog.d(className, id + " is called");
            }
        }
    }

    /**
     * Logs the end of a life cycle callback and stops its measurement.
     */
    private void logLifeCycleOut(String className, LifeCycleIds id) {
        if (CamLog.VERBOSE) {
            CamLog.d(className, id + " FINISH.");
        }
        MeasurePerformance.measureResource("End " + id);
        MeasurePerformance.measureTime(id.mPerformanceIds, false);

        // Output the measurement result.
        if (id == LifeCycleIds.ON_PAUSE) {
            MeasurePerformance.outResult();
        }
    }

    /**
     * Checks the application is running in a lock task mode.
     * @return true if lock task mode is active
     */
    public boolean isInLockTaskMode() {
        // Any lock task state other than NONE counts, whether pinned or fully locked.
        boolean isLockTaskMode = false;
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null
                && activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
            isLockTaskMode = true;
        }
        return isLockTaskMode;
    }

    /**
     * Adds an observe listener when starting activity for result.
     * @param requestCode
     * @param listener
     * @return false if a listener is already registered for the request code
     */
    private boolean addActivityResultListener(int requestCode, OnActivityResultListener listener) {
        if (mActivityResultListeners == null) {
            mActivityResultListeners = new SparseArray<OnActivityResultListener>();
        }
        if (mActivityResultListeners.get(requestCode) != null) {
            return false;
        }

        mActivityResultListeners.put(requestCode, listener);
        return true;
    }

    /**
     * Permission check callback.
     */
    public interface PermissionCheckCallback {

        /**
         * Called when permission is judged.
         * @param permissions Checked permissions
         * @return Whether callback has been handled
         */
        boolean onPermissionChecked(String permissions[]);
    }

    public enum LayoutOrientation {
        Unknown,
        Portrait,
        Landscape,
        ReversePortrait,
        ReverseLandscape;
    }

    /**
     * The listener is registered before the picker starts, so its result cannot arrive first. If
     * the activity is paused when the result comes in, loading waits for doResume, which no longer
     * sees REQUESTED.
     */
    private void startProjectPickerActivityForResult() {
        // 21: project picker request
        addActivityResultListener(RequestCode.REQUEST_PROJECT_LOAD, new OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == RequestCode.REQUEST_PROJECT_LOAD) {
                    if (resultCode == Activity.RESULT_OK) {
                        mStartPickerActivityState = StartPickerActivityState.COMPLETED;
                        mLoadProjectName = (data == null) ? null : data.getStringExtra(
                                "com.velnenor.album.cinema.intent.extra.PROJECT_NAME");
                        // A RESULT_OK without data leaves both name and storage type null, so
                        // getCurrentStorageType returns null afterwards.
                        mLoadStorageType = (data != null) ?
                                   data.getSerializableExtra(
                                        "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                                        StorageType.class) :
                                        null;
                        ResearchUtil.getInstance().updateCreateProjectStatus(true);
                    } else {
                        mStartPickerActivityState = StartPickerActivityState.NONE;
                        resetLoadProjectInfo();
                        ResearchUtil.getInstance().sendCreateProjectEvent(
                                Event.CreateProjectAction.CANCEL, mLoadStorageType);
                    }
                    if (!mIsPaused) {
                        loadProject();
                    }
                }
                return true;
            }
        });

        ArchiveIntents.startProjectPickerActivityForResult(this, RequestCode.REQUEST_PROJECT_LOAD,
                getCurrentStorageType());
        mStartPickerActivityState = StartPickerActivityState.REQUESTED;
    }

    /**
     * Refreshes mProjectInfo with the current video size, FPS, HDR and codec, as value names,
     * pixel size and short labels, before a capture or the scale-up animation reads it.
     */
    private void setProjectSettings() {
        VideoSize videoSize = (VideoSize) getUserSettings().get(UserSettingKey.VIDEO_SIZE);
        Fps fps = (Fps) getUserSettings().get(UserSettingKey.FPS);
        VideoHdr videoHdr = (VideoHdr) getUserSettings().get(UserSettingKey.VIDEO_HDR);
        VideoCodec videoCodec = (VideoCodec) getUserSettings().get(UserSettingKey.VIDEO_CODEC);
        mProjectInfo.setProjectSettings(
                videoSize.toString(),
                videoSize.getVideoRect().width(),
                videoSize.getVideoRect().height(),
                getString(UserSettingResource.getShortStringResId(videoSize)),
                fps.toString(),
                getString(UserSettingResource.getShortStringResId(fps)),
                videoHdr.toString(),
                getString(UserSettingResource.getShortStringResId(videoHdr)),
                videoCodec.toString(),
                getString(UserSettingResource.getShortStringResId(videoCodec)));
    }

    /**
     * The timeout is posted before the task runs, so a task that hangs is still cancelled. The
     * task receives the current picker state, and the field is then reset to NONE for the next
     * load.
     */
    private void loadProject() {
        if (mViewBinder != null) {
            mViewBinder.onProjectLoadStarted();
        }
        mIsProjectLoadCompleted = false;
        mHandler.postDelayed(mCancelProjectLoadTask, PROJECT_LOAD_TIMEOUT_MILLIS);
        // Kept before the task runs, since the task reads it when it completes.
        FutureTask<Void> projectLoadFuture = new FutureTask<>(
                new ProjectLoadTask(mLoadProjectName, getCurrentStorageType(),
                        mStartPickerActivityState), null);
        mProjectLoadFuture = projectLoadFuture;
        mProjectLoadExecService.execute(projectLoadFuture);
        mStartPickerActivityState = StartPickerActivityState.NONE;
    }

    /**
     * Called on the loader thread or, through updateUserSettings, on the UI thread. It first
     * removes the timeout, then returns if the load was cancelled. Otherwise it always ends by
     * marking the load complete and saving.
     */
    private void onProjectLoadCompleted(final ProjectInfo loadedProjectInfo,
            final StartPickerActivityState startPickerActivityState) {
        if (CamLog.DEBUG) {
            CamLog.d("onProjectLoadCompleted()");
        }
        mHandler.removeCallbacks(mCancelProjectLoadTask);
        // Reads the field, so it checks the future of the most recently started load.
        if (mProjectLoadFuture.isCancelled()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The resume event is posted to the UI thread and dropped if the activity has
                // paused by the time it runs.
                if (mIsPaused) { // Do not do this if activity is paused.
                    return;
                }
                mStateMachine.sendEvent(TransitterEvent.EVENT_RESUME);
            }
        });

        if (mViewBinder == null) {
            return;
        }
        StorageType currentStorageType = getCurrentStorageType();

        if (loadedProjectInfo == null) {
            // A failed load from the picker shows the dialog and the failed state. An unmounted
            // storage keeps the last project name silently. A mounted storage shows the dialog
            // only. In each case a placeholder project is created.
            mIsProjectLoadFailed = true;

            String projectName = null;
            if (startPickerActivityState == StartPickerActivityState.COMPLETED) {
                mViewBinder.showMessageDialog(DialogId.PROJECT_LOAD_FAILED);
                mViewBinder.onProjectLoadFailed();
            } else if (!StorageUtil.isStorageMounted(this, currentStorageType)) {
                projectName = getLastProjectName();
            } else {
                mViewBinder.showMessageDialog(DialogId.PROJECT_LOAD_FAILED);
            }
            copyProjectInfo(CinemaProject.createProject(projectName, getCurrentStorageType()));
            mViewBinder.onProjectLoadCompleted(mProjectInfo);
        } else {
            copyProjectInfo(loadedProjectInfo);
            // The loaded project is tagged with the storage type current at completion, not the
            // one read from the project.
            mProjectInfo.setStorageType(currentStorageType);
            mViewBinder.onProjectLoadCompleted(mProjectInfo);
        }

        mIsProjectLoadCompleted = true;
        saveProjectInfo();
    }

    private void copyProjectInfo(ProjectInfo fromInfo) {
        mProjectInfo.copyFrom(fromInfo);
    }

    private CapturingMode getLastCapturingMode() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_LAST_CAPTURING_MODE);
    }

    private String getLastProjectName() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_LAST_PROJECT_NAME);
    }

    private StorageType getLastStorageType() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_LAST_STORAGE_TYPE);
    }

    /**
     * Falls back to an unnamed project on internal storage and saves it, so the next launch starts
     * there.
     */
    private void clearProjectInfo() {
        mLoadStorageType = StorageType.INTERNAL;
        copyProjectInfo(CinemaProject.createProject(null, mLoadStorageType));
        saveProjectInfo();
    }

    /**
     * Reloads the name and storage type of the last saved project as the next load target.
     */
    private void resetLoadProjectInfo() {
        mLoadStorageType = getLastStorageType();
        mLoadProjectName = getLastProjectName();
    }

    private void saveProjectInfo() {
        CinemaSettings settings = CinemaSettings.getInstance();
        settings.set(CinemaSettingKeys.KEY_LAST_PROJECT_NAME, mProjectInfo.getProjectName());
        settings.set(CinemaSettingKeys.KEY_LAST_STORAGE_TYPE, mProjectInfo.getStorageType());
        // A project counts as started once it has a clip (last clip id 1 or more) or a screen
        // grab; for example, a fresh project with clip id 0 and no grab stores false.
        settings.set(CinemaSettingKeys.KEY_LAST_PROJECT_STARTED,
                mProjectInfo.getLastClipId() >= 1 || mProjectInfo.hasScreenGrab());
    }

    /**
     * Name, storage type and picker state are captured when the task is created, so later changes
     * to the activity fields do not change what this task loads.
     */
    private class ProjectLoadTask implements Runnable {
        private final String mProjectName;
        private final StorageType mStorageType;
        private final StartPickerActivityState mStartPickerActivityState;

        private ProjectLoadTask(String projectName, StorageType storageType,
                StartPickerActivityState startPickerActivityState) {
            mProjectName = projectName;
            mStorageType = storageType;
            mStartPickerActivityState = startPickerActivityState;
        }

        @Override
        public void run() {
            ProjectInfo projectInfo = null;
            // Four outcomes for a named project: load an existing one, create it if it came from
            // the picker, create it if the last project was never started, or report failure after
            // adjusting settings.
            if (mProjectName != null) {
                Context context = getApplicationContext();
                boolean projectInfoExists = CinemaProject.isProjectInfoExists(
                        context, mStorageType, mProjectName);
                if (projectInfoExists) {
                    ProjectInfo loadedProjectInfo = CinemaProject.loadProjectInfo(context,
                            getCurrentStorageType(), mProjectName);
                    if (loadedProjectInfo != null) {
                        ProjectMigrationService.migrateProject(context,
                                loadedProjectInfo.getProjectName(), getCurrentStorageType());
                    }
                    UserSettingValue[] settingValues = getSettings(loadedProjectInfo);
                    boolean isValid = isValidSettings(settingValues, mStorageType);
                    // Valid settings are applied on the UI thread, and that path reports
                    // completion itself, so this thread returns without calling
                    // onProjectLoadCompleted.
                    if (isValid) {
                        updateUserSettings(settingValues, loadedProjectInfo);
                        return;
                    } else {
                        adjustSettingValueIfNeeded();
                    }
                } else if (mStartPickerActivityState != StartPickerActivityState.NONE) {
                    projectInfo = CinemaProject.createProject(mProjectName, mStorageType);
                    adjustSettingValueIfNeeded();
                } else if (!CinemaSettings.getInstance().get(
                        CinemaSettingKeys.KEY_LAST_PROJECT_STARTED)) {
                    projectInfo = CinemaProject.createProject(mProjectName, mStorageType);
                } else {
                    adjustSettingValueIfNeeded();
                }
            } else if (getLastProjectName() == null) {
                projectInfo = CinemaProject.createProject(null, mStorageType);
            }

            onProjectLoadCompleted(projectInfo, mStartPickerActivityState);
        }

        /**
         * Stored strings are turned back into values for the current capturing mode. Reloads and
         * non-picker loads restore four values; a different project chosen in the picker also gets
         * the first capture FPS option for its FPS. Any value that fails to convert stays null,
         * which isValidSettings rejects.
         */
        private UserSettingValue[] getSettings(final ProjectInfo projectInfo) {
            if (projectInfo == null) {
                return null;
            }
            CapturingMode capturingModeSetting = (CapturingMode) getUserSettings().get(
                    UserSettingKey.CAPTURING_MODE);
            Fps fpsSetting = Fps.valueOf(capturingModeSetting, projectInfo.fpsSetting);
            VideoCodec videoCodecSetting = VideoCodec.value(projectInfo.videoCodecSetting);
            VideoHdr videoHdrSetting = VideoHdr.valueOf(capturingModeSetting, projectInfo.videoHdrSetting);
            VideoSize videoSizeSetting =
                    VideoSize.valueOf(capturingModeSetting, projectInfo.videoSizeSetting);
            boolean isReloadProject = mLoadProjectName.equals(getLastProjectName())
                    && mLoadStorageType == getLastStorageType();

            if (mStartPickerActivityState == StartPickerActivityState.NONE || isReloadProject) {
                return new UserSettingValue[] {fpsSetting, videoCodecSetting,
                        videoHdrSetting, videoSizeSetting};
            }

            VideoSize[] options = VideoSize.getOptions(capturingModeSetting);
            CaptureFps captureFpsSetting = (fpsSetting != null)
                    ? CaptureFps.getOptions(options, fpsSetting)[0]
                    : null;
            return new UserSettingValue[] {fpsSetting, captureFpsSetting, videoCodecSetting,
                    videoHdrSetting, videoSizeSetting};
        }

        /**
         * Every element must be non-null and a video size and FPS must be present. A high-bitrate
         * size and FPS pair is refused only on the external card; for example, the same pair on
         * INTERNAL passes.
         */
        private boolean isValidSettings(UserSettingValue[] settingValues, StorageType storageType) {
            if (settingValues == null) {
                return false;
            }

            Fps fpsSetting = null;
            VideoSize videoSizeSetting = null;
            for (UserSettingValue settingValue : settingValues) {
                if (settingValue == null) {
                    return false;
                }
                switch (settingValue.getKey()) {
                    case VIDEO_SIZE:
                        videoSizeSetting = (VideoSize) settingValue;
                        break;
                    case FPS:
                        fpsSetting = (Fps) settingValue;
                        break;
                    default:
                        break;
                }
            }

            return videoSizeSetting != null
                    && fpsSetting != null
                    && (!RecordingProfile.isHighBitrateForSDcard(videoSizeSetting, fpsSetting)
                    || storageType != StorageType.EXTERNAL_CARD);
        }

        /**
         * Applies all values on the UI thread, then switches to a lens that supports the FPS when
         * FpsUtil returns one, changing capturing mode with it. Completion is reported afterwards
         * from that thread; while finishing, nothing is applied or reported.
         */
        private void updateUserSettings(final UserSettingValue[] settingValues,
                                        final ProjectInfo projectInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getUserSettings() == null) {
                        return;
                    }

                    for (UserSettingValue settingValue : settingValues) {
                        getUserSettings().set(settingValue);
                    }

                    // Switch to a lens that supports the FPS if needed.
                    Fps fps = (Fps) mUserSettings.get(UserSettingKey.FPS);
                    Lens lens = (Lens) mUserSettings.get(UserSettingKey.LENS);
                    FpsUtil fpsUtil = FpsUtil.INSTANCE;
                    Lens fpsLens = fpsUtil.getFpsSupportedLens(lens, fps.getFpsIntValue());
                    if (fpsLens != null) {
                        mUserSettings.set(fpsLens);
                        mUserSettings.changeCapturingMode(fpsLens.getCapturingMode());
                    }

                    onProjectLoadCompleted(projectInfo, mStartPickerActivityState);
                }
            });

        }


        /**
         * On the external card, a high-bitrate size and FPS pair drops FPS to its default. The
         * capture FPS is then always reset to the first option for the current mode's sizes and
         * the resulting FPS.
         */
        private void adjustSettingValueIfNeeded() {
            VideoSize videoSize =
                    (VideoSize) getUserSettings().get(UserSettingKey.VIDEO_SIZE);
            Fps fps = (Fps) getUserSettings().get(UserSettingKey.FPS);
            if (RecordingProfile.isHighBitrateForSDcard(videoSize, fps)
                    && mStorageType == StorageType.EXTERNAL_CARD) {
                fps = Fps.getDefaultValue();
                mUserSettings.set(fps);
            }
            CaptureFps[] fpss =
                    CaptureFps.getOptions(VideoSize.getOptions(
                            (CapturingMode) getUserSettings().get(UserSettingKey.CAPTURING_MODE)),
                            fps);
            getUserSettings().set(fpss[0]);
        }
    }

    /**
     * Marks the camera device as shutting down when the system shuts down.
     */
    private class ShutDownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                getCameraDevice().setIsInShutdownNow(true);
            }
        }
    }

    /**
     * Returns battery level.
     *
     * @return battery level
     */
    public int getBatteryLevel() {
        // Battery reads take the same lock as the worker tasks, so they can wait while a receiver
        // task is running.
        synchronized (mBackgroundWorkLock) {
            return mBatteryChangedReceiver.getBatteryLevel();
        }
    }

    public boolean isAlreadyBcl() {
        synchronized (mBackgroundWorkLock) {
            return mBatteryChangedReceiver.isAlreadyBcl();
        }
    }

    public boolean isLowBattery() {
        synchronized (mBackgroundWorkLock) {
            return mBatteryChangedReceiver.isLowBattery();
        }
    }

    /**
     * Stops the recents screen from showing a screenshot of this activity.
     */
    public void disablePreviewScreenshots() {
        setRecentsScreenshotEnabled(false);
    }

    /**
     * Returns true when something is missing, after posting a request to run on the UI handler; a
     * pending earlier request is removed first. Returns false, posting nothing, when everything is
     * granted.
     */
    public boolean checkAndRequestSelfPermissions(int requestCode) {
        if (!PermissionsUtil.arePermissionsGranted(this, REQUESTED_PERMISSIONS)) {
            if (mCheckAndRequestSelfPermissionsTask != null) {
                CinemaProApplication.getUiThreadHandler().removeCallbacks(mCheckAndRequestSelfPermissionsTask);
           }

            mCheckAndRequestSelfPermissionsTask = new Runnable() {
                @Override
                public void run() {
                    CamLog.d("CheckAndRequestSelfPermissionsTask run");
                    checkAndRequestSelfPermissions(requestCode, REQUESTED_PERMISSIONS, null);
                }
            };
            CinemaProApplication.getUiThreadHandler().post(mCheckAndRequestSelfPermissionsTask);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks and requests permissions.
     *
     * @param requestCode Request code
     * @param permissions Permissions list
     * @param callback Called after the permission check
     * @return Whether any of the permissions is not granted
     */
    public boolean checkAndRequestSelfPermissions(final int requestCode, final String[] permissions,
                                                  final PermissionCheckCallback callback) {
        boolean isAnyPermissionNotGranted =
                PermissionsUtil.checkAndRequestSelfPermissions(this, requestCode, permissions);
        if (isAnyPermissionNotGranted) {
            // Only a RESULT_OK for the mandatory request re-checks permissions: still missing
            // finishes, all granted runs setup. Returning true removes the listener after its
            // first result.
            addActivityResultListener(requestCode, new OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (CamLog.VERBOSE) {
                        CamLog.d("RequestPermissionActivity requestCode=" + requestCode +
                                ", result=" + resultCode);
                    }
                    // 12: permission request
                    if (requestCode == RequestCode.REQUEST_MANDATORY_PERMISSIONS &&
                            resultCode == Activity.RESULT_OK) {
                        if (!PermissionsUtil.arePermissionsGranted(CinemaProActivity.this, permissions)) {
                            finish();
                        } else {
                            // Setup on the application starting.
                            setup();
                        }
                    }
                    if (callback != null) {
                        callback.onPermissionChecked(permissions);
                    }
                    return true;
                }
            });
        }
        return isAnyPermissionNotGranted;
    }

    /**
     * Called when the thermal state changes.
     *
     * @param thermalState Changed thermal state
     */
    public void thermalStateChanged(final ThermalState thermalState) {
        // The last state is stored at once on the calling thread; dispatch happens on the UI
        // thread, inline when already there.
        mLastThermalState = thermalState;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SystemEventListener thermalChangedListener : mSystemEventListeners) {
                    thermalChangedListener.onThermalStateChanged(thermalState);
                }
            }
        });
    }

    /**
     * Called when the battery state changes.
     *
     * @param batteryState Changed battery state
     * @param batteryLevel Current battery level
     */
    public void batteryStateChanged(final BatteryState batteryState, final int batteryLevel) {
        // The stored state and level are what registerSystemEventListener replays to listeners
        // that register later.
        mLastBatteryState = batteryState;
        mLastBatteryLevel = batteryLevel;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SystemEventListener listener : mSystemEventListeners) {
                    listener.onBatteryStateChanged(batteryState, batteryLevel);
                }
            }
        });
    }

    /**
     * Called when display should be updated.
     */
    public void updateDisplay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (UpdateDisplayListener listener : mUpdateDisplayListeners) {
                    listener.onUpdateDisplayRequested();
                }
            }
        });
    }

    /**
     * Notify the key event to listeners.
     *
     * @param keyCode KeyEvent.KEYCODE_*
     * @param event the key event sent from onKey* method.
     * @return Whether the event is successfully consumed.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Every listener sees the event even after one has handled it; the results are ORed
        // together.
        TranslatedKeyCode translatedKey = KeyEventTranslator.translateKeyCode(keyCode);
        boolean isHandled = false;
        for (KeyEventListener listener : mKeyEventListeners) {
            isHandled |= listener.onKeyEvent(translatedKey, event);
        }
        return isHandled;
    }

    @Override
    public void requestSwitchCamera() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_ON_SWITCH_CAMERA);
        }

        if (mViewBinder != null) {
            mViewBinder.onSwitchCameraStarted();
        }
    }

    @Override
    public StorageType getCurrentStorageType() {
        return mLoadStorageType;
    }

    @Override
    public Storage getStorage() {
        return mStorage;
    }

    @Override
    public long getMinRecordingFileSize() {
        return mStateMachine.getMinRecordingFileSize();
    }

    @Override
    public void setPreviewRequestListener(PreviewRequestListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.setPreviewRequestListener(listener);

        return;
    }

    @Override
    public void setRequestToastListener(ToastRequestListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.setToastRequestListener(listener);

        return;
    }

    @Override
    public void registerFocusInfoCallback(FocusInfoCallback callback) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerFocusInfoCallback(callback);

        return;
    }

    @Override
    public void unregisterFocusInfoCallback(FocusInfoCallback callback) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterFocusInfoCallback(callback);

        return;
    }

    @Override
    public void registerRecordingEventListener(RecordingEventListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerRecordingEventListener(listener);

        return;
    }

    @Override
    public void unregisterRecordingEventListener(RecordingEventListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterRecordingEventListener(listener);

        return;
    }

    @Override
    public void requestClearFocus() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_CLEAR_FOCUS, new Object());
        }
    }

    @Override
    public void requestForceTouchFocusMode() {
        if (mStateMachine != null) {
            mStateMachine.setFocusModeToDevice(FocusMode.TOUCH_FOCUS);
        }
    }

    @Override
    public void registerSystemEventListener(SystemEventListener listener) {
        // A new listener immediately receives the last battery and thermal states, which are null
        // with level -1 until the first report.
        mSystemEventListeners.addIfAbsent(listener);

        if (listener != null) {
            listener.onBatteryStateChanged(mLastBatteryState, mLastBatteryLevel);
            listener.onThermalStateChanged(mLastThermalState);
        }
    }

    @Override
    public void unregisterSystemEventListener(SystemEventListener listener) {
        mSystemEventListeners.remove(listener);
    }

    @Override
    public void registerSettingValueChangedListener(SettingValueChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerSettingValueChangedListener(listener);
    }

    @Override
    public void unregisterSettingValueChangedListener(SettingValueChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterSettingValueChangedListener(listener);
    }

    @Override
    public UserSettings getUserSettings() {
        if (isFinishing()) {
            return null;
        }
        return mUserSettings;
    }

    @Override
    public void registerUpdateDisplayListener(UpdateDisplayListener listener) {
        mUpdateDisplayListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterUpdateDisplayListener(UpdateDisplayListener listener) {
        mUpdateDisplayListeners.remove(listener);
    }

    @Override
    public void registerKeyEventListener(KeyEventListener listener) {
        mKeyEventListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterKeyEventListener(KeyEventListener listener) {
        mKeyEventListeners.remove(listener);
    }

    @Override
    public void registerSwitchCameraListener(SwitchCameraListener listener) {
        if (mStateMachine.isPreviewStateReady()) {
            listener.onFinished();
        }
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerSwitchCameraListener(listener);
    }

    @Override
    public void unregisterSwitchCameraListener(SwitchCameraListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterSwitchCameraListener(listener);
    }

    @Override
    public void registerRecordButtonEventListener(RecordButtonEventListener listener) {
        mRecordButtonEventListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterRecordButtonEventListener(RecordButtonEventListener listener) {
        mRecordButtonEventListeners.remove(listener);
    }

    @Override
    public void registerRecordingFileSizeChangedListener(RecordingFileSizeChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerRecordingFileSizeChangedListener(listener);
    }

    @Override
    public void unregisterRecordingFileSizeChangedListener(RecordingFileSizeChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterRecordingFileSizeChangedListener(listener);
    }

    @Override
    public void registerAwbLockStateChangedListener(AwbLockStateChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerAwbLockStateChangedListener(listener);
    }

    @Override
    public void unregisterAwbLockStateChangedListener(AwbLockStateChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterAwbLockStateChangedListener(listener);
    }

    @Override
    public void registerProjectInfoListener(ProjectInfoListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerProjectInfoListener(listener);

        // After a completed load, the view binder's completion call is repeated with the current
        // project so the new listener sees it.
        if (mIsProjectLoadCompleted) {
            mViewBinder.onProjectLoadCompleted(mProjectInfo);
        }
    }

    @Override
    public void unregisterProjectInfoListener(ProjectInfoListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterProjectInfoListener(listener);
    }

    @Override
    public void registerStorageStateChangedListener(StorageStateChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerStorageStateChangedListener(listener);
    }

    @Override
    public void unregisterStorageStateChangedListener(StorageStateChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterStorageStateChangedListener(listener);
    }

    @Override
    public void registerPoseRotationListener(PoseRotationListener listener) {
        if (mViewBinder == null) {
            return;
        }
        // Each registration also starts pose monitoring, and each unregistration stops it,
        // whatever other listeners remain.
        mViewBinder.registerPoseRotationListener(listener);
        mStateMachine.sendEvent(TransitterEvent.EVENT_START_MONITOR_POSEROTATION);
    }

    @Override
    public void unregisterPoseRotationListener(PoseRotationListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterPoseRotationListener(listener);
        mStateMachine.sendEvent(TransitterEvent.EVENT_STOP_MONITOR_POSEROTATION);
    }

    @Override
    public void registerCaptureSessionListener(CaptureSessionListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerCaptureSessionListener(listener);
    }

    @Override
    public void unregisterCaptureSessionListener(CaptureSessionListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterCaptureSessionListener(listener);
    }

    @Override
    public void registerZoomChangedListener(ZoomChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerZoomChangedListener(listener);
    }

    @Override
    public void unregisterZoomChangedListener(ZoomChangedListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterZoomChangedListener(listener);
    }

    @Override
    public void notifyOnEvfPrepared(Evf evf) {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_ON_EVF_PREPARED, evf);
        }
    }

    @Override
    public void notifyOnEvfFinalized() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_ON_EVF_FINALIZED);
        }
    }

    @Override
    public void requestStartRecording(ProjectInfo projectInfo) {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_START_RECORDING, projectInfo);
        }
    }

    @Override
    public void requestStopRecording() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_STOP_RECORDING);
        }
    }
    @Override
    public void requestScaleUpAnimation() {
        // Project settings are refreshed first so the animation gets the current video settings.
        setProjectSettings();
        if (mViewBinder != null) {
            mViewBinder.requestScaleUpAnimation(mProjectInfo);
        }
    }

    @Override
    public void requestScaleDownAnimation() {
        if (mViewBinder != null) {
            mViewBinder.requestScaleDownAnimation();
        }
    }

    @Override
    public CaptureAvailableState checkRecordingAvailable() {
        if (mStateMachine != null) {
            return mStateMachine.checkRecordingAvailable();
        }
        return CaptureAvailableState.UNAVAILABLE_UNKNOWN;
    }

    @Override
    public boolean canStopRecording() {
        if (mStateMachine != null) {
            return mStateMachine.canStopRecording();
        }
        return false;
    }

    @Override
    public void requestNotifyTouchedPosition(Rect touchedPosition) {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_SET_TOUCHED_POSITION, touchedPosition);
        }
    }

    @Override
    public void notifyRecordButtonState(RecordControlFrameFragment.RecordButtonState recordButtonState) {
        recordButtonStateChanged(recordButtonState);
    }

    @Override
    public boolean isPreviewStateReady() {
        if (mStateMachine != null) {
            return mStateMachine.isPreviewStateReady();
        }
        return false;
    }

    @Override
    public void requestCapture(CaptureCallback callback) {
        // The project settings are refreshed before the capture request, and the view binder hears
        // of the update even when no state machine exists.
        setProjectSettings();
        if (mStateMachine != null) {
            mStateMachine.requestCapture(getApplicationContext(), mProjectInfo, callback);
        }
        if (mViewBinder != null) {
            mViewBinder.onProjectUpdated(mProjectInfo);
        }
    }

    @Override
    public CaptureAvailableState checkGrabAvailable() {
        if (mStateMachine != null) {
            return mStateMachine.checkGrabAvailable();
        }
        return CaptureAvailableState.UNAVAILABLE_UNKNOWN;
    }

    @Override
    public void requestSwitchAwbLock(boolean lockAwb) {
        // The lock is stored as a user setting; isAwbLocked reads it back from the same key.
        if (lockAwb) {
            mUserSettings.set(AwbLock.ON);
        } else {
            mUserSettings.set(AwbLock.OFF);
        }
    }

    @Override
    public boolean isAwbLocked() {
        return mUserSettings.get(UserSettingKey.AWB_LOCK) == AwbLock.ON;
    }

    @Override
    public void requestProjectPickerActivity() {
        startProjectPickerActivityForResult();
    }

    /**
     * Dispatch happens on the UI thread, where every registered record button listener gets the
     * same state.
     */
    public void recordButtonStateChanged(final RecordControlFrameFragment.RecordButtonState recordButtonState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RecordButtonEventListener listener : mRecordButtonEventListeners) {
                    listener.onRecordButtonEvent(recordButtonState);
                }
            }
        });
    }

    /**
     * Returns the surface container's drawing bounds, or null before the layout is set.
     */
    public Rect getSurfacePreviewRect() {
        View cinemaProMainView = findViewById(R.id.surface_container);
        if (cinemaProMainView != null) {
            Rect rect = new Rect();
            cinemaProMainView.getDrawingRect(rect);
            return rect;
        }
        return null;
    }

    @Override
    public void setMarkInFlag(boolean isMarkInRequest) {
        if (mStateMachine != null) {
            mStateMachine.setMarkInFlag(isMarkInRequest);
        }
    }

    @Override
    public void registerMessageDialogListener(MessageDialogListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.registerMessageDialogListener(listener);
    }

    @Override
    public void unregisterMessageDialogListener(MessageDialogListener listener) {
        if (mViewBinder == null) {
            return;
        }
        mViewBinder.unregisterMessageDialogListener(listener);
    }

    @Override
    public void notifyDialogOpened(MessageDialogRequest request) {
        if (mViewBinder != null) {
            mViewBinder.onMessageDialogOpened(request);
        }
    }

    @Override
    public void notifyDialogDismiss(MessageDialogRequest request, int which) {
        if (mViewBinder == null) {
            return;
        }
        // A button (which != 0) goes to the listeners as a click, a plain dismiss as a dismiss.
        if (which != 0) {
            mViewBinder.onClickMessageDialog(request, which);
        } else {
            mViewBinder.onDismissMessageDialog(request);
        }
    }

    @Override
    public void registerWbCustomStateChangedListener(
            WbCustomStateChangedListener listener) {
        mViewBinder.registerWbCustomStateChangedListener(listener);
    }

    @Override
    public void unregisterWbCustomStateChangedListener(
            WbCustomStateChangedListener listener) {
        mViewBinder.unregisterWbCustomStateChangedListener(listener);
    }

    @Override
    public void registerWbCustomPrepareStateChangedListener(
            WbCustomPrepareStateChangedListener listener) {
        mViewBinder.registerWbCustomPrepareStateChangedListener(listener);
    }

    @Override
    public void unregisterWbCustomPrepareStateChangedListener(
            WbCustomPrepareStateChangedListener listener) {
        mViewBinder.unregisterWbCustomPrepareStateChangedListener(listener);
    }

    @Override
    public void registerHistogramChangedListener(HistogramChangedListener listener) {
        mViewBinder.registerHistogramChangedListener(listener);
    }

    @Override
    public void unregisterHistogramChangedListener(HistogramChangedListener listener) {
        mViewBinder.unregisterHistogramChangedListener(listener);
    }

    @Override
    public void registerProperExposureGapChangedListener(ProperExposureGapChangedListener
                                                                 listener) {
        // While this activity holds the camera, the new listener is seeded with the last exposure
        // gap result; otherwise it starts with null.
        if (mCameraDeviceHandler != null) {
            mViewBinder.registerProperExposureGapChangedListener(listener,
                    mCameraDeviceHandler.getLastProperExposureGapResult());
        } else {
            mViewBinder.registerProperExposureGapChangedListener(listener, null);
        }
    }

    @Override
    public void unregisterProperExposureGapChangedListener(ProperExposureGapChangedListener
                                                                   listener) {
        mViewBinder.unregisterProperExposureGapChangedListener(listener);
    }

    @Override
    public void requestShowDialog(DialogId id) {
        if (mViewBinder != null) {
            mViewBinder.showMessageDialog(id);
        }
    }

    @Override
    public void requestDismissDialog(DialogId id) {
        if (mViewBinder != null) {
            mViewBinder.dismissMessageDialog(id);
        }
    }

    @Override
    public void requestPrepareWbCustom() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_PREPARE_WB_CUSTOM);
        }
        if (mViewBinder != null) {
            mViewBinder.onWbCustomPrepareStateChanged(true);
        }
    }

    @Override
    public void requestStartWbCustom() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_START_WB_CUSTOM_TRIGGER);
        }
    }

    @Override
    public void requestStopWbCustom() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_STOP_WB_CUSTOM_TRIGGER);
        }
        if (mViewBinder != null) {
            mViewBinder.onWbCustomPrepareStateChanged(false);
        }
    }
    @Override
    public void requestStartHistogramMonitoring() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_START_MONITOR_HISTOGRAM);
        }
    }

    @Override
    public void requestStopHistogramMonitoring() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_STOP_MONITOR_HISTOGRAM);
        }
    }

    @Override
    public void requestStartZoomChangeMonitoring() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_START_MONITOR_ZOOM);
        }
    }

    @Override
    public void requestStopZoomChangeMonitoring() {
        if (mStateMachine != null) {
            mStateMachine.sendEvent(TransitterEvent.EVENT_STOP_MONITOR_ZOOM);
        }
    }

    @Override
    public void changeZoomRatio(float[] position, boolean isSmoothZoom) {
        // Ignored once the camera has been released.
        if (mCameraDeviceHandler != null) {
            mCameraDeviceHandler.changeZoomRatio(position, isSmoothZoom);
        }
    }

    /**
     * Every receiver task runs under mBackgroundWorkLock and does nothing once
     * mIsBackgroundWorkFinished is set; setup queues this one before the receiver's onCreate task.
     */
    private final class ThermalAlertReceiverCreateTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished) {
                    mThermalAlertReceiver =
                            new ThermalAlertReceiver(CinemaProActivity.this, mThermalAlertListener);
                }
            }
        }
    }

    /**
     * Assumes ThermalAlertReceiverCreateTask has already set mThermalAlertReceiver.
     */
    private final class ThermalAlertReceiverOnCreateTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished) {
                    mThermalAlertReceiver.onCreate();
                    mBatteryChangedReceiver.onCreate();
                }
            }
        }
    }

    /**
     * Its future is what the thermal accessors wait on, so its completion marks the receivers as
     * resumed.
     */
    private final class ThermalAlertReceiverOnResumeTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished) {
                    mThermalAlertReceiver.onResume();
                    mBatteryChangedReceiver.onResume();
                }
            }
        }
    }

    private final class ThermalAlertReceiverOnPauseTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished) {
                    mThermalAlertReceiver.onPause();
                    mBatteryChangedReceiver.onPause();
                }
            }
        }
    }

    private final class ThermalAlertReceiverOnDestroyTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished) {
                    mThermalAlertReceiver.onDestroy();
                    mBatteryChangedReceiver.onDestroy();
                }
            }
        }
    }

    /**
     * Queued last in onDestroy, so once it runs, any receiver task still in the queue skips its
     * work.
     */
    private final class BackgroundWorkFinishedCheckTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                mIsBackgroundWorkFinished = true;
            }
        }
    }

    private final class PhotosServiceConnectionCreateTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished) {
                    mPhotosServiceConnection = new PhotosServiceConnection(getApplicationContext());
                }
            }
        }
    }

    /**
     * Skipped when the connection was never built, as on the boards excluded in setup.
     */
    private final class PhotosServiceConnectionBindTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished && mPhotosServiceConnection != null) {
                    mPhotosServiceConnection.bindService();
                }
            }
        }
    }

    private final class PhotosServiceConnectionUnbindTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                if (!mIsBackgroundWorkFinished && mPhotosServiceConnection != null) {
                    mPhotosServiceConnection.unbindService();
                }
            }
        }
    }

    /**
     * Drops the reference without unbinding, and runs even after the finished flag is set.
     */
    private final class PhotosServiceConnectionDestroyTask implements Runnable {
        @Override
        public void run() {
            synchronized (mBackgroundWorkLock) {
                mPhotosServiceConnection = null;
            }
        }
    }

    private final class PrivateDatabaseClearTask implements Runnable {
        @Override
        public void run() {
            ProjectDatabaseManager.getInstance().deletePrivateDatabase(getApplicationContext());
        }
    }

    /**
     * A warning shows a toast. A restart hides it unless recording is active. Power off finishes
     * the activity through the normal finish path.
     */
    private class AutoPowerOffListenerImpl implements AutoPowerOffTimer.AutoPowerOffListener {
        @Override
        public void onAutoPowerOffWarning() {
            if (mViewBinder != null) {
                mViewBinder.requestShowToast(ToastView.MessageType.AUTO_POWER_OFF_TIMER);
            }
        }

        @Override
        public void onAutoPowerOffTimerRestarted() {
            if (mViewBinder != null && !isRecording()) {
                mViewBinder.requestHideToast();
            }
            ResearchUtil.getInstance().sendAutoPowerOffEvent(true);
        }

        @Override
        public void onAutoPowerOff() {
            ResearchUtil.getInstance().sendAutoPowerOffEvent(false);
            finish();
        }
    }

    private String[] getPermissionList () {
        // The camera and microphone permissions plus the platform's separate image and video read
        // permissions; all four are required by every permission check here.
        return new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO};
    }

    /**
     * Returns the landscape constant regardless of the configuration, unlike getOrientationDegree,
     * which reads it.
     */
    public int getOrientation() {
        // Always landscape.
        return Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void requestShowToast(ToastView.MessageType type) {
        if (mViewBinder != null) {
            mViewBinder.requestShowToast(type);
        }
    }

    @Override
    public void requestLaunchRecallSettingsActivity() {
        boolean isProjectExists = CinemaProject.isProjectInfoExists(
                this, getCurrentStorageType(), mLoadProjectName);
        MrActivityLauncher.launchRecallSettingsActivity(
                this, mUserSettings, isProjectExists);

        // 26: recall settings request
        addActivityResultListener(RequestCode.REQUEST_MEMORY_RECALL_SETTINGS, new OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                int mrResult = 0;
                if (intent != null) {
                    mrResult = intent.getIntExtra("mr_result", 0);
                }
                if (requestCode != RequestCode.REQUEST_MEMORY_RECALL_SETTINGS
                        || resultCode != Activity.RESULT_OK) {
                    return true;
                }

                // 3: settings error
                if (mrResult == MrBaseActivity.RESULT_LOAD_SETTING_FAILED) {
                    requestShowDialog(DialogId.MEMORY_RECALL_SETTING_LOAD_FAILED);
                    return true;
                }
                // 2: settings recalled successfully
                if (mrResult != MrBaseActivity.RESULT_LOAD_SETTING_SUCCESS) {
                    return true;
                }

                MrCommonSettings commonSettings = intent.getSerializableExtra(
                        "common_settings", MrCommonSettings.class);
                MrCameraSettings cameraSettings = intent.getSerializableExtra(
                        "camera_settings", MrCameraSettings.class);
                // Missing settings extras throw here, unlike the other result paths, which just
                // return.
                if (commonSettings == null || cameraSettings == null) {
                    throw new IllegalArgumentException("settings cannot be null");
                }

                // A rejection has already shown its own dialog inside canMrSettingsBeApplied.
                if (!canMrSettingsBeApplied(cameraSettings)) {
                    return true;
                }

                String slotNumber = intent.getStringExtra(
                        "saved_or_loaded_slot_number");

                applyMRCommonSettings(commonSettings);
                applyMRCameraSettings(cameraSettings);
                // requireNonNull throws if the result carries no slot number.
                mViewBinder.showMessageDialog(
                        DialogId.MEMORY_RECALL_SETTING_LOADED_SUCCESSFUL,
                        new Object[] {Objects.requireNonNull(slotNumber)});

                ResearchUtil.getInstance().sendMemoryEvent(Event.ChangeSettingAction.SET.toString(),
                                Event.MemoryOrRecall.RECALL.toString());
                return true;
            }
        });
    }

    @Override
    public void requestLaunchSaveSettingsActivity() {
        // Launch and listener follow the same pattern as the recall flow; only the overwrite
        // success result shows a dialog and sends an event.
        MrActivityLauncher.launchSaveSettingsActivity(this, mUserSettings);

        // 25: save settings request
        addActivityResultListener(RequestCode.REQUEST_SAVE_CURRENT_SETTINGS, new OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                int mrResult = 0;
                if (intent != null) {
                    mrResult = intent.getIntExtra("mr_result", 0);
                }

                if (requestCode != RequestCode.REQUEST_SAVE_CURRENT_SETTINGS
                        || resultCode != Activity.RESULT_OK) {
                    return true;
                }
                // 1: settings saved successfully
                if (mrResult == MrBaseActivity.RESULT_OVERWRITE_SUCCESS) {
                    String slotNumber = intent.getStringExtra(
                            "saved_or_loaded_slot_number");
                    mViewBinder.showMessageDialog(
                            DialogId.MEMORY_RECALL_SETTING_SAVED_SUCCESSFUL,
                            new Object[] {Objects.requireNonNull(slotNumber)});

                    ResearchUtil.getInstance().sendMemoryEvent(Event.ChangeSettingAction.SET.toString(),
                            Event.MemoryOrRecall.MEMORY.toString());
                }
                return true;
            }
        });
    }

    /**
     * Limits apply only to the external card. A high-bitrate pair with 119.88 FPS or 60 FPS shows
     * a matching dialog, any other high-bitrate FPS is refused silently, and then the capture FPS
     * is checked the same way. Internal storage always passes.
     */
    private boolean canMrSettingsBeApplied(MrCameraSettings cameraSettings) {
        Fps fps = cameraSettings.getFps();
        CaptureFps captureFps = cameraSettings.getCaptureFps();
        VideoSize videoSize = cameraSettings.getVideoSize();

        if (getCurrentStorageType() == StorageType.EXTERNAL_CARD) {

            if (RecordingProfile.isHighBitrateForSDcard(videoSize, fps)) {
                if (fps == Fps.FPS_119_88) {
                    requestShowDialog(DialogId.UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED);
                } else if (fps == Fps.FPS_60) {
                    requestShowDialog(DialogId.UNABLE_TO_RECORDING_DUE_TO_4K_60FPS);
                }
                return false;
            }

            if (RecordingProfile.isHighBitrateForSDcard(videoSize, captureFps)) {
                requestShowDialog(DialogId.UNABLE_TO_SELECT_FPS_DUE_TO_RECORDING_SD_CARD);
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the recalled display, audio, key and focus-label preferences into CinemaSettings, one
     * key per value.
     */
    private void applyMRCommonSettings(MrCommonSettings commonSettings) {
        CinemaSettings settings = CinemaSettings.getInstance();
        settings.set(CinemaSettingKeys.KEY_FRAME_LINE, commonSettings.getFrameLine());
        settings.set(CinemaSettingKeys.KEY_GRID_LINE, commonSettings.getGridLine());
        settings.set(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT,
                commonSettings.getRemainingMemoryFormat());
        settings.set(CinemaSettingKeys.KEY_MIC, commonSettings.getMic());
        settings.set(CinemaSettingKeys.KEY_AUDIO_LEVEL, commonSettings.getAudioLevel());
        settings.set(CinemaSettingKeys.KEY_CAMERA_KEY, commonSettings.getCameraKey());
        settings.set(CinemaSettingKeys.KEY_VOLUME_KEY, commonSettings.getVolumeKey());
        settings.set(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION,
                commonSettings.getRecordButtonPosition());
        settings.set(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST,
                commonSettings.getFocusLabelPosition());
        settings.set(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND,
                commonSettings.getFocusLabelPosition2nd());
        settings.set(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED,
                commonSettings.getFocusSpeed());
        settings.set(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED,
                commonSettings.getFocusLabelEnabled());
    }

    private void applyMRCameraSettings(MrCameraSettings cameraSettings) {
        // The lens and its capturing mode are switched only when the recalled lens differs, and
        // before any other camera value is set.
        Lens selectLens = cameraSettings.getLens();
        if (selectLens != null && selectLens != mUserSettings.get(UserSettingKey.LENS)) {
            mUserSettings.set(selectLens);
            mUserSettings.changeCapturingMode(selectLens.getCapturingMode());
        }
        VideoSize videoSize = cameraSettings.getVideoSize();
        mUserSettings.set(videoSize);

        Fps fps = cameraSettings.getFps();
        mUserSettings.set(fps);
        mUserSettings.set(cameraSettings.getLook());
        mUserSettings.set(cameraSettings.getCaptureFps());
        mUserSettings.set(cameraSettings.getIso());
        mUserSettings.set(cameraSettings.getWbMode());
        mUserSettings.set(cameraSettings.getWhiteBalance());
        mUserSettings.set(cameraSettings.getShutterSpeed());
        mUserSettings.set(cameraSettings.getFocusRange());
        mUserSettings.set(cameraSettings.getMfHdrMode());
        mUserSettings.set(cameraSettings.getVideoStabilizer());
        mUserSettings.set(cameraSettings.getHistogram());
        mUserSettings.set(cameraSettings.getMeteredManual());
        mUserSettings.set(cameraSettings.getIris());
        mUserSettings.set(cameraSettings.getPeaking());
        mUserSettings.set(cameraSettings.getPeakingColor());
        // Focus progress is written as an int under the focus range key after the focus range
        // value itself; the white balance extension data is deserialised and attached last.
        mUserSettings.setInt(
                UserSettingKey.FOCUS_RANGE, cameraSettings.getFocusProgress());
        WbExtensionData extensionData = (WbExtensionData) ExtensionData.deserialize(
                cameraSettings.getWbExtensionData(), WbExtensionData.class);
        mUserSettings.setExtensionValue(UserSettingKey.WHITE_BALANCE, extensionData);
    }

}
