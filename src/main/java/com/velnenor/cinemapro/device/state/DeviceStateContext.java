/*
 * Holds the shared state and camera2 callbacks that the states of a DeviceStateMachine work on for
 * one camera: handlers and threads, the camera device and capture session, output surfaces, the
 * request holder, capture result checkers, the video recorder and the error flags. Most camera2
 * callbacks that arrive here become events sent to the DeviceStateMachine. Checker notifications
 * and recorder progress go instead to the IDeviceStateMachineCallback installed by setCallback.
 * Each completed capture result is added to a CaptureResultHolder and then passed through every
 * registered checker under one lock, and each checker reports through one of the small callback
 * classes near the end. createCameraInfo must run before anything that reads the camera info,
 * surface info or error status, and setCallback must run before any notification is forwarded.
 */
package com.velnenor.cinemapro.device.state;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CameraParameterValidator;
import com.velnenor.cinemapro.device.CaptureRequestDumper;
import com.velnenor.cinemapro.device.CaptureRequestHolder;
import com.velnenor.cinemapro.device.CaptureResultCheckerBase;
import com.velnenor.cinemapro.device.CaptureResultHolder;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.device.DeviceStateMachine;
import com.velnenor.cinemapro.device.FaceDetectionResultChecker;
import com.velnenor.cinemapro.device.FocusResultChecker;
import com.velnenor.cinemapro.device.HistogramChecker;
import com.velnenor.cinemapro.device.ObjectTrackingResultChecker;
import com.velnenor.cinemapro.device.PoseRotationResultChecker;
import com.velnenor.cinemapro.device.ProperExposureGapResultChecker;
import com.velnenor.cinemapro.device.WbStatusChecker;
import com.velnenor.cinemapro.device.ZoomRatioChecker;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;

/**
 * Information manager used by sub class.
 */
public class DeviceStateContext {

    /**
     * Used to Dump settings of Capture Request send to HAL.
     */
    private static final CaptureRequestDumper.Type CAPTURE_REQUEST_DUMP_TYPE
            = CaptureRequestDumper.Type.DIFF;

    /**
     * Notify layer in DeviceStateMachine.
     */
    private IDeviceStateMachineCallback mCameraDeviceHandlerCallback = null;

    private Context mApplicationContext;
    private CameraManager mCameraManager;
    /**
     * Supplies the initial CaptureRequestHolder in the constructor; setCaptureRequestHolder can
     * later replace the holder kept here, and the device handler is not asked again.
     */
    private CameraDeviceHandler.CameraDeviceHandlerInquirer mDeviceHandler;

    /**
     * Handler of the device thread.
     */
    private final Handler mDeviceThreadHandler;

    /**
     * Handler of the UI thread.
     */
    private final Handler mUiThreadHandler;

    /**
     * Handler to received message from camera device status.
     */
    private final Handler mCameraDeviceStatusThreadHandler;

    /**
     * A single instance serves every camera open, so the device info and error status it touches
     * are whichever objects createCameraInfo installed last.
     */
    private CameraStateCallback mCameraStateCallback = new CameraStateCallback();

    /**
     * A single instance serves every session configuration; onReady in it dereferences the session
     * info, so createCaptureSessionInfo must have run before the session reports ready.
     */
    private ConfigStateCallback mConfigStateCallback = new ConfigStateCallback();

    /**
     * Thread pool for capture session callback.
     */
    private ExecutorService mCaptureSessionCallbackExecutor;

    /**
     * Holder that createCaptureRequestHolder builds requests from and copyCaptureRequestHolder
     * copies; starts as the device handler's holder.
     */
    private CaptureRequestHolder mCaptureRequestHolder;

    /**
     * Checkers run on each completed capture. The set and the checker fields below are read and
     * changed only while holding mCaptureResultCheckerLock, because the capture callback iterates
     * the set while the set and remove methods modify it.
     */
    private final HashSet<CaptureResultCheckerBase> mCaptureResultCheckerSet;
    private CaptureResultHolder mCaptureResultHolder;
    private final Object mCaptureResultCheckerLock;

    private ObjectTrackingResultChecker mObjectTrackingResultChecker = null;
    private final OnFaceDetectionCallback mOnFaceDetectionCallback;
    private final OnObjectTrackingCallback mObjectTrackingCallback;
    private FaceDetectionResultChecker mFaceDetectionResultChecker = null;
    private final OnPoseRotationCallback mOnPoseRotationCallback;
    /**
     * A non-null field whose checker is missing from the set is put back into the set by the next
     * onCaptureCompleted; only removePoseRotationResultChecker stops that by nulling the field.
     */
    private PoseRotationResultChecker mPoseRotationResultChecker = null;
    private final OnProperExposureGapChangedCallback
            mOnProperExposureGapChangedCallback;
    private ProperExposureGapResultChecker mProperExposureGapResultChecker = null;
    private final OnWbStateChangedCallback
            mOnWbStatusResultChangedCallback;
    private WbStatusChecker mWbResultChecker = null;

    private final OnZoomChangedCallbackImpl mOnZoomChangedCallBack;
    private ZoomRatioChecker mZoomRatioChecker = null;

    /**
     * Targets of output to Camera API. (View and Video record).
     */
    private SurfaceInfo mSavingSurfaceInfo = null;

    /**
     * Stored by setLastVideoSavingRequest; reaches the recorder listener only when
     * setSavingRequestBuilder copies it over.
     */
    private RequestFactory.VideoSavingRequestBuilder mLastVideoSavingRequest;

    private RecorderController mVideoRecorder;

    /**
     * Replaced by createCameraInfo; the camera and capture callbacks dereference it without a null
     * check, so they assume a camera info exists.
     */
    private CameraDeviceInfo mCameraDeviceInfo = null;

    /**
     * Replaced by createCameraInfo, so the sticky error flags reset only when a new camera info is
     * created.
     */
    private CameraErrorStatus mCameraErrorStatus = null;

    /**
     * Exists only between createCaptureSessionInfo and clearCaptureSessionInfo; onReady reads it.
     */
    private CaptureSessionInfo mCaptureSessionInfo = null;

    /**
     * Raised to true in onConfigured; other code reads it through needCheckRepeatingRequest and
     * may lower it through the setter.
     */
    private boolean mNeedCheckRepeatingRequest = false;

    private DeviceStateMachine mDeviceStateMachine;

    private DeviceStateMachine.IDeviceStateMachineLifeCycle mLifeCycleCallback;

    /**
     * Dump settings of Capture Request send to HAL.
     */
    private CaptureRequestDumper mCaptureRequestDumper;

    /**
     * Timeout handler for Surface deferred preparation.
     */
    private final Runnable mTimeoutEvfPreparedCallback = new Runnable() {
        @Override
        public void run() {
            // Runs only if startDeferredSurfaceTimeout's delay expires before
            // stopDeferredSurfaceTimeout removes it; the state machine then receives the
            // prepare-timeout event with a message and -1 as the code.
            mDeviceStateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_EVF_PREPARE_TIMEOUT,
                    "Timeout onEvfPrepared!!",
                    -1);
        }
    };

    /**
     * Listener for Recorder operation from client.
     */
    private final RecorderController.RecorderListener mRecorderListener
            = new RecorderController.RecorderListener() {

        /**
         * VideoSavingRequestBuilder that have saving information for
         * taken Video file.
         */
        private RequestFactory.VideoSavingRequestBuilder mVideoSavingRequestBuilder = null;

        /**
         * {@inheritDoc}
         */
        @Override
        public void setSavingRequestBuilder(RequestFactory.VideoSavingRequestBuilder builder) {
            if (CamLog.DEBUG) {
                CamLog.d("invoke");
            }
            // Overwrites any earlier builder; a null argument clears it, so onRecordFinished would
            // then pass null.
            mVideoSavingRequestBuilder = builder;
        }

        public RequestFactory.VideoSavingRequestBuilder getVideoSavingRequestBuilder() {
            // Returns null when setSavingRequestBuilder was never called on this listener.
            return mVideoSavingRequestBuilder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRecordProgress(long progressMillis) {
            // Progress skips the state machine and goes straight to the client callback.
            getCameraDeviceHandlerCallback().onRecordProgress(progressMillis);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRecordError(int what, int extra) {
            // On error the state machine first gets the same done event as a normal finish. The
            // recorder is then released and cleared, and only after that is the client told, so by
            // the time the error arrives getVideoRecorder already returns null.
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent
                    .EVENT_ON_VIDEO_RECORDING_DONE);

            releaseRecorder();

            getCameraDeviceHandlerCallback().onRecordError(what, extra);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRecordStopped(boolean isTooShort) {
            // Only moves the state machine. The client is not notified here and the recorder is
            // not released.
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent
                    .EVENT_ON_RECORDING_STOPPED);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRecordFinished(RecorderController.Result result) {
            // Passes along the builder that setSavingRequestBuilder last stored, or null if none
            // was handed over. Unlike onRecordError, the recorder is left in place here.
            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent
                    .EVENT_ON_VIDEO_RECORDING_DONE);

            getCameraDeviceHandlerCallback().onRecordFinished(result,
                    getVideoSavingRequestBuilder());
        }
    };

    /**
     * The device and UI handlers come from the caller. The status handler thread and the callback
     * executor are created here, and quitDeviceThread stops both of them and also quits the device
     * handler's looper.
     */
    public DeviceStateContext(
            Context applicationContext,
            CameraDeviceHandler.CameraDeviceHandlerInquirer deviceHandler,
            Handler deviceThreadHandler,
            Handler uiThreadHandler,
            DeviceStateMachine deviceStateMachine,
            DeviceStateMachine.IDeviceStateMachineLifeCycle lifeCycleCallback) {
        mApplicationContext = applicationContext;
        mCameraManager = (CameraManager) mApplicationContext.getSystemService(Context.CAMERA_SERVICE);

        mDeviceHandler = deviceHandler;
        mCaptureRequestHolder = mDeviceHandler.getCaptureRequestHolder();

        mDeviceThreadHandler = deviceThreadHandler;
        mUiThreadHandler = uiThreadHandler;
        mDeviceStateMachine = deviceStateMachine;
        mLifeCycleCallback = lifeCycleCallback;

        // Runs at background priority so camera status callbacks posted to this handler are
        // handled off the device and UI threads.
        HandlerThread cameraDeviceStatusHandlerThread = new HandlerThread("StatusCallback",
                Process.THREAD_PRIORITY_BACKGROUND);
        cameraDeviceStatusHandlerThread.start();
        mCameraDeviceStatusThreadHandler = new Handler(
                cameraDeviceStatusHandlerThread.getLooper());

        mCaptureSessionCallbackExecutor = ThreadUtil.buildExecutor(applicationContext,
                "CameraCaptureSessionCallback", Process.THREAD_PRIORITY_BACKGROUND);

        // The checker set, result holder, lock and the callbacks handed to checkers are all
        // created once and live as long as this context; only the checkers themselves come and go.
        mCaptureResultCheckerSet = new HashSet<CaptureResultCheckerBase>();
        mCaptureResultHolder = new CaptureResultHolder();
        mCaptureResultCheckerLock = new Object();
        mOnFaceDetectionCallback = new OnFaceDetectionCallback();
        mObjectTrackingCallback = new OnObjectTrackingCallback();
        mOnPoseRotationCallback = new OnPoseRotationCallback();
        mOnProperExposureGapChangedCallback = new OnProperExposureGapChangedCallback();
        mOnWbStatusResultChangedCallback = new OnWbStateChangedCallback();
        mOnZoomChangedCallBack = new OnZoomChangedCallbackImpl();
    }

    Context getApplicationContext() {
        return mApplicationContext;
    }

    CameraManager getCameraManager() {
        return mCameraManager;
    }

    CameraDeviceHandler.CameraDeviceHandlerInquirer getDeviceHandler() {
        return mDeviceHandler;
    }

    /**
     * Each forwarding callback in this class calls the stored callback without a null check, so it
     * must be set before any camera, recorder or checker callback can fire.
     */
    void setCallback(IDeviceStateMachineCallback callback) {
        mCameraDeviceHandlerCallback = callback;
    }

    public Handler getDeviceThreadHandler() {
        return mDeviceThreadHandler;
    }

    Handler getUiThreadHandler() {
        return mUiThreadHandler;
    }

    Handler getCameraDeviceStatusThreadHandler() {
        return mCameraDeviceStatusThreadHandler;
    }

    ExecutorService getCaptureSessionCallbackExecutor() {
        return mCaptureSessionCallbackExecutor;
    }

    /**
     * With quitSafely, messages that are already due still run but delayed ones are dropped, and
     * shutdown lets tasks already submitted to the executor finish while refusing new ones. Work
     * posted after this call does not run.
     */
    void quitDeviceThread() {
        mDeviceThreadHandler.getLooper().quitSafely();
        mCameraDeviceStatusThreadHandler.getLooper().quitSafely();
        mCaptureSessionCallbackExecutor.shutdown();
    }

    /**
     * Runs inline when already on the device looper thread, which avoids an extra hop for
     * device-thread callers. From any other thread the runnable is queued behind messages already
     * posted.
     */
    public void runOnDeviceThread(Runnable r) {
        if (mDeviceThreadHandler.getLooper().isCurrentThread()) {
            r.run();
        } else {
            mDeviceThreadHandler.post(r);
        }
    }

    void startDeferredSurfaceTimeout(int timeoutMSec) {
        CamLog.d("start timeout. Delay time[ms] : " + timeoutMSec);
        // Posting again without a stop leaves two pending posts of the same runnable;
        // stopDeferredSurfaceTimeout still removes both, since removeCallbacks drops every pending
        // post of it.
        mDeviceThreadHandler.postDelayed(mTimeoutEvfPreparedCallback, timeoutMSec);
    }

    public void setNeedCheckRepeatingRequest(boolean needCheckRepeatingRequest) {
        mNeedCheckRepeatingRequest = needCheckRepeatingRequest;
    }

    public boolean needCheckRepeatingRequest() {
        return mNeedCheckRepeatingRequest;
    }

    void stopDeferredSurfaceTimeout() {
        CamLog.d("stop timeout.");
        mDeviceThreadHandler.removeCallbacks(mTimeoutEvfPreparedCallback);
    }

    void createCameraInfo(CameraDeviceHandler.CameraSessionId sessionId,
            CameraInfo.CameraId cameraId) {
        // Starts a fresh camera record: new ids with no CameraDevice yet, cleared error flags and
        // empty preview and recording surface slots. The device itself is stored later in
        // onOpened.
        mCameraDeviceInfo = new CameraDeviceInfo(sessionId, cameraId);
        mCameraErrorStatus = new CameraErrorStatus();
        mSavingSurfaceInfo = new SurfaceInfo();
    }

    /**
     * Get camera information.
     * @return CameraDeviceInfo object
     */
    CameraDeviceInfo getCameraInfo() {
        return mCameraDeviceInfo;
    }

    /**
     * Get camera error status.
     * @return CameraErrorStatus object
     */
    CameraErrorStatus getCameraErrorStatus() {
        return mCameraErrorStatus;
    }

    void createCaptureSessionInfo() {
        mCaptureSessionInfo = new CaptureSessionInfo();
    }

    CaptureSessionInfo getCaptureSessionInfo() {
        return mCaptureSessionInfo;
    }

    void clearCaptureSessionInfo() {
        // A second call finds the field null and does nothing. The info's fields are cleared first
        // so that code still holding the old object also sees them emptied.
        if (mCaptureSessionInfo != null) {
            mCaptureSessionInfo.clearAll();
            mCaptureSessionInfo = null;
        }
    }

    SurfaceInfo getSurfaceInfo() {
        return mSavingSurfaceInfo;
    }

    void clearSurfaceInfo() {
        // After this, getSurfaceInfo returns null until createCameraInfo runs again.
        mSavingSurfaceInfo = null;
    }

    void createCaptureRequestDumper(CameraCaptureSession captureSession) {
        // The dumper is bound to the given session and uses the DIFF type chosen by
        // CAPTURE_REQUEST_DUMP_TYPE.
        mCaptureRequestDumper = new CaptureRequestDumper(CAPTURE_REQUEST_DUMP_TYPE,
                captureSession);
    }

    void updateCaptureRequestDumper(CaptureRequest captureRequest) {
        // Does nothing before createCaptureRequestDumper or after clearCaptureRequestDumper;
        // otherwise each update is followed at once by a dump.
        if (mCaptureRequestDumper != null) {
            mCaptureRequestDumper.update(captureRequest);
            mCaptureRequestDumper.dump();
        }
    }

    void clearCaptureRequestDumper() {
        mCaptureRequestDumper = null;
    }

    CaptureRequest createCaptureRequestHolder(int template, Surface... setSurfaces) {
        // Returns a CaptureRequest, not a holder, built by the current holder against the
        // CameraDevice stored in onOpened; before onOpened that device is null.
        return mCaptureRequestHolder.createCaptureRequest(getCameraInfo().getCameraDevice(),
                template, setSurfaces);
    }

    void validateParameter(CaptureRequestHolder holder) {
        // Validation runs only when the validator says it can. In debug builds a failure
        // propagates to the caller; otherwise it is logged and the method returns normally.
        try {
            if (CameraParameterValidator.canValidation()) {
                CameraParameterValidator.validate(
                        getCameraInfo().getCameraId().getCameraDeviceId(), holder);
            }
        } catch (RuntimeException e) {
            if (CamLog.DEBUG) {
                throw e;
            }
            CamLog.e("Fail to valid camera parameter. : " + e.getMessage());
        }
    }

    public CaptureRequestHolder getCaptureRequestHolder() {
        return mCaptureRequestHolder;
    }

    public void setCaptureRequestHolder(CaptureRequestHolder captureRequestHolder) {
        // Replaces the holder that createCaptureRequestHolder builds from and that
        // copyCaptureRequestHolder copies.
        mCaptureRequestHolder = captureRequestHolder;
    }

    CaptureRequestHolder copyCaptureRequestHolder() {
        // Returns whatever the holder's copy method produces; the stored holder stays in place.
        return mCaptureRequestHolder.copy();
    }

    boolean setProperExposureGapResultChecker() {
        // Like the other set methods: under the lock it returns false when a checker already
        // exists, otherwise it creates one bound to the device-thread handler and registers it.
        // This checker has no single remove method; only clearResultCheckersForCameraClose nulls
        // it, so the next onConfigured builds a new one.
        synchronized (mCaptureResultCheckerLock) {
            if (mProperExposureGapResultChecker != null) {
                return false;
            }
            mProperExposureGapResultChecker = new ProperExposureGapResultChecker(
                    getDeviceThreadHandler(), mOnProperExposureGapChangedCallback);
            mCaptureResultCheckerSet.add(mProperExposureGapResultChecker);
            return true;
        }
    }

    boolean setZoomChecker() {
        // Every zoom checker reports to the OnZoomChangedCallbackImpl created in the constructor.
        synchronized (mCaptureResultCheckerLock) {
            if (mZoomRatioChecker != null) {
                return false;
            }
            mZoomRatioChecker = new ZoomRatioChecker(getDeviceThreadHandler(),
                    mOnZoomChangedCallBack);
            mCaptureResultCheckerSet.add(mZoomRatioChecker);
            return true;
        }
    }

    boolean removeZoomChecker() {
        synchronized (mCaptureResultCheckerLock) {
            // Returns false when no zoom checker is registered; otherwise later results are no
            // longer checked for zoom.
            if (mZoomRatioChecker == null) {
                return false;
            }
            mCaptureResultCheckerSet.remove(mZoomRatioChecker);
            mZoomRatioChecker = null;
            return true;
        }
    }

    private FocusResultChecker mFocusResultChecker = null;

    boolean setFocusResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mFocusResultChecker != null) {
                return false;
            }
            // Each call builds a new OnFocusCallback, unlike most checkers, whose callbacks are
            // created once in the constructor.
            mFocusResultChecker = new FocusResultChecker(getDeviceThreadHandler(),
                    new OnFocusCallback());
            mCaptureResultCheckerSet.add(mFocusResultChecker);
            return true;
        }
    }

    boolean removeFocusResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mFocusResultChecker == null) {
                return false;
            }
            mCaptureResultCheckerSet.remove(mFocusResultChecker);
            mFocusResultChecker = null;
            return true;
        }
    }

    private HistogramChecker mHistogramResultChecker = null;

    boolean setHistogramResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mHistogramResultChecker != null) {
                return false;
            }
            // Requires createCameraInfo first, because the checker is given the camera id. If
            // clearResultCheckersForCameraClose later empties the set, the field remains and
            // onCaptureCompleted adds the checker back.
            mHistogramResultChecker = new HistogramChecker(
                    getDeviceThreadHandler(), new OnHistogramChangedCallback(),
                    getCameraInfo().getCameraId());
            mCaptureResultCheckerSet.add(mHistogramResultChecker);
            return true;
        }
    }

    boolean removeHistogramResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mHistogramResultChecker == null) {
                return false;
            }
            // Nulling the field here is what stops onCaptureCompleted from re-adding the histogram
            // checker.
            mCaptureResultCheckerSet.remove(mHistogramResultChecker);
            mHistogramResultChecker = null;
            return true;
        }
    }

    boolean setObjectTrackingResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            // Unlike the other set methods, an existing tracker is replaced rather than kept, and
            // the result is always true. Monitors are reentrant, so the nested remove works inside
            // this lock; it sends onObjectTrackingRunning(false) before the new checker is added,
            // and true follows once the lock is released.
            if (mObjectTrackingResultChecker != null) {
                if (CamLog.DEBUG) {
                    CamLog.d("Object tracking is already running.");
                }
                removeObjectTrackingResultChecker();
            }

            // This checker is bound to the UI-thread handler rather than the device thread.
            mObjectTrackingResultChecker = new ObjectTrackingResultChecker(
                    getUiThreadHandler(), mObjectTrackingCallback);
            mCaptureResultCheckerSet.add(mObjectTrackingResultChecker);
        }

        getCameraDeviceHandlerCallback().onObjectTrackingRunning(true);

        return true;
    }

    boolean removeObjectTrackingResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mObjectTrackingResultChecker == null) {
                return false;
            }
            mCaptureResultCheckerSet.remove(mObjectTrackingResultChecker);
            mObjectTrackingResultChecker = null;
        }

        // Reached only when a tracker was actually removed, and called after the lock is released.
        getCameraDeviceHandlerCallback().onObjectTrackingRunning(false);

        return true;
    }

    boolean setFaceDetectionResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mFaceDetectionResultChecker != null) {
                return false;
            }
            mFaceDetectionResultChecker = new FaceDetectionResultChecker(
                    getDeviceThreadHandler(), mOnFaceDetectionCallback, true);
            mCaptureResultCheckerSet.add(mFaceDetectionResultChecker);
        }

        // The started notification is sent outside the lock and only when a new checker was
        // registered; a duplicate call returns false without notifying.
        getCameraDeviceHandlerCallback().onFaceDetectionStarted();

        return true;
    }

    boolean removeFaceDetectionResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mFaceDetectionResultChecker == null) {
                return false;
            }
            mCaptureResultCheckerSet.remove(mFaceDetectionResultChecker);
            mFaceDetectionResultChecker = null;
        }

        // The stopped notification goes out only when a checker existed; a call with none
        // registered returns false and sends nothing.
        getCameraDeviceHandlerCallback().onFaceDetectionStopped();

        return true;
    }

    boolean setPoseRotationResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mPoseRotationResultChecker != null) {
                return false;
            }
            mPoseRotationResultChecker = new PoseRotationResultChecker(
                    getDeviceThreadHandler(), mOnPoseRotationCallback);
            mCaptureResultCheckerSet.add(mPoseRotationResultChecker);
            return true;
        }
    }

    /**
     * Nulling the field also makes OnPoseRotationCallback drop any notification still in flight,
     * and stops onCaptureCompleted from re-adding the checker.
     */
    boolean removePoseRotationResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mPoseRotationResultChecker == null) {
                return false;
            }
            mCaptureResultCheckerSet.remove(mPoseRotationResultChecker);
            mPoseRotationResultChecker = null;
            return true;
        }
    }

    boolean setCustomWbResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mWbResultChecker != null) {
                return false;
            }
            // Requires createCameraInfo first, because the checker is given the camera id.
            mWbResultChecker = new WbStatusChecker(
                    getDeviceThreadHandler(),
                    mOnWbStatusResultChangedCallback,
                    getCameraInfo().getCameraId());
            mCaptureResultCheckerSet.add(mWbResultChecker);
            if (CamLog.DEBUG) {
                CamLog.d("add wb status checker.");
            }
            return true;
        }
    }

    boolean removeCustomWbResultChecker() {
        synchronized (mCaptureResultCheckerLock) {
            if (mWbResultChecker == null) {
                return false;
            }
            mCaptureResultCheckerSet.remove(mWbResultChecker);
            if (CamLog.DEBUG) {
                CamLog.d("remove custom wb status checker.");
            }
            mWbResultChecker = null;
            return true;
        }
    }

    /**
     * Clear result checkers when the camera is closed.
     * Pose rotation and histogram checkers are kept and re-added on the next capture result.
     */
    void clearResultCheckersForCameraClose() {
        // The remove calls run first so that face detection and object tracking send their stopped
        // and not-running notifications to the client. The final clear also empties the set of
        // entries whose fields are kept, and the exposure gap field is nulled here because it has
        // no remove method.
        removeFaceDetectionResultChecker();

        removeObjectTrackingResultChecker();

        removeCustomWbResultChecker();

        removeZoomChecker();

        removeFocusResultChecker();

        synchronized (mCaptureResultCheckerLock) {
            mCaptureResultCheckerSet.clear();
            mProperExposureGapResultChecker = null;
        }
    }

    public CaptureResultHolder getCaptureResultHolder() {
        return mCaptureResultHolder;
    }

    void clearCaptureResultHolder() {
        // Clears the stored results so checkers start from an empty history on the next capture.
        mCaptureResultHolder.clear();
    }

    IDeviceStateMachineCallback getCameraDeviceHandlerCallback() {
        return mCameraDeviceHandlerCallback;
    }

    CameraStateCallback getCameraStateCallback() {
        return mCameraStateCallback;
    }

    ConfigStateCallback getConfigStateCallback() {
        return mConfigStateCallback;
    }

    CaptureSessionCallback getCaptureSessionCallback() {
        // Each call returns a new instance, so its one-shot flags start fresh; this form asks only
        // for the preview-started notification.
        return new CaptureSessionCallback(true);
    }

    CameraCaptureSession.CaptureCallback getCaptureSessionCallback(
            boolean isStartingCaptureOnPreviewStart,
            boolean isStartingCaptureOnRecordingStart) {
        // Example: (false, true) gives a callback that never calls onPreviewStarted, and on the
        // first started frame sends EVENT_ON_CAPTURE_STARTED and calls onCaptureStarted once.
        return new CaptureSessionCallback(
                isStartingCaptureOnPreviewStart,
                isStartingCaptureOnRecordingStart);
    }

    /**
     * StateCallback of CameraDevice.
     */
    class CameraStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            if (CamLog.DEBUG) {
                CamLog.d("invoked sessionId:" + mCameraDeviceInfo.getSessionId());
            }

            /**
             * Measure onOpened execution timing.
             */
            PerfLog.ON_OPENED.begin();

            // The device is stored before the opened event is sent, so state code reacting to that
            // event can build requests through getCameraInfo().getCameraDevice().
            mCameraDeviceInfo.device = camera;

            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onOpened [IN]");
            }
            mDeviceStateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAMERA_DEVICE_OPENED);

            PerfLog.ON_OPENED.end();

            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onOpened [OUT]");
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            CamLog.e("CameraStateCallback.onDisconnected() : SessionID = " +
                    mCameraDeviceInfo.getSessionId());

            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onDisconnected [IN]");
            }

            // Disconnection is flagged as eviction and reported straight to the client by session
            // id; no state-machine event is sent from here.
            mCameraErrorStatus.setCameraEvicted();

            getCameraDeviceHandlerCallback().onDisconnected(mCameraDeviceInfo.getSessionId());
            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onDisconnected [OUT]");
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onError [IN]");
            }

            String errorMessage = null;

            // The error code only picks the label in the message, and an unknown code is labelled
            // UNKNOWN. Every path then sets the error flag and sends EVENT_ERROR with the message
            // and the raw code.
            switch (error) {
                case CameraStateCallback.ERROR_CAMERA_IN_USE:
                    errorMessage = "onError is called. " +
                            "Error:" + error +
                            " (CameraStateCallback.ERROR_CAMERA_IN_USE). " +
                            "SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case CameraStateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    errorMessage = "onError is called. " +
                            "Error:" + error +
                            " (CameraStateCallback.ERROR_MAX_CAMERAS_IN_USE). " +
                            "SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case CameraStateCallback.ERROR_CAMERA_DISABLED:
                    errorMessage = "onError is called. " +
                            "Error:" + error +
                            " (CameraStateCallback.ERROR_CAMERA_DISABLED). " +
                            "SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case CameraStateCallback.ERROR_CAMERA_DEVICE:
                    errorMessage = "onError is called. " +
                            "Error:" + error +
                            " (CameraStateCallback.ERROR_CAMERA_DEVICE). " +
                            "SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                case CameraStateCallback.ERROR_CAMERA_SERVICE:
                    errorMessage = "onError is called. " +
                            "Error:" + error +
                            " (CameraStateCallback.ERROR_CAMERA_SERVICE). " +
                            "SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
                default:
                    errorMessage = "onError is called. " +
                            "Error:" + error +
                            " (UNKNOWN). " +
                            "SessionID = " + mCameraDeviceInfo.getSessionId();
                    break;
            }

            // The flag is set before the event, so a state that checks isErrorCaused while
            // handling EVENT_ERROR already sees it.
            mCameraErrorStatus.setCameraError();

            mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ERROR,
                    errorMessage, error);

            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onError [OUT]");
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            if (CamLog.DEBUG) {
                CamLog.d("invoked sessionId:" + mCameraDeviceInfo.getSessionId());
            }

            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onClosed [IN]");
            }

            // The lifecycle callback runs on the device thread, inline if the close arrives there
            // and posted otherwise. The session id is read when the runnable runs, so if
            // createCameraInfo replaced the info in between, the newer id is passed.
            runOnDeviceThread(new Runnable() {
                @Override
                public void run() {
                    mLifeCycleCallback.onInvalid(mCameraDeviceInfo.getSessionId());
                }
            });

            if (CamLog.DEBUG) {
                CamLog.d("CameraDevice#onClosed [OUT]");
            }
        }
    }

    class ConfigStateCallback extends CameraCaptureSession.StateCallback {
        private ConfigStateCallback() {}

        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onConfigured [IN]");
            }
            PerfLog.ON_CONFIGURED.begin();

            // Raised before the configured event, so state code reacting to the event already sees
            // the repeating-request check requested.
            setNeedCheckRepeatingRequest(true);

            mDeviceStateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAPTURE_SESSION_CONFIGURED,
                    session);

            // The exposure gap checker starts only when metered manual is supported for this
            // camera; a false return from the setter just means one is already registered.
            if (PlatformCapability.isMeteredManualSupported(getCameraInfo().getCameraId())) {
                boolean needStartMonitor = setProperExposureGapResultChecker();
                if (!needStartMonitor) {
                    if (CamLog.DEBUG) {
                        CamLog.d("ProperExposureGap monitor is already running.");
                    }
                }
            } else {
                if (CamLog.DEBUG) {
                    CamLog.d("metered manual isn't supported. proper exposure gap checker is not" +
                            " start.");
                }
            }

            PerfLog.ON_CONFIGURED.end();
            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onConfigured [OUT]");
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onConfigureFailed [IN]");
            }
            // Sends the same configured event as success, but with an array holding one null in
            // place of the session, so the state machine receives no session object on failure.
            Object[] objects = new Object[]{null};
            mDeviceStateMachine.sendEvent(
                    DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAPTURE_SESSION_CONFIGURED,
                    objects);
            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onConfigureFailed [OUT]");
            }
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onClosed [IN]");
            }

            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onClosed [OUT]");
            }
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onReady [IN]");
            }

            // The ready event is sent only while a session is stored in the session info; this
            // requires createCaptureSessionInfo to have run.
            if (getCaptureSessionInfo().captureSession != null) {
                mDeviceStateMachine.sendEvent(
                        DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_CAPTURE_SESSION_READY);
            }

            if (CamLog.DEBUG) {
                CamLog.d("CameraCaptureSession#onReady [OUT]");
            }
        }
    }

    public RecorderController.RecorderListener getRecorderListener() {
        return mRecorderListener;
    }

    /**
     * Pass the last requested VideoSavingRequestBuilder to the recorder listener.
     */
    public void setSavingRequestBuilder() {
        // Call this after setLastVideoSavingRequest; otherwise the listener keeps an earlier
        // builder or null, and onRecordFinished reports that one.
        mRecorderListener.setSavingRequestBuilder(mLastVideoSavingRequest);
    }

    /**
     * Store RecordController.
     *
     * @param recorder RecordController
     */
    public void setVideoRecorder(RecorderController recorder) {
        mVideoRecorder = recorder;
    }

    /**
     * Get Recorder.
     *
     * @return RecordController
     */
    public RecorderController getVideoRecorder() {
        return mVideoRecorder;
    }

    /**
     * Release Recorder.
     */
    public void releaseRecorder() {
        // Releases at most once; a second call finds the field null and does nothing.
        if (mVideoRecorder != null) {
            mVideoRecorder.release();
            mVideoRecorder = null;
        }
    }

    /**
     * Stores last requested VideoSavingRequestBuilder.
     *
     * @param builder VideoSavingRequestBuilder which has requested
     */
    public void setLastVideoSavingRequest(RequestFactory.VideoSavingRequestBuilder builder) {
        mLastVideoSavingRequest = builder;
    }

    /**
     * Returns last requested VideoSavingRequestBuilder.
     *
     * @return VideoSavingRequestBuilder which has requested
     */
    public RequestFactory.VideoSavingRequestBuilder getLastVideoSavingRequest() {
        return mLastVideoSavingRequest;
    }

    /**
     * CaptureCallback of CaptureSession.
     */
    class CaptureSessionCallback extends CameraCaptureSession.CaptureCallback {
        /**
         * Each flag is cleared on first use, so each notification fires at most once per instance.
         */
        private boolean mIsPreviewStartNotificationRequired;
        private boolean mIsRecordStartNotificationRequired;

        private CaptureSessionCallback(boolean notification) {
            this(notification, false);
        }

        private CaptureSessionCallback(boolean notificationOnPreviewStart,
                boolean notificationOnRecordingStart) {
            mIsPreviewStartNotificationRequired = notificationOnPreviewStart;
            mIsRecordStartNotificationRequired = notificationOnRecordingStart;
        }

        @Override
        public void onCaptureStarted(
                CameraCaptureSession session,
                CaptureRequest request,
                long timestamp,
                long frameNumber) {
            // Only the first started frame after creation sends the capture-started event and
            // client call; later frames see the flag cleared.
            if (mIsRecordStartNotificationRequired) {
                mIsRecordStartNotificationRequired = false;
                mDeviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent
                        .EVENT_ON_CAPTURE_STARTED);

                getCameraDeviceHandlerCallback().onCaptureStarted();
            }
        }

        @Override
        public void onCaptureCompleted(
                CameraCaptureSession session,
                CaptureRequest request,
                TotalCaptureResult result) {
            // The first completed result marks the preview as started for the current session id;
            // later results skip this.
            if (mIsPreviewStartNotificationRequired) {
                PerfLog.START_PREVIEW.transit();
                mIsPreviewStartNotificationRequired = false;
                getCameraDeviceHandlerCallback().onPreviewStarted(
                        mCameraDeviceInfo.getSessionId());
            }

            synchronized (mCaptureResultCheckerLock) {
                // Checkers whose entries were dropped from the set while their fields stayed set
                // are put back here, before the pass below, so they also see this result.
                if (mPoseRotationResultChecker != null
                    && !mCaptureResultCheckerSet.contains(mPoseRotationResultChecker)) {
                    mCaptureResultCheckerSet.add(mPoseRotationResultChecker);
                }

                if (mHistogramResultChecker != null
                    && !mCaptureResultCheckerSet.contains(mHistogramResultChecker)) {
                    mCaptureResultCheckerSet.add(mHistogramResultChecker);
                }
            }

            // The result is added before the checkers run, so each checker sees it as the latest
            // entry in the holder.
            mCaptureResultHolder.add(result);
            if (CamLog.VERBOSE && mCaptureResultHolder != null) {
                mCaptureResultHolder.dumpLatest();
            }

            synchronized (mCaptureResultCheckerLock) {
                // Checkers run one after another while holding the lock, so a set or remove call
                // on another thread waits until the whole pass finishes.
                for (CaptureResultCheckerBase checker : mCaptureResultCheckerSet) {
                    checker.check(mCaptureResultHolder);
                }
            }
        }

        @Override
        public void onCaptureFailed(
                CameraCaptureSession session,
                CaptureRequest request,
                CaptureFailure failure) {
            // Failures are only logged; no event or client call follows.
            if (CamLog.DEBUG) {
                CamLog.d("invoked sessionId:" +
                        mCameraDeviceInfo.getSessionId() +
                        " captureSession:" +
                        session.hashCode() +
                        " reason:" +
                        failure.getReason());
            }
        }
    }

    private class OnZoomRatioCallback implements CaptureResultNotifier.ZoomRatioCallback {
        @Override
        public void onZoomRatioChanged(float zoomRatio) {
            getCameraDeviceHandlerCallback().onZoomRatioChanged(zoomRatio);
        }
    }

    private class OnZoomChangedCallbackImpl implements CaptureResultNotifier.ZoomRatioCallback {
        @Override
        public void onZoomRatioChanged(float zoomRatio) {
            getCameraDeviceHandlerCallback().onZoomRatioChanged(zoomRatio);
        }
    }

    private class OnObjectTrackingCallback implements
            CaptureResultNotifier.ObjectTrackingCallback {
        @Override
        public void onObjectTracked(
                CaptureResultNotifier.ObjectTrackingResult objectTrackingInfo) {
            getCameraDeviceHandlerCallback().onObjectTracked(objectTrackingInfo);
        }
    }

    private class OnFaceDetectionCallback implements
            CaptureResultNotifier.FaceDetectionCallback {

        @Override
        public void onFaceDetection(CaptureResultNotifier.FaceDetectionResult faceInfo,
                boolean needUpdate, boolean usePtp, boolean needVignetting) {
            // Recording state comes from the stored recorder: false when none is stored, otherwise
            // its isRecording answer.
            boolean isRecording = mVideoRecorder != null
                    ? mVideoRecorder.isRecording() : false;
            getCameraDeviceHandlerCallback().onFaceDetected(faceInfo, needUpdate, usePtp,
                    isRecording, needVignetting);
        }
    }

    private class OnPoseRotationCallback implements
            CaptureResultNotifier.PoseRotationCallback {
        @Override
        public void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult result) {
            // A notification arriving after removePoseRotationResultChecker nulled the field is
            // dropped; the client call itself is made outside the lock.
            synchronized (mCaptureResultCheckerLock) {
                if (mPoseRotationResultChecker == null) {
                    if (CamLog.DEBUG) {
                        CamLog.d("poseRotation is stopped.");
                    }
                    return;
                }
            }
            getCameraDeviceHandlerCallback().onPoseRotationChanged(result);
        }
    }

    private class OnProperExposureGapChangedCallback implements
            CaptureResultNotifier.ProperExposureGapChangedCallback {
        @Override
        public void onProperExposureGapChanged(
                CaptureResultNotifier.ProperExposureGapResult result) {
            getCameraDeviceHandlerCallback().onProperExposureGapChanged(result);
        }
    }

    private class OnWbStateChangedCallback implements
            CaptureResultNotifier.WbStateChangedCallback {
        @Override
        public void onStatusChanged(CaptureResultNotifier.WbCustomStatusResult result) {
            getCameraDeviceHandlerCallback().onWbStatusChanged(result);
        }
    }

    private class OnFocusCallback implements CaptureResultNotifier.FocusCallback {
        @Override
        public void onFocusRangeChanged(CaptureResultNotifier.FocusRangeResult result) {
            getCameraDeviceHandlerCallback().onFocusRangeChanged(result);
        }
    }

    private class OnHistogramChangedCallback implements
            CaptureResultNotifier.HistogramResultCallback {
        @Override
        public void onHistogramChanged(CaptureResultNotifier.HistogramResult result) {
            getCameraDeviceHandlerCallback().onHistogramChanged(result);
        }
    }

    /**
     * The ids are fixed at construction; the device field is written directly by onOpened and
     * cleared through clearCameraDevice.
     */
    class CameraDeviceInfo {
        private CameraDeviceHandler.CameraSessionId sessionId;
        private CameraInfo.CameraId cameraId;
        private CameraDevice device = null;

        private CameraDeviceInfo(CameraDeviceHandler.CameraSessionId id,
                CameraInfo.CameraId camId) {
            sessionId = id;
            cameraId = camId;
        }

        CameraDeviceHandler.CameraSessionId getSessionId() {
            return sessionId;
        }

        CameraInfo.CameraId getCameraId() {
            return cameraId;
        }

        CameraDevice getCameraDevice() {
            return device;
        }

        void clearCameraDevice() {
            device = null;
        }
    }

    class SurfaceInfo {
        private Surface previewSurface = null;
        private Surface recordingSurface = null;

        Surface getPreviewSurface() {
            return previewSurface;
        }

        Surface getRecordingSurface() {
            return recordingSurface;
        }

        boolean setPreviewSurface(CameraDeviceHandler.CameraSessionId sessionId, Surface surface) {
            // A surface is accepted only when the notified session id has the same string form as
            // the current one. A null id, or an id left over from an earlier session, returns
            // false and leaves the slot unchanged.
            if (sessionId == null
                    || !sessionId.toString().equals(mCameraDeviceInfo.getSessionId().toString())) {
                if (CamLog.DEBUG) {
                    CamLog.d("failed set surface. current session ID=" +
                            mCameraDeviceInfo.getSessionId() +
                            ", notified session ID=" + sessionId);
                }
                return false;
            }

            previewSurface = surface;
            return true;
        }

        boolean setRecordingSurface(CameraDeviceHandler.CameraSessionId sessionId, Surface surface) {
            // Same session check as for the preview surface, so a recording surface from a
            // previous camera session is rejected.
            if (sessionId == null
                    || !sessionId.toString().equals(mCameraDeviceInfo.getSessionId().toString())) {
                if (CamLog.DEBUG) {
                    CamLog.d("failed set surface. current session ID=" +
                            mCameraDeviceInfo.getSessionId() +
                            ", notified session ID=" + sessionId);
                }
                return false;
            }

            recordingSurface = surface;
            return true;
        }
    }

    /**
     * Plain fields are set directly by state code; clearAll empties all three.
     */
    class CaptureSessionInfo {
        OutputConfiguration outputConfiguration = null;
        CameraCaptureSession captureSession = null;
        CameraCaptureSession pastCaptureSession = null;

        void createOutputConfiguration(Surface surface) {
            outputConfiguration = new OutputConfiguration(surface);
        }

        void createOutputConfiguration(Size size) {
            // Builds an OutputConfiguration from a size and the SurfaceHolder class instead of a
            // real surface, which camera2 treats as a deferred output whose surface is added
            // later.
            outputConfiguration = new OutputConfiguration(size, SurfaceHolder.class);
        }

        void clearAll() {
            outputConfiguration = null;
            pastCaptureSession = null;
            captureSession = null;
        }
    }

    /**
     * The flags are sticky: nothing here clears them, so the only reset is the new object that
     * createCameraInfo creates. Access is synchronized because camera callbacks set the flags
     * while other code reads them.
     */
    class CameraErrorStatus {
        private boolean mIsCameraEvicted = false;
        private boolean mIsCameraError = false;
        private boolean mIsOtherError = false;

        synchronized void setCameraEvicted() {
            mIsCameraEvicted = true;
        }

        synchronized void setCameraError() {
            mIsCameraError = true;
        }

        synchronized void setOtherError() {
            mIsOtherError = true;
        }

        /**
         * Logs all three flags, then reports true if any one of them is set.
         */
        synchronized boolean isErrorCaused() {
            CamLog.i("Error caused by evicted:" + mIsCameraEvicted + " deviceError:" +
                    mIsCameraError + " otherError:" + mIsOtherError);

            return mIsCameraEvicted || mIsCameraError || mIsOtherError;
        }
    }
}
