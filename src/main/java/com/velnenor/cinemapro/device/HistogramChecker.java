package com.velnenor.cinemapro.device;

import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.camera.device.SomcCaptureResultKeys;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.Arrays;

/**
 * To check histogram result and notify to callback.
 */
public class HistogramChecker extends CaptureResultCheckerBase {

    private static final int HISTOGRAM_CHANNEL_NUM = 3;

    private static final int MINIMUM_INTERVAL_MILLIS = 200; // 200ms (5 frames/sec)

    private CaptureResultNotifier.HistogramResultCallback mCallback;

    private CaptureResultNotifier.HistogramResult mHistogramResult;

    private int mHistogramBucketCount;

    private int mMaxHistogramCount;

    private long mPreviousHistogramResultTime = 0;

    /**
     * Constructor.
     *
     * @param handler The handler used for notification to callback.
     * @param callback The callback to receive Histogram result.
     * @param cameraId The camera whose histogram capability is used.
     */
    public HistogramChecker(Handler handler, CaptureResultNotifier.HistogramResultCallback callback,
            CameraInfo.CameraId cameraId) {
        super(handler);
        mCallback = callback;
        mHistogramResult = new CaptureResultNotifier.HistogramResult();

        mHistogramBucketCount = PlatformCapability.getHistogramBucketCount(cameraId);
        mMaxHistogramCount = PlatformCapability.getMaxHistogramCount(cameraId);
    }

    @Override
    public void check(CaptureResultHolder holder) {

        if (CamLog.VERBOSE) {
            CamLog.d("check() E");
        }

        // uptimeMillis is monotonic, so changes to the wall clock cannot stall or burst this
        // throttle.
        long currentTimeMillis = SystemClock.uptimeMillis();
        if ((currentTimeMillis - mPreviousHistogramResultTime) < MINIMUM_INTERVAL_MILLIS) {
            // Restrict number of frames from camera to post it.
            return;
        }
        // The time is recorded before the data is validated, so a frame with a missing or short
        // histogram still uses up the 200 ms slot.
        mPreviousHistogramResultTime = currentTimeMillis;

        int[] histogramRaw = holder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_HISTOGRAM);

        // Needs mHistogramBucketCount * HISTOGRAM_CHANNEL_NUM values. For example, 4 buckets need
        // at least 12 values.
        if (histogramRaw == null || histogramRaw.length < (mHistogramBucketCount
                * HISTOGRAM_CHANNEL_NUM)) {
            // If histogram doesn't exist or histogram is invalid size,
            // skip to notify newly histogram.
            return;
        }

        // The raw histogram holds HISTOGRAM_CHANNEL_NUM values per bucket;
        // only the first value of each bucket is used as histogram.
        int[] histogram = new int[mHistogramBucketCount];
        // With 4 buckets, raw indexes 0, 3, 6 and 9 are read.
        for (int i = 0; i < mHistogramBucketCount; i++) {
            histogram[i] = histogramRaw[(i * HISTOGRAM_CHANNEL_NUM)];
        }

        final CaptureResultNotifier.HistogramResult histogramResult =
                new CaptureResultNotifier.HistogramResult(histogram,
                        mHistogramBucketCount, mMaxHistogramCount);

        // An identical histogram is not posted again, so the callback fires only on a change, and
        // at most once every 200 ms.
        if (!Arrays.equals(mHistogramResult.getHistogram(), histogram)) {
            // If histogram was actually updated, notify it to callback.

            mHistogramResult = histogramResult;
            // The runnable delivers the final local, so a later check that replaces
            // mHistogramResult does not change what this post delivers.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onHistogramChanged(histogramResult);
                    }
                }
            });
        }
    }
}
