package com.velnenor.cinemapro.recorder;

import android.view.Surface;

import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.sonyericsson.cameracommon.storage.Storage;

/**
 * Controls one video recording: prepares the recorder on the camera's recording surface, starts
 * and stops it, and tells a {@link RecorderListener} how the recording goes.
 */
public interface RecorderController {

    /**
     * How a recording ended.
     */
    enum Result {
        /** The recording stopped and its file is complete. */
        SUCCESS,
        /** The recording failed; its file is not usable. */
        FAIL,
        /** The recording reached its maximum duration; it still has to be stopped. */
        MAX_DURATION_REACHED,
        /** The recording reached its maximum file size; it still has to be stopped. */
        MAX_FILESIZE_REACHED,
    }

    /**
     * Hears how a recording goes. The controller calls it on the handler it was created with.
     */
    interface RecorderListener {
        /**
         * Sets the saving request of the file being recorded, passed on with the result.
         *
         * @param builder the saving request
         */
        void setSavingRequestBuilder(RequestFactory.VideoSavingRequestBuilder builder);

        /**
         * The recording time, at the progress interval of the recording.
         *
         * @param progressMillis time recorded so far, in milliseconds
         */
        void onRecordProgress(long progressMillis);

        /**
         * The recorder reported an error; the recording is over.
         *
         * @param what the error, a MediaRecorder MEDIA_RECORDER_ERROR_* value
         * @param extra an extra code of the error
         */
        void onRecordError(int what, int extra);

        /**
         * The recorder stopped.
         *
         * @param isTooShort true if the stop came before the minimum duration, which the
         *        recording was then extended to
         */
        void onRecordStopped(boolean isTooShort);

        /**
         * The recording ended, or reached a limit.
         *
         * @param result how it ended
         */
        void onRecordFinished(Result result);
    }

    /**
     * Sets the notifier of the storage the recording is written to.
     *
     * @param notifier the notifier
     */
    void setStorageWriteNotifier(Storage.StorageWriteNotifier notifier);

    /**
     * Prepares the recorder.
     *
     * @param params the recording parameters
     * @param surface the persistent input surface the camera draws the recording into
     * @return true if the recorder is ready to start
     */
    boolean prepare(RecorderParameters params, Surface surface);

    /**
     * Starts the prepared recording.
     *
     * @throws RecorderException if the recorder does not start
     */
    void start() throws RecorderException;

    /**
     * Stops the recording. The result comes to the listener.
     *
     * @throws RecorderException if nothing is recording
     */
    void stop() throws RecorderException;

    /**
     * Stops the recording at once because the camera failed.
     *
     * @throws RecorderException if nothing is recording
     */
    void stopOnCameraError() throws RecorderException;

    /**
     * Stops recording the sound while the picture goes on, where the recorder can.
     */
    void stopAudioRecording();

    /**
     * Releases the recorder; the controller is not used after this.
     */
    void release();

    /**
     * @return true between a successful start and the stop
     */
    boolean isRecording();

    /**
     * @return true while a recording is paused
     */
    boolean isPaused();
}
