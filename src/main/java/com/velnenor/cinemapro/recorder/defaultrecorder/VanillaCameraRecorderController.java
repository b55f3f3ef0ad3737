/*
 * Wraps the base recorder controller, adding entry and exit trace logging around prepare, start
 * and stop, and optionally turning off recording-time adjustment by recorder notification once the
 * base constructor has run. Start goes through startRecorder, which calls the base start and turns
 * a TimeoutException into an error notification and a false result. Prepare and stop return the
 * base result unchanged.
 */
package com.velnenor.cinemapro.recorder.defaultrecorder;

import android.content.Context;
import android.os.Handler;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraActionSound;
import com.velnenor.cinemapro.recorder.RecorderController;
import com.velnenor.cinemapro.recorder.RecorderInterface;
import com.velnenor.cinemapro.recorder.RecorderParameters;
import com.velnenor.cinemapro.recorder.utility.Accessor;

import java.util.concurrent.TimeoutException;

/**
 * Vanilla recorder controller {@link com.velnenor.cinemapro.recorder.RecorderController} implementation.
 */
public class VanillaCameraRecorderController extends BaseRecorderController {
    /**
     * A compile-time constant, so setting it false makes trace a no-op.
     */
    private static final boolean TRACE = true;
    private static void trace(String msg) {
        if (TRACE) {
            CamLog.d(msg);
        }
    }

    public VanillaCameraRecorderController(Context context,
                                Accessor<CameraActionSound> cameraActionSoundAccessor,
                                RecorderInterface recorder,
                                RecorderController.RecorderListener listener,
                                long minDurationMillis,
                                Handler handler, int progressIntervalMillis, boolean requirePostProcessing,
                                boolean timelapseOrHighSpeed,
                                boolean shouldLimitFrameRange,
                                boolean isShutterSoundOn,
                                boolean disableAdjustRecordingTime) {
        super(context, cameraActionSoundAccessor, recorder, handler, listener, minDurationMillis,
                progressIntervalMillis, requirePostProcessing, timelapseOrHighSpeed, shouldLimitFrameRange,
                isShutterSoundOn);
        trace("VanillaCameraRecorderController() E");
        // This flag is not passed to super; it is applied only after the base constructor has
        // finished.
        if (disableAdjustRecordingTime) {
            disableAdjustRecordingTimeByRecorderNotification();
        }
        trace("VanillaCameraRecorderController() X");
    }

    @Override
    protected boolean prepareInternal(RecorderParameters params) {
        trace("prepareInternal() E");
        if (!super.prepareInternal(params)) {
            trace("prepareInternal() X failed");
            return false;
        }
        trace("prepareInternal() X");
        return true;
    }

    @Override
    protected boolean startInternal() throws TimeoutException {
        trace("startInternal() E");
        if (!startRecorder()) {
            trace("startInternal() X failed");
            return false;
        }
        trace("startInternal() X");
        return true;
    }

    /**
     * Protected, so a subclass overriding it changes what startInternal does.
     */
    protected boolean startRecorder() {
        boolean result;
        try {
            result = super.startInternal();
        } catch (TimeoutException e) {
            // With CamLog.DEBUG set, the timeout is rethrown unchecked and notifyError is skipped;
            // otherwise listeners get an error and start reports false.
            if (CamLog.DEBUG) {
                throw new RuntimeException(e);
            }
            notifyError();
            result = false;
        }
        return result;
    }

    @Override
    protected boolean stopInternal() {
        trace("stopInternal() E");
        if (!super.stopInternal()) {
            trace("stopInternal() X failed");
            return false;
        }
        trace("stopInternal() X");
        return true;
    }
}
