/*
 * Stand-in for the camera vendor's capture request keys (the "com.sonymobile.*" vendor tags of
 * the device's camera HAL), which ship with the device's framework extension and not with this
 * app. Each key is a CaptureRequest.Key with the vendor tag name and the value type the app sets.
 * On a device without these tags the camera ignores them; the Robolectric device stand-in echoes
 * them back in the capture results like any other key.
 */
package com.velnenor.camera.device;

import android.hardware.camera2.CaptureRequest;

/**
 * Vendor capture request keys.
 */
public final class SomcCaptureRequestKeys {

    private SomcCaptureRequestKeys() {
    }

    /** White balance ratio of the custom white balance, {r, g, b}. */
    public static final CaptureRequest.Key<int[]> SONYMOBILE_COLOR_CORRECTION_WB_RATIO =
            new CaptureRequest.Key<>("com.sonymobile.colorCorrection.wbRatio", int[].class);

    /** White balance colour temperature in Kelvin. */
    public static final CaptureRequest.Key<Float> SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE =
            new CaptureRequest.Key<>("com.sonymobile.colorCorrection.wbTemperature", Float.class);

    /** Vendor AE mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AE_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.aeMode", Integer.class);

    /** AE metering region mode (2: spot, 3: multi). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AE_REGION_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.aeRegionMode", Integer.class);

    /** AF region mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AF_REGION_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.afRegionMode", Integer.class);

    /** Amber-blue colour compensation, integer steps. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB =
            new CaptureRequest.Key<>("com.sonymobile.control.awbColorCompensationAb",
                    Integer.class);

    /** Amber-blue and green-magenta colour compensation together, {ab, gm}. */
    public static final CaptureRequest.Key<float[]>
            SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_GM = new CaptureRequest.Key<>(
                    "com.sonymobile.control.awbColorCompensationAbGm", float[].class);

    /** Green-magenta colour compensation, integer steps. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM =
            new CaptureRequest.Key<>("com.sonymobile.control.awbColorCompensationGm",
                    Integer.class);

    /** Cinema look (colour profile). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_CINEMA_PROFILE =
            new CaptureRequest.Key<>("com.sonymobile.control.cinemaProfile", Integer.class);

    /** Upper limit of the auto exposure time in nanoseconds, 0 for none. */
    public static final CaptureRequest.Key<Long> SONYMOBILE_CONTROL_EXPOSURE_TIME_LIMIT =
            new CaptureRequest.Key<>("com.sonymobile.control.exposureTimeLimit", Long.class);

    /** Hybrid (sensor crop) zoom mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_HYBRID_ZOOM_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.hybridZoomMode", Integer.class);

    /** Intelligent active stabilizer trigger (1: start, 2: flush, 3: cancel). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_TRIGGER =
            new CaptureRequest.Key<>("com.sonymobile.control.intelligentActiveTrigger",
                    Integer.class);

    /** Power save mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_POWER_SAVE_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.powerSaveMode", Integer.class);

    /** Use case of the stream configuration. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_USECASE =
            new CaptureRequest.Key<>("com.sonymobile.control.usecase", Integer.class);

    /** Vague control mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_VAGUE_CONTROL_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.vagueControlMode", Integer.class);

    /** Multi-frame HDR mode for video. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_VIDEO_MULTI_FRAME_HDR_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.videoMultiFrameHdrMode",
                    Integer.class);

    /** Sensitivity smoothing for video. */
    public static final CaptureRequest.Key<Integer>
            SONYMOBILE_CONTROL_VIDEO_SENSITIVITY_SMOOTHING_MODE = new CaptureRequest.Key<>(
                    "com.sonymobile.control.videoSensitivitySmoothingMode", Integer.class);

    /** Vendor video stabilization mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_VIDEO_STABILIZATION_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.videoStabilizationMode",
                    Integer.class);

    /** Custom white balance trigger (1: start, 2: stop). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER =
            new CaptureRequest.Key<>("com.sonymobile.control.wbCustomTrigger", Integer.class);

    /** White balance mode (0: preset, 1: custom ratio, 2: temperature). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_WB_MODE =
            new CaptureRequest.Key<>("com.sonymobile.control.wbMode", Integer.class);

    /** Focal length of the vendor lens control, in millimetres. */
    public static final CaptureRequest.Key<Float> SONYMOBILE_LENS_FOCAL_LENGTH =
            new CaptureRequest.Key<>("com.sonymobile.lens.focalLength", Float.class);

    /** Face selection trigger (1: select). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER =
            new CaptureRequest.Key<>("com.sonymobile.statistics.faceSelectTrigger",
                    Integer.class);

    /** Face selection area, {left, top, right, bottom} on the active array. */
    public static final CaptureRequest.Key<int[]> SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER_AREA =
            new CaptureRequest.Key<>("com.sonymobile.statistics.faceSelectTriggerArea",
                    int[].class);

    /** Histogram statistics mode. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_HISTOGRAM_MODE =
            new CaptureRequest.Key<>("com.sonymobile.statistics.histogramMode", Integer.class);

    /** Object selection trigger (1: start, 2: cancel). */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER =
            new CaptureRequest.Key<>("com.sonymobile.statistics.objectSelectTrigger",
                    Integer.class);

    /** Object selection area, {left, top, right, bottom} on the active array. */
    public static final CaptureRequest.Key<int[]>
            SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA = new CaptureRequest.Key<>(
                    "com.sonymobile.statistics.objectSelectTriggerArea", int[].class);

    /** Focus peaking level. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_PEAKING_LEVEL =
            new CaptureRequest.Key<>("com.sonymobile.statistics.peakingLevel", Integer.class);

    /** Focus peaking mode and colour. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_PEAKING_MODE =
            new CaptureRequest.Key<>("com.sonymobile.statistics.peakingMode", Integer.class);
}
