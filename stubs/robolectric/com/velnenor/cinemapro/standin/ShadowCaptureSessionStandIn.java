/*
 * Stand-in for the camera device behind a capture session, under Robolectric. Robolectric's own
 * shadow of CameraCaptureSessionImpl accepts a few request calls and never answers them; a real
 * device answers every request with capture callbacks. This shadow takes every request call of a
 * session (single, burst, repeating, repeating burst), stops and aborts repeating requests,
 * finalizes deferred output configurations, and answers each request on the session's executor
 * or handler with onCaptureStarted and onCaptureCompleted. The TotalCaptureResult echoes the
 * values of the request, as a device reports the settings it applied, and adds what a device
 * reports on its own: timestamp, AF/AE/AWB states, the default zoom and focus distance, and the
 * vendor results (proper exposure gap, custom white balance, histogram, object tracking).
 *
 * A repeating request is answered once when it is set, like the first frame of a stream. What
 * the app asks of the device shows in streamingRequest(): the repeating request last set, while
 * its session streams it.
 */
package com.velnenor.cinemapro.standin;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.camera.device.SomcCaptureRequestKeys;
import com.velnenor.camera.device.SomcCaptureResultKeys;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Shadows CameraCaptureSessionImpl so that every capture and repeating call goes through submit,
 * which checks that the session is open, numbers the sequence and, for a repeating call, ends the
 * previous repeating request before it records the new one and marks this session as the streaming
 * one. deliver then builds one result per request under the session lock and posts
 * onCaptureStarted and onCaptureCompleted to the call's executor or handler. Results copy the
 * request's values and add AF, custom white balance and object tracking state, which the session
 * keeps from frame to frame. close and the resetter clear the static streaming session that
 * streamingRequest and streamingCameraId read.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl",
        isInAndroidSdk = false)
public class ShadowCaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {

    /** Frame interval of the stand-in's sensor, 30 frames a second. */
    private static final long FRAME_DURATION_NS = 33_333_333L;

    private static final int HISTOGRAM_BUCKETS = CameraStandIn.HISTOGRAM_BUCKETS;
    private static final int HISTOGRAM_CHANNELS = 3;

    private static final int WB_CUSTOM_INACTIVE = 0;
    private static final int WB_CUSTOM_CONVERGED = 2;
    private static final int[] WB_CUSTOM_FOUND_RATIO = {1024, 1024, 1024};
    private static final float[] WB_CUSTOM_FOUND_TEMPERATURE = {5500.0f, 0.0f};

    private static final int OBJECT_TRACKING_INACTIVE = 0;
    private static final int OBJECT_TRACKING_TRACKING = 1;

    @RealObject
    private CameraCaptureSessionImpl mSession;

    private boolean mClosed = false;
    private int mNextSequenceId = 1;
    private long mFrameNumber = 0;
    private Repeating mRepeating = null;

    /** The session that was last given a repeating request (while it is open). */
    private static ShadowCaptureSessionStandIn sStreaming = null;

    // What the device keeps between frames.
    private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int mWbCustomState = WB_CUSTOM_INACTIVE;
    private int mObjectTrackingState = OBJECT_TRACKING_INACTIVE;
    private int[] mObjectTrackingArea = null;

    /** Where the callbacks of a request call run: its executor or its handler. */
    private static final class Dispatcher {
        private final Executor mExecutor;
        private final Handler mHandler;

        Dispatcher(Executor executor, Handler handler) {
            mExecutor = executor;
            mHandler = handler;
        }

        static Dispatcher of(Executor executor) {
            return new Dispatcher(executor, null);
        }

        /**
         * When a callback is given with no handler on a thread without a looper, the real session
         * throws IllegalArgumentException. Here the callbacks go to the main looper instead, and a
         * handler is made even when the callback is null.
         */
        static Dispatcher of(Handler handler) {
            if (handler == null) {
                Looper looper = Looper.myLooper();
                handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            }
            return new Dispatcher(null, handler);
        }

        void run(Runnable runnable) {
            if (mExecutor != null) {
                mExecutor.execute(runnable);
            } else {
                mHandler.post(runnable);
            }
        }
    }

    private static final class Repeating {
        final int mSequenceId;
        final List<CaptureRequest> mRequests;
        final Dispatcher mDispatcher;
        final CameraCaptureSession.CaptureCallback mCallback;
        long mLastFrameNumber = -1;

        Repeating(int sequenceId, List<CaptureRequest> requests, Dispatcher dispatcher,
                CameraCaptureSession.CaptureCallback callback) {
            mSequenceId = sequenceId;
            mRequests = requests;
            mDispatcher = dispatcher;
            mCallback = callback;
        }
    }

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return submit(Collections.singletonList(request), Dispatcher.of(handler), callback,
                false);
    }

    @Override
    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(Collections.singletonList(request), Dispatcher.of(executor), callback,
                false);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        return submit(requests, Dispatcher.of(handler), callback, false);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(requests, Dispatcher.of(executor), callback, false);
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        return submit(Collections.singletonList(request), Dispatcher.of(handler), callback, true);
    }

    @Override
    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(Collections.singletonList(request), Dispatcher.of(executor), callback,
                true);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        return submit(requests, Dispatcher.of(handler), callback, true);
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(requests, Dispatcher.of(executor), callback, true);
    }

    @Implementation
    protected void stopRepeating() throws CameraAccessException {
        checkNotClosed();
        endRepeating(false);
    }

    @Implementation
    protected void abortCaptures() throws CameraAccessException {
        checkNotClosed();
        // Aborting also clears the repeating request.
        endRepeating(true);
    }

    /**
     * Only the list and each configuration's surface are checked. Unlike the real session, nothing
     * is handed on to a device, so no deferred output is actually configured.
     */
    @Implementation
    protected void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs)
            throws CameraAccessException {
        checkNotClosed();
        if (outputConfigs == null || outputConfigs.isEmpty()) {
            throw new IllegalArgumentException("deferred config is null or empty");
        }
        for (OutputConfiguration config : outputConfigs) {
            if (config.getSurface() == null) {
                throw new IllegalArgumentException(
                        "Output configuration has no surface to finalize");
            }
        }
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            mRepeating = null;
        }
        synchronized (ShadowCaptureSessionStandIn.class) {
            if (sStreaming == this) {
                sStreaming = null;
            }
        }
        super.close();
    }

    /**
     * The request the device streams: the repeating request last set (the last one of a
     * repeating burst), or null when its session is closed or has stopped it.
     */
    public static CaptureRequest streamingRequest() {
        ShadowCaptureSessionStandIn session;
        synchronized (ShadowCaptureSessionStandIn.class) {
            session = sStreaming;
        }
        if (session == null) {
            return null;
        }
        synchronized (session) {
            Repeating repeating = session.mRepeating;
            return repeating == null ? null
                    : repeating.mRequests.get(repeating.mRequests.size() - 1);
        }
    }

    /**
     * The id of the camera device that streams {@link #streamingRequest()}, or null.
     */
    public static String streamingCameraId() {
        ShadowCaptureSessionStandIn session;
        synchronized (ShadowCaptureSessionStandIn.class) {
            session = sStreaming;
        }
        return session == null || session.mSession.getDevice() == null ? null
                : session.mSession.getDevice().getId();
    }

    @Resetter
    public static void reset() {
        synchronized (ShadowCaptureSessionStandIn.class) {
            sStreaming = null;
        }
    }

    private void checkNotClosed() {
        synchronized (this) {
            if (mClosed) {
                throw new IllegalStateException("Session has been closed; further changes are "
                        + "illegal.");
            }
        }
    }

    private int submit(List<CaptureRequest> requests, Dispatcher dispatcher,
            CameraCaptureSession.CaptureCallback callback, boolean repeating) {
        checkNotClosed();
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("Requests must not be null or empty");
        }
        for (CaptureRequest request : requests) {
            if (request == null) {
                throw new IllegalArgumentException("Request must not be null");
            }
        }
        int sequenceId;
        Repeating newRepeating = null;
        synchronized (this) {
            sequenceId = mNextSequenceId++;
            if (repeating) {
                newRepeating = new Repeating(sequenceId, new ArrayList<>(requests), dispatcher,
                        callback);
            }
        }
        if (repeating) {
            // A new repeating request replaces the one before, which ends with its last frame.
            endRepeating(false);
            synchronized (this) {
                mRepeating = newRepeating;
            }
            synchronized (ShadowCaptureSessionStandIn.class) {
                sStreaming = this;
            }
        }
        deliver(requests, dispatcher, callback, sequenceId, newRepeating);
        return sequenceId;
    }

    private void deliver(List<CaptureRequest> requests, Dispatcher dispatcher,
            final CameraCaptureSession.CaptureCallback callback, final int sequenceId,
            Repeating repeating) {
        long lastFrame = -1;
        for (final CaptureRequest request : requests) {
            final long frameNumber;
            final TotalCaptureResult result;
            synchronized (this) {
                frameNumber = ++mFrameNumber;
                result = createResult(request, sequenceId, frameNumber,
                        frameNumber * FRAME_DURATION_NS);
            }
            // Sensor timestamps here count frames rather than follow a clock. The third frame of a
            // session reads 3 × 33,333,333 = 99,999,999 ns, whatever the phone's clock shows.
            final long timestamp = frameNumber * FRAME_DURATION_NS;
            lastFrame = frameNumber;
            if (callback != null) {
                dispatcher.run(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCaptureStarted(mSession, request, timestamp, frameNumber);
                        callback.onCaptureCompleted(mSession, request, result);
                    }
                });
            }
        }
        if (repeating != null) {
            synchronized (this) {
                repeating.mLastFrameNumber = lastFrame;
            }
        } else if (callback != null) {
            final long last = lastFrame;
            dispatcher.run(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureSequenceCompleted(mSession, sequenceId, last);
                }
            });
        }
    }

    private void endRepeating(boolean aborted) {
        final Repeating repeating;
        synchronized (this) {
            repeating = mRepeating;
            mRepeating = null;
        }
        if (repeating == null || repeating.mCallback == null) {
            return;
        }
        repeating.mDispatcher.run(new Runnable() {
            @Override
            public void run() {
                if (aborted || repeating.mLastFrameNumber < 0) {
                    repeating.mCallback.onCaptureSequenceAborted(mSession,
                            repeating.mSequenceId);
                } else {
                    repeating.mCallback.onCaptureSequenceCompleted(mSession,
                            repeating.mSequenceId, repeating.mLastFrameNumber);
                }
            }
        });
    }

    private TotalCaptureResult createResult(CaptureRequest request, int sequenceId,
            long frameNumber, long timestamp) {
        String cameraId = mSession.getDevice() != null ? mSession.getDevice().getId() : "0";
        TotalCaptureResult result = new TotalCaptureResult(cameraId, new CameraMetadataNative(),
                request, sequenceId, frameNumber, new ArrayList<CaptureResult>(),
                sequenceId, new PhysicalCaptureResultInfo[0]);

        // The device reports the settings it applied: every value of the request.
        CameraMetadataNative requestValues =
                ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        CameraMetadataNative resultValues = ReflectionHelpers.getField(result, "mResults");
        Map<Object, Object> from = ReflectionHelpers.getField(Shadow.extract(requestValues),
                "characteristics");
        Map<Object, Object> to = ReflectionHelpers.getField(Shadow.extract(resultValues),
                "characteristics");
        to.putAll(from);

        // And what it finds out on its own.
        resultValues.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        putDefault(resultValues, request, CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureResult.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        putDefault(resultValues, request, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        putDefault(resultValues, request, CaptureRequest.CONTROL_ZOOM_RATIO,
                CaptureResult.CONTROL_ZOOM_RATIO, 1.0f);
        putDefault(resultValues, request, CaptureRequest.LENS_FOCUS_DISTANCE,
                CaptureResult.LENS_FOCUS_DISTANCE, 0.0f);
        resultValues.set(CaptureResult.CONTROL_AF_STATE, nextAfState(request));
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        resultValues.set(CaptureResult.CONTROL_AE_STATE,
                aeMode != null && aeMode == CameraMetadata.CONTROL_AE_MODE_OFF
                        ? CaptureResult.CONTROL_AE_STATE_INACTIVE
                        : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        resultValues.set(CaptureResult.CONTROL_AWB_STATE,
                Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AWB_LOCK))
                        ? CaptureResult.CONTROL_AWB_STATE_LOCKED
                        : CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        resultValues.set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY);
        float[] poseRotation = getPoseRotation(cameraId);
        if (poseRotation != null) {
            resultValues.set(CaptureResult.LENS_POSE_ROTATION, poseRotation);
        }
        putVendorResults(resultValues, request);
        return result;
    }

    private static <T> void putDefault(CameraMetadataNative values, CaptureRequest request,
            CaptureRequest.Key<T> requestKey, CaptureResult.Key<T> resultKey, T defaultValue) {
        if (request.get(requestKey) == null) {
            values.set(resultKey, defaultValue);
        }
    }

    private int nextAfState(CaptureRequest request) {
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (afTrigger != null && afTrigger == CameraMetadata.CONTROL_AF_TRIGGER_START) {
            // The stand-in's lens finds focus at once.
            mAfState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (afTrigger != null && afTrigger == CameraMetadata.CONTROL_AF_TRIGGER_CANCEL) {
            mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (afMode == null || afMode == CameraMetadata.CONTROL_AF_MODE_OFF
                || afMode == CameraMetadata.CONTROL_AF_MODE_EDOF) {
            mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if ((afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                || afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                && mAfState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
            mAfState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
        return mAfState;
    }

    private void putVendorResults(CameraMetadataNative values, CaptureRequest request) {
        values.set(SomcCaptureResultKeys.SONYMOBILE_SENSOR_PROPER_EXPOSURE_GAP, 0);

        Integer wbTrigger = request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER);
        if (wbTrigger != null && wbTrigger == 1) {
            mWbCustomState = WB_CUSTOM_CONVERGED;
        } else if (wbTrigger != null && wbTrigger == 2) {
            mWbCustomState = WB_CUSTOM_INACTIVE;
        }
        values.set(SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_STATE, mWbCustomState);
        values.set(SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_RATIO,
                WB_CUSTOM_FOUND_RATIO.clone());
        values.set(SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TEMPERATURE,
                WB_CUSTOM_FOUND_TEMPERATURE.clone());

        Integer histogramMode =
                request.get(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_HISTOGRAM_MODE);
        if (histogramMode != null && histogramMode != 0) {
            // A flat histogram: every bucket of every channel counts the same.
            int[] histogram = new int[HISTOGRAM_BUCKETS * HISTOGRAM_CHANNELS];
            Arrays.fill(histogram, 1);
            values.set(SomcCaptureResultKeys.SONYMOBILE_STATISTICS_HISTOGRAM, histogram);
        }

        Integer objectTrigger =
                request.get(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER);
        if (objectTrigger != null && objectTrigger == 1) {
            mObjectTrackingState = OBJECT_TRACKING_TRACKING;
            int[] area = request.get(
                    SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA);
            mObjectTrackingArea = area == null ? null : area.clone();
        } else if (objectTrigger != null && objectTrigger == 2) {
            mObjectTrackingState = OBJECT_TRACKING_INACTIVE;
            mObjectTrackingArea = null;
        }
        values.set(SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_STATE,
                mObjectTrackingState);
        if (mObjectTrackingArea != null) {
            values.set(SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_AREA,
                    mObjectTrackingArea.clone());
        }
        values.set(SomcCaptureResultKeys.SONYMOBILE_STATISTICS_SELECTED_FACE_ID, -1);
    }

    private static float[] getPoseRotation(String cameraId) {
        try {
            CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            return characteristics.get(CameraCharacteristics.LENS_POSE_ROTATION);
        } catch (CameraAccessException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
