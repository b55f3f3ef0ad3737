package com.velnenor.cinemapro.recorder;

import android.view.Surface;

/**
 * A recorder that writes the frames of a persistent input surface, with sound, to the file of a
 * recording.
 */
public interface RecorderInterface {

    /**
     * Hears what the recorder reports while it records.
     */
    interface Listener {
        /**
         * @param what a MediaRecorder MEDIA_RECORDER_INFO_* or track info value
         * @param extra the value that goes with it
         */
        void onInfo(int what, int extra);

        /**
         * @param what a MediaRecorder MEDIA_RECORDER_ERROR_* value
         * @param extra an extra code of the error
         */
        void onError(int what, int extra);
    }

    /**
     * Sets the listener, or null to remove it.
     *
     * @param listener the listener
     */
    void setListener(Listener listener);

    /**
     * Configures the recorder for the parameters and opens the output file.
     *
     * @param params the recording parameters
     * @param inputSurface the persistent input surface to record
     * @return true if the recorder is prepared
     */
    boolean prepare(RecorderParameters params, Surface inputSurface);

    /**
     * Starts recording.
     *
     * @throws RuntimeException if the recorder does not start
     */
    void start();

    /**
     * Stops recording and completes the output file.
     *
     * @return true if the file is complete, false if the recording failed
     */
    boolean stop();

    /**
     * Releases the recorder and closes the output file.
     */
    void release();
}
