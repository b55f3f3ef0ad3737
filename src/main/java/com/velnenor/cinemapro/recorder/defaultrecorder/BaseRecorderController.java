package com.velnenor.cinemapro.recorder.defaultrecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.device.CameraActionSound;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.recorder.RecorderException;
import com.velnenor.cinemapro.recorder.RecorderInterface;
import com.velnenor.cinemapro.recorder.RecorderParameters;
import com.velnenor.cinemapro.recorder.utility.Accessor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs one recording on a {@link RecorderInterface}: prepare, start with a timeout, progress
 * every interval, and stop, which waits until the recording has lasted its minimum duration.
 * Every call of the {@link RecorderController.RecorderListener} is made on the handler.
 */
public abstract class BaseRecorderController implements RecorderController {

    /**
     * Longest wait for the recorder to start.
     */
    private static final long START_TIMEOUT_MILLIS = 5000L;

    /**
     * MediaRecorder's track info START_OFFSET_MS: how late the first sample of a track came
     * after the start, in milliseconds.
     */
    private static final int INFO_START_OFFSET_MS = 1008;

    private enum State {
        IDLE,
        PREPARED,
        RECORDING,
        STOPPING,
        STOPPED,
        ERROR,
        RELEASED,
    }

    private final Accessor<CameraActionSound> mCameraActionSoundAccessor;
    private final RecorderInterface mRecorder;
    private final Handler mHandler;
    private final RecorderController.RecorderListener mListener;
    private final long mMinDurationMillis;
    private final int mProgressIntervalMillis;
    private final boolean mIsShutterSoundOn;
    private final ExecutorService mStartExecutor;

    private State mState = State.IDLE;
    private Surface mSurface;
    private Storage.StorageWriteNotifier mStorageWriteNotifier;
    private long mStartTimeMillis;
    private boolean mAdjustRecordingTimeByRecorderNotification = true;
    private boolean mDeferredStopPending;

    /**
     * @param context the application context
     * @param cameraActionSoundAccessor gives the sound player for the stop sound
     * @param recorder the recorder
     * @param handler the handler the listener is called on
     * @param listener the listener
     * @param minDurationMillis the shortest recording; an earlier stop waits until then
     * @param progressIntervalMillis interval of the progress notifications
     * @param requirePostProcessing whether the recorded file is post-processed
     * @param timelapseOrHighSpeed whether the capture rate differs from the playback rate
     * @param shouldLimitFrameRange whether the frame rate range is limited while recording
     * @param isShutterSoundOn whether the stop of the recording sounds
     */
    protected BaseRecorderController(Context context,
            Accessor<CameraActionSound> cameraActionSoundAccessor,
            RecorderInterface recorder,
            Handler handler,
            RecorderController.RecorderListener listener,
            long minDurationMillis,
            int progressIntervalMillis,
            boolean requirePostProcessing,
            boolean timelapseOrHighSpeed,
            boolean shouldLimitFrameRange,
            boolean isShutterSoundOn) {
        mCameraActionSoundAccessor = cameraActionSoundAccessor;
        mRecorder = recorder;
        mHandler = handler;
        mListener = listener;
        mMinDurationMillis = minDurationMillis;
        mProgressIntervalMillis = progressIntervalMillis;
        mIsShutterSoundOn = isShutterSoundOn;
        mStartExecutor = ThreadUtil.buildExecutor(context, "RecorderStart");
        if (CamLog.DEBUG) {
            CamLog.d("BaseRecorderController min-duration:" + minDurationMillis
                    + " progress-interval:" + progressIntervalMillis
                    + " post-processing:" + requirePostProcessing
                    + " timelapse-or-high-speed:" + timelapseOrHighSpeed
                    + " limit-frame-range:" + shouldLimitFrameRange
                    + " shutter-sound:" + isShutterSoundOn);
        }
    }

    /**
     * Stops adjusting the recording time by the start offset the recorder reports, so the time
     * runs from the start call alone.
     */
    protected void disableAdjustRecordingTimeByRecorderNotification() {
        mAdjustRecordingTimeByRecorderNotification = false;
    }

    @Override
    public void setStorageWriteNotifier(Storage.StorageWriteNotifier notifier) {
        mStorageWriteNotifier = notifier;
    }

    @Override
    public synchronized boolean prepare(RecorderParameters params, Surface surface) {
        if (mState != State.IDLE) {
            CamLog.e("prepare() in state " + mState);
            return false;
        }
        mSurface = surface;
        boolean prepared = prepareInternal(params);
        if (prepared) {
            mState = State.PREPARED;
        }
        return prepared;
    }

    /**
     * Prepares the recorder on the surface given to prepare.
     *
     * @param params the recording parameters
     * @return true if prepared
     */
    protected boolean prepareInternal(RecorderParameters params) {
        mRecorder.setListener(mRecorderListener);
        return mRecorder.prepare(params, mSurface);
    }

    @Override
    public void start() throws RecorderException {
        synchronized (this) {
            if (mState != State.PREPARED) {
                throw new RecorderException("start() in state " + mState);
            }
        }
        boolean started;
        try {
            started = startInternal();
        } catch (TimeoutException e) {
            synchronized (this) {
                mState = State.ERROR;
            }
            throw new RecorderException("The recorder did not start in time.", e);
        }
        if (!started) {
            synchronized (this) {
                mState = State.ERROR;
            }
            throw new RecorderException("Failed to start the recorder.");
        }
    }

    /**
     * Starts the recorder and waits at most {@link #START_TIMEOUT_MILLIS} for it.
     *
     * @return true if the recorder started
     * @throws TimeoutException if the recorder did not start in time
     */
    protected boolean startInternal() throws TimeoutException {
        Future<?> future = mStartExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mRecorder.start();
            }
        });
        try {
            future.get(START_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            CamLog.e("Failed to start the recorder.", e.getCause());
            return false;
        } catch (InterruptedException e) {
            CamLog.e("Interrupted while starting the recorder.", e);
            Thread.currentThread().interrupt();
            return false;
        }
        synchronized (this) {
            mState = State.RECORDING;
            mStartTimeMillis = SystemClock.uptimeMillis();
        }
        mHandler.post(mProgressTask);
        return true;
    }

    @Override
    public void stop() throws RecorderException {
        final boolean isTooShort;
        long remainingMillis;
        synchronized (this) {
            if (mState != State.RECORDING) {
                throw new RecorderException("stop() in state " + mState);
            }
            mState = State.STOPPING;
            remainingMillis = mMinDurationMillis - getRecordingTimeMillis();
            isTooShort = remainingMillis > 0;
            mDeferredStopPending = isTooShort;
        }
        mHandler.removeCallbacks(mProgressTask);
        if (isTooShort) {
            // The recorder runs on until the minimum duration, so the clip is never shorter.
            if (CamLog.DEBUG) {
                CamLog.d("Too short; the stop waits " + remainingMillis + " ms.");
            }
            mHandler.postDelayed(mDeferredStopTask, remainingMillis);
        } else {
            finishStop(false);
        }
    }

    @Override
    public void stopOnCameraError() throws RecorderException {
        synchronized (this) {
            if (mState == State.STOPPING) {
                if (!mDeferredStopPending) {
                    // The stop is already running and completes the recording.
                    return;
                }
                mDeferredStopPending = false;
                // A stop waits for the minimum duration; the camera error ends the wait.
                mHandler.removeCallbacks(mDeferredStopTask);
            } else if (mState == State.RECORDING) {
                mState = State.STOPPING;
            } else {
                throw new RecorderException("stopOnCameraError() in state " + mState);
            }
        }
        mHandler.removeCallbacks(mProgressTask);
        finishStop(false);
    }

    /**
     * Stops the recorder.
     *
     * @return true if the recorded file is complete
     */
    protected boolean stopInternal() {
        return mRecorder.stop();
    }

    private final Runnable mDeferredStopTask = new Runnable() {
        @Override
        public void run() {
            synchronized (BaseRecorderController.this) {
                if (mState != State.STOPPING || !mDeferredStopPending) {
                    return;
                }
                mDeferredStopPending = false;
            }
            finishStop(true);
        }
    };

    private void finishStop(final boolean isTooShort) {
        final boolean success = stopInternal();
        synchronized (this) {
            mState = State.STOPPED;
        }
        if (mIsShutterSoundOn && mCameraActionSoundAccessor != null) {
            CameraActionSound sound = mCameraActionSoundAccessor.get();
            if (sound != null) {
                sound.play(CameraActionSound.Type.STOP_VIDEO_RECORDING, false);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRecordStopped(isTooShort);
                mListener.onRecordFinished(success ? Result.SUCCESS : Result.FAIL);
            }
        });
    }

    /**
     * Tells the listener that the recorder failed.
     */
    protected void notifyError() {
        notifyError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
    }

    private void notifyError(final int what, final int extra) {
        synchronized (this) {
            mState = State.ERROR;
        }
        mHandler.removeCallbacks(mProgressTask);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRecordError(what, extra);
            }
        });
    }

    @Override
    public void stopAudioRecording() {
        // The platform recorder records the sound and the picture into one file and cannot stop
        // one of them alone; the sound ends with the recording.
        if (CamLog.DEBUG) {
            CamLog.d("stopAudioRecording: the sound stops with the recording.");
        }
    }

    @Override
    public void release() {
        boolean stopPending;
        synchronized (this) {
            if (mState == State.RELEASED) {
                return;
            }
            stopPending = mState == State.STOPPING && mDeferredStopPending;
            mDeferredStopPending = false;
        }
        mHandler.removeCallbacks(mProgressTask);
        if (stopPending) {
            // A stop waiting for the minimum duration completes now, so the clip is kept.
            mHandler.removeCallbacks(mDeferredStopTask);
            finishStop(true);
        }
        synchronized (this) {
            mState = State.RELEASED;
        }
        mRecorder.setListener(null);
        mRecorder.release();
        mStartExecutor.shutdown();
    }

    @Override
    public synchronized boolean isRecording() {
        return mState == State.RECORDING;
    }

    @Override
    public boolean isPaused() {
        // This controller does not pause a recording.
        return false;
    }

    private synchronized long getRecordingTimeMillis() {
        return SystemClock.uptimeMillis() - mStartTimeMillis;
    }

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (!isRecording()) {
                return;
            }
            mListener.onRecordProgress(getRecordingTimeMillis());
            mHandler.postDelayed(this, Math.max(mProgressIntervalMillis, 1));
        }
    };

    private final RecorderInterface.Listener mRecorderListener = new RecorderInterface.Listener() {
        @Override
        public void onInfo(int what, int extra) {
            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    notifyLimit(Result.MAX_DURATION_REACHED);
                    break;
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    notifyLimit(Result.MAX_FILESIZE_REACHED);
                    break;
                case INFO_START_OFFSET_MS:
                    if (mAdjustRecordingTimeByRecorderNotification) {
                        synchronized (BaseRecorderController.this) {
                            mStartTimeMillis += extra;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int what, int extra) {
            CamLog.e("Recorder error what:" + what + " extra:" + extra);
            notifyError(what, extra);
        }
    };

    private void notifyLimit(final Result result) {
        // The recording stays on until the owner stops it, which completes the file.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRecordFinished(result);
            }
        });
    }
}
