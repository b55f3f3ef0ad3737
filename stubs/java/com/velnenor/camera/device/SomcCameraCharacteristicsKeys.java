/*
 * Stand-in for the camera vendor's static metadata keys (the vendor camera library that
 * SomcCaptureRequestKeys and SomcCaptureResultKeys also come from). A real device reports these
 * vendor tags in its CameraCharacteristics; under Robolectric a test sets them on the
 * characteristics of the cameras it adds to ShadowCameraManager. A key that is not set reads as
 * null, and the app then treats the feature as not supported.
 */
package com.velnenor.camera.device;

import android.hardware.camera2.CameraCharacteristics;

/**
 * Vendor keys of {@link CameraCharacteristics}.
 *
 * Mode lists are int arrays of vendor mode numbers, ranges are arrays of {lower, upper}, and
 * configuration lists are flat int arrays of fixed-size tuples, described at each key.
 */
public final class SomcCameraCharacteristicsKeys {

    private SomcCameraCharacteristicsKeys() {
    }

    private static <T> CameraCharacteristics.Key<T> key(String name, Class<T> type) {
        return new CameraCharacteristics.Key<>(name, type);
    }

    /** Name of the image sensor module, e.g. "SEM12BC6". */
    public static final CameraCharacteristics.Key<String> SONYMOBILE_SENSOR_INFO_NAME =
            key("com.sonymobile.sensor.info.name", String.class);

    /** Sensitivity range while recording HDR video, as {lower, upper}. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_SENSOR_INFO_HDR_SENSITIVITY_RANGE =
            key("com.sonymobile.sensor.info.hdrSensitivityRange", int[].class);

    /** Sensitivity range while hybrid zoom is on, as {lower, upper}. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_SENSOR_INFO_HYBRID_ZOOM_SENSITIVITY_RANGE =
            key("com.sonymobile.sensor.info.hybridZoomSensitivityRange", int[].class);

    /** Exposure time range in nanoseconds while recording HDR video, as {lower, upper}. */
    public static final CameraCharacteristics.Key<long[]>
            SONYMOBILE_SENSOR_INFO_HDR_EXPOSURE_TIME_RANGE =
            key("com.sonymobile.sensor.info.hdrExposureTimeRange", long[].class);

    /** Lower limit of the exposure time in nanoseconds for the exposure time limit control. */
    public static final CameraCharacteristics.Key<Long> SONYMOBILE_CONTROL_MIN_EXPOSURE_TIME_LIMIT =
            key("com.sonymobile.control.minExposureTimeLimit", Long.class);

    /** Zoom ratio at which the wide camera hands over. */
    public static final CameraCharacteristics.Key<Float> SONYMOBILE_SCALER_WIDE_ZOOM_TARGET_RATIO =
            key("com.sonymobile.scaler.wideZoomTargetRatio", Float.class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_STATISTICS_INFO_OBJECT_TRACKING_AVAILABLE =
            key("com.sonymobile.statistics.info.objectTrackingAvailable", Boolean.class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_CONTROL_TRACKING_FOCUS_DURING_LOCK_AVAILABLE =
            key("com.sonymobile.control.trackingFocusDuringLockAvailable", Boolean.class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_STATISTICS_INFO_SCENE_DETECTION_AVAILABLE =
            key("com.sonymobile.statistics.info.sceneDetectionAvailable", Boolean.class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_STATISTICS_INFO_CONDITION_DETECTION_AVAILABLE =
            key("com.sonymobile.statistics.info.conditionDetectionAvailable", Boolean.class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_STATISTICS_INFO_SMILE_DETECTION_AVAILABLE =
            key("com.sonymobile.statistics.info.smileDetectionAvailable", Boolean.class);

    /**
     * Configurations where steady shot stabilization works: tuples of (width, height, maximum
     * fps, HDR video 0/1, multi-frame HDR 0/1).
     */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_STEADY_SHOT_CONFIGURATIONS =
            key("com.sonymobile.control.steadyShotConfigurations", int[].class);

    /**
     * Configurations where intelligent active stabilization works, tuples as for
     * {@link #SONYMOBILE_CONTROL_STEADY_SHOT_CONFIGURATIONS}.
     */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_CONFIGURATIONS =
            key("com.sonymobile.control.intelligentActiveConfigurations", int[].class);

    /** Vendor video stabilization modes: 0 off, 1 on (steady shot), 2 intelligent active. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES =
            key("com.sonymobile.control.availableVideoStabilizationModes", int[].class);

    /** White balance temperature range in kelvins, as {lower, upper}. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE_RANGE =
            key("com.sonymobile.colorCorrection.wbTemperatureRange", int[].class);

    /** Range of the integer amber-blue white balance shift, as {lower, upper}. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_RANGE =
            key("com.sonymobile.control.awbColorCompensationAbRange", int[].class);

    /** Range of the integer green-magenta white balance shift, as {lower, upper}. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM_RANGE =
            key("com.sonymobile.control.awbColorCompensationGmRange", int[].class);

    /** Range of the float amber-blue white balance shift, as {lower, upper}. */
    public static final CameraCharacteristics.Key<float[]>
            SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_FLOAT_RANGE =
            key("com.sonymobile.control.awbColorCompensationAbFloatRange", float[].class);

    /** Range of the float green-magenta white balance shift, as {lower, upper}. */
    public static final CameraCharacteristics.Key<float[]>
            SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM_FLOAT_RANGE =
            key("com.sonymobile.control.awbColorCompensationGmFloatRange", float[].class);

    /** Power save modes, vendor mode numbers. */
    public static final CameraCharacteristics.Key<int[]> SONYMOBILE_CONTROL_AVAILABLE_POWER_SAVE_MODES =
            key("com.sonymobile.control.availablePowerSaveModes", int[].class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_LOGICAL_MULTI_CAMERA_OPTICAL_ZOOM_AVAILABLE =
            key("com.sonymobile.logicalMultiCamera.opticalZoomAvailable", Boolean.class);

    /** Use cases, vendor use case numbers. */
    public static final CameraCharacteristics.Key<int[]> SONYMOBILE_CONTROL_AVAILABLE_USECASES =
            key("com.sonymobile.control.availableUsecases", int[].class);

    public static final CameraCharacteristics.Key<Boolean> SONYMOBILE_CONTROL_VAGUE_CONTROL_MODE_AVAILABLE =
            key("com.sonymobile.control.vagueControlModeAvailable", Boolean.class);

    public static final CameraCharacteristics.Key<Boolean>
            SONYMOBILE_CONTROL_HIGH_QUALITY_SNAPSHOT_MODE_AVAILABLE =
            key("com.sonymobile.control.highQualitySnapshotModeAvailable", Boolean.class);

    public static final CameraCharacteristics.Key<Boolean> SONYMOBILE_LENS_OIS_EIS_SYNC_AVAILABLE =
            key("com.sonymobile.lens.oisEisSyncAvailable", Boolean.class);

    /** Cinema looks, numbered 1 to 9 ("look_01" to "look_09"). */
    public static final CameraCharacteristics.Key<int[]> SONYMOBILE_CONTROL_AVAILABLE_CINEMA_PROFILES =
            key("com.sonymobile.control.availableCinemaProfiles", int[].class);

    /** Shortest frame duration in nanoseconds while hybrid zoom is on. */
    public static final CameraCharacteristics.Key<Long>
            SONYMOBILE_CONTROL_HYBRID_ZOOM_MIN_FRAME_DURATION =
            key("com.sonymobile.control.hybridZoomMinFrameDuration", Long.class);

    public static final CameraCharacteristics.Key<Boolean> SONYMOBILE_CONTROL_METERED_MANUAL_AVAILABLE =
            key("com.sonymobile.control.meteredManualAvailable", Boolean.class);

    /** Focal lengths, in 35 mm equivalent millimeters, that SONYMOBILE_LENS_FOCAL_LENGTH takes. */
    public static final CameraCharacteristics.Key<float[]> SONYMOBILE_LENS_INFO_AVAILABLE_FOCAL_LENGTHS =
            key("com.sonymobile.lens.info.availableFocalLengths", float[].class);

    /** Histogram modes: 0 off, 1 luminance. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_STATISTICS_INFO_AVAILABLE_HISTOGRAM_MODES =
            key("com.sonymobile.statistics.info.availableHistogramModes", int[].class);

    public static final CameraCharacteristics.Key<Integer>
            SONYMOBILE_STATISTICS_INFO_HISTOGRAM_BUCKET_COUNT =
            key("com.sonymobile.statistics.info.histogramBucketCount", Integer.class);

    public static final CameraCharacteristics.Key<Integer>
            SONYMOBILE_STATISTICS_INFO_MAX_HISTOGRAM_COUNT =
            key("com.sonymobile.statistics.info.maxHistogramCount", Integer.class);

    /** Lower and upper zoom ratio of the optical zoom. */
    public static final CameraCharacteristics.Key<float[]> SONYMOBILE_LENS_INFO_OPTICAL_ZOOM_RATIO_RANGE =
            key("com.sonymobile.lens.info.opticalZoomRatioRange", float[].class);

    /** Multi-frame HDR modes: 0 off, 1 on. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_AVAILABLE_VIDEO_MULTI_FRAME_HDR_MODES =
            key("com.sonymobile.control.availableVideoMultiFrameHdrModes", int[].class);

    /** Peaking colors: 1 white, 2 red, 3 yellow, 4 blue. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_STATISTICS_INFO_AVAILABLE_PEAKING_MODES =
            key("com.sonymobile.statistics.info.availablePeakingModes", int[].class);

    /** Video sensitivity smoothing modes: 0 off, 1 on. */
    public static final CameraCharacteristics.Key<int[]>
            SONYMOBILE_CONTROL_AVAILABLE_VIDEO_SENSITIVITY_SMOOTHING_MODES =
            key("com.sonymobile.control.availableVideoSensitivitySmoothingModes", int[].class);

    /** Zoom ratio range of the hybrid zoom, as {lower, upper}. */
    public static final CameraCharacteristics.Key<float[]>
            SONYMOBILE_CONTROL_HYBRID_ZOOM_RATIO_RANGE =
            key("com.sonymobile.control.hybridZoomRatioRange", float[].class);

    /** Hybrid zoom modes: 0 off, 1 auto. */
    public static final CameraCharacteristics.Key<int[]> SONYMOBILE_CONTROL_AVAILABLE_HYBRID_ZOOM_MODES =
            key("com.sonymobile.control.availableHybridZoomModes", int[].class);
}
