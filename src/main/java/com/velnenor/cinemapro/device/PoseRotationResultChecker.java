/*
 * Turns each capture result's lens pose rotation into a change event. check() compares the latest
 * rotation array with the last one kept, and only when they differ element by element does it
 * store the new one and post a callback on the handler's thread.
 */
package com.velnenor.cinemapro.device;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import java.util.Arrays;

/**
 * Check the events of whether pose rotation has changed.
 */
public class PoseRotationResultChecker extends CaptureResultCheckerBase {
    private CaptureResultNotifier.PoseRotationCallback mPoseRotationCallback;
    /**
     * Last rotation seen, replaced only when a differing array arrives, so a run of equal arrays
     * posts nothing.
     */
    private CaptureResultNotifier.PoseRotationResult mPoseRotationResult;

    /**
     * Constructs PoseRotationResultChecker.
     *
     * @param handler {@link Handler} posting an event
     * @param poseRotationCallback callback for callback events
     */
    public PoseRotationResultChecker(Handler handler,
            CaptureResultNotifier.PoseRotationCallback poseRotationCallback) {
        super(handler);
        mPoseRotationCallback = poseRotationCallback;
        mPoseRotationResult = new CaptureResultNotifier.PoseRotationResult();
    }

    @Override
    public void check(CaptureResultHolder result) {
        float[] newRotation = result.getLatestValue(CaptureResult.LENS_POSE_ROTATION);
        // Results without this key leave the kept rotation untouched and post nothing.
        if (newRotation == null) {
            return;
        }

        // Built before the comparison and captured by the Runnable, so each posted callback
        // carries the rotation from its own check, even if a later check replaces the field before
        // the post runs.
        final CaptureResultNotifier.PoseRotationResult poseRotationResult
                = new CaptureResultNotifier.PoseRotationResult(newRotation);

        if (!Arrays.equals(mPoseRotationResult.getPoseRotation(), newRotation)) {
            mPoseRotationResult = poseRotationResult;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is null-checked when the post runs on the handler's thread, not
                    // when check() is called.
                    if (mPoseRotationCallback != null) {
                        mPoseRotationCallback.onPoseRotationChanged(poseRotationResult);
                    }
                }
            });
        }
    }
}
