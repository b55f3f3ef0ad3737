/*
 * Reports changes in the vendor proper exposure gap value. check() reads the latest integer and
 * drops it when it equals the last value seen. Otherwise it records the value and posts a callback
 * carrying it on the handler's thread.
 */
package com.velnenor.cinemapro.device;

import android.os.Handler;

import com.velnenor.camera.device.SomcCaptureResultKeys;

/**
 * Check the events of whether proper exposure gap has changed.
 */
public class ProperExposureGapResultChecker extends CaptureResultCheckerBase {
    private static final boolean TRACE = false;

    private final CaptureResultNotifier.ProperExposureGapChangedCallback
            mProperExposureGapChangedCallback;

    /**
     * Starts at 0, so a first reading of 0 counts as unchanged and is never reported; any other
     * first reading is.
     */
    private int mPrevProperExposureGap;

    /**
     * Constructs ProperExposureGapResultChecker.
     *
     * @param handler       {@link Handler} posting an event
     * @param callback notifier of change which implements
     * {@link CaptureResultNotifier.ProperExposureGapChangedCallback}
     */
    public ProperExposureGapResultChecker(Handler handler,
                                     CaptureResultNotifier.ProperExposureGapChangedCallback callback) {
        super(handler);
        mProperExposureGapChangedCallback = callback;
    }

    @Override
    public void check(CaptureResultHolder result) {
        // intValue() unboxes the key's latest value into a local, and the posted Runnable captures
        // that local rather than the field, so each callback gets its own check's value.
        int properExposureGap = result.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_SENSOR_PROPER_EXPOSURE_GAP).intValue();
        if (mPrevProperExposureGap == properExposureGap) {
            return;
        }
        mPrevProperExposureGap = properExposureGap;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProperExposureGapChangedCallback.onProperExposureGapChanged(
                        new CaptureResultNotifier.ProperExposureGapResult(properExposureGap));
            }
        });
    }
}
