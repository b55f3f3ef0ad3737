/*
 * Runs one camera session at a time for video capture. Callers change a CameraParameters object
 * kept for each session, and commit turns it into camera2 and vendor capture-request keys in a
 * shared CaptureRequestHolder, then sends events to that session's DeviceStateMachine. Sessions
 * are CameraSessionId objects, mapped in a static table to CameraSessionInfo, which holds the
 * parameters, the requested and performed open/close status, and the error flags. The expected
 * order is preloadCamera or prepareCamera, then openCamera, then setters followed by commit, and
 * closeCamera last. Setters that affect the preview queue a PreviewSessionRequest, so the next
 * commit asks the machine to rebuild the capture session instead of only updating the repeating
 * request; state-machine results return through DeviceStateMachineCallbackImpl and are mostly
 * posted to the caller's Handler.
 */
package com.velnenor.cinemapro.device;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;

import com.sonyericsson.cameracommon.device.CommonPlatformDependencyResolver;
import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.sonyericsson.cameracommon.storage.Storage;
import com.sonyericsson.cameracommon.utility.LayoutOrientationResolver;
import com.sonyericsson.cameracommon.utility.PositionConverter;
import com.velnenor.camera.device.SomcCaptureRequestKeys;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.parameters.AwbLock;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.FocusMode;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.Iris;
import com.velnenor.cinemapro.configuration.parameters.Iso;
import com.velnenor.cinemapro.configuration.parameters.Look;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.PeakingColor;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.device.state.IDeviceStateMachineCallback;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.recorder.utility.Accessor;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the current session id and the map of state machines. Most public setters only change the
 * current session's stored parameters and reach the device later, through commit() or one of the
 * few setters that commit themselves.
 */
public class CameraDeviceHandler {

    /**
     * Longest time in milliseconds that closeCamera(true) blocks while waiting for onInvalid to
     * report the session gone. After 5000 ms the wait ends without any error being raised.
     */
    private final static long TIMEOUT_WAIT_FOR_CAMERA_CLOSED = 5000;

    /**
     * Shared by every handler instance and guarded by synchronizing on the map itself. Keys match
     * by identity, since CameraSessionId does not override equals or hashCode. An entry is removed
     * in onClosing, onError or an open error, which is how later calls learn that the session is
     * gone.
     */
    private static final Map<CameraSessionId, CameraSessionInfo> sCameraSessionInfoMap = new ArrayMap<>();

    private Context mApplicationContext;
    /**
     * Receives the general notifications; unregisterCallback clears only this slot.
     */
    private CameraDeviceHandlerCallback mCallback;
    /**
     * Receives picture and recording notifications. registerCallback sets it along with mCallback,
     * but unregisterCallback leaves it in place.
     */
    private CameraDeviceHandlerCallback mCallbackForCaptureRequest;
    /**
     * Every posted notification runs on this handler; while it is null, nothing is posted and no
     * callback is delivered.
     */
    private Handler mExternalNotificationHandler;
    /**
     * After a disconnect or a non-open error, closeCamera() is posted here, so the close runs
     * later on the UI thread rather than inside the state-machine callback that reported the
     * problem.
     */
    private Handler mUiThreadHandler = CinemaProApplication.getUiThreadHandler();
    /**
     * Latest exposure gap reported by the machine; closeCamera resets it to null before closing.
     */
    private CaptureResultNotifier.ProperExposureGapResult mLastProperExposureGapResult;

    /**
     * Profile handed to the machine with the open, create-session, start-recording and
     * update-request events; only updateRecordingProfile replaces it.
     */
    private RecordingProfile mProfile;

    private DeviceStateMachineManager mDeviceStateMachineManager;
    private DeviceStateMachineSet mDeviceStateMachineSet;
    /**
     * One holder that every apply step writes into. The machines read it through the inquirer and
     * through updateCaptureRequestHolder. Keys persist across commits, so a key skipped by a
     * guarded apply step keeps its earlier value.
     */
    private CaptureRequestHolder mCaptureRequestHolder = new CaptureRequestHolder();

    /**
     * Non-null only while closeCamera(true) is waiting: it pairs the closing session id with a
     * one-count latch that onInvalid can release early.
     */
    private Pair<CameraSessionId, CountDownLatch> mCloseCameraLatchSet = null;

    /**
     * Both flags are written only by DeviceStateMachineCallbackImpl; stopObjectTracking and
     * stopFaceDetection check them before sending their stop events.
     */
    private boolean mIsObjectTrackingRunning = false;
    private boolean mIsFaceDetectionRunning = false;

    /**
     * One-shot listeners: onPreviewStarted calls each one and then clears the set, all while
     * holding mOnPreviewStartedListenerLock.
     */
    private final Set<OnPreviewStartedListener> mOnPreviewStartedListenerSet = new HashSet<>();
    private final Object mOnPreviewStartedListenerLock = new Object();

    /**
     * Created in onOpening and released in onClosed, so sounds exist only while a session is
     * opening or open.
     */
    private CameraActionSound mCameraActionSound;

    /**
     * Last progress in milliseconds from onRecordProgress; stopRecording returns it, and nothing
     * in this class resets it between recordings.
     */
    private long mRecordingTime = 0;
    /**
     * Set by requestStartRecording and cleared by stopRecording or a posted record error. applyFps
     * passes it to FpsUtil, so the fps range and frame duration can differ while recording.
     */
    private Boolean mIsRecording = false;

    /**
     * Pending preview restart. While it is non-null, commit() takes the session-rebuild path;
     * createPreviewSession consumes it and sets it back to null.
     */
    private PreviewSessionRequest mPreviewRequest;

    /**
     * Takes thumbnails from the preview surface for requestCapture; initialized in the constructor
     * and released by release().
     */
    private SurfaceCapture mSurfaceCapture = new SurfaceCapture();

    /**
     * Set once by enableFpsLimitation, so repeated calls do nothing until disableFpsLimitation
     * clears it.
     */
    private boolean mIsFpsLimitationEnabled = false;

    /**
     * Given to the state machines through CameraDeviceHandlerInquirer.isIgnoreCameraError.
     */
    private boolean mActivityIsInForeground = true;
    /**
     * While true, every closeCamera call waits for the close to finish, whatever sync value the
     * caller passed.
     */
    private boolean mIsInShutdownNow = false;

    /**
     * Current session. Nearly every method looks up its parameters and its state machine through
     * this id, and DeviceStateMachineSet.get() reads it too.
     */
    private CameraSessionId mCameraSessionId = null;

    public CameraDeviceHandler(Context context) {
        mApplicationContext = context;
        // The manager receives an inquirer and a lifecycle callback bound to this instance, so
        // machines it creates read parameters and the request holder from here and report invalid
        // sessions back.
        mDeviceStateMachineManager = new DeviceStateMachineManager(mApplicationContext, new CameraDeviceHandlerInquirer(), new DeviceStateMachineLifeCycleCallback());
        mDeviceStateMachineSet = new DeviceStateMachineSet();

        // The surface capture is ready before setPreviewSurface can hand it a surface.
        mSurfaceCapture.initialize();
    }

    private Context getApplicationContext() {
        return mApplicationContext;
    }

    public void stopAudioRecording() {
        // Sends the event only to the current session's machine; without one the call does
        // nothing.
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_AUDIO_RECORDING);
        }
    }

    public void playSound(int msg) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked type:" + msg);
        }
        // Only two codes play a sound: 1 plays the shutter click with ignorePreference false, and
        // 2 plays the recording-start sound with ignorePreference true. requestCapture passes 1,
        // and any other value is ignored.
        switch (msg) {
            case 1:
                playCameraActionSound(CameraActionSound.Type.SHUTTER_CLICK, false);
                break;
            case 2:
                playCameraActionSound(CameraActionSound.Type.START_VIDEO_RECORDING, true);
                break;
            default:
                break;
        }
    }

    private boolean isCameraAvailable() {
        // True only when a current id exists, its entry is still in the shared map, and no close
        // has been requested. A session marked CAMERA_CLOSING counts as unavailable even before
        // onClosing removes its entry.
        if (mCameraSessionId != null) {
            CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(mCameraSessionId);
            if (info != null && !info.isCloseCameraTaskRequested()) {
                return true;
            }
        }
        return false;
    }

    private void playCameraActionSound(CameraActionSound.Type type, boolean ignorePreference) {
        // Does nothing before onOpening has created the sounds or after onClosed has released
        // them.
        if (mCameraActionSound != null && type != null) {
            mCameraActionSound.play(type, ignorePreference);
        }
    }

    /**
     * Called from DeviceStateMachineCallbackImpl.onPreviewStarted while the listener lock is held;
     * each registration fires at most once.
     */
    public interface OnPreviewStartedListener {
        void onPreviewStarted(CameraSessionId cameraSessionId);
    }

    /**
     * Add listener for preview started event.
     * All listener will be released at next preview started.
     *
     * @param listener listener for preview started event
     */
    public void setOnPreviewStartedListener(OnPreviewStartedListener listener) {
        synchronized (mOnPreviewStartedListenerLock) {
            // The set ignores duplicates, so adding the same listener twice still yields a single
            // call.
            mOnPreviewStartedListenerSet.add(listener);
        }
    }

    /**
     * Remove listener for preview started event.
     */
    public void removeOnPreviewStartedListener() {
        synchronized (mOnPreviewStartedListenerLock) {
            // Drops every registered listener, not just one.
            mOnPreviewStartedListenerSet.clear();
        }
    }

    public void release() {
        // Releases only the surface capture; sessions and sounds are handled by closeCamera and
        // the close callbacks.
        mSurfaceCapture.release();
    }

    /**
     * Passed to onCameraOtherErrorDetected. Only ERROR_ON_CAMERA_OPEN tears the session down on
     * the spot; every other code posts a regular closeCamera to the UI thread.
     */
    public enum ErrorCode {
        ERROR_ON_CAMERA_OPEN,
        ERROR_ON_CAMERA_ERROR,
        ERROR_ON_CAMERA_DISCONNECTION,
        ERROR_ON_CAPTURE_FAILED,
        ERROR_ON_CONFIGURE_FAILED
    }

    /**
     *
     * Preload camera device. If a camera session is already available, it is reused.
     *
     * @param cameraId Initial open camera id.
     * @return Camera session id.
     */
    public synchronized CameraSessionId preloadCamera(CameraInfo.CameraId cameraId) {
        // A reused session keeps its id and camera even when cameraId names a different camera.
        if (isCameraAvailable()) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is already preloaded.");
            }
            return mCameraSessionId;
        }
        // Makes a fresh id and parameters for cameraId; an older closing session's entry stays in
        // the shared map until its close callbacks remove it.
        createSessionId(cameraId);
        if (CamLog.DEBUG) {
            CamLog.d("invoked cameraId:" + cameraId);
        }
        return mCameraSessionId;
    }

    /**
     * Registers a new CameraSessionId in the shared map, with new CameraParameters for cameraId,
     * and makes it current. Ids come from a counter shared by the whole process, so the first id
     * created prints as 1.
     */
    private void createSessionId(CameraInfo.CameraId cameraId) {
        mCameraSessionId = new CameraSessionId();
        CameraSessionInfo cameraSessionInfo = new CameraSessionInfo(cameraId);
        CameraSessionInfo.addOpenCloseStatusInfo(mCameraSessionId, cameraSessionInfo);
    }

    /**
     *
     * Prepare camera session for specified camera id
     *
     * @param cameraId Specify camera id to prepare
     * @return true on success, false when camera is disabled by device policy.
     */
    public synchronized boolean prepareCamera(CameraInfo.CameraId cameraId) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked cameraId:" + cameraId);
        }

        // The validator check list is loaded even when the camera turns out to be disabled.
        CameraParameterValidator.loadCheckList(getApplicationContext());

        // The policy check comes before any session work, so a disabled camera leaves the current
        // session untouched and the call returns false.
        if (isCameraDisabled()) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is disabled, so this request was refused.");
            }
            return false;
        }

        // An available session is kept, even one for another camera; only a missing or closing
        // session is replaced.
        if (!isCameraAvailable()) {
            createSessionId(cameraId);
        }
        // Request defaults follow cameraId on every successful call, whether or not a new session
        // was created.
        mCaptureRequestHolder.setDefault(cameraId);
        return true;
    }

    /**
     *
     * Open camera of current session
     */
    public synchronized CameraSessionId openCamera() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked cameraId:" + getCameraId());
        }

        // Needs preloadCamera or prepareCamera first, because the lookup must find the current
        // session's entry. CAMERA_OPENING is recorded before the machine exists.
        CameraSessionInfo.getOpenCloseStatusInfo(mCameraSessionId).setRequested(OpenCloseRequestStatus.CAMERA_OPENING);
        DeviceStateMachine deviceStateMachine = mDeviceStateMachineManager.createDeviceStateMachine(mCameraSessionId, getCameraId(), new DeviceStateMachineCallbackImpl());
        // put throws IllegalStateException if this session already has a machine, so each id can
        // be opened only once. A reopen needs a new id, which prepareCamera or preloadCamera
        // creates once the old session is closing.
        mDeviceStateMachineSet.put(mCameraSessionId, deviceStateMachine);

        CameraParameters parameters = getParameters(mCameraSessionId);

        // The request takes the video HDR choice from the parameters as they are now.
        PreviewSessionRequest sessionRequest = createSessionRequest(mCameraSessionId, parameters);
        RecordingProfile recordingProfile = mProfile;
        // Without a machine or parameters no open event is sent, yet the id is still returned.
        if (deviceStateMachine != null && parameters != null) {
            boolean forPreview = true;
            // High-speed fps opens with forPreview false and any other fps with true. For example,
            // if FpsUtil counts 120 fps as high speed, a 120 fps setting opens with false.
            if (FpsUtil.INSTANCE.isHighSpeedFps(parameters.getCaptureFps())) {
                forPreview = false;
            }
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_OPEN_CAMERA, sessionRequest, recordingProfile, forPreview);
        }


        return mCameraSessionId;
    }

    private CameraParameters getParameters(CameraSessionId cameraSessionId) {
        // Returns null once the session's entry has been removed from the shared map.
        CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(cameraSessionId);
        if (info != null) {
            return info.getParameters();
        }
        return null;
    }

    public CameraInfo getCameraInfo() {
        // Null once the current session's entry is gone, for example after onClosing.
        CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(mCameraSessionId);
        if (info == null) {
            return null;
        }
        return info.getCameraInfo();
    }

    public CaptureResultNotifier.ProperExposureGapResult getLastProperExposureGapResult() {
        return mLastProperExposureGapResult;
    }

    public void closeCamera(boolean sync) {
        // A session whose entry is already gone is treated as closed, and the call returns without
        // touching the machine.
        if (CameraSessionInfo.getOpenCloseStatusInfo(mCameraSessionId) == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }
        mLastProperExposureGapResult = null;

        // During shutdown the close is always synchronous, whatever the caller asked.
        sync |= mIsInShutdownNow;
        if (CamLog.DEBUG) {
            CamLog.d("invoked sync:" + sync);
        }

        CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(mCameraSessionId);
        if (info != null) {
            // Recording CAMERA_CLOSING first makes isCameraAvailable false and makes
            // applyParameters skip this session from here on.
            info.setRequested(OpenCloseRequestStatus.CAMERA_CLOSING);

            if (sync) {
                // The latch must exist before the close event goes out, because onInvalid may
                // count it down on another thread as soon as the machine finishes.
                mCloseCameraLatchSet = new Pair<>(mCameraSessionId, new CountDownLatch(1));
            }
            if (mDeviceStateMachineSet.get() != null) {
                mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_CLOSE_CAMERA, false);
            }

            if (sync) {
                try {
                    // Blocks the caller for up to TIMEOUT_WAIT_FOR_CAMERA_CLOSED. await returns
                    // early when onInvalid counts down for this session id; a timeout is not
                    // reported.
                    mCloseCameraLatchSet.second.await(TIMEOUT_WAIT_FOR_CAMERA_CLOSED, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    CamLog.e("Failed to await onClosed.", e);
                } finally {
                    // Counting down an already released latch has no effect. Clearing the pair
                    // stops onInvalid from matching it.
                    mCloseCameraLatchSet.second.countDown();
                    mCloseCameraLatchSet = null;
                }
            }
        }
    }

    public void closeCamera() {
        // Asynchronous close used by the posted recovery paths. It does nothing when the current
        // session has no machine, whereas closeCamera(false) checks only for the session entry.
        if (mDeviceStateMachineSet.get() != null) {
            CamLog.d("invoke");
            closeCamera(false);
        }
    }

    private void createCameraActionSound() {
        // Loads all five sound types once; later calls keep the existing instance.
        if (mCameraActionSound == null) {
            mCameraActionSound = new CameraActionSound(mApplicationContext);
            mCameraActionSound.load(CameraActionSound.Type.SHUTTER_CLICK);
            mCameraActionSound.load(CameraActionSound.Type.START_VIDEO_RECORDING);
            mCameraActionSound.load(CameraActionSound.Type.STOP_VIDEO_RECORDING);
            mCameraActionSound.load(CameraActionSound.Type.SHUTTER_CLICK_FIRST_HALF);
            mCameraActionSound.load(CameraActionSound.Type.SHUTTER_CLICK_SECOND_HALF);
        }
    }

    private void releaseCameraActionSound() {
        if (mCameraActionSound != null) {
            // Nulling the field means playCameraActionSound and the recording accessor both see no
            // sound after close.
            mCameraActionSound.release();
            mCameraActionSound = null;
        }

    }

    public boolean isCameraDisabled() {
        DevicePolicyManager dpm = (DevicePolicyManager)
                mApplicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Passing null asks about every active device admin, so any admin that disables the camera
        // makes this true.
        boolean result = dpm.getCameraDisabled(null);
        if (result) {
            CamLog.i("Use of Camera is prohibited by device policy.");
        }
        return result;
    }

    /**
     *
     * Set frame limitation to low fps.
     *
     */
    public void enableFpsLimitation() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        // Applies the still-preview fps range once and commits at once; repeated calls wait until
        // disableFpsLimitation resets the flag.
        if (mIsFpsLimitationEnabled == false) {
            mIsFpsLimitationEnabled = true;
            List fpsList = PlatformCapability.getSupportedPreviewFpsRange(parameters.getCameraId());
            // If the platform reports no fps ranges, the flag is still set but nothing is changed
            // or committed.
            if (fpsList != null) {
                // FpsProvider picks the range from the supported list; setPreviewFpsRange reads
                // index 0 as the minimum and index 1 as the maximum.
                int[] fpsRange = FpsProvider.getFpsRangeForStillPreview(fpsList);
                setPreviewFpsRange(fpsRange);
                commitParameters(mCameraSessionId);
            }
        }
    }

    /**
     *
     * Releases frame limitation.
     *
     */
    public void disableFpsLimitation() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }
        // Only the flag is cleared; the fps range stored in the parameters stays until another
        // call sets it.
        mIsFpsLimitationEnabled = false;
    }

    public CameraInfo.CameraId getCameraId() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters != null) {
            return parameters.getCameraId();
        }
        return null;
    }

    public Rect getPreviewRect(CameraInfo.CameraId cameraId, Rect targetRect) {
        // Same computation as getVideoPreviewSize, with targetRect taken as the video size.
        return getVideoPreviewSize(cameraId, targetRect);
    }

    public void registerCallback(CameraDeviceHandlerCallback callback, Handler handler) {
        // Both callback slots get the same object, and the handler sets the thread for every
        // posted notification.
        this.mCallback = callback;
        mCallbackForCaptureRequest = callback;
        mExternalNotificationHandler = handler;
    }

    public void unregisterCallback() {
        // mCallbackForCaptureRequest and the handler stay set, so picture and recording
        // notifications keep arriving.
        this.mCallback = null;
    }

    public void setPreviewSurface(Surface surface) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked surface:" + surface);
        }
        // The machine receives the surface together with the session id. SurfaceCapture gets it
        // even when no machine exists, so thumbnails can still use it.
        DeviceStateMachine deviceStateMachine = mDeviceStateMachineSet.get();
        if (deviceStateMachine != null) {
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_EVF_PREPARED, mCameraSessionId, surface);
        }
        mSurfaceCapture.setSurface(surface);
    }

    /**
     * Stops preview.
     *
     * @param data data passed with the stop preview event.
     */
    private void stopPreview(final Object data) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }
        // data travels unchanged with the stop event; the public overload passes null.
        DeviceStateMachine deviceStateMachine = mDeviceStateMachineSet.get();
        if (deviceStateMachine != null) {
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_PREVIEW, data);
        }
    }

    /**
     * The view of this handler that state machines use: parameters by session id, the foreground
     * flag, and the shared request holder itself rather than a copy.
     */
    public class CameraDeviceHandlerInquirer {
        public CameraParameters getParameters(CameraSessionId cameraSessionId) {
            return CameraDeviceHandler.this.getParameters(cameraSessionId);
        }

        public boolean isIgnoreCameraError() {
            // The answer is exactly the flag set by setActivityForeground.
            return mActivityIsInForeground;
        }

        public CaptureRequestHolder getCaptureRequestHolder() {
            return mCaptureRequestHolder;
        }
    }

    /**
     * Stops preview.
     */
    public void stopPreview() {
        // Stop with no extra data.
        stopPreview(null);
    }

    /**
     *
     * Set focus rect and commit parameters.
     *
     * @param focusRect focus rect
     */
    public void setFocusPositionAndCommit(Rect focusRect) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        // A camera reporting fewer than one focus area rejects the request, and nothing is stored
        // or committed.
        if (PlatformCapability.getMaxNumFocusAreas(getCameraId()) < 1) {
            if (CamLog.DEBUG) {
                CamLog.d("Focus position change is not supported, so this request is refused.");
            }
            return;
        }

        // focusRect is in view coordinates; PositionConverter maps it to active-array coordinates,
        // which applyFocusMode later shrinks to a point or a square around its center.
        Rect activeFocusRect = new Rect((PositionConverter.getInstance().convertFromViewToActiveArray(focusRect)));
        parameters.setFocusArea("user");

        if (CamLog.DEBUG) {
            CamLog.d("invoked:" + focusRect.toShortString() + " -> " + activeFocusRect.toShortString());
        }
        List<Rect> rectList = new ArrayList<>();
        rectList.add(activeFocusRect);
        // One user rectangle replaces any earlier list.
        parameters.setFocusRectangles(rectList);

        // The commit comes before the focus-start event, so by the time the event is sent the
        // repeating request already carries the new AF region.
        commitParameters(mCameraSessionId);

        // An explicit focus start is sent only in 'auto' focus mode.
        if (TextUtils.equals(parameters.getFocusMode(), "auto")) {
            if (mDeviceStateMachineSet.get() != null) {
                mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_FOCUS);
            }
        }
    }

    /**
     *
     * Reset focus mode and focus area to default and commit parameters.
     *
     */
    public void resetFocusModeAndCommit() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (PlatformCapability.getMaxNumFocusAreas(getCameraId()) < 1) {
            if (CamLog.DEBUG) {
                CamLog.d("Focus position change is not supported, so this request is refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked current-focus-mode:" + parameters.getFocusMode());
        }

        // Manual focus keeps its mode and distance; any other mode returns to the platform's
        // default video focus mode.
        if (!"manual".equals(parameters.getFocusMode())) {
            parameters.setFocusMode(PlatformDependencyResolver.getDefaultFocusModeForVideo(parameters, getCameraId()));
        }

        // A center area with no rectangles undoes what setFocusPositionAndCommit set.
        parameters.setFocusArea("center");
        parameters.setFocusRectangles(null);

        // Here the focus-stop event goes out before the commit, the reverse of
        // setFocusPositionAndCommit.
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_FOCUS);
        }
        commitParameters(mCameraSessionId);
    }

    public void startPoseRotationMonitoring() {
        // Rotation results come back through onPoseRotationChanged together with the session's
        // camera id.
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_POSE_ROTATION_START);
        }
    }

    public void stopPoseRotationMonitoring() {
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_POSE_ROTATION_STOP);
        }
    }

    public void prepareRecording(RequestFactory.VideoSavingRequestBuilder builder,
                                 RecordingProfile profile,
                                 Storage.StorageWriteNotifier notifier) {
        // The accessor reads the field each time it is asked, so the machine always sees the
        // current sound object, including null after onClosed, instead of one captured now.
        Accessor<CameraActionSound> accessor = new Accessor<CameraActionSound>() {
            @Override
            public CameraActionSound get() {
                return mCameraActionSound;
            }
        };

        if (mDeviceStateMachineSet.get() != null) {
            // Arguments reach the machine in this order: builder, a fixed true, profile, notifier,
            // then the sound accessor.
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_PREPARE_RECORDING, builder, true, profile, notifier, accessor);
        }
        CameraParameters parameters = getParameters(mCameraSessionId);
        // Orientation goes into the holder after the event is sent; it reaches the device with a
        // later request update.
        if (parameters != null) {
            setOrientation(parameters);
        }
    }

    public void updateRecordingProfile(RecordingProfile profile) {
        // Only a profile that compare() finds different replaces mProfile; an equal profile keeps
        // the old instance.
        if (needToUpdateSurface(profile)) {
            mProfile = profile;
        }
    }

    private boolean needToUpdateSurface(RecordingProfile profile) {
        // The first profile is always accepted.
        if (mProfile == null) {
            CamLog.e("RecordingProfile is initialized");
            return true;
        }
        if (mProfile.compare(profile)) {
            return false;
        }
        CamLog.d("RecordingProfile is updated");
        return true;
    }

    public void requestStartRecording() {
        if (mDeviceStateMachineSet.get() != null) {
            // mIsRecording is raised only when the event was actually sent; applyFps reads it on
            // the next apply.
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_RECORDING, mProfile);
            mIsRecording = true;
        }
    }

    public boolean isIntelligentActiveEnabled() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            CamLog.d("CameraParameters is null, CameraSessionId:" + mCameraSessionId);
            return false;
        }
        // True only when the stored mode string is exactly 'intelligent_active', the value
        // getVideoStabilizerDeviceValue picks first.
        if (parameters.getVideoStabilizationMode().equals("intelligent_active")) {
            return true;
        }
        return false;
    }

    public Optional<Long> stopRecording(boolean successToCreateThumbnail) {
        boolean isStabilizerRunning = false;
        // The stop event reports intelligent stabilization as running only when the thumbnail
        // succeeded and that mode is stored; otherwise it reports false.
        if (successToCreateThumbnail && getParameters(mCameraSessionId) != null && isIntelligentActiveEnabled()) {
                isStabilizerRunning = true;
        }

        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_RECORDING, isStabilizerRunning);
            mIsRecording = false;
        }

        // Always present. It holds the value from the last onRecordProgress, or 0 if no progress
        // has arrived since construction.
        return Optional.of(mRecordingTime);
    }

    public void requestCapture(int captureCount, CaptureSavingRequestHolder holder) {
        final CameraParameters parameters = getParameters(mCameraSessionId);
        // Returns silently when there is no session; otherwise the shutter sound plays before the
        // thumbnail is taken.
        if (parameters == null) {
            return;
        }

        // play shutter sound
        playSound(1);

        // The thumbnail is sized from the stored preview size and comes back through
        // CaptureResultCallbackImpl to mCallbackForCaptureRequest.
        mSurfaceCapture.createThumbnail(captureCount, parameters.getPreviewSize(), new CaptureResultCallbackImpl(this, holder));
    }

    /**
     * Static class holding an explicit handler reference. It copies the caller's holder when
     * constructed, so later changes by the caller do not reach the holder that is delivered.
     */
    private static class CaptureResultCallbackImpl implements SurfaceCapture.ResultCallback {
        private CaptureSavingRequestHolder mHolder = new CaptureSavingRequestHolder();
        private CameraDeviceHandler mCameraDeviceHandler;

        CaptureResultCallbackImpl(CameraDeviceHandler cameraDeviceHandler, CaptureSavingRequestHolder holder) {
            mCameraDeviceHandler = cameraDeviceHandler;
            mHolder.copy(holder);
        }

        @Override
        public void onPreviewThumbnailCreated(Bitmap thumbnail) {
            if (mCameraDeviceHandler != null) {
                mCameraDeviceHandler.onPreviewThumbnailCreated(thumbnail, mHolder);
            }
        }
    }

    /**
     *
     * Set rotation to CameraParameter and CaptureRequest.
     *
     */
    public void setOrientation(int rotation) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        // Besides having parameters, the session must not be closing.
        if (!isCameraAvailable()) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not ready yet, so this request was refused.");
            }
            return;
        }

        // Rotation goes into the parameters and straight into JPEG_ORIENTATION. The update event
        // then resends the holder without a full applyParameters pass.
        parameters.setRotation(rotation);
        setOrientation(parameters);
        updateRepeatingRequest();
    }

    /**
     *
     * Set power saving to camera parameter
     *
     */
    public void setLowPower() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }
        // Committed at once, unlike most setters.
        parameters.setPowerMode("low");
        commitParameters(mCameraSessionId);
    }

    /**
     *
     * Set ultra power saving to camera parameter
     *
     */
    public void setUltraLowPower() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }
        // Same path as setLowPower, with 'ultra-low' as the mode.
        parameters.setPowerMode("ultra-low");
        commitParameters(mCameraSessionId);
    }

    /**
     *
     * Set FocusMode to CameraParameter.
     *
     * @param focusMode value to be set to CameraParameter
     */
    public void setFocusMode(FocusMode focusMode) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + focusMode);
        }

        // The enum's video value is stored; nothing is committed here.
        parameters.setFocusMode(focusMode.getValueForVideo());

        // Without focus support the mode is stored, but the area and rectangle stay as they were.
        if (!PlatformCapability.isFocusSupported(parameters.getCameraId())) {
            CamLog.d("Camera focus isn't supported. FocusArea is not set.");
            return;
        }

        resetFocusAreaAndRect(focusMode);

    }

    /**
     *
     * Reset FocusArea and FocusRect to CameraParameter.
     *
     * FocusRect is set empty rect.
     *
     * @param focusMode value to be set FocusArea to CameraParameter
     */
    public void resetFocusAreaAndRect(FocusMode focusMode) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + focusMode);
        }

        // A null mode keeps the current focus area and only clears the rectangle.
        if (focusMode != null) {
            parameters.setFocusArea(focusMode.getFocusArea());
        }

        // An empty rect lets setFocusRect choose between a center point and no rectangle at all.
        setFocusRect(new Rect());
    }

    /**
     *
     * Set FocusRect to CameraParameter.
     *
     * FocusArea is set USER if specified rect is not empty.
     *
     * @param rect value to be set FocusRect to CameraParameter
     */
    private void setFocusRect(Rect rect) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (PlatformCapability.getMaxNumFocusAreas(getCameraId()) < 1) {
            if (CamLog.DEBUG) {
                CamLog.d("Focus area change is not supported, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked rect:" + rect);
        }

        // An empty input with a 'user' area becomes a 1x1 rect at the active-array center; for
        // example, an array of 0,0-4000,3000 gives 2000,1500-2001,1501. With any other area the
        // rect stays empty, and applyFocusMode then meters the whole active array.
        if (rect.isEmpty()) {
            if (parameters.getFocusArea().equals("user")) {
                Rect fullRect = PlatformCapability.getActiveArraySize(getCameraId());
                int focusX = fullRect.centerX();
                int focusY = fullRect.centerY();
                rect.set(focusX, focusY, focusX + 1, focusY + 1);
            } else {
                rect = new Rect();
            }
        } else {
            // Any non-empty rect switches the area to 'user'.
            parameters.setFocusArea("user");
        }

        List<Rect> focusRectList = new ArrayList<>();
        focusRectList.add(rect);
        parameters.setFocusRectangles(focusRectList);
    }

    /**
     *
     * Set ISO value to CameraParameter.
     *
     * Set AE mode 'auto' if the ISO is AUTO or Shutter-speed is AUTO. Otherwise, set AE mode 'off' if supported.
     *
     * @param isoValue value to be set to CameraParameter
     * @param fps fps used to calculate the auto shutter speed
     */
    public void setIso(Iso isoValue, float fps) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + isoValue + " shutter-speed:" + parameters.getShutterSpeed());
        }

        // The ISO is stored first; then the AE mode is chosen, and auto ISO or auto shutter both
        // keep AE 'auto'.
        parameters.setIso(isoValue.getIsoValue());

        if (isoValue == Iso.ISO_AUTO) {
            parameters.setAeMode("auto");
        } else if (ShutterSpeed.AUTO.getShutterSpeedInNanos(fps) == parameters.getShutterSpeed()) {
            parameters.setAeMode("auto");
        } else {
            // Manual ISO together with a manual shutter turns AE 'off' only if the platform lists
            // 'off'; otherwise AE stays 'auto'.
            if (PlatformCapability.getSupportedAeModes(parameters.getCameraId()).contains("off")) {
                parameters.setAeMode("off");
            } else {
                parameters.setAeMode("auto");
            }
        }
    }

    /**
     *
     * Set preview-size to CameraPrameter and notify to PositionConverter.
     *
     */
    private void setPreviewSize(Rect previewSize) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + previewSize);
        }

        // A preview restart is queued before the size is stored; the size reaches the device at
        // the next commit.
        triggerRestartPreview(mCameraSessionId, false);
        parameters.setPreviewSize(previewSize);

        // PositionConverter gets the size in layout orientation, so later view-to-sensor mapping
        // in setFocusPositionAndCommit uses the new preview.
        Rect setRect =
                LayoutOrientationResolver.getInstance().getRectAccordingToLayoutOrientation(
                        previewSize);
        PositionConverter.getInstance().setPreviewSize(setRect.width(), setRect.height());
    }

    /**
     *
     * Set VideoStabilization to CameraParameter.
     *
     */
    public void setVideoStabilizer(VideoStabilizer videoStabilizer) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        // Both modes come from the same setting; electronic stabilization can be off while optical
        // is on, see getVideoStabilizationMode.
        String videoStabilizationMode = getVideoStabilizationMode(parameters, videoStabilizer);
        String opticalStabilizationMode = getOpticalStabilizationMode(parameters, videoStabilizer);

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + videoStabilizer
                    + " videoStabilizationMode:" + videoStabilizationMode
                    + " opticalStabilizationMode:" + opticalStabilizationMode);
        }

        // Each mode is written only when it changes.
        if (!videoStabilizationMode.equals(parameters.getVideoStabilizationMode())) {
            parameters.setVideoStabilizationMode(videoStabilizationMode);
        }
        if (!opticalStabilizationMode.equals(parameters.getOpticalStabilizationMode())) {
            parameters.setOpticalStabilizationMode(opticalStabilizationMode);
        }
    }

    public void setMfHdrMode(MfHdrMode mfHdrMode) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + mfHdrMode);
        }

        // The request becomes OFF when the platform does not support multi-frame HDR for the
        // current size, fps and hybrid zoom.
        MfHdrMode mfHdrModeForDevice = getMfHdrMode(parameters, mfHdrMode);
        // A restart is queued only on an actual change.
        if (mfHdrModeForDevice != parameters.getMfHdrMode()) {
            parameters.setMfHdrMode(mfHdrModeForDevice);
            triggerRestartPreview(mCameraSessionId, false);
        }
    }

    /**
     *
     * Set preview size of video.
     *
     * @param cameraId cameraId
     * @param videoSize videoSize
     */
    public void setPreviewSizeForVideo(CameraInfo.CameraId cameraId, VideoSize videoSize) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked cameraId:" + cameraId + " video-size:" + videoSize);
        }

        // A null here means no supported preview size was found, and the call throws
        // IllegalArgumentException.
        Rect previewSize = getVideoPreviewSize(cameraId, videoSize.getVideoRect());
        if (previewSize == null) {
            throw new IllegalArgumentException();
        }

        setPreviewSize(previewSize);
    }

    /**
     *
     * Set preview fps range on camera parameters object
     *
     * @param fpsRange an integer array contains MIN and MAX fps range. ex) min: fpsRange[0] max: fpsRange[1]
     */
    private void setPreviewFpsRange(int[] fpsRange) {
        // Index 0 is the minimum and index 1 the maximum; an empty array is only logged.
        if (fpsRange.length > 0) {
            CameraParameters parameters = getParameters(mCameraSessionId);
            if (parameters == null) {
                if (CamLog.DEBUG) {
                    CamLog.d("This session has been closed, so this request was refused.");
                }
                return;
            }

            if (CamLog.DEBUG) {
                CamLog.d("invoked min:" + fpsRange[0] + " max:" + fpsRange[1]);
            }

            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        } else {
            CamLog.e("Ilegal fps range is specified.");
        }
    }

    /**
     *
     * Set fps to CameraParameter.
     *
     * @param fpsValue value to be set to parameters
     */
    public void setCaptureFps(CaptureFps fpsValue) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }
        // Fixed fps: the minimum and maximum both take the integer fps. For example, an integer
        // value of 30 gives the range 30..30.
        setPreviewFpsRange(new int[]{fpsValue.getCaptureFpsIntValue(), fpsValue.getCaptureFpsIntValue()});

        // Frame duration comes from the exact fps value, which can differ from the integer used
        // for the range.
        parameters.setFrameDuration(FpsUtil.INSTANCE.getFrameDuration(fpsValue.getFpsValue()));
        parameters.setCaptureFps(fpsValue.getCaptureFpsIntValue());

        // An fps change always forces a new capture session at the next commit.
        triggerRestartPreview(mCameraSessionId, true);
    }

    /**
     *
     * Change focal length to CameraParameter.
     *
     * @param value focal length
     */
    public void setFocalLength(Float value) {
        if (value == null) {
            return;
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        // Without a session the value is dropped; the debug log records the value that was
        // refused.
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("invoked focalLength:" + value);
            }
            return;
        }

        parameters.setFocalLength(value);
    }

    /**
     *
     * Set video-size to CameraParameter and update preview size.
     *
     * @param videoSize indicates video-size on video file.
     */
    public void setVideoSize(VideoSize videoSize) {
        if (videoSize == null) {
            CamLog.e("Illegal video size is specified.");
            return;
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + videoSize + " prev:" + parameters.getVideoSize());
        }

        // The video size is stored and the preview size recomputed, which also queues a preview
        // restart and can throw when no preview size fits.
        parameters.setVideoSize(videoSize);
        setPreviewSizeForVideo(parameters.getCameraId(), videoSize);
    }

    /**
     *
     * Set custom green magenta to CameraParameter.
     *
     * @param value custom green magenta value
     */
    public void setCustomGm(float value) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked CustomGm value:" + value);
        }

        // Stored only; for custom white balance, applyAwbColorCompensation subtracts it from gm.
        parameters.setAwbColorCompensationCustomGm(value);
    }

    /**
     *
     * Set White balance temperature to CameraParameter.
     *
     * @param value White balance temperature value
     */
    public void setWhiteBalanceTemperature(float value) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("invoked Temperature value:" + value);
        }
        parameters.setWbTemperature(value);

    }

    /**
     *
     * Set WhiteBalance to CameraParameter.
     *
     * @param whiteBalanceMode WhiteBalance value to set parameters
     * @param ab blue-amber parameter.
     * @param gm green-magenta parameter.
     */
    public void setWhiteBalance(WhiteBalance whiteBalanceMode, float ab, float gm) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked WB value:" + whiteBalanceMode + " AB Value:" + ab + " GM Value:" + gm);
        }

        // Mode and both compensation axes are stored together and sent at the next commit.
        parameters.setWhiteBalance(whiteBalanceMode.getValue());
        parameters.setAwbColorCompensationAb(ab);
        parameters.setAwbColorCompensationGm(gm);
    }

    public void setAwbLock(AwbLock value) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }
        // The lock state is stored for the next commit. The lock event is sent only when locking,
        // while the lock status is updated in both directions.
        parameters.setAwbLock(value.getBooleanValue());
        if (value.getBooleanValue()) {
            ResearchUtil.getInstance().sendAwbLockEvent();
        }
        ResearchUtil.getInstance().updateAwbLockStatus(value.getBooleanValue());
    }

    /**
     * Set AE mode and AE region mode
     *
     * @param isSpotAe spot ae is enable / disable
     */
    public void setSpotAe(boolean isSpotAe) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }
        // Spot AE turns AE 'auto' with 'spot' regions; turning it off sets AE 'off' with 'multi'
        // regions. Committed at once.
        parameters.setAeMode(isSpotAe ? "auto" : "off");
        parameters.setAeRegionMode(isSpotAe ? "spot" : "multi");
        commitParameters(mCameraSessionId);
    }

    public void setIris(Iris iris) {
        if (iris == null) {
            return;
        }
        CameraParameters parameters = getParameters(mCameraSessionId);
        if  (parameters == null) {
            CamLog.d("This session has been closed, so this request was refused.");
            return;
        }
        // The aperture value depends on the current session's camera id.
        parameters.setAperture(iris.getApertureValue(parameters.getCameraId()));
    }

    /**
     *
     * Notify the position of the selected face to driver.
     *
     * @param faceX x position of the selected face
     * @param faceY y position of the selected face
     */
    public void setSelectedFacePosition(int faceX, int faceY) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked x:" + faceX + " y:" + faceY);
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        // Raw face coordinates go to the machine only when face detection is available; this needs
        // a machine for the current session.
        if (PlatformCapability.isFaceDetectionAvailable(parameters.getCameraId())) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_CHANGE_SELECTED_FACE, faceX, faceY);
        } else {
            CamLog.i("Face detection is not available.");
        }
    }

    /**
     *
     * Set zoom ratio to CameraParameter.
     *
     * @param zoomRatio value to be set to CameraParameter
     */
    public void setZoomRatio(Float zoomRatio) {
        if (zoomRatio == null) {
            return;
        }
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            CamLog.d("This session has been closed, so this request was refused.");
            return;
        }
        parameters.setZoomRatio(zoomRatio);
        // Stored for the next commit; the same ratio is also passed to ResearchUtil.
        ResearchUtil.getInstance().setZoomRatio(zoomRatio);
    }

    public void commit() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }
        // Public entry that pushes every stored change for the current session to the device.
        commit(mCameraSessionId);
    }

    /**
     *
     * Commit changed parameters to API2.
     *
     */
    private boolean commit(CameraSessionId cameraSessionId) {
        boolean isPreviewTriggerFired = false;
        // With a restart pending, the path goes through applyParameters and, if the parameters
        // need a new session, createPreviewSession. Without one, commitParameters applies and
        // sends an update only when needApply reports changes.
        if (mPreviewRequest != null) {
            boolean triggerFired = applyParameters(cameraSessionId);
            // The holder reaches the machine before any create-session event, so a new session
            // starts with the keys just applied.
            updateCaptureRequestHolder();
            // If no new session is needed, the holder is still updated but no update-request event
            // is sent here, and mPreviewRequest stays pending for the next commit.
            if (triggerFired) {
                // Refreshes the pending request's HDR flag from the current parameters before the
                // request is consumed.
                triggerRestartPreview(cameraSessionId, false);
                boolean cameraSessionCreating= createPreviewSession(cameraSessionId);
                if (cameraSessionCreating) {
                    CamLog.d("commit: preview trigger was fired.");
                    isPreviewTriggerFired = true;
                }
            }
        } else {
            commitParameters(cameraSessionId);
        }
        // True only when a create-session event was actually queued.
        return isPreviewTriggerFired;
    }

    private void updateCaptureRequestHolder() {
        // Hands the shared holder to the current machine, if there is one.
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().updateCaptureRequestHolder(mCaptureRequestHolder);
        }
    }

    private void triggerRestartPreview(CameraSessionId cameraSessionId, boolean needForcePreviewRestart) {
        // Creates the pending request once and refreshes its HDR flag on every call. With
        // needForcePreviewRestart the parameters are marked so that applyParameters reports a new
        // session; without it, a session is rebuilt only if the parameters already ask for one.
        CamLog.d("triggerRestartPreview()");
        CameraParameters parameters = getParameters(cameraSessionId);
        if (parameters == null) {
            return;
        }
        if (needForcePreviewRestart) {
            parameters.forceRequestCreatePreviewSession();
        }
        if (mPreviewRequest == null) {
            mPreviewRequest = createSessionRequest(cameraSessionId, parameters);
        }
        mPreviewRequest.needVideoHdr(parameters.getVideoHdr() == VideoHdr.HDR_ON);
    }

    private PreviewSessionRequest createSessionRequest(CameraSessionId cameraSessionId, CameraParameters parameters) {
        // Null parameters give a null request; openCamera only builds one and does not send it
        // when parameters are missing.
        if (parameters == null) {
            return null;
        }

        PreviewSessionRequest request = new PreviewSessionRequest(cameraSessionId);
        request.needVideoHdr(parameters.getVideoHdr() == VideoHdr.HDR_ON);
        return request;
    }

    private synchronized void commitParameters(CameraSessionId cameraSessionId) {
        CameraParameters parameters = getParameters(cameraSessionId);

        if (parameters == null) {
            CamLog.w("Cannot get Parameters.");
            return;
        }

        // Nothing happens unless the parameters have changes that are not yet applied.
        if (!parameters.needApply()) {
            CamLog.d("Parameters already applied.");
            return;
        }

        // The guards check the current session rather than the argument. A removed entry or a
        // missing machine drops the commit and leaves the changes unapplied for a later try.
        if (mCameraSessionId != null) {
            if (CameraSessionInfo.getOpenCloseStatusInfo(mCameraSessionId) == null) {
                // If session has been removed by close camera, not update parameters.
                if (CamLog.DEBUG) {
                    CamLog.d("Camera was already closed");
                }

                return;
            } else if (mDeviceStateMachineSet.get() == null) {
                // If DeviceSateMachine has been removed or not created yet,
                // not update parameters.
                if (CamLog.DEBUG) {
                    CamLog.d("DeviceSateMachine was already closed, or not opened yet.");
                }
                return;
            }
        }

        applyParameters(cameraSessionId);
        updateCaptureRequestHolder();
        // applied() runs in finally, so even if sending the update throws, the parameters count as
        // applied and the next commit does not resend them.
        try {
            updateRepeatingRequest();
        } finally {
            parameters.applied();
        }
    }

    private boolean createPreviewSession(CameraSessionId cameraSessionId) {
        // Sends the pending request with the profile, clears it, and tells the parameters the
        // request is done. Returns true whenever a request was pending, even if no machine
        // received the event.
        if (mPreviewRequest != null) {
            if (mDeviceStateMachineSet.get() != null) {
                mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_CREATE_SESSION, mPreviewRequest, mProfile);
            }
            mPreviewRequest = null;

            CameraParameters parameters = getParameters(cameraSessionId);
            if (parameters != null) {
                parameters.createPreviewSessionRequestDone();
            }
            return true;
        } else {
            return false;
        }
    }

    private void updateRepeatingRequest() {
        // Asks the machine to rebuild its repeating request from the holder with the current
        // profile.
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_UPDATE_REQUEST, mProfile);
        }
    }

    /**
     * Copies every stored parameter into the shared holder. Returns false without touching the
     * holder when the session is gone or closing, or has no parameters; otherwise true only when
     * the parameters ask for a new capture session.
     */
    private boolean applyParameters(CameraSessionId cameraSessionId) {
        boolean isPreviewTriggerFired = false;
        CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(cameraSessionId);
        if (info == null || info.isCloseCameraTaskRequested()) {
            return isPreviewTriggerFired;
        }

        CameraParameters parameters = info.getParameters();
        if (parameters == null) {
            CamLog.d("Parameters not ready.");
            return isPreviewTriggerFired;
        }

        // Several steps set CONTROL_MODE to AUTO, so that key ends as AUTO. Steps guarded by a
        // capability return early and leave their keys as an earlier commit left them.
        applyFocusMode(parameters);
        applyHybridZoom(parameters);

        applyIso(parameters);
        applyShutterSpeed(parameters);
        applyAeMode(parameters);
        applyAeRegionMode(parameters);
        applyExposureTimeLimit(parameters);

        applyWhiteBalance(parameters);
        applyAwbLock(parameters);
        applyAwbColorCompensation(parameters);

        applyFps(parameters);
        applyFocalLength(parameters);

        applyLook(parameters);
        applyPowerSaveMode(parameters);
        applyZoom(parameters);
        applySavingRequest(parameters);
        applyUseCase(parameters);
        applyVagueControlMode(parameters);
        applyVideoStabilizationMode(parameters);
        applyOpticalStabilization(parameters);
        applyHistogramMode(parameters);
        applyAperture(parameters);
        applyMfHdrMode(parameters);
        applyDistortionCorrection(parameters);
        applyVideoSensitivitySmoothingMode(parameters);
        applyPeakingMode(parameters);

        if (parameters.needCreatePreviewSession()) {
            isPreviewTriggerFired = true;
        }

        return isPreviewTriggerFired;
    }

    private void applyAwbColorCompensation(CameraParameters parameters) {
        // For custom white balance the stored custom gm is subtracted from gm before sending; for
        // example, gm 2.0 with custom gm 0.5 sends 1.5.
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        float ab = parameters.getAwbColorCompensationAb();
        float gm = parameters.getAwbColorCompensationGm();

        if (CameraParameterConverter.AwbMode.isWhiteBalanceCustomParameter(parameters.getWhiteBalance())) {
            gm = gm - parameters.getAwbColorCompensationCustomGm();
        }

        // A float pair is sent when the platform accepts floats. Otherwise each supported axis is
        // sent on its own as an int truncated toward zero, so 1.5 becomes 1 and -1.5 becomes -1.
        if (PlatformCapability.isAwbAbGmCompensationFloatSupported(parameters.getCameraId())) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_GM, new float[]{ab, gm});
        } else {
            if (PlatformCapability.isAwbAbCompensationSupported(parameters.getCameraId())) {
                mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB, (int) ab);
            }
            if (PlatformCapability.isAwbGmCompensationSupported(parameters.getCameraId())) {
                mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM, (int) gm);
            }
        }
    }

    private void applyAeMode(CameraParameters parameters) {
        // Any converted value other than OFF maps to ON in the framework key, while the vendor key
        // gets the converted value itself.
        int aeMode = CameraParameterConverter.AeMode.getApi2Value(parameters.getAeMode());
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        if (aeMode == CameraMetadata.CONTROL_AE_MODE_OFF) {
            mCaptureRequestHolder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        } else {
            mCaptureRequestHolder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        }

        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AE_MODE, aeMode);
    }

    private void applyAeRegionMode(CameraParameters parameters) {
        int aeMode = CameraParameterConverter.AeRegionMode.getApi2Value(parameters.getAeRegionMode());
        // A converted value of 2 is sent as it is; any other value, including an unknown mode, is
        // sent as 3.
        if (aeMode == 2) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AE_REGION_MODE, 2);
        } else {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AE_REGION_MODE, 3);
        }
    }

    private void applyZoom(CameraParameters parameters) {
        float zoom = parameters.getZoomRatio();
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
    }

    private void applyPowerSaveMode(CameraParameters parameters) {
        Integer value = CameraParameterConverter.PowerSaveMode.getApi2Value(parameters.getPowerMode());
        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_POWER_SAVE_MODE, value);
    }

    private void applyExposureTimeLimit(CameraParameters parameters) {
        // The stored exposure-time limit goes to the vendor key without conversion.
        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_EXPOSURE_TIME_LIMIT,
                parameters.getExposureTimeLimit());
    }

    private void applyFocusMode(CameraParameters parameters) {
        Integer afMode = CameraParameterConverter.FocusMode.getApi2Value(parameters.getFocusMode());

        Integer afRegionMode = CameraParameterConverter.FocusArea.getApi2Value(parameters.getFocusArea());
        List<Rect> areas = parameters.getFocusRectangles();

        // One MeteringRectangle of weight 1 for each stored rectangle; the size of the list sets
        // the array length.
        int numberOfRectangles = areas.size();
        MeteringRectangle[] tmpRectangles = new MeteringRectangle[numberOfRectangles];
        if (CamLog.VERBOSE) {
            CamLog.v("setFocusRectangles() : rectangles = " + areas);
        }

        for (int i = 0; i < numberOfRectangles; i++) {

            Rect meteringRect = areas.get(i);
            if (CamLog.VERBOSE) {
                CamLog.v("setFocusRectangles() : area.rect = " + meteringRect);
            }

            // An empty rect meters the whole active array.
            if (meteringRect.isEmpty()) {
                tmpRectangles[i] = new MeteringRectangle(PlatformCapability.getActiveArraySize(parameters.getCameraId()), 1);
            } else if ("auto".equals(parameters.getFocusMode())) {
                // AF area is a single point at the center of the rect.
                Rect tmpRect = new Rect(areas.get(i).centerX(), areas.get(i).centerY(), areas.get(i).centerX() + 1, areas.get(i).centerY() + 1);
                tmpRectangles[i] = new MeteringRectangle(tmpRect, 1);
            } else {
                // AF area size is 1/12 of the video width on each side of the center.
                int rangeOfOneAreaSize = parameters.getVideoSize().getVideoRect().right / 6 / 2;
                Rect tmpRect = new Rect(areas.get(i).centerX() - rangeOfOneAreaSize, areas.get(i).centerY() - rangeOfOneAreaSize,
                        areas.get(i).centerX() + rangeOfOneAreaSize, areas.get(i).centerY() + rangeOfOneAreaSize);
                tmpRectangles[i] = new MeteringRectangle(tmpRect, 1);
            }

            if (CamLog.VERBOSE) {
                CamLog.v("setFocusRectangles() : rectangle = " + tmpRectangles[i].toString());
            }

        }

        mCaptureRequestHolder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        // The stored focus distance goes out in every focus mode, not only manual.
        mCaptureRequestHolder.set(CaptureRequest.LENS_FOCUS_DISTANCE, parameters.getFocusRange());
        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AF_REGION_MODE, afRegionMode);
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_AF_REGIONS, tmpRectangles);
    }

    private void applyIso(CameraParameters parameters) {
        int iso = parameters.getIso();
        // A non-positive ISO is replaced by the lowest value of the supported range, looked up
        // with hybrid zoom on or off. For example, a range of 50..3200 sends 50.
        if (iso <= 0) {
            Range<Integer> range = PlatformCapability.getSupportedIsoRange(parameters.getCameraId(), "auto".equals(parameters.getHybridZoom()));
            iso = range.getLower();
        }
        mCaptureRequestHolder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
    }

    private void applyHistogramMode(CameraParameters parameters) {
        if (!PlatformCapability.isHistogramSupported(parameters.getCameraId())) {
            return;
        }

        Integer api2Value = CameraParameterConverter.Histogram.getApi2Value(parameters.getHistogram());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_HISTOGRAM_MODE, api2Value);
        }
    }

    private void applyAperture(CameraParameters parameters) {
        mCaptureRequestHolder.set(CaptureRequest.LENS_APERTURE, parameters.getAperture());
    }

    private void applyMfHdrMode(CameraParameters parameters) {
        if (!PlatformCapability.isMultiFrameHdrModeSupported(parameters.getCameraId())) {
            return;
        }

        Integer api2Value = CameraParameterConverter.VideoMfHdrMode.getApi2Value(parameters.getMfHdrMode().getValue());
        mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_VIDEO_MULTI_FRAME_HDR_MODE, api2Value);
    }

    private void applyVideoSensitivitySmoothingMode(CameraParameters parameters) {
        if (!PlatformCapability.isVideoSensitivitySmoothingModeSupported(parameters.getCameraId())) {
            return;
        }
        // Smoothing is forced to 'on' in the parameters on every apply, whatever value was stored
        // before.
        parameters.setVideoSensitivitySmoothingMode("on");
        Integer api2Value = CameraParameterConverter.SensitivitySmoothingMode.getApi2Value(parameters.getVideoSensitivitySmoothingMode());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_VIDEO_SENSITIVITY_SMOOTHING_MODE, api2Value);
        }
    }

    private void applyPeakingMode(CameraParameters parameters) {
        if (!PlatformCapability.isPeakingSupported(parameters.getCameraId())) {
            return;
        }

        // The mode combines peaking on/off with its color, and the level is fixed at 1 whenever a
        // mode is sent.
        Integer api2Value = CameraParameterConverter.PeakingMode.getApi2Value(parameters.getPeaking(), parameters.getPeakingColor());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_PEAKING_MODE, api2Value);
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_PEAKING_LEVEL, 1);
        }
    }

    private void applyHybridZoom(CameraParameters parameters) {
        if (!PlatformCapability.isHybridZoomSupported(parameters.getCameraId())) {
            return;
        }

        Integer api2Value = CameraParameterConverter.HybridZoomMode.getApi2Value(parameters.getHybridZoom());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_HYBRID_ZOOM_MODE, api2Value);
        }
    }

    Rect getVideoPreviewSize(CameraInfo.CameraId cameraId, Rect videoSize) {
        // The optimal preview is chosen against the fixed 2520x1080 video rect rather than the
        // camera's reported active array.
        Rect fullActiveArraySize = new Rect(0, 0, VideoSize._2520_1080.getVideoRect().width(), VideoSize._2520_1080.getVideoRect().height());
        return CommonPlatformDependencyResolver.getOptimalVideoPreviewRect(videoSize,
                fullActiveArraySize,
                PlatformCapability.getSupportedPreviewSizes(cameraId));
    }

    /**
     *
     * Apply FPS to CaptureRequest.
     *
     */
    private void applyFps(CameraParameters parameters) {
        // Both the fps range and the frame duration are converted with the recording flag, so a
        // commit after recording starts or stops can change them.
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                FpsUtil.INSTANCE.getConvertedFpsRange(
                        parameters.getPreviewFpsRange(),
                        parameters.getCameraId(),
                        parameters.getVideoSize(),
                        mIsRecording));
        mCaptureRequestHolder.set(CaptureRequest.SENSOR_FRAME_DURATION,
                FpsUtil.INSTANCE.getConvertedFrameDuration(
                        parameters.getFrameDuration(),
                        mIsRecording));
    }

    /**
     *
     * Apply focal length to CaptureRequest.
     *
     */
    private void applyFocalLength(CameraParameters parameters) {
        // The vendor key wins when both are supported; with neither, no focal length is sent.
        if (PlatformCapability.isSonyFocalLengthSupported(parameters.getCameraId())) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_LENS_FOCAL_LENGTH, parameters.getFocalLength());
        } else if (PlatformCapability.isAndroidFocalLengthSupported(parameters.getCameraId())) {
            mCaptureRequestHolder.set(CaptureRequest.LENS_FOCAL_LENGTH, parameters.getFocalLength());
        }
    }

    /**
     *
     * Apply white balance to CaptureRequest.
     *
     */
    private void applyWhiteBalance(CameraParameters parameters) {
        String whiteBalance = parameters.getWhiteBalance();
        // Custom white balance keeps framework AWB on AUTO, while vendor mode 1 applies the stored
        // ratio.
        if (CameraParameterConverter.AwbMode.isWhiteBalanceCustomParameter(whiteBalance)) {
            mCaptureRequestHolder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_MODE, 1);
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_COLOR_CORRECTION_WB_RATIO, parameters.getWhiteBalanceRatio());
        } else if (CameraParameterConverter.AwbMode.isWhiteBalanceTemperatureParameter(whiteBalance)) {
            // Temperature mode without platform support returns before setting any key, leaving
            // the earlier white-balance keys in the holder.
            if (!PlatformCapability.isWbTemperatureSupported(parameters.getCameraId())) {
                return;
            }
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_MODE, 2);
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE, parameters.getWbTemperature());
        } else {
            // Preset modes use vendor mode 0 and the converted framework AWB mode.
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_MODE, 0);
            mCaptureRequestHolder.set(CaptureRequest.CONTROL_AWB_MODE, CameraParameterConverter.AwbMode.getApi2Value(parameters.getWhiteBalance()));
        }
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    /**
     *
     * Apply AWB lock to CaptureRequest.
     *
     */
    private void applyAwbLock(CameraParameters parameters) {
        mCaptureRequestHolder.set(CaptureRequest.CONTROL_AWB_LOCK, parameters.getAwbLock());
    }

    public void setOrientation(CameraParameters parameters) {
        // Public variant used by prepareRecording and setOrientation(int); it writes only the JPEG
        // orientation.
        mCaptureRequestHolder.set(CaptureRequest.JPEG_ORIENTATION, parameters.getRotation());
    }

    private void applySavingRequest(CameraParameters parameters) {
        mCaptureRequestHolder.set(CaptureRequest.JPEG_ORIENTATION, parameters.getRotation());
    }

    /**
     * Apply shutter speed to CaptureRequest.
     * Shutter speed automatically is set to threshold if camera parameter is lower than
     * threshold or higher than threshold.
     */
    private void applyShutterSpeed(CameraParameters parameters) {
        long shutterSpeedInNanos = parameters.getShutterSpeed();
        // A non-positive shutter speed sends nothing and keeps the last exposure time in the
        // holder. Positive values are clamped to the platform range; with a minimum of 100000 ns,
        // a request of 50000 ns sends 100000.
        if (shutterSpeedInNanos > 0) {
            if (PlatformCapability.getMinShutterSpeed(parameters.getCameraId()) > shutterSpeedInNanos) {
                shutterSpeedInNanos = PlatformCapability.getMinShutterSpeed(parameters.getCameraId());
            } else if (shutterSpeedInNanos > PlatformCapability.getMaxShutterSpeed(parameters.getCameraId())) {
                shutterSpeedInNanos = PlatformCapability.getMaxShutterSpeed(parameters.getCameraId());
            }
            mCaptureRequestHolder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, shutterSpeedInNanos);
        }
    }

    private void applyUseCase(CameraParameters parameters) {
        // Skipped when the platform has no use-case control; a null conversion is skipped too.
        if (!PlatformCapability.isUsecaseAvailable(parameters.getCameraId())) {
            return;
        }
        Integer api2Value = CameraParameterConverter.Usecase.getApi2Value(parameters.getUsecase());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_USECASE, api2Value);
        }
    }

    private void applyVagueControlMode(CameraParameters parameters) {
        // Same guard pattern as applyUseCase, for the vague control mode.
        if (!PlatformCapability.isVagueControlModeAvailable(parameters.getCameraId())) {
            return;
        }
        Integer api2Value = CameraParameterConverter.VagueControlMode.getApi2Value(parameters.getVagueControlMode());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_VAGUE_CONTROL_MODE, api2Value);
        }
    }

    private void applyVideoStabilizationMode(CameraParameters parameters) {
        if (!PlatformCapability.isVideoStabilizationModeAvailable(parameters.getCameraId())) {
            return;
        }

        // The framework and vendor stabilization keys are each sent only when their conversion
        // gives a value.
        Integer videoStabilizationMode = CameraParameterConverter.VideoStabilizationMode.getVanillaValue(parameters.getVideoStabilizationMode());
        Integer videoStabilizationModeForSony = CameraParameterConverter.VideoStabilizationMode.getVendorValue(parameters.getVideoStabilizationMode());
        if (videoStabilizationMode != null) {
            mCaptureRequestHolder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, videoStabilizationMode);
        }
        if (videoStabilizationModeForSony != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_VIDEO_STABILIZATION_MODE, videoStabilizationModeForSony);
        }
    }

    private void applyOpticalStabilization(CameraParameters parameters) {
        // Any stored value other than 'on' turns optical stabilization off.
        boolean enabled = parameters.getOpticalStabilizationMode().equals("on");
        Integer mode = null;
        if (enabled) {
            mode = CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON;
        } else {
            mode = CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF;
        }

        if (mode != null) {
            mCaptureRequestHolder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, mode);
        }
    }

    private void applyLook(CameraParameters parameters) {
        Integer api2Value = CameraParameterConverter.Look.getApi2Value(parameters.getLook());
        if (api2Value != null) {
            mCaptureRequestHolder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_CINEMA_PROFILE, api2Value);
        }
    }

    private void applyDistortionCorrection(CameraParameters parameters) {
        if (!PlatformCapability.isDistortionCorrectionSupported(parameters.getCameraId())) {
            return;
        }
        // Distortion correction is forced to 'fast' on every apply where it is supported.
        parameters.setDistortionCorrection("fast");
        Integer api2Value = CameraParameterConverter.DistortionCorrection.getApi2Value(parameters.getDistortionCorrection());
        if (api2Value != null) {
            mCaptureRequestHolder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, api2Value);
        }
    }

    /**
     *
     * Set hybrid zoom according to capturing mode and restart preview.
     *
     * @param capturingMode current capturing mode
     */
    public void setCapturingMode(CapturingMode capturingMode) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + capturingMode);
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        // The hybrid zoom value also feeds the ISO range lookup in applyIso and the support check
        // in getMfHdrMode.
        if (CameraInfoUtil.isHybridZoomSupported(capturingMode)) {
            parameters.setHybridZoom("auto");
        } else {
            parameters.setHybridZoom("off");
        }
        // A forced restart: the next commit builds a new capture session.
        triggerRestartPreview(mCameraSessionId, true);
    }

    /**
     *
     * Set shutter speed to CameraParameter.
     *
     * Set AE mode 'auto' if the shutter speed is AUTO or ISO is AUTO. Otherwise, set AE mode 'off' if supported.
     *
     * @param shutterSpeed value to be set to CameraParameter
     * @param fps fps used to calculate the shutter speed
     */
    public void setShutterSpeed(ShutterSpeed shutterSpeed, float fps) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + shutterSpeed + "iso:" + parameters.getIso());
        }

        parameters.setShutterSpeed(shutterSpeed.getShutterSpeedInNanos(fps));

        // Mirror of setIso: an AUTO shutter or auto ISO keeps AE 'auto', and both manual turn it
        // 'off' when supported.
        if (shutterSpeed == ShutterSpeed.AUTO) {
            parameters.setAeMode("auto");
        } else if (Iso.ISO_AUTO.getIsoValue() == parameters.getIso()) {
            parameters.setAeMode("auto");
        } else {
            if (PlatformCapability.getSupportedAeModes(parameters.getCameraId()).contains("off")) {
                parameters.setAeMode("off");
            } else {
                parameters.setAeMode("auto");
            }
        }
    }

    /**
     *
     * Set focus range to CameraParameter.
     *
     * @param focusRange focus range
     * @param value manual focus position
     */
    public void setFocusRange(FocusRange focusRange, int value) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + focusRange + " focus-mode:" + parameters.getFocusMode()
                    + " FocusRange:" + parameters.getFocusRange());
        }

        // Any focus range change drops user rectangles and recenters the area.
        parameters.setFocusRectangles(null);
        parameters.setFocusArea("center");

        // AF returns before the manual branch, so the stored focus distance stays unchanged.
        if (focusRange == FocusRange.AF) {
            if (PlatformCapability.isFocusSupported(parameters.getCameraId())) {
                parameters.setFocusMode("continuous-video");
            } else {
                parameters.setFocusMode("fixed");
            }
            return;
        }

        parameters.setFocusMode("manual");
        // DEFAULT uses the fixed 1 m distance constant; other ranges work out the distance from
        // value for this camera.
        if (FocusRange.DEFAULT == focusRange) {
            parameters.setFocusRange(CameraParameters.MANUAL_FOCUS_1M);
        } else {
            parameters.setFocusRange(FocusRange.calculateFocusRange(parameters.getCameraId(), value));
        }
    }

    private void setFaceDetection() {
        if (getParameters(mCameraSessionId) == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
        }
    }

    private void setFaceDetectionAndCommit(boolean isOn) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked on:" + isOn);
        }
        setFaceDetection();
        // Commits whatever is pending; isOn is only logged.
        commitParameters(mCameraSessionId);
    }

    public void setLook(Look look) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + look);
        }

        // Stored only; applyLook converts it at the next commit.
        parameters.setLook(look.getValue());
    }

    public void setPeaking(Peaking peaking) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        // On a camera without peaking the request is dropped rather than stored.
        if (!PlatformCapability.isPeakingSupported(parameters.getCameraId())) {
            if (CamLog.DEBUG) {
                CamLog.d("Peaking is not supported.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + peaking);
        }

        parameters.setPeaking(peaking.getValue());
    }

    public void setPeakingColor(PeakingColor peakingColor) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (!PlatformCapability.isPeakingSupported(parameters.getCameraId())) {
            if (CamLog.DEBUG) {
                CamLog.d("Peaking is not supported.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + peakingColor);
        }

        parameters.setPeakingColor(peakingColor.getValue());
    }

    public void setActivityForeground(boolean isInForeground) {
        mActivityIsInForeground = isInForeground;
    }

    public void setIsInShutdownNow(boolean isInShutdownNow) {
        mIsInShutdownNow = isInShutdownNow;
    }

    public void setVideoHdr(VideoHdr videoHdr) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }

        if (CamLog.DEBUG) {
            CamLog.d("invoked value:" + videoHdr + " prev:" + parameters.getVideoHdr());
        }

        // A restart is queued only when HDR actually changes, and that call also refreshes the
        // pending request's HDR flag.
        if (parameters.getVideoHdr() != videoHdr) {
            parameters.setVideoHdr(videoHdr);
            triggerRestartPreview(mCameraSessionId, false);
        }
    }

    public void setWhiteBalanceRatio(int[] ratio) {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("This session has been closed, so this request was refused.");
            }
            return;
        }
        // The ratio is used only for custom white balance in applyWhiteBalance.
        parameters.setWhiteBalanceRatio(ratio);
    }

    public void startWbCustomTrigger() {
        // Starts the machine's custom white-balance sequence; its status comes back through
        // onWbStatusChanged.
        DeviceStateMachine deviceStateMachine = mDeviceStateMachineSet.get();
        if (deviceStateMachine != null) {
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_WB_CUSTOM);
        }
    }

    public void stopWbCustomTrigger() {
        DeviceStateMachine deviceStateMachine = mDeviceStateMachineSet.get();
        if (deviceStateMachine != null) {
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_WB_CUSTOM);
        }
    }

    public void startHistogramMonitoring() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        // The histogram parameter is set and committed only where supported, but the monitoring
        // event goes out in any case.
        if (PlatformCapability.isHistogramSupported(parameters.getCameraId())) {
            parameters.setHistogram("luminance");
            commitParameters(mCameraSessionId);
        }

        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_HISTOGRAM_MONITORING);
        }
    }

    public void stopHistogramMonitoring() {
        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        if (PlatformCapability.isHistogramSupported(parameters.getCameraId())) {
            parameters.setHistogram("off");
            commitParameters(mCameraSessionId);
        }

        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_HISTOGRAM_MONITORING);
        }
    }

    public void startObjectTracking(Rect position) {
        if (CamLog.DEBUG) {
            CamLog.d("invoked position:" + position);
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        if (PlatformCapability.isObjectTrackingSupported(parameters.getCameraId())) {
            // Only the center of the rect is sent; this needs a machine for the current session.
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_OBJECT_TRACKING, position.centerX(), position.centerY());
        }
    }

    public void stopObjectTracking() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }

        if (getParameters(mCameraSessionId) == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        // Skipped unless the machine has reported tracking as running through
        // onObjectTrackingRunning.
        if (!isObjectTrackingRunning()) {
            if (CamLog.DEBUG) {
                CamLog.d("Object tracking is not running.");
            }
            return;
        }

        DeviceStateMachine deviceStateMachine = mDeviceStateMachineSet.get();
        if (deviceStateMachine != null) {
            deviceStateMachine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_OBJECT_TRACKING);
        }
    }

    public void notifyObjectTracked(CaptureResultNotifier.ObjectTrackingResult objectTrackingResult) {
        // Needs a machine for the current session.
        mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_OBJECT_TRACKED, objectTrackingResult);
    }

    public void notifyObjectTrackingLost() {
        mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_ON_OBJECT_TRACKING_LOST);
    }

    public boolean isObjectTrackingRunning() {
        return mIsObjectTrackingRunning;
    }

    public boolean isFaceDetectionRunning() {
        return mIsFaceDetectionRunning;
    }

    public void startFaceDetection() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }

        CameraParameters parameters = getParameters(mCameraSessionId);
        if (parameters == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        if (isFaceDetectionRunning()) {
            if (CamLog.DEBUG) {
                CamLog.d("Face detection is already running.");
            }
            return;
        }

        // The start event goes out only where face detection is available, but the commit runs in
        // any case.
        if (PlatformCapability.isFaceDetectionAvailable(parameters.getCameraId())) {
            if (mDeviceStateMachineSet.get() != null) {
                mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_FACE_DETECTION);
            }
        }
        setFaceDetectionAndCommit(true);
    }

    public void stopFaceDetection() {
        if (CamLog.DEBUG) {
            CamLog.d("invoked");
        }
        // The stop event depends on the running flag, while the commit always runs.
        stopFaceDetection(mCameraSessionId);
        setFaceDetectionAndCommit(false);
    }

    private void stopFaceDetection(CameraSessionId cameraSessionId) {
        if (getParameters(cameraSessionId) == null) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera is not available.");
            }
            return;
        }

        if (!isFaceDetectionRunning()) {
            if (CamLog.DEBUG) {
                CamLog.d("Face detection is not running.");
            }
            return;
        }

        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_FACE_DETECTION, true);
        }
    }

    public void startZoomMonitoring() {
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_MONITOR_ZOOM);
        }
    }

    public void stopZoomMonitoring() {
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_STOP_MONITOR_ZOOM);
        }
    }

    public void changeZoomRatio(float[] zoomRatios, boolean isSmooth) {
        if (mDeviceStateMachineSet.get() != null) {
            // Ratios and the smoothing flag go to the machine unchanged.
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_CHANGE_ZOOM_RATIO, zoomRatios, isSmooth);
        }
    }

    private String getOpticalStabilizationMode(CameraParameters parameters, VideoStabilizer videoStabilizer) {
        // Returns 'on' only with optical stabilization support and the stabilizer ON; every other
        // case gives 'off'.
        if (!PlatformCapability.isOpticalStabilizationSupported(parameters.getCameraId())) {
            return "off";
        }

        if (videoStabilizer == VideoStabilizer.ON) {
            return "on";
        } else {
            return "off";
        }
    }

    private String getVideoStabilizationMode(CameraParameters parameters, VideoStabilizer videoStabilizer) {
        if (!PlatformCapability.isVideoStabilizationModeAvailable(parameters.getCameraId())) {
            return "off";
        }
        
        // Optical stabilization hardware without OIS/EIS sync keeps electronic stabilization off,
        // so only optical stabilization can run.
        if (PlatformCapability.isOpticalStabilizationSupported(parameters.getCameraId()) && !PlatformCapability.isOisEisSyncSupported(parameters.getCameraId())) {
            return "off";
        }

        // The choice uses the video size, HDR, the upper preview fps and the multi-frame HDR mode,
        // so changing any of these can change the result at the next setVideoStabilizer.
        return getVideoStabilizerDeviceValue(getCameraId(), videoStabilizer, parameters.getVideoSize(), parameters.getVideoHdr(), parameters.getPreviewFpsRange().getUpper(), parameters.getMfHdrMode());
    }

    private String getVideoStabilizerDeviceValue(CameraInfo.CameraId cameraId, VideoStabilizer videoStabilizer, VideoSize videoSize, VideoHdr videoHdr, int fps, MfHdrMode mfHdrMode) {
        String deviceValue;

        // Priority order is intelligent_active, then plain 'on', then 'off'. For example, ON on a
        // setup that supports only steady shot gives 'on'.
        if (videoStabilizer == VideoStabilizer.ON) {
            if (PlatformCapability.isIntelligentActiveSupported(cameraId, videoSize, videoHdr, fps, mfHdrMode)) {
                deviceValue = "intelligent_active";
            } else if (PlatformCapability.isSteadyShotSupported(cameraId, videoSize, videoHdr, fps, mfHdrMode)) {
                deviceValue = "on";
            } else {
                deviceValue = "off";
            }
        } else {
            deviceValue = "off";
        }

        if (CamLog.DEBUG) {
            CamLog.d("getVideoStabilizerDeviceValue() videoStabilizer: " + videoStabilizer + " deviceValue: " + deviceValue);
        }
        return deviceValue;
    }

    private MfHdrMode getMfHdrMode(CameraParameters parameters, MfHdrMode mfHdrMode) {
        // Hybrid zoom 'auto' is passed to the support check as true.
        boolean supported = PlatformCapability.isMultiFrameHdrModeSupported(parameters.getCameraId(), parameters.getVideoSize(), parameters.getPreviewFpsRange().getUpper(), "auto".equals(parameters.getHybridZoom()));

        if (!supported) {
            return MfHdrMode.OFF;
        }

        return mfHdrMode;
    }

    /**
     * Inner class, so get() can read the outer current session id. All map access is serialized by
     * mDeviceStateMachineMapLock, and a machine stays until onInvalid or an open error removes it.
     */
    public class DeviceStateMachineSet {
        private final Object mDeviceStateMachineMapLock = new Object();
        private HashMap<CameraSessionId, DeviceStateMachine> mDeviceStateMachineMap = new HashMap<>();

        private DeviceStateMachineSet() {
        }

        void put(CameraSessionId cameraSessionId, DeviceStateMachine machine) {
            synchronized (mDeviceStateMachineMapLock) {
                // A null or already used id is rejected with IllegalStateException, keeping one
                // machine per session.
                if (cameraSessionId == null || mDeviceStateMachineMap.containsKey(cameraSessionId)) {
                    throw new IllegalStateException("Duplicate camera session ID. new session ID:" + cameraSessionId);
                }
                mDeviceStateMachineMap.put(cameraSessionId, machine);
            }
        }

        DeviceStateMachine get() {
            synchronized (mDeviceStateMachineMapLock) {
                // Returns null, with a warning, when there is no current id or it has no machine;
                // callers check for null before sending.
                if (mCameraSessionId != null && mDeviceStateMachineMap.containsKey(mCameraSessionId)) {
                    return mDeviceStateMachineMap.get(mCameraSessionId);
                }
                CamLog.w("Not exists target session ID:" + mCameraSessionId);
                return null;
            }
        }

        DeviceStateMachine get(CameraSessionId targetCameraSessionId) {
            synchronized (mDeviceStateMachineMapLock) {
                if (targetCameraSessionId != null && mDeviceStateMachineMap.containsKey(targetCameraSessionId)) {
                    return mDeviceStateMachineMap.get(targetCameraSessionId);
                }
                CamLog.w("Not exists target session ID:" + targetCameraSessionId);
                return null;
            }
        }

        DeviceStateMachine remove(CameraSessionId targetCameraSessionId) {
            synchronized (mDeviceStateMachineMapLock) {
                if (mDeviceStateMachineMap.containsKey(targetCameraSessionId)) {
                    return mDeviceStateMachineMap.remove(targetCameraSessionId);
                }
                CamLog.w("Not exists target session ID:" + targetCameraSessionId);
                return null;
            }
        }

        int getActiveDeviceStateMachineCount() {
            synchronized (mDeviceStateMachineMapLock) {
                return mDeviceStateMachineMap.size();
            }
        }

        void broadcastEvent(DeviceStateMachine.DeviceTransitterEvent event, Object... params) {
            // Sends the same event to every machine while holding the lock, so no machine can be
            // added or removed meanwhile.
            synchronized (mDeviceStateMachineMapLock) {
                Iterator<CameraSessionId> keys = mDeviceStateMachineMap.keySet().iterator();
                while (keys.hasNext()) {
                    mDeviceStateMachineMap.get(keys.next()).sendEvent(event, params);
                }
            }
        }

    }

    private void setRepeatingRequestForStopRecording() {
        // Returns the machine to its preview request after a failed or aborted recording.
        if (mDeviceStateMachineSet.get() != null) {
            mDeviceStateMachineSet.get().sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_START_PREVIEW);
        }
    }

    private void onPreviewThumbnailCreated(Bitmap thumbnail, CaptureSavingRequestHolder holder) {
        // Runs on whichever thread SurfaceCapture calls back on; it is not posted to the
        // notification handler.
        if (mCallbackForCaptureRequest != null) {
            mCallbackForCaptureRequest.onTakePictureDone(thumbnail, holder);
        }
    }

    /**
     * Receives state-machine events. Most handlers post to mExternalNotificationHandler and read
     * mCallback inside the runnable, so a callback unregistered before the runnable runs is
     * skipped. Recording results use mCallbackForCaptureRequest instead.
     */
    private class DeviceStateMachineCallbackImpl implements IDeviceStateMachineCallback {

        @Override
        public void onPreviewStarted(final CameraSessionId sessionId) {
            // Listeners run first and are dropped after one call; then the general callback is
            // posted.
            synchronized (mOnPreviewStartedListenerLock) {
                for (OnPreviewStartedListener listener : mOnPreviewStartedListenerSet) {
                    listener.onPreviewStarted(sessionId);
                }
                mOnPreviewStartedListenerSet.clear();
            }

            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onPreviewStarted();
                        }
                    }
                });
            }
        }

        @Override
        public void onProperExposureGapChanged(final CaptureResultNotifier.ProperExposureGapResult result) {
            // Stored before posting, so getLastProperExposureGapResult shows it at once on any
            // thread.
            mLastProperExposureGapResult = result;
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onProperExposureGapChanged(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onFocusRangeChanged(final CaptureResultNotifier.FocusRangeResult result) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onFocusRangeChanged(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onPoseRotationChanged(final CaptureResultNotifier.PoseRotationResult result) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            // Parameters are read on the handler thread when the runnable runs; if
                            // the session is gone by then, the rotation is dropped.
                            CameraParameters parameters = getParameters(mCameraSessionId);
                            if (parameters == null) {
                                if (CamLog.DEBUG) {
                                    CamLog.d("This session has been closed,so this request was refused.");
                                }
                                return;
                            }
                            mCallback.onPoseRotationChanged(result, parameters.getCameraId());
                        }
                    }
                });
            }
        }

        @Override
        public void onWbStatusChanged(final CaptureResultNotifier.WbCustomStatusResult result) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onWbStatusChanged(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onObjectTrackingRunning(boolean isRunning) {
            mIsObjectTrackingRunning = isRunning;
        }

        @Override
        public void onObjectTracked(final CaptureResultNotifier.ObjectTrackingResult result) {
        }

        @Override
        public void onFaceDetected(CaptureResultNotifier.FaceDetectionResult result,
                                   boolean isSmileDetected,
                                   boolean isBlinkDetected,
                                   boolean isEyesOpenedAfterBlinkDetected,
                                   boolean isEyesOpened) {
        }

        @Override
        public void onFaceDetectionStarted() {
            mIsFaceDetectionRunning = true;
        }

        @Override
        public void onFaceDetectionStopped() {
            mIsFaceDetectionRunning = false;
        }

        @Override
        public void onHistogramChanged(final CaptureResultNotifier.HistogramResult histogramResult) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onHistogramChanged(histogramResult);
                        }
                    }
                });
            }
        }

        @Override
        public void onZoomRatioChanged(final float zoomRatio) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onZoomRatioChanged(zoomRatio);
                        }
                    }
                });
            }
        }

        @Override
        public void onOpening(CameraSessionId cameraSessionId) {
            // Sounds are loaded as soon as opening starts.
            createCameraActionSound();
        }

        @Override
        public void onOpened(final CameraSessionId sessionId) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCameraOpened(sessionId);
                        }
                    }
                });
            }
        }

        @Override
        public void onClosing(CameraSessionId sessionId) {
            // Records CAMERA_CLOSED and then removes the entry; from here getParameters returns
            // null and setters for this session do nothing.
            CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(sessionId);
            if (info != null) {
                info.setPerformed(OpenClosePerformStatus.CAMERA_CLOSED);
            } else {
                if (CamLog.DEBUG) {
                    CamLog.d("Camera session was already closed.");
                }
            }
            CameraSessionInfo.removeOpenCloseStatusInfo(sessionId);
        }

        @Override
        public void onClosed(final CameraSessionId sessionId) {
            // Sounds are released before the close notification is posted.
            releaseCameraActionSound();
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCameraClosed(sessionId);
                        }
                    }
                });
            }
        }

        @Override
        public void onDisconnected(CameraSessionId cameraSessionId) {
            CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(cameraSessionId);
            // A disconnect for a session whose entry is already gone is ignored.
            if (info == null) {
                return;
            }
            info.setCameraEvicted();
            if (CamLog.DEBUG) {
                CamLog.d("invoked sessionId:" + cameraSessionId);
            }
            // closeCamera runs later on the UI thread; the device error notification is posted
            // separately to the notification handler.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onDeviceError();
                        }
                    }
                });
            }
        }

        @Override
        public void onError(CameraSessionId cameraSessionId, int error) {
            CameraSessionInfo info = CameraSessionInfo.getOpenCloseStatusInfo(cameraSessionId);
            // The entry is removed at once, unlike on a disconnect, so a later closeCamera for
            // this session returns early.
            if (info != null) {
                info.setCameraError();
                if (CamLog.DEBUG) {
                    CamLog.d("invoked sessionId:" + cameraSessionId + " error:" + error);
                }
                CameraSessionInfo.removeOpenCloseStatusInfo(cameraSessionId);
            }
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onDeviceError();
                        }
                    }
                });
            }
        }

        @Override
        public void onCaptureStarted() {
            if (CamLog.VERBOSE) {
                CamLog.d("T2 onCaptureStarted uptimeMillis:" + SystemClock.uptimeMillis());
            }

            if (CamLog.DEBUG) {
                CamLog.d("onCaptureStarted");
            }

            // The catch covers a RuntimeException thrown while posting the success notification;
            // failure is then posted with false.
            try {
                if (mExternalNotificationHandler != null) {
                    mExternalNotificationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbackForCaptureRequest != null) {
                                mCallbackForCaptureRequest.onRecordingStarted(true);
                            }
                        }
                    });
                }
            } catch (RuntimeException e) {
                CamLog.w("Start recording failed.", e);
                if (mExternalNotificationHandler != null) {
                    mExternalNotificationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallbackForCaptureRequest != null) {
                                mCallbackForCaptureRequest.onRecordingStarted(false);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCaptureRequested() {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCaptureRequested();
                        }
                    }
                });
            }
        }

        @Override
        public void onStartRecordingFailed() {
            if (CamLog.DEBUG) {
                CamLog.d("onStartRecordingFailed");
            }

            // The machine goes back to preview before callers hear about the failure.
            setRepeatingRequestForStopRecording();

            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbackForCaptureRequest != null) {
                            mCallbackForCaptureRequest.onStartRecordingFailed();
                        }
                    }
                });
            }
        }

        @Override
        public void onRecordError(final int what, final int extra) {
            CamLog.e("ERROR:MediaRecorder (" + what + ", " + extra + ")");

            setRepeatingRequestForStopRecording();

            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbackForCaptureRequest != null) {
                            mCallbackForCaptureRequest.onRecordError(what, extra);
                        }
                        // mIsRecording is cleared inside the posted runnable, so it stays true
                        // until the handler runs it, and it is not cleared when no handler is set.
                        mIsRecording = false;
                    }
                });
            }
        }

        @Override
        public void onRecordProgress(final long progressMillis) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbackForCaptureRequest != null) {
                            mCallbackForCaptureRequest.onRecordProgress(progressMillis);
                        }
                    }
                });
            }
            // Stored after posting; stopRecording returns it.
            mRecordingTime = progressMillis;
        }

        @Override
        public void onRecordFinished(final RecorderController.Result result, final RequestFactory.VideoSavingRequestBuilder requestBuilder) {
            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbackForCaptureRequest != null) {
                            mCallbackForCaptureRequest.onRecordFinished(result, requestBuilder);
                        }
                    }
                });
            }
            // Only FAIL restores the preview request here.
            if (result == RecorderController.Result.FAIL) {
                setRepeatingRequestForStopRecording();
            }
        }

        @Override
        public <T> void onUpdatedCaptureRequestHolder(CaptureRequest.Key<T> key, T value) {
            // Keys written back by the machine land in the shared holder and go out with later
            // commits.
            mCaptureRequestHolder.set(key, value);
        }

        @Override
        public void onConfigured(CameraSessionId cameraSessionId, CameraCaptureSession session) {
            if (CamLog.DEBUG) {
                CamLog.d("invoked sessionId:" + cameraSessionId);
            }

            if (mExternalNotificationHandler != null) {
                final CameraSessionId id = cameraSessionId;
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCameraActivated(id);
                        }
                    }
                });
            }

            if (CamLog.DEBUG) {
                CamLog.d("onConfigured");
            }
        }

        @Override
        public void onCameraOtherErrorDetected(CameraSessionId cameraSessionId, ErrorCode error) {
            // The error flag is set only while the entry still exists.
            if (CameraSessionInfo.getOpenCloseStatusInfo(cameraSessionId) != null) {
                CameraSessionInfo.getOpenCloseStatusInfo(cameraSessionId).setOtherError();
            }
            if (CamLog.DEBUG) {
                CamLog.d("invoked sessionId:" + cameraSessionId + " error:" + error);
            }

            // After an open failure the entry, the manager's active session and the machine are
            // all removed here, and the machine receives EVENT_FINALIZE. Every other error closes
            // through the posted closeCamera instead.
            if (error == ErrorCode.ERROR_ON_CAMERA_OPEN) {
                CameraSessionInfo.removeOpenCloseStatusInfo(cameraSessionId);
                mDeviceStateMachineManager.removeActiveCameraSession(cameraSessionId);
                DeviceStateMachine machine = mDeviceStateMachineSet.remove(cameraSessionId);
                if (machine != null) {
                    machine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_FINALIZE, cameraSessionId);
                }
            } else {
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeCamera();
                    }
                });
            }

            if (mExternalNotificationHandler != null) {
                mExternalNotificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onDeviceError();
                        }
                    }
                });
            }
        }

    }


    /**
     * Runs when a machine reports its session invalid: the machine is removed and finalized, a
     * matching synchronous close is released, and any remaining machines receive EVENT_FINALIZE
     * with the invalid id.
     */
    private class DeviceStateMachineLifeCycleCallback implements DeviceStateMachine.IDeviceStateMachineLifeCycle {

        @Override
        public void onInvalid(CameraSessionId noticeSessionId) {

            if (CamLog.DEBUG) {
                CamLog.d("DeviceStateMachineLifeCycle#onInvalid is called. notice CameraSessionId:" + noticeSessionId);
            }

            DeviceStateMachine machine = mDeviceStateMachineSet.remove(noticeSessionId);
            if (machine != null) {
                machine.sendEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_FINALIZE, noticeSessionId);
            }

            // Compares by identity with the latch's session id; a match lets closeCamera(true)
            // return before its timeout.
            if (mCloseCameraLatchSet != null && mCloseCameraLatchSet.first == noticeSessionId) {
                mCloseCameraLatchSet.second.countDown();
            }

            // The log message links this broadcast to releasing a pending camera open held by
            // another machine.
            if (mDeviceStateMachineSet.getActiveDeviceStateMachineCount() > 0) {
                CamLog.d("Need broadcast for release pending camera open.");
                mDeviceStateMachineSet.broadcastEvent(DeviceStateMachine.DeviceTransitterEvent.EVENT_FINALIZE, noticeSessionId);
            }
        }
    }

    /**
     * Opaque token whose equality is identity. toString gives a number that rises across the whole
     * process, assigned under sIdLock; the first id prints '1' and the next '2'.
     */
    public static class CameraSessionId {
        private static int sLastId = 0;
        private static Object sIdLock = new Object();
        private final String mTag = makeTag();

        public CameraSessionId() {
        }

        static private String makeTag() {
            synchronized (sIdLock) {
                return Integer.toString(++sLastId);
            }
        }

        @Override
        public String toString() {
            return mTag;
        }
    }

    /* package */ enum OpenCloseRequestStatus {
        NONE,
        CAMERA_OPENING,
        CAMERA_CLOSING,
    }

    /* package */ enum OpenClosePerformStatus {
        NONE,
        CAMERA_OPENED,
        CAMERA_CLOSED,
    }

    /**
     * Record for one session in the shared map: parameters created for the camera id, requested
     * and performed open/close status, and three error flags that stay set once raised. Status and
     * error fields are read and written under the instance lock.
     */
    public static class CameraSessionInfo {
        private boolean mIsCameraEvicted = false;
        private boolean mIsCameraError = false;
        private boolean mIsOtherError = false;
        private final CameraInfo mCameraInfo = new CameraInfo();
        private OpenCloseRequestStatus mRequested;
        private OpenClosePerformStatus mPerformed;
        private CameraParameters mCameraParameters;

        {
            // Both statuses start as NONE before the constructor body runs.
            mRequested = OpenCloseRequestStatus.NONE;
            mPerformed = OpenClosePerformStatus.NONE;
        }

        CameraSessionInfo(CameraInfo.CameraId cameraId) {
            // Each session gets its own parameters object, so settings do not carry over from an
            // earlier session.
            this.mCameraParameters = new CameraParameters(cameraId);
        }

        static void addOpenCloseStatusInfo(CameraSessionId sessionId, CameraSessionInfo info) {
            synchronized (sCameraSessionInfoMap) {
                sCameraSessionInfoMap.put(sessionId, info);
            }
        }

        public static CameraSessionInfo getOpenCloseStatusInfo(CameraSessionId sessionId) {
            synchronized (sCameraSessionInfoMap) {
                return sCameraSessionInfoMap.get(sessionId);
            }
        }

        static void removeOpenCloseStatusInfo(CameraSessionId sessionId) {
            synchronized (sCameraSessionInfoMap) {
                if (sCameraSessionInfoMap.containsKey(sessionId)) {
                    sCameraSessionInfoMap.remove(sessionId);
                }
            }
        }

        synchronized void setRequested(OpenCloseRequestStatus requestStatus) {
            this.mRequested = requestStatus;
        }

        synchronized void setPerformed(OpenClosePerformStatus performStatus) {
            this.mPerformed = performStatus;
        }

        boolean isCloseCameraTaskRequested() {
            synchronized (this) {
                // Only CAMERA_CLOSING counts; NONE and CAMERA_OPENING give false.
                switch (mRequested) {
                    case CAMERA_CLOSING:
                        return true;
                    default:
                        return false;
                }
            }
        }

        boolean isCloseCameraTaskPerformed() {
            synchronized (this) {
                switch (mPerformed) {
                    case CAMERA_CLOSED:
                        return true;
                    default:
                        return false;
                }
            }
        }

        synchronized void setCameraEvicted() {
            this.mIsCameraEvicted = true;
        }

        synchronized void setCameraError() {
            this.mIsCameraError = true;
        }

        synchronized void setOtherError() {
            this.mIsOtherError = true;
        }

        synchronized boolean isErrorCaused() {
            // Logs all three flags and returns true if any of them was set.
            CamLog.i("Error caused by evicted:" + mIsCameraEvicted + " deviceError:" + mIsCameraError + " otherError:" + mIsOtherError);
            return mIsCameraEvicted || mIsCameraError || mIsOtherError;
        }

        private synchronized String info() {
            // Format is [requested|performed|evicted|error|other], for example
            // [CAMERA_CLOSING|NONE|false|true|false].
            StringBuilder b = new StringBuilder();
            b.append('[');
            b.append(mRequested.name());
            b.append('|');
            b.append(mPerformed.name());
            b.append('|');
            b.append(mIsCameraEvicted);
            b.append('|');
            b.append(mIsCameraError);
            b.append('|');
            b.append(mIsOtherError);
            b.append(']');
            return b.toString();
        }

        public static void dump(StringBuilder dump) {
            // Appends one line per live session: the id, a space, the info block and a newline,
            // for example '3 [CAMERA_OPENING|NONE|false|false|false]'.
            synchronized (sCameraSessionInfoMap) {
                Iterator<Map.Entry<CameraSessionId, CameraSessionInfo>> iterator = sCameraSessionInfoMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<CameraSessionId, CameraSessionInfo> entry = iterator.next();
                    dump.append(entry.getKey());
                    dump.append(' ');
                    dump.append(entry.getValue().info());
                    dump.append('\n');
                }
            }
        }

        public CameraParameters getParameters() {
            return mCameraParameters;
        }

        CameraInfo getCameraInfo() {
            return mCameraInfo;
        }
    }

    /**
     * Carries the session tag and the video HDR flag to the machine's open and create-session
     * events. Equality and hash come from toString, so two requests with the same tag and HDR flag
     * are equal.
     */
    public static class PreviewSessionRequest {
        private final String mSessionIdTag;
        private boolean mIsVideoHdr;

        private PreviewSessionRequest(CameraSessionId cameraSessionId) {
            mSessionIdTag = cameraSessionId.toString();
            // HDR starts false; createSessionRequest and triggerRestartPreview then set it from
            // the parameters.
            clear();
        }

        private void needVideoHdr(boolean needVideoHdr) {
            mIsVideoHdr = needVideoHdr;
        }

        public boolean isVideoHdr() {
            return mIsVideoHdr;
        }

        private void clear() {
            mIsVideoHdr = false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append('{');
            sb.append("sessionId=");
            sb.append(mSessionIdTag);
            sb.append(", isVideoHdr=");
            sb.append(mIsVideoHdr);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PreviewSessionRequest) {
                return toString().equals(obj.toString());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * onTakePictureDone and the recording callbacks go through mCallbackForCaptureRequest, the
     * rest through mCallback. Posted calls run on the registered handler, while onTakePictureDone
     * runs on the SurfaceCapture callback thread.
     */
    public interface CameraDeviceHandlerCallback {
        void onProperExposureGapChanged(CaptureResultNotifier.ProperExposureGapResult properExposureGapResult);

        void onFocusRangeChanged(CaptureResultNotifier.FocusRangeResult result);

        void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult result, CameraInfo.CameraId cameraId);

        void onWbStatusChanged(CaptureResultNotifier.WbCustomStatusResult result);

        void onTakePictureDone(Bitmap thumbnail, CaptureSavingRequestHolder holder);

        void onDeviceError();

        void onPreviewStarted();

        void onCameraOpened(CameraSessionId cameraSessionId);

        void onCameraActivated(CameraSessionId cameraSessionId);

        void onCameraClosed(CameraSessionId cameraSessionId);

        void onCaptureRequested();

        void onRecordingStarted(boolean success);

        void onStartRecordingFailed();

        void onRecordError(int what, int extra);

        void onRecordProgress(long recordingTimeInMillis);

        void onRecordFinished(RecorderController.Result result,
                              RequestFactory.VideoSavingRequestBuilder requestBuilder);

        void onHistogramChanged(CaptureResultNotifier.HistogramResult result);

        void onZoomRatioChanged(float zoomRatio);
    }
}
