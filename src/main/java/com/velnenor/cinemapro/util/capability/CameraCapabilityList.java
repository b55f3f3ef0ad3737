/*
 * Gathers the camera's capabilities into one object of typed CapabilityItem fields, each tied to a
 * fixed string key. One constructor builds every item from its key and a SharedPreferences
 * instance. The other builds every item from its key and a value read from CameraStaticParameters,
 * using the same key string for each field. Both constructors finish the same way: createList()
 * collects the items into mValues, which values() returns, and only after that is
 * RESOLUTION_CAPABILITY built from the Context and the sensor name. RESOLUTION_CAPABILITY is the
 * one capability field that is not in that list.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Range;

import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages all the capabilities offered by the API.
 */
public class CameraCapabilityList {

    /**
     * The class name.
     */
    public static final String TAG = "CameraCapabilityList";

    /**
     * Each public field is final and is set exactly once by whichever constructor runs. The type
     * argument gives the shape of the value the item holds, and the concrete subclass chosen in
     * both constructors (IntegerCapabilityItem, FloatCapabilityItem and so on) matches that type
     * argument field by field.
     */
    public final CapabilityItem<Integer> SENSOR_ORIENTATION;
    /**
     * EV_MAX, EV_MIN and EV_STEP are three independent items, with Integer bounds and a Float
     * step. Nothing in this class checks that the minimum is below the maximum or that the step is
     * non-zero.
     */
    public final CapabilityItem<Integer> EV_MAX;
    public final CapabilityItem<Integer> EV_MIN;
    public final CapabilityItem<Float> EV_STEP;
    public final CapabilityItem<List<String>> FOCUS_MODE;
    /**
     * Each element is a raw int array rather than a Range, so this class fixes neither the array
     * length nor the meaning of each slot; those come from getSupportedPreviewFpsRange() or from
     * what the preference-backed item yields.
     */
    public final CapabilityItem<List<int[]>> FPS_RANGE;
    public final CapabilityItem<Integer> MAX_NUM_FACE;
    public final CapabilityItem<Integer> MAX_NUM_FOCUS_AREA;
    public final CapabilityItem<Float> MAX_ZOOM_RATIO;
    public final CapabilityItem<Float> WIDE_ZOOM_TARGET_RATIO;
    /**
     * Preview sizes are held as a list of Rect objects, unlike ACTIVE_ARRAY_SIZE, which is a
     * single Rect.
     */
    public final CapabilityItem<List<Rect>> PREVIEW_SIZE;
    public final CapabilityItem<List<VideoConfigurationMap>> VIDEO_CONFIGURATION_MAP;
    public final CapabilityItem<List<HighSpeedVideoConfiguration>> HIGH_SPEED_VIDEO_CONFIGURATION;
    public final CapabilityItem<List<String>> WHITE_BALANCE;
    public final CapabilityItem<List<String>> AE;
    public final CapabilityItem<List<String>> FOCUS_AREA;
    /**
     * ISO_RANGE and HDR_ISO_RANGE use android.util.Range with inclusive lower and upper bounds. In
     * the second constructor HDR_ISO_RANGE and HDR_HYBRID_ZOOM_ISO_RANGE come from the same
     * getter, called with false and true respectively.
     */
    public final CapabilityItem<Range<Integer>> ISO_RANGE;
    public final CapabilityItem<Range<Integer>> HDR_ISO_RANGE;
    /**
     * The Boolean items store only whether a feature is reported as available; SCENE_RECOGNITION
     * is the one whose value the second constructor derives from two checks instead of one.
     */
    public final CapabilityItem<Boolean> OBJECT_TRACKING;
    public final CapabilityItem<Boolean> TRACKING_FOCUS_DURING_LOCK;
    public final CapabilityItem<Boolean> SCENE_RECOGNITION;
    public final CapabilityItem<Boolean> SMILE_DETECTION;
    /**
     * The eight VideoConfiguration lists cover every combination of two stabilization kinds, video
     * HDR on or off, and multi-frame HDR on or off: 2 × 2 × 2 = 8. For example,
     * STEADY_SHOT_MFHDR_CONFIGURATION is the steady-shot list with HDR off and multi-frame HDR on.
     */
    public final CapabilityItem<List<VideoConfiguration>> STEADY_SHOT_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> INTELLIGENT_ACTIVE_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> STEADY_SHOT_HDR_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> INTELLIGENT_ACTIVE_HDR_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> STEADY_SHOT_MFHDR_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> INTELLIGENT_ACTIVE_MFHDR_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> STEADY_SHOT_HDR_MFHDR_CONFIGURATION;
    public final CapabilityItem<List<VideoConfiguration>> INTELLIGENT_ACTIVE_HDR_MFHDR_CONFIGURATION;
    /**
     * White balance is described two ways: as Float ranges for temperature and the two
     * compensation axes, and as separate Integer minimum and maximum items for the same two axes.
     * Each form is filled from its own getters, and this class does not keep the two forms in
     * step.
     */
    public final CapabilityItem<Range<Float>> WB_TEMPERATURE_RANGE;
    public final CapabilityItem<Range<Float>> AWB_AB_FLOAT_RANGE;
    public final CapabilityItem<Range<Float>> AWB_GM_FLOAT_RANGE;
    public final CapabilityItem<Integer> MAX_AWB_AB;
    public final CapabilityItem<Integer> MIN_AWB_AB;
    public final CapabilityItem<Integer> MAX_AWB_GM;
    public final CapabilityItem<Integer> MIN_AWB_GM;
    public final CapabilityItem<Boolean> AWB_LOCK;
    /**
     * MACRO_FOCUS_RANGE holds a single Float, not a Range.
     */
    public final CapabilityItem<Float> MACRO_FOCUS_RANGE;
    public final CapabilityItem<Boolean> MANUAL_FOCUS;
    /**
     * Shutter limits are Long values, kept separately for normal and HDR capture.
     * MIN_SHUTTER_SPEED_LIMIT is a further bound, which the second constructor fills from
     * getMinExposureTimeLimit() rather than from a shutter-speed getter.
     */
    public final CapabilityItem<Long> MAX_SHUTTER_SPEED;
    public final CapabilityItem<Long> MIN_SHUTTER_SPEED;
    public final CapabilityItem<Long> MAX_HDR_SHUTTER_SPEED;
    public final CapabilityItem<Long> MIN_HDR_SHUTTER_SPEED;
    public final CapabilityItem<List<String>> POWER_SAVING_MODE;
    public final CapabilityItem<Long> MIN_SHUTTER_SPEED_LIMIT;
    public final CapabilityItem<Boolean> LOGICAL_MULTI_CAMERA_OPTICAL_ZOOM;
    public final CapabilityItem<Rect> ACTIVE_ARRAY_SIZE;
    public final CapabilityItem<Integer> LENS_FACING;
    public final CapabilityItem<String> SENSOR_NAME;
    public final CapabilityItem<Boolean> HDR_VIDEO_SUPPORTED;
    public final CapabilityItem<List<String>> DISTORTION_CORRECTION;
    public final CapabilityItem<List<String>> USECASE;
    public final CapabilityItem<Boolean> VAGUE_CONTROL_MODE;
    public final CapabilityItem<Boolean> HIGH_QUALITY_SNAPSHOT_MODE;
    public final CapabilityItem<List<String>> VIDEO_STABILIZATION_MODE;
    public final CapabilityItem<List<String>> OPTICAL_STABILIZATION;
    public final CapabilityItem<Boolean> OIS_EIS_SYNC;
    public final CapabilityItem<List<String>> LOOK;
    /**
     * The two minimum-frame-duration lists hold MinimumDurationConfiguration entries, one for
     * high-speed output and one for normal output. MAX_FRAME_DURATION and
     * HYBRID_ZOOM_MIN_FRAME_DURATION are single Long values instead.
     */
    public final CapabilityItem<List<MinimumDurationConfiguration>>
            HIGH_SPEED_MIN_FRAME_DURATION;
    public final CapabilityItem<List<MinimumDurationConfiguration>>
            MIN_FRAME_DURATION;
    public final CapabilityItem<Long> MAX_FRAME_DURATION;
    public final CapabilityItem<Long> HYBRID_ZOOM_MIN_FRAME_DURATION;
    public final CapabilityItem<Boolean> METERED_MANUAL;
    /**
     * ANDROID_FOCAL_LENGTH and the field after it are both Float lists. The second constructor
     * fills them from two separate getters, and nothing here compares or merges them.
     */
    public final CapabilityItem<List<Float>> ANDROID_FOCAL_LENGTH;
    public final CapabilityItem<List<Float>> SONY_FOCAL_LENGTH;
    public final CapabilityItem<List<String>> HISTOGRAM;
    public final CapabilityItem<Integer> HISTOGRAM_BUCKET_COUNT;
    public final CapabilityItem<Integer> MAX_HISTOGRAM_COUNT;
    public final CapabilityItem<List<Float>> APERTURE;
    /**
     * OPTICAL_ZOOM_RATIO_RANGE is a List of Float rather than a Range, so this class does not
     * limit it to two entries. HYBRID_ZOOM_RATIO_RANGE below, by contrast, is a Range<Float>.
     */
    public final CapabilityItem<List<Float>> OPTICAL_ZOOM_RATIO_RANGE;
    public final CapabilityItem<List<String>> PEAKING_MODE;
    public final CapabilityItem<List<String>> SENSITIVITY_SMOOTHING_MODE;
    public final CapabilityItem<Range<Float>> HYBRID_ZOOM_RATIO_RANGE;
    public final CapabilityItem<Range<Integer>> HDR_HYBRID_ZOOM_ISO_RANGE;
    public final CapabilityItem<List<String>> HYBRID_ZOOM_MODE;
    /**
     * Built once per instance by createList() and returned as is by values(). Its order is the
     * order of the add calls in createList(), not the order in which the fields are declared.
     */
    private final List<CapabilityItem<?>> mValues;
    /**
     * Not part of mValues, so code that walks values() never sees it. It is built from the Context
     * and SENSOR_NAME, not from a preference key or a static-parameter getter.
     */
    public final CapabilityItem<ResolutionOptions> RESOLUTION_CAPABILITY;
    /**
     * Declared after mValues, yet it is still in the list, because both constructors assign it
     * before calling createList().
     */
    public final CapabilityItem<List<String>> MULTI_FRAME_HDR_MODE;

    /**
     * Restores every capability from preferences: each item receives its key and the same
     * SharedPreferences instance, and reading the stored value is left to the item classes. The
     * Context is used only to build the resolution options at the end.
     */
    public CameraCapabilityList(Context context, SharedPreferences preferences) {
        // Each key string here matches, field for field, the key used in the other constructor, so
        // an item's key does not depend on which constructor created it.
        SENSOR_ORIENTATION = new IntegerCapabilityItem("sensor-orientation", preferences);
        EV_MAX = new IntegerCapabilityItem("max-exposure-compensation", preferences);
        EV_MIN = new IntegerCapabilityItem("min-exposure-compensation", preferences);
        EV_STEP = new FloatCapabilityItem("exposure-compensation-step", preferences);
        FOCUS_MODE = new StringListCapabilityItem("focus-mode", preferences);
        FPS_RANGE = new IntArrayListCapabilityItem("preview-fps-range", preferences);
        MAX_NUM_FACE = new IntegerCapabilityItem("max-num-detected-faces", preferences);
        MAX_NUM_FOCUS_AREA = new IntegerCapabilityItem("max-num-focus-areas", preferences);
        MAX_ZOOM_RATIO = new FloatCapabilityItem("max-zoom-ratio", preferences);
        WIDE_ZOOM_TARGET_RATIO =
                new FloatCapabilityItem("wide-zoom-target-ratio", preferences);
        PREVIEW_SIZE = new RectListCapabilityItem("preview-size", preferences);
        VIDEO_CONFIGURATION_MAP =
                new VideoConfigurationMapListCapabilityItem("video-size-map",
                        preferences);
        HIGH_SPEED_VIDEO_CONFIGURATION = new HighSpeedVideoConfigurationListCapabilityItem(
                "high-speed-video-config", preferences);
        WHITE_BALANCE = new StringListCapabilityItem("whitebalance", preferences);
        AE = new StringListCapabilityItem("sony-ae-mode-values", preferences);
        FOCUS_AREA = new StringListCapabilityItem("sony-focus-area-values", preferences);
        ISO_RANGE = new IntegerRangeCapabilityItem("iso-range", preferences);
        HDR_ISO_RANGE = new IntegerRangeCapabilityItem("hdr-iso-range", preferences);
        OBJECT_TRACKING = new BooleanCapabilityItem("sony-object-tracking-supported", preferences);
        TRACKING_FOCUS_DURING_LOCK =
                new BooleanCapabilityItem("sony-tracking-focus-during-lock-supported", preferences);
        SCENE_RECOGNITION = new BooleanCapabilityItem("sony-scene-detect-supported", preferences);
        // The key ends in "values" but the item is a BooleanCapabilityItem; the second constructor
        // pairs the same key with the boolean from isSmileDetectionAvailable().
        SMILE_DETECTION = new BooleanCapabilityItem("sony-smile-detect-values", preferences);
        STEADY_SHOT_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-steady-shot-config", preferences);
        INTELLIGENT_ACTIVE_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-intelligent-active-config", preferences);
        STEADY_SHOT_HDR_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-steady-shot-hdr-config", preferences);
        INTELLIGENT_ACTIVE_HDR_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-intelligent-active-hdr-config", preferences);
        STEADY_SHOT_MFHDR_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-steady-shot-mfhdr-config", preferences);
        INTELLIGENT_ACTIVE_MFHDR_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-intelligent-active-mfhdr-config", preferences);
        STEADY_SHOT_HDR_MFHDR_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-steady-shot-hdr-mfhdr-config", preferences);
        INTELLIGENT_ACTIVE_HDR_MFHDR_CONFIGURATION = new VideoConfigurationListCapabilityItem(
                "sony-vs-intelligent-active-hdr-mfhdr-config", preferences);
        // Range items restored here rely on FloatRangeCapabilityItem and
        // IntegerRangeCapabilityItem to rebuild the Range from what is stored under the key.
        WB_TEMPERATURE_RANGE = new FloatRangeCapabilityItem("sony-wb-temperature-range", preferences);
        AWB_AB_FLOAT_RANGE = new FloatRangeCapabilityItem("sony-awb-compensation-ab-float-range", preferences);
        AWB_GM_FLOAT_RANGE = new FloatRangeCapabilityItem("sony-awb-compensation-gm-float-range", preferences);
        MAX_AWB_AB = new IntegerCapabilityItem("sony-max-awb-compensation-ab", preferences);
        MIN_AWB_AB = new IntegerCapabilityItem("sony-min-awb-compensation-ab", preferences);
        MAX_AWB_GM = new IntegerCapabilityItem("sony-max-awb-compensation-gm", preferences);
        MIN_AWB_GM = new IntegerCapabilityItem("sony-min-awb-compensation-gm", preferences);
        AWB_LOCK = new BooleanCapabilityItem("awb-lock", preferences);
        MACRO_FOCUS_RANGE = new FloatCapabilityItem("sony-manual-focus-for-macro", preferences);
        MANUAL_FOCUS = new BooleanCapabilityItem("manual-focus-supported", preferences);
        MAX_SHUTTER_SPEED = new LongCapabilityItem("max-shutter-speed", preferences);
        MIN_SHUTTER_SPEED = new LongCapabilityItem("min-shutter-speed", preferences);
        MAX_HDR_SHUTTER_SPEED = new LongCapabilityItem("max-hdr-shutter-speed", preferences);
        MIN_HDR_SHUTTER_SPEED = new LongCapabilityItem("min-hdr-shutter-speed", preferences);
        POWER_SAVING_MODE = new StringListCapabilityItem("sony-power-save-mode-values", preferences);
        MIN_SHUTTER_SPEED_LIMIT =
                new LongCapabilityItem("sony-min-shutter-speed-limit", preferences);
        LOGICAL_MULTI_CAMERA_OPTICAL_ZOOM = new BooleanCapabilityItem(
                "sony-logical-multi-camera-optical-zoom-supported", preferences);
        ACTIVE_ARRAY_SIZE = new RectCapabilityItem("active-array-size", preferences);
        LENS_FACING = new IntegerCapabilityItem("lens-facing", preferences);
        SENSOR_NAME = new StringCapabilityItem("sensor-name", preferences);
        HDR_VIDEO_SUPPORTED =
                new BooleanCapabilityItem("hdr-video-supported", preferences);
        DISTORTION_CORRECTION =
                new StringListCapabilityItem("distortion-correction", preferences);
        USECASE = new StringListCapabilityItem("usecase", preferences);
        VAGUE_CONTROL_MODE =
                new BooleanCapabilityItem("vague-control-mode", preferences);
        HIGH_QUALITY_SNAPSHOT_MODE =
                new BooleanCapabilityItem("high-quality-snapshot-mode", preferences);
        VIDEO_STABILIZATION_MODE =
                new StringListCapabilityItem("video-stabilization-mode", preferences);
        OPTICAL_STABILIZATION =
                new StringListCapabilityItem("optical-stabilization", preferences);
        OIS_EIS_SYNC = new BooleanCapabilityItem("ois-eis-sync", preferences);
        LOOK = new StringListCapabilityItem("sony-cinema-look", preferences);
        HIGH_SPEED_MIN_FRAME_DURATION = new MinimumDurationConfigurationListCapabilityItem(
                "high-speed-minimum-frame-duration", preferences);
        MIN_FRAME_DURATION = new MinimumDurationConfigurationListCapabilityItem(
                "minimum-frame-duration", preferences);
        MAX_FRAME_DURATION = new LongCapabilityItem("maximum-frame-duration", preferences);
        HYBRID_ZOOM_MIN_FRAME_DURATION = new LongCapabilityItem(
                "sony-hybrid-zoom-minimum-frame-duration", preferences);
        METERED_MANUAL = new BooleanCapabilityItem(
                "sony-metered-manual-supported", preferences);
        ANDROID_FOCAL_LENGTH = new FloatListCapabilityItem(
                "android-focal-length-values", preferences);
        SONY_FOCAL_LENGTH = new FloatListCapabilityItem(
                "sony-focal-length-values", preferences);
        HISTOGRAM =
                new StringListCapabilityItem("sony-cinema-histogram-values", preferences);
        HISTOGRAM_BUCKET_COUNT =
                new IntegerCapabilityItem(
                        "sony-cinema-histogram-bucket-count", preferences);
        MAX_HISTOGRAM_COUNT =
                new IntegerCapabilityItem("sony-cinema-max-histogram-count", preferences);
        APERTURE = new FloatListCapabilityItem("aperture", preferences);
        OPTICAL_ZOOM_RATIO_RANGE =
                new FloatListCapabilityItem("optical-zoom-ratio-range", preferences);
        PEAKING_MODE = new StringListCapabilityItem("sony-cinema-peaking-color", preferences);
        SENSITIVITY_SMOOTHING_MODE =
                new StringListCapabilityItem("video-sensitivity-smoothing-mode", preferences);
        HYBRID_ZOOM_RATIO_RANGE =
                new FloatRangeCapabilityItem("sony-hybrid-zoom-ratio-range-values", preferences);
        HDR_HYBRID_ZOOM_ISO_RANGE =
                new IntegerRangeCapabilityItem("sony-hdr-hybrid-zoom-iso-range", preferences);
        HYBRID_ZOOM_MODE =
                new StringListCapabilityItem("sony-cinema-hybrid-zoom", preferences);
        // Must be assigned before createList() so that the list holds it.
        MULTI_FRAME_HDR_MODE = new StringListCapabilityItem("video-multi-frame-hdr-mode", preferences);
        // Any capability field still unassigned at this point would be read as null by
        // createList() and added to the list as null. The compiler does not catch this, because
        // the read happens inside a method rather than in the constructor body.
        mValues = createList();
        // Must come after SENSOR_NAME is assigned, because getResolutionOptions() reads
        // SENSOR_NAME.get(). In this constructor the name is whatever the preference-backed item
        // yields.
        RESOLUTION_CAPABILITY = new ResolutionCapabilityItem(getResolutionOptions(context));
    }

    /**
     * Builds every capability from live values: each getter on cameraStaticParameters is called
     * once, and its result is wrapped in an item with the same key as in the preferences
     * constructor. cameraStaticParameters is dereferenced on the first line, so it must not be
     * null.
     */
    public CameraCapabilityList(Context context,
                                CameraStaticParameters cameraStaticParameters) {
        SENSOR_ORIENTATION = new IntegerCapabilityItem("sensor-orientation",
                cameraStaticParameters.getSensorOrientation());
        EV_MAX = new IntegerCapabilityItem("max-exposure-compensation",
                cameraStaticParameters.getMaxExposureCompensation());
        EV_MIN = new IntegerCapabilityItem("min-exposure-compensation",
                cameraStaticParameters.getMinExposureCompensation());
        EV_STEP = new FloatCapabilityItem("exposure-compensation-step",
                cameraStaticParameters.getExposureCompensationStep());
        FOCUS_MODE = new StringListCapabilityItem("focus-mode",
                cameraStaticParameters.getSupportedFocusModes());
        FPS_RANGE = new IntArrayListCapabilityItem("preview-fps-range",
                cameraStaticParameters.getSupportedPreviewFpsRange());
        MAX_NUM_FACE = new IntegerCapabilityItem("max-num-detected-faces",
                cameraStaticParameters.getMaxNumDetectedFaces());
        MAX_NUM_FOCUS_AREA = new IntegerCapabilityItem("max-num-focus-areas",
                cameraStaticParameters.getMaxNumFocusAreas());
        MAX_ZOOM_RATIO = new FloatCapabilityItem("max-zoom-ratio",
                cameraStaticParameters.getMaxZoomRatio());
        WIDE_ZOOM_TARGET_RATIO = new FloatCapabilityItem("wide-zoom-target-ratio",
                cameraStaticParameters.getWideZoomTargetRatio());
        PREVIEW_SIZE = new RectListCapabilityItem("preview-size",
                cameraStaticParameters.getSupportedPreviewSizes());
        // The local variable only names the result before it is wrapped; it is not used again.
        List<VideoConfigurationMap> supportedVideoConfigMap =
                cameraStaticParameters.getSupportedVideoConfigurationMap();
        VIDEO_CONFIGURATION_MAP =
                new VideoConfigurationMapListCapabilityItem("video-size-map",
                        supportedVideoConfigMap);
        HIGH_SPEED_VIDEO_CONFIGURATION =
                new HighSpeedVideoConfigurationListCapabilityItem(
                        "high-speed-video-config",
                        cameraStaticParameters.getHighSpeedVideoConfiguration());
        WHITE_BALANCE = new StringListCapabilityItem("whitebalance",
                cameraStaticParameters.getSupportedWhiteBalance());
        AE = new StringListCapabilityItem("sony-ae-mode-values",
                cameraStaticParameters.getSupportedAeModes());
        FOCUS_AREA = new StringListCapabilityItem("sony-focus-area-values",
                cameraStaticParameters.getSupportedFocusAreaModes());
        ISO_RANGE = new IntegerRangeCapabilityItem("iso-range",
                cameraStaticParameters.getSupportedIsoRange());
        // The false argument selects the ordinary HDR ISO range. The same getter called with true
        // fills HDR_HYBRID_ZOOM_ISO_RANGE further down.
        HDR_ISO_RANGE = new IntegerRangeCapabilityItem("hdr-iso-range",
                cameraStaticParameters.getSupportedHdrIsoRange(false));
        OBJECT_TRACKING = new BooleanCapabilityItem("sony-object-tracking-supported",
                cameraStaticParameters.isObjectTrackingSupported());
        TRACKING_FOCUS_DURING_LOCK =
                new BooleanCapabilityItem("sony-tracking-focus-during-lock-supported",
                        cameraStaticParameters.isTrackingFocusDuringLockSupported());
        // Scene recognition counts as supported only when both scene detection and condition
        // detection are reported. For example, true and false gives false, so the item is false
        // even though scene detection alone is available.
        SCENE_RECOGNITION =
                new BooleanCapabilityItem("sony-scene-detect-supported",
                        cameraStaticParameters.isSceneDetectionSupported()
                                && cameraStaticParameters.isConditionDetectionSupported());
        SMILE_DETECTION = new BooleanCapabilityItem("sony-smile-detect-values",
                cameraStaticParameters.isSmileDetectionAvailable());
        // The four steady-shot items all call getSupportedSteadyShotConfiguration, and the four
        // intelligent-active items all call getSupportedIntelligentActiveConfiguration. Each pair
        // differs only in its (VideoHdr, MfHdrMode) arguments: (OFF, OFF), (ON, OFF), (OFF, ON)
        // and (ON, ON), in that order.
        STEADY_SHOT_CONFIGURATION =
                new VideoConfigurationListCapabilityItem("sony-vs-steady-shot-config",
                        cameraStaticParameters.getSupportedSteadyShotConfiguration(
                                VideoHdr.HDR_OFF, MfHdrMode.OFF));
        INTELLIGENT_ACTIVE_CONFIGURATION =
                new VideoConfigurationListCapabilityItem("sony-vs-intelligent-active-config",
                        cameraStaticParameters.getSupportedIntelligentActiveConfiguration(
                                VideoHdr.HDR_OFF, MfHdrMode.OFF));
        STEADY_SHOT_HDR_CONFIGURATION =
                new VideoConfigurationListCapabilityItem("sony-vs-steady-shot-hdr-config",
                        cameraStaticParameters.getSupportedSteadyShotConfiguration(
                                VideoHdr.HDR_ON, MfHdrMode.OFF));
        INTELLIGENT_ACTIVE_HDR_CONFIGURATION =
                new VideoConfigurationListCapabilityItem("sony-vs-intelligent-active-hdr-config",
                        cameraStaticParameters.getSupportedIntelligentActiveConfiguration(
                                VideoHdr.HDR_ON, MfHdrMode.OFF));
        // Multi-frame HDR on with video HDR off; the plain HDR items above use the reverse
        // pairing.
        STEADY_SHOT_MFHDR_CONFIGURATION =
                new VideoConfigurationListCapabilityItem("sony-vs-steady-shot-mfhdr-config",
                        cameraStaticParameters.getSupportedSteadyShotConfiguration(
                                VideoHdr.HDR_OFF, MfHdrMode.ON));
        INTELLIGENT_ACTIVE_MFHDR_CONFIGURATION =
                new VideoConfigurationListCapabilityItem(
                        "sony-vs-intelligent-active-mfhdr-config",
                        cameraStaticParameters.getSupportedIntelligentActiveConfiguration(
                                VideoHdr.HDR_OFF, MfHdrMode.ON));
        STEADY_SHOT_HDR_MFHDR_CONFIGURATION =
                new VideoConfigurationListCapabilityItem("sony-vs-steady-shot-hdr-mfhdr-config",
                        cameraStaticParameters.getSupportedSteadyShotConfiguration(
                                VideoHdr.HDR_ON, MfHdrMode.ON));
        INTELLIGENT_ACTIVE_HDR_MFHDR_CONFIGURATION =
                new VideoConfigurationListCapabilityItem(
                        "sony-vs-intelligent-active-hdr-mfhdr-config",
                        cameraStaticParameters.getSupportedIntelligentActiveConfiguration(
                                VideoHdr.HDR_ON, MfHdrMode.ON));
        WB_TEMPERATURE_RANGE =
                new FloatRangeCapabilityItem("sony-wb-temperature-range",
                        cameraStaticParameters.getSupportedWbTemperatureRange());
        AWB_AB_FLOAT_RANGE =
                new FloatRangeCapabilityItem("sony-awb-compensation-ab-float-range",
                        cameraStaticParameters.getSupportedAwbCompensationAbFloatRange());
        AWB_GM_FLOAT_RANGE =
                new FloatRangeCapabilityItem("sony-awb-compensation-gm-float-range",
                        cameraStaticParameters.getSupportedAwbCompensationGmFloatRange());
        MAX_AWB_AB = new IntegerCapabilityItem("sony-max-awb-compensation-ab",
                cameraStaticParameters.getMaxAwbColorCompensationAb());
        MIN_AWB_AB = new IntegerCapabilityItem("sony-min-awb-compensation-ab",
                cameraStaticParameters.getMinAwbColorCompensationAb());
        MAX_AWB_GM = new IntegerCapabilityItem("sony-max-awb-compensation-gm",
                cameraStaticParameters.getMaxAwbColorCompensationGm());
        MIN_AWB_GM = new IntegerCapabilityItem("sony-min-awb-compensation-gm",
                cameraStaticParameters.getMinAwbColorCompensationGm());
        AWB_LOCK = new BooleanCapabilityItem("awb-lock",
                cameraStaticParameters.isAwbLockSupported());
        MACRO_FOCUS_RANGE = new FloatCapabilityItem("sony-manual-focus-for-macro",
                cameraStaticParameters.getMacroValueForManualFocus());
        MANUAL_FOCUS = new BooleanCapabilityItem("manual-focus-supported",
                cameraStaticParameters.isManualFocusSupported());
        MAX_SHUTTER_SPEED = new LongCapabilityItem("max-shutter-speed",
                cameraStaticParameters.getMaxShutterSpeed());
        MIN_SHUTTER_SPEED = new LongCapabilityItem("min-shutter-speed",
                cameraStaticParameters.getMinShutterSpeed());
        MAX_HDR_SHUTTER_SPEED = new LongCapabilityItem("max-hdr-shutter-speed",
                cameraStaticParameters.getMaxHdrShutterSpeed());
        MIN_HDR_SHUTTER_SPEED = new LongCapabilityItem("min-hdr-shutter-speed",
                cameraStaticParameters.getMinHdrShutterSpeed());
        POWER_SAVING_MODE = new StringListCapabilityItem("sony-power-save-mode-values",
                cameraStaticParameters.getSupportedPowerSaveModes());
        // MIN_SHUTTER_SPEED_LIMIT is taken from the exposure-time limit getter, not from
        // getMinShutterSpeed(), so the two minimum values can differ.
        MIN_SHUTTER_SPEED_LIMIT = new LongCapabilityItem("sony-min-shutter-speed-limit",
                cameraStaticParameters.getMinExposureTimeLimit());
        LOGICAL_MULTI_CAMERA_OPTICAL_ZOOM = new BooleanCapabilityItem(
                "sony-logical-multi-camera-optical-zoom-supported",
                cameraStaticParameters.isLogicalMultiCameraOpticalZoomSupported());
        ACTIVE_ARRAY_SIZE = new RectCapabilityItem("active-array-size",
                cameraStaticParameters.getActiveArraySize());
        LENS_FACING = new IntegerCapabilityItem("lens-facing",
                cameraStaticParameters.getLensFacing());
        SENSOR_NAME = new StringCapabilityItem("sensor-name",
                cameraStaticParameters.getSensorName());
        HDR_VIDEO_SUPPORTED = new BooleanCapabilityItem("hdr-video-supported",
                cameraStaticParameters.isVideoHdrSupported());
        DISTORTION_CORRECTION = new StringListCapabilityItem("distortion-correction",
                cameraStaticParameters.getSupportedDistortionCorrection());
        USECASE = new StringListCapabilityItem("usecase",
                cameraStaticParameters.getSupportedUsecases());
        VAGUE_CONTROL_MODE = new BooleanCapabilityItem("vague-control-mode",
                cameraStaticParameters.isVagueControlModeSupported());
        HIGH_QUALITY_SNAPSHOT_MODE =
                new BooleanCapabilityItem("high-quality-snapshot-mode",
                        cameraStaticParameters.isHighQualitySnapshotModeSupported());
        VIDEO_STABILIZATION_MODE =
                new StringListCapabilityItem("video-stabilization-mode",
                        cameraStaticParameters.getVideoStabilizationModes());
        OPTICAL_STABILIZATION =
                new StringListCapabilityItem("optical-stabilization",
                        cameraStaticParameters.getSupportedOpticalStabilization());
        OIS_EIS_SYNC = new BooleanCapabilityItem("ois-eis-sync",
                cameraStaticParameters.isOisEisSyncSupported());
        LOOK = new StringListCapabilityItem("sony-cinema-look",
                cameraStaticParameters.getSupportedLooks());
        HIGH_SPEED_MIN_FRAME_DURATION = new MinimumDurationConfigurationListCapabilityItem(
                "high-speed-minimum-frame-duration",
                cameraStaticParameters.getHighSpeedMinimumFrameDuration());
        MIN_FRAME_DURATION = new MinimumDurationConfigurationListCapabilityItem(
                "minimum-frame-duration",
                cameraStaticParameters.getMinimumFrameDuration());
        MAX_FRAME_DURATION = new LongCapabilityItem("maximum-frame-duration",
                cameraStaticParameters.getMaxFrameDuration());
        HYBRID_ZOOM_MIN_FRAME_DURATION = new LongCapabilityItem(
                "sony-hybrid-zoom-minimum-frame-duration",
                cameraStaticParameters.getHybridZoomMinFrameDuration());
        METERED_MANUAL = new BooleanCapabilityItem("sony-metered-manual-supported",
                cameraStaticParameters.isMeteredManualSupported());
        ANDROID_FOCAL_LENGTH = new FloatListCapabilityItem("android-focal-length-values",
                cameraStaticParameters.getSupportedAndroidFocalLength());
        SONY_FOCAL_LENGTH = new FloatListCapabilityItem("sony-focal-length-values",
                cameraStaticParameters.getSupportedSonyFocalLength());
        HISTOGRAM = new StringListCapabilityItem("sony-cinema-histogram-values",
                cameraStaticParameters.getSupportedHistogramModes());
        HISTOGRAM_BUCKET_COUNT = new IntegerCapabilityItem(
                "sony-cinema-histogram-bucket-count",
                cameraStaticParameters.getHistogramBucketCount());
        MAX_HISTOGRAM_COUNT = new IntegerCapabilityItem("sony-cinema-max-histogram-count",
                cameraStaticParameters.getMaxHistogramCount());
        APERTURE = new FloatListCapabilityItem("aperture",
                cameraStaticParameters.getSupportedApertures());
        OPTICAL_ZOOM_RATIO_RANGE = new FloatListCapabilityItem("optical-zoom-ratio-range",
                cameraStaticParameters.getOpticalZoomRatioRange());
        // Assigned here before PEAKING_MODE, whereas the preferences constructor assigns it last.
        // The order of assignments among the items does not matter, as long as each comes before
        // createList().
        MULTI_FRAME_HDR_MODE = new StringListCapabilityItem("video-multi-frame-hdr-mode",
                cameraStaticParameters.getSupportedMultiFrameHdrModes());
        PEAKING_MODE = new StringListCapabilityItem("sony-cinema-peaking-color",
                cameraStaticParameters.getSupportedPeakingModes());
        SENSITIVITY_SMOOTHING_MODE = new StringListCapabilityItem("video-sensitivity-smoothing-mode",
                cameraStaticParameters.getSupportedSensitivitySmoothingModes());
        HYBRID_ZOOM_RATIO_RANGE =
                new FloatRangeCapabilityItem("sony-hybrid-zoom-ratio-range-values",
                        cameraStaticParameters.getHybridZoomRatioRange());
        // The true argument asks the same getter used for HDR_ISO_RANGE for the hybrid-zoom HDR
        // ISO range.
        HDR_HYBRID_ZOOM_ISO_RANGE =
                new IntegerRangeCapabilityItem("sony-hdr-hybrid-zoom-iso-range",
                        cameraStaticParameters.getSupportedHdrIsoRange(true));
        HYBRID_ZOOM_MODE = new StringListCapabilityItem("sony-cinema-hybrid-zoom",
                cameraStaticParameters.getSupportedHybridZoomModes());

        // Same ordering rule as in the other constructor: every capability that belongs in
        // values() is already assigned here.
        mValues = createList();
        // Built last, as in the other constructor, because it reads SENSOR_NAME through
        // getResolutionOptions().
        RESOLUTION_CAPABILITY = new ResolutionCapabilityItem(getResolutionOptions(context));
    }

    /**
     * Returns a new, modifiable ArrayList holding every capability field except
     * RESOLUTION_CAPABILITY, in the order of the add calls below. Called only from the
     * constructors, after all list members are assigned.
     */
    private List<CapabilityItem<?>> createList() {
        List<CapabilityItem<?>> values = new ArrayList<>();
        // The list order differs from the field order; for example, AE comes second here although
        // it is declared much later.
        values.add(SENSOR_ORIENTATION);
        values.add(AE);
        values.add(EV_MAX);
        values.add(EV_MIN);
        values.add(EV_STEP);
        values.add(FOCUS_AREA);
        values.add(FOCUS_MODE);
        values.add(FPS_RANGE);
        values.add(ISO_RANGE);
        values.add(HDR_ISO_RANGE);
        values.add(MAX_NUM_FACE);
        values.add(MAX_NUM_FOCUS_AREA);
        values.add(MAX_ZOOM_RATIO);
        values.add(WIDE_ZOOM_TARGET_RATIO);
        values.add(OBJECT_TRACKING);
        values.add(TRACKING_FOCUS_DURING_LOCK);
        values.add(PREVIEW_SIZE);
        values.add(SCENE_RECOGNITION);
        values.add(SMILE_DETECTION);
        values.add(VIDEO_CONFIGURATION_MAP);
        values.add(HIGH_SPEED_VIDEO_CONFIGURATION);
        values.add(WHITE_BALANCE);
        values.add(STEADY_SHOT_CONFIGURATION);
        values.add(INTELLIGENT_ACTIVE_CONFIGURATION);
        values.add(STEADY_SHOT_HDR_CONFIGURATION);
        values.add(INTELLIGENT_ACTIVE_HDR_CONFIGURATION);
        values.add(STEADY_SHOT_MFHDR_CONFIGURATION);
        values.add(INTELLIGENT_ACTIVE_MFHDR_CONFIGURATION);
        values.add(STEADY_SHOT_HDR_MFHDR_CONFIGURATION);
        values.add(INTELLIGENT_ACTIVE_HDR_MFHDR_CONFIGURATION);
        values.add(WB_TEMPERATURE_RANGE);
        values.add(AWB_AB_FLOAT_RANGE);
        values.add(AWB_GM_FLOAT_RANGE);
        values.add(MAX_AWB_AB);
        values.add(MIN_AWB_AB);
        values.add(MAX_AWB_GM);
        values.add(MIN_AWB_GM);
        values.add(AWB_LOCK);
        values.add(MACRO_FOCUS_RANGE);
        values.add(MANUAL_FOCUS);
        values.add(MAX_SHUTTER_SPEED);
        values.add(MIN_SHUTTER_SPEED);
        values.add(MAX_HDR_SHUTTER_SPEED);
        values.add(MIN_HDR_SHUTTER_SPEED);
        values.add(POWER_SAVING_MODE);
        values.add(MIN_SHUTTER_SPEED_LIMIT);
        values.add(LOGICAL_MULTI_CAMERA_OPTICAL_ZOOM);
        values.add(ACTIVE_ARRAY_SIZE);
        values.add(LENS_FACING);
        values.add(SENSOR_NAME);
        values.add(HDR_VIDEO_SUPPORTED);
        values.add(DISTORTION_CORRECTION);
        values.add(USECASE);
        values.add(VAGUE_CONTROL_MODE);
        values.add(HIGH_QUALITY_SNAPSHOT_MODE);
        values.add(VIDEO_STABILIZATION_MODE);
        values.add(OPTICAL_STABILIZATION);
        values.add(OIS_EIS_SYNC);
        values.add(LOOK);
        values.add(HIGH_SPEED_MIN_FRAME_DURATION);
        values.add(MIN_FRAME_DURATION);
        values.add(MAX_FRAME_DURATION);
        values.add(METERED_MANUAL);
        values.add(ANDROID_FOCAL_LENGTH);
        values.add(SONY_FOCAL_LENGTH);
        values.add(HISTOGRAM);
        values.add(HISTOGRAM_BUCKET_COUNT);
        values.add(MAX_HISTOGRAM_COUNT);
        values.add(APERTURE);
        values.add(OPTICAL_ZOOM_RATIO_RANGE);
        // MULTI_FRAME_HDR_MODE sits among the other mode lists here, even though it is declared
        // after mValues.
        values.add(MULTI_FRAME_HDR_MODE);
        values.add(PEAKING_MODE);
        values.add(SENSITIVITY_SMOOTHING_MODE);
        values.add(HYBRID_ZOOM_RATIO_RANGE);
        values.add(HDR_HYBRID_ZOOM_ISO_RANGE);
        values.add(HYBRID_ZOOM_MODE);
        // HYBRID_ZOOM_MIN_FRAME_DURATION is added last, though it is declared next to
        // MAX_FRAME_DURATION, so it is the final element that values() yields.
        values.add(HYBRID_ZOOM_MIN_FRAME_DURATION);
        return values;
    }

    /**
     * Returns the same list instance on every call, not a copy, so a caller that adds or removes
     * entries changes what every other caller sees. RESOLUTION_CAPABILITY is not in it.
     */
    public List<CapabilityItem<?>> values() {
        return mValues;
    }

    /**
     * Wraps the Context and the current sensor name in a new ResolutionOptions. It reads
     * SENSOR_NAME.get() at call time, so it must not be called before SENSOR_NAME is assigned.
     */
    private ResolutionOptions getResolutionOptions(Context context) {
        return new ResolutionOptions(context, SENSOR_NAME.get());
    }
}
