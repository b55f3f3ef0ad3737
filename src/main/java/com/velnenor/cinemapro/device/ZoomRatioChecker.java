package com.velnenor.cinemapro.device;

import android.hardware.camera2.CaptureResult;
import android.os.Handler;

/**
 * Notifies the zoom ratio of each capture result.
 */
public class ZoomRatioChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.ZoomRatioCallback mZoomCallback;

    /**
     * Constructs ZoomRatioChecker.
     *
     * @param handler  {@link Handler} posting an event
     * @param callback notifier of change which implements
     * {@link CaptureResultNotifier.ZoomRatioCallback}
     */
    public ZoomRatioChecker(Handler handler,
                            CaptureResultNotifier.ZoomRatioCallback callback) {
        super(handler);
        mZoomCallback = callback;
    }

    @Override
    public void check(CaptureResultHolder result) {
        // This reports every result, changed or not. The key must be present, and the callback
        // must be non-null, since neither is checked.
        final float zoomRatioResult = result.getLatestValue(CaptureResult.CONTROL_ZOOM_RATIO);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mZoomCallback.onZoomRatioChanged(zoomRatioResult);
            }
        });
    }
}
