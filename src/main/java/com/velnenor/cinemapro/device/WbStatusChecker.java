package com.velnenor.cinemapro.device;

import android.os.Handler;

import com.velnenor.camera.device.SomcCaptureResultKeys;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

/**
 * Check the events of custom WB status and value has changed.
 */
public class WbStatusChecker extends CaptureResultCheckerBase {
    private CaptureResultNotifier.WbStateChangedCallback mCallback;
    /**
     * This starts at 0, so a first state of 0 posts nothing.
     */
    private int mStatus;
    private boolean mIsTemperatureSupported;

    /**
     * Constructs WbStatusChecker.
     *
     * @param handler       {@link Handler} posting an event
     * @param callback custom wb state changed callback notifier
     * @param cameraId camera id
     */
    public WbStatusChecker(Handler handler,
                              CaptureResultNotifier.WbStateChangedCallback callback,
                              CameraInfo.CameraId cameraId) {

        super(handler);
        mCallback = callback;
        // Support is read once per camera and fixed for the checker's lifetime.
        mIsTemperatureSupported = PlatformCapability.isWbTemperatureSupported(cameraId);

    }

    @Override
    public void check(CaptureResultHolder result) {
        if (CamLog.VERBOSE) { CamLog.d("check() E"); }

        // Every result must carry this key, because a missing value fails when it is unboxed.
        final int status = result.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_STATE).intValue();

        // Only a state change is reported. Ratio or temperature changes under an unchanged state
        // are not posted.
        if (mStatus == status) {
            if (CamLog.VERBOSE) { CamLog.d("same to previous value of CONTROL_WB_CUSTOM_STATE"); }
            return;
        }
        mStatus = status;
        final int[] ratio = result.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_RATIO);
        final float temperature;
        final float gm;
        if (mIsTemperatureSupported) {
            float[] tgm = result.getLatestValue(
                    SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_TEMPERATURE);
            // The array must hold at least two values: temperature first, then gm.
            temperature = tgm[0];
            gm = tgm[1];
        } else {
            // Fixed values are reported when the camera has no temperature support.
            temperature = 5500.0f;
            gm = 0.0f;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    // The state is captured at check time, so it stays paired with this check's
                    // ratio and temperature.
                    mCallback.onStatusChanged(new CaptureResultNotifier.WbCustomStatusResult(
                            CaptureResultNotifier.WbCustomStatus.getStatus(status),
                            ratio,
                            temperature,
                            gm));
                }
            }
        });
    }
}
