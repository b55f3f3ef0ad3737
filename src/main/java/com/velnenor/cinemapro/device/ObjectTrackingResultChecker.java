package com.velnenor.cinemapro.device;

import android.graphics.Rect;
import android.os.Handler;

import com.velnenor.camera.device.SomcCaptureResultKeys;

import java.util.Arrays;

/**
 * Notifies where the tracked object is, and when it is lost, each time that changes.
 */
public class ObjectTrackingResultChecker extends CaptureResultCheckerBase {
    private static final int STATE_TRACKING = 1;
    private static final int STATE_LOST = 2;

    private final CaptureResultNotifier.ObjectTrackingCallback mCallback;
    private int mPreviousState = -1;
    private int[] mPreviousArea = null;

    /**
     * Constructs ObjectTrackingResultChecker.
     *
     * @param handler {@link Handler} posting an event
     * @param callback notifier of change which implements
     * {@link CaptureResultNotifier.ObjectTrackingCallback}
     */
    public ObjectTrackingResultChecker(Handler handler,
            CaptureResultNotifier.ObjectTrackingCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void check(CaptureResultHolder holder) {
        Integer state = holder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_STATE);
        int[] area = holder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_OBJECT_TRACKING_AREA);
        // Nothing is reported before the camera tracks or loses an object.
        if (state == null || (state != STATE_TRACKING && state != STATE_LOST)) {
            return;
        }
        if (state == mPreviousState && Arrays.equals(area, mPreviousArea)) {
            return;
        }
        mPreviousState = state;
        mPreviousArea = area == null ? null : area.clone();

        Rect rect = (area != null && area.length >= 4)
                ? new Rect(area[0], area[1], area[2], area[3]) : new Rect();
        final CaptureResultNotifier.ObjectTrackingResult result =
                new CaptureResultNotifier.ObjectTrackingResult(rect, state == STATE_LOST);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onObjectTracked(result);
            }
        });
    }
}
