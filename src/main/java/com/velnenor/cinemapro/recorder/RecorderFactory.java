/*
 * Builds a RecorderController by unpacking a Parameters bundle and wrapping a new DefaultRecorder
 * in a VanillaCameraRecorderController. create reads the listener, progress interval,
 * shutter-sound flag and stabilization mode string from Parameters, then hands them to
 * createDefault. createDefault logs the settings and passes them on, together with a fixed minimum
 * duration and fixed flag arguments.
 */
package com.velnenor.cinemapro.recorder;

import android.content.Context;
import android.os.Handler;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraActionSound;
import com.velnenor.cinemapro.recorder.defaultrecorder.DefaultRecorder;
import com.velnenor.cinemapro.recorder.defaultrecorder.VanillaCameraRecorderController;
import com.velnenor.cinemapro.recorder.utility.Accessor;

public class RecorderFactory {

    /**
     * The static wrapper of Parameters for creating RecorderController
     * @param context The context
     * @param cameraActionSoundAccessor The accessor of camera-action-sound
     * @param thread The handler on the thread where listener callback would be.
     * @param parameters The basic init parameters
     * @param useSOMCMediaRecorder The flag to whether use SOMC MediaRecorder or not
     * @return The created RecorderController
     */
    public static RecorderController create(Context context,
            Accessor<CameraActionSound> cameraActionSoundAccessor,
            Handler thread,
            Parameters parameters,
            boolean useSOMCMediaRecorder) {

        // The mode string becomes a boolean that is true only on an exact, case-sensitive match:
        // "intelligent_active" gives true, while "Intelligent_Active" or "off" give false. The
        // mode must be non-null, because equals is called on it.
        return createDefault(context, cameraActionSoundAccessor, parameters.mListener, thread,
                parameters.mProgressNotificationIntervalMillis, useSOMCMediaRecorder,
                parameters.mIsShutterSoundOn,
                parameters.mVideoStabilizationMode.equals("intelligent_active"));
    }
    /**
     * 3*1000L evaluates to 3000 milliseconds and is passed to the controller as its minimum
     * duration argument.
     */
    private static long MIN_VIDEO_DURATION_MILLIS = 3*1000L;

    private static RecorderController createDefault(Context context,
            Accessor<CameraActionSound> cameraActionSoundAccessor,
            RecorderController.RecorderListener listener,
            Handler thread,
            int progressNotificationIntervalMillis,
            boolean useSOMCMediaRecorder,
            boolean isShutterSoundOn,
            boolean isIntelligentStabilizationOn) {

        // Logs every value that varies per call, so the chosen configuration can be traced for
        // each controller created.
        CamLog.d("Create recorder : VanillaCameraRecorderController"
                + " progress-interval:" +progressNotificationIntervalMillis
                + " useSOMCMediaRecorder:" + useSOMCMediaRecorder
                + " shutter-sound:" + isShutterSoundOn
                + " intelligent-active:" + isIntelligentStabilizationOn);

        // The stabilization flag goes to both the recorder and the controller so the two agree.
        // The literal 2 and the true/false/true arguments are the same for every controller this
        // factory builds.
        return new VanillaCameraRecorderController(
                context,
                cameraActionSoundAccessor,
                new DefaultRecorder(
                        context,
                        2,
                        useSOMCMediaRecorder,
                        isIntelligentStabilizationOn),
                listener,
                RecorderFactory.MIN_VIDEO_DURATION_MILLIS,
                thread,
                progressNotificationIntervalMillis,
                true,
                false,
                true,
                isShutterSoundOn,
                isIntelligentStabilizationOn);
    }

    /**
     * The basic parameters for creating RecorderController
     */
    public static class Parameters {
        /**
         * Holds the caller's settings in final fields. RecorderFactory can read these private
         * fields because Parameters is nested inside it.
         */
        public Parameters(RecorderController.RecorderListener listener,
                int progressNotificationIntervalMillis,
                boolean isShutterSoundOn,
                String videoStabilizationMode) {
            mListener = listener;
            mProgressNotificationIntervalMillis = progressNotificationIntervalMillis;
            mIsShutterSoundOn = isShutterSoundOn;
            mVideoStabilizationMode = videoStabilizationMode;
        }

        private final RecorderController.RecorderListener mListener;
        private final int mProgressNotificationIntervalMillis;
        private final boolean mIsShutterSoundOn;
        private final String mVideoStabilizationMode;
    }
}
