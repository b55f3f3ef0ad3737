/*
 * Stand-in for the camera vendor's capture result keys (the "com.sonymobile.*" vendor tags of the
 * device's camera HAL), which ship with the device's framework extension and not with this app.
 * Each key is a CaptureResult.Key with the vendor tag name and the value type the app reads. The
 * Robolectric device stand-in reports them in its capture results as a device would.
 */
package com.velnenor.camera.device;

import android.hardware.camera2.CaptureResult;

/**
 * Vendor capture result keys.
 */
public final class SomcCaptureResultKeys {

    private SomcCaptureResultKeys() {
    }

    /** White balance ratio found by the custom white balance, {r, g, b}. */
    public static final CaptureResult.Key<int[]> SONYMOBILE_CONTROL_WB_CUSTOM_RATIO =
            new CaptureResult.Key<>("com.sonymobile.control.wbCustomRatio", int[].class);

    /**
     * State of the custom white balance (0: inactive, 1: searching, 2: converged, 3: failed).
     */
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_WB_CUSTOM_STATE =
            new CaptureResult.Key<>("com.sonymobile.control.wbCustomState", Integer.class);

    /** Colour temperature and green-magenta found by the custom white balance, {kelvin, gm}. */
    public static final CaptureResult.Key<float[]> SONYMOBILE_CONTROL_WB_CUSTOM_TEMPERATURE =
            new CaptureResult.Key<>("com.sonymobile.control.wbCustomTemperature", float[].class);

    /** Gap between the current and the proper exposure, in steps; 0 when proper. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_SENSOR_PROPER_EXPOSURE_GAP =
            new CaptureResult.Key<>("com.sonymobile.sensor.properExposureGap", Integer.class);

    /** Histogram, bucket by bucket, three channels per bucket. */
    public static final CaptureResult.Key<int[]> SONYMOBILE_STATISTICS_HISTOGRAM =
            new CaptureResult.Key<>("com.sonymobile.statistics.histogram", int[].class);

    /** Id of the face selected by the face select trigger, -1 for none. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_STATISTICS_SELECTED_FACE_ID =
            new CaptureResult.Key<>("com.sonymobile.statistics.selectedFaceId", Integer.class);

    /** State of the object tracking (0: inactive, 1: tracking, 2: lost). */
    public static final CaptureResult.Key<Integer> SONYMOBILE_STATISTICS_OBJECT_TRACKING_STATE =
            new CaptureResult.Key<>("com.sonymobile.statistics.objectTrackingState",
                    Integer.class);

    /** Area of the tracked object, {left, top, right, bottom} on the active array. */
    public static final CaptureResult.Key<int[]> SONYMOBILE_STATISTICS_OBJECT_TRACKING_AREA =
            new CaptureResult.Key<>("com.sonymobile.statistics.objectTrackingArea", int[].class);
}
