/*
 * Converts the CameraCharacteristics of one camera into the plain values, ranges and string lists
 * that the capability items keep. Each public getter reads one platform key or vendor key through
 * the private generic get. It then reshapes the result with shared static helpers: Range and array
 * values become Integer, Float or Long ranges and lists, and mode numbers become mode strings
 * through toModeStrings, toNumberStrings and addOnce. The only state is the characteristics given
 * at construction, so the getters may be called in any order and each call reads its keys again. A
 * few getters fall back when a key is missing: the zoom ratio falls back to the maximum digital
 * zoom, and the HDR ISO and HDR exposure ranges fall back to the ranges of the sensor.
 */
package com.velnenor.cinemapro.util.capability;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.velnenor.camera.device.SomcCameraCharacteristicsKeys;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.util.FpsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the static capabilities of one camera from its {@link CameraCharacteristics}, the
 * platform keys and the vendor keys of {@link SomcCameraCharacteristicsKeys}, in the form that
 * {@link CameraCapabilityList} keeps them: modes as strings, sizes as rects and so on.
 *
 * A getter returns null, or an empty list, for what the camera does not report; the capability
 * item then holds its default.
 */
public class CameraStaticParameters {

    public static final String TAG = "CameraStaticParameters";

    /** Size of a tuple of the vendor stabilization configuration keys. */
    private static final int STABILIZATION_CONFIGURATION_TUPLE_SIZE = 5;

    /** Vendor video stabilization mode of intelligent active stabilization. */
    private static final int VENDOR_VIDEO_STABILIZATION_MODE_INTELLIGENT_ACTIVE = 2;

    /**
     * Each array index is a vendor mode number, and toModeStrings maps a value n to names[n]. A
     * histogram mode array of {0, 1} therefore becomes ["off", "luminance"], and any number at or
     * beyond the array length is dropped.
     */
    private static final String[] HISTOGRAM_MODES = {"off", "luminance"};
    private static final String[] MULTI_FRAME_HDR_MODES = {"off", "on"};
    private static final String[] SENSITIVITY_SMOOTHING_MODES = {"off", "on"};
    private static final String[] HYBRID_ZOOM_MODES = {"off", "auto"};
    /**
     * Entry 0 is null, so toModeStrings skips mode 0 and only modes 1 to 4 yield a color string.
     * For example, a vendor array of {0, 2} becomes just ["peaking-color-red"].
     */
    private static final String[] PEAKING_MODES = {null, "peaking-color-white",
            "peaking-color-red", "peaking-color-yellow", "peaking-color-blue"};

    /**
     * This is the only field; every getter reads through it on each call and nothing derived from
     * it is cached.
     */
    private final CameraCharacteristics mCharacteristics;

    public CameraStaticParameters(CameraCharacteristics characteristics) {
        mCharacteristics = characteristics;
    }

    /**
     * Generic wrapper that lets each getter receive the typed value of its key;
     * CameraCharacteristics.get gives null for a key the camera does not report, and every caller
     * must handle that null.
     */
    private <T> T get(CameraCharacteristics.Key<T> key) {
        return mCharacteristics.get(key);
    }

    public Integer getSensorOrientation() {
        return get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    public Integer getMaxExposureCompensation() {
        // The min and max getters each read the same range separately. When the key is missing,
        // both of them return null rather than a default.
        Range<Integer> range = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? null : range.getUpper();
    }

    public Integer getMinExposureCompensation() {
        Range<Integer> range = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range == null ? null : range.getLower();
    }

    public Float getExposureCompensationStep() {
        Rational step = get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Converts the Rational step to a float; for example, a step of 1/3 becomes about 0.333.
        return step == null ? null : step.floatValue();
    }

    /**
     * AF modes as focus mode strings. AF off becomes "manual" on a lens that can focus and
     * "fixed" on one that cannot.
     */
    public List<String> getSupportedFocusModes() {
        List<String> list = new ArrayList<>();
        // A missing key gives an empty list. Output order follows the order of the reported array,
        // and AF modes without a case fall to default and are dropped.
        int[] modes = get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return list;
        }
        for (int mode : modes) {
            switch (mode) {
                case CameraMetadata.CONTROL_AF_MODE_OFF:
                    // The AF off entry is named by whether manual focus works, which
                    // isManualFocusSupported decides from the minimum focus distance and the
                    // manual sensor capability.
                    list.add(isManualFocusSupported() ? "manual" : "fixed");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_AUTO:
                    list.add("auto");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_MACRO:
                    list.add("macro");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    list.add("continuous-video");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    list.add("continuous-picture");
                    break;
                case CameraMetadata.CONTROL_AF_MODE_EDOF:
                    list.add("edof");
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * @return the AE target fps ranges as {lower, upper} pairs
     */
    public List<int[]> getSupportedPreviewFpsRange() {
        List<int[]> list = new ArrayList<>();
        // Each Range becomes a two-element array of lower then upper; for example, a range [15,
        // 30] becomes {15, 30}.
        Range<Integer>[] ranges = get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                list.add(new int[]{range.getLower(), range.getUpper()});
            }
        }
        return list;
    }

    public Integer getMaxNumDetectedFaces() {
        return get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
    }

    public Integer getMaxNumFocusAreas() {
        return get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }

    public Float getMaxZoomRatio() {
        // The zoom ratio range is preferred. When it is missing, the maximum digital zoom key is
        // returned instead, and that key may itself be null.
        Range<Float> range = get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (range != null) {
            return range.getUpper();
        }
        return get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    public Float getWideZoomTargetRatio() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_SCALER_WIDE_ZOOM_TARGET_RATIO);
    }

    /**
     * @return the sizes a preview SurfaceTexture can have, as rects at the origin
     */
    public List<Rect> getSupportedPreviewSizes() {
        List<Rect> list = new ArrayList<>();
        StreamConfigurationMap map = getStreamConfigurationMap();
        if (map != null) {
            // Every size becomes a Rect anchored at (0, 0), so the width() and height() of the
            // Rect equal the size; for example, 1920x1080 becomes Rect(0, 0, 1920, 1080). A
            // missing map or a null size array gives an empty list.
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            if (sizes != null) {
                for (Size size : sizes) {
                    list.add(new Rect(0, 0, size.getWidth(), size.getHeight()));
                }
            }
        }
        return list;
    }

    /**
     * @return the sizes the camera can record video at
     */
    public List<VideoConfigurationMap> getSupportedVideoConfigurationMap() {
        List<VideoConfigurationMap> list = new ArrayList<>();
        // No null check is needed here because getVideoSizes returns an empty array when the
        // camera reports no map or no sizes.
        for (Size size : getVideoSizes()) {
            list.add(new VideoConfigurationMap(size.getWidth(), size.getHeight()));
        }
        return list;
    }

    /**
     * @return one entry for each high speed size and each of its fps ranges
     */
    public List<HighSpeedVideoConfiguration> getHighSpeedVideoConfiguration() {
        List<HighSpeedVideoConfiguration> list = new ArrayList<>();
        StreamConfigurationMap map = getStreamConfigurationMap();
        if (map == null) {
            return list;
        }
        // A missing map or a missing size array both end with an empty list.
        Size[] sizes = map.getHighSpeedVideoSizes();
        if (sizes == null) {
            return list;
        }
        for (Size size : sizes) {
            // A size whose fps ranges are null is skipped and the loop goes on. For example, a
            // 1920x1080 size with ranges [30, 120] and [120, 120] adds two entries.
            Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
            if (ranges == null) {
                continue;
            }
            for (Range<Integer> range : ranges) {
                list.add(new HighSpeedVideoConfiguration(size.getWidth(), size.getHeight(),
                        range.getLower(), range.getUpper()));
            }
        }
        return list;
    }

    /**
     * AWB modes as white balance strings, e.g. "cloudy-daylight".
     */
    public List<String> getSupportedWhiteBalance() {
        List<String> list = new ArrayList<>();
        // Follows the same pattern as the AF modes: AWB modes without a case, such as off, are
        // dropped, and the output order follows the reported array.
        int[] modes = get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (modes == null) {
            return list;
        }
        for (int mode : modes) {
            switch (mode) {
                case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                    list.add("auto");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                    list.add("incandescent");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                    list.add("fluorescent");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                    list.add("warm-fluorescent");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                    list.add("daylight");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                    list.add("cloudy-daylight");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT:
                    list.add("twilight");
                    break;
                case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                    list.add("shade");
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * AE modes: "auto" when the camera can expose automatically, "off" when it can be exposed
     * manually.
     */
    public List<String> getSupportedAeModes() {
        List<String> list = new ArrayList<>();
        // Only the ON and OFF AE modes are mapped; the other AE modes fall through both checks and
        // add nothing.
        int[] modes = get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes == null) {
            return list;
        }
        for (int mode : modes) {
            if (mode == CameraMetadata.CONTROL_AE_MODE_ON) {
                list.add("auto");
            } else if (mode == CameraMetadata.CONTROL_AE_MODE_OFF) {
                list.add("off");
            }
        }
        return list;
    }

    /**
     * "center" always, and "user" when the camera takes AF regions.
     */
    public List<String> getSupportedFocusAreaModes() {
        List<String> list = new ArrayList<>();
        // "center" is added unconditionally. "user" is added only for a positive region count, so
        // a null or zero count leaves ["center"].
        list.add("center");
        Integer regions = getMaxNumFocusAreas();
        if (regions != null && regions > 0) {
            list.add("user");
        }
        return list;
    }

    public Range<Integer> getSupportedIsoRange() {
        return get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }

    /**
     * @param isHybridZoom true for the range while hybrid zoom is on, false for the range while
     *                     recording HDR video
     * @return the vendor range, or the sensitivity range of the sensor when none is reported
     */
    public Range<Integer> getSupportedHdrIsoRange(boolean isHybridZoom) {
        // The flag picks which vendor key is read. toIntegerRange yields null for a missing array
        // or one with fewer than two ints, and the result then falls back to the sensor
        // sensitivity range, which may also be null.
        Range<Integer> range = toIntegerRange(get(isHybridZoom
                ? SomcCameraCharacteristicsKeys.SONYMOBILE_SENSOR_INFO_HYBRID_ZOOM_SENSITIVITY_RANGE
                : SomcCameraCharacteristicsKeys.SONYMOBILE_SENSOR_INFO_HDR_SENSITIVITY_RANGE));
        return range != null ? range : getSupportedIsoRange();
    }

    public Boolean isObjectTrackingSupported() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_OBJECT_TRACKING_AVAILABLE);
    }

    public Boolean isTrackingFocusDuringLockSupported() {
        return get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_TRACKING_FOCUS_DURING_LOCK_AVAILABLE);
    }

    public boolean isSceneDetectionSupported() {
        // Boolean.TRUE.equals turns a missing key into false. By contrast, the Boolean getters
        // such as isObjectTrackingSupported pass the null through to the caller.
        return Boolean.TRUE.equals(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_STATISTICS_INFO_SCENE_DETECTION_AVAILABLE));
    }

    public boolean isConditionDetectionSupported() {
        return Boolean.TRUE.equals(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_STATISTICS_INFO_CONDITION_DETECTION_AVAILABLE));
    }

    public Boolean isSmileDetectionAvailable() {
        return get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_STATISTICS_INFO_SMILE_DETECTION_AVAILABLE);
    }

    /**
     * @return the configurations where steady shot works with the given HDR settings
     */
    public List<VideoConfiguration> getSupportedSteadyShotConfiguration(VideoHdr videoHdr,
            MfHdrMode mfHdrMode) {
        // Steady shot and intelligent active share the same tuple parsing in
        // getStabilizationConfiguration; only the vendor key differs.
        return getStabilizationConfiguration(
                get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_STEADY_SHOT_CONFIGURATIONS),
                videoHdr, mfHdrMode);
    }

    /**
     * @return the configurations where intelligent active works with the given HDR settings
     */
    public List<VideoConfiguration> getSupportedIntelligentActiveConfiguration(VideoHdr videoHdr,
            MfHdrMode mfHdrMode) {
        return getStabilizationConfiguration(get(SomcCameraCharacteristicsKeys
                        .SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_CONFIGURATIONS),
                videoHdr, mfHdrMode);
    }

    public Range<Float> getSupportedWbTemperatureRange() {
        int[] range = get(
                SomcCameraCharacteristicsKeys.SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE_RANGE);
        // At least two ints are needed: the first is the lower bound and the second the upper, and
        // both are widened to float. The Range constructor throws when the lower bound exceeds the
        // upper.
        if (range == null || range.length < 2) {
            return null;
        }
        return new Range<>((float) range[0], (float) range[1]);
    }

    public Range<Float> getSupportedAwbCompensationAbFloatRange() {
        return toFloatRange(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_FLOAT_RANGE));
    }

    public Range<Float> getSupportedAwbCompensationGmFloatRange() {
        return toFloatRange(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM_FLOAT_RANGE));
    }

    public Integer getMaxAwbColorCompensationAb() {
        // The AB and GM limits come from integer vendor ranges built by toIntegerRange. Each limit
        // is null when its array is missing or has fewer than two values.
        Range<Integer> range = getAwbCompensationAbRange();
        return range == null ? null : range.getUpper();
    }

    public Integer getMinAwbColorCompensationAb() {
        Range<Integer> range = getAwbCompensationAbRange();
        return range == null ? null : range.getLower();
    }

    public Integer getMaxAwbColorCompensationGm() {
        Range<Integer> range = getAwbCompensationGmRange();
        return range == null ? null : range.getUpper();
    }

    public Integer getMinAwbColorCompensationGm() {
        Range<Integer> range = getAwbCompensationGmRange();
        return range == null ? null : range.getLower();
    }

    public Boolean isAwbLockSupported() {
        return get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    /**
     * @return the closest focus distance in diopters
     */
    public Float getMacroValueForManualFocus() {
        return get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    }

    /**
     * @return true when the lens can focus and the camera takes manual sensor controls
     */
    public boolean isManualFocusSupported() {
        Float minimumFocusDistance = getMacroValueForManualFocus();
        // Both conditions must hold. A missing or zero minimum focus distance gives false whatever
        // the capabilities are, and so does a camera without the manual sensor capability.
        return minimumFocusDistance != null && minimumFocusDistance > 0
                && hasCapability(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
    }

    public Long getMaxShutterSpeed() {
        Range<Long> range = get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return range == null ? null : range.getUpper();
    }

    public Long getMinShutterSpeed() {
        Range<Long> range = get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        return range == null ? null : range.getLower();
    }

    /**
     * @return the longest exposure while recording HDR video, or the longest exposure of the
     *         sensor when no HDR range is reported
     */
    public Long getMaxHdrShutterSpeed() {
        // getHdrExposureTimeRange already falls back to the sensor exposure range, so null here
        // means that neither range is reported.
        Range<Long> range = getHdrExposureTimeRange();
        return range == null ? null : range.getUpper();
    }

    /**
     * @return the shortest exposure while recording HDR video, or the shortest exposure of the
     *         sensor when no HDR range is reported
     */
    public Long getMinHdrShutterSpeed() {
        Range<Long> range = getHdrExposureTimeRange();
        return range == null ? null : range.getLower();
    }

    public List<String> getSupportedPowerSaveModes() {
        // Vendor numbers are kept as decimal strings; for example, {0, 3} becomes ["0", "3"].
        return toNumberStrings(get(
                SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AVAILABLE_POWER_SAVE_MODES));
    }

    public Long getMinExposureTimeLimit() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_MIN_EXPOSURE_TIME_LIMIT);
    }

    public Boolean isLogicalMultiCameraOpticalZoomSupported() {
        return get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_LOGICAL_MULTI_CAMERA_OPTICAL_ZOOM_AVAILABLE);
    }

    public Rect getActiveArraySize() {
        return get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * @return the lens facing, or -1 when not reported
     */
    public int getLensFacing() {
        Integer facing = get(CameraCharacteristics.LENS_FACING);
        // A missing facing key yields -1 instead of null, so callers always receive a primitive
        // int.
        return facing == null ? -1 : facing;
    }

    /**
     * @return the name of the sensor module, or the empty string when not reported
     */
    public String getSensorName() {
        String name = get(SomcCameraCharacteristicsKeys.SONYMOBILE_SENSOR_INFO_NAME);
        // A missing name becomes the empty string, so callers never see null.
        return name == null ? "" : name;
    }

    /**
     * @return true when the camera records HLG video
     */
    public boolean isVideoHdrSupported() {
        DynamicRangeProfiles profiles =
                get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
        // A null profiles object gives false, and so does a set of supported profiles without
        // HLG10.
        return profiles != null
                && profiles.getSupportedProfiles().contains(DynamicRangeProfiles.HLG10);
    }

    public List<String> getSupportedDistortionCorrection() {
        List<String> list = new ArrayList<>();
        // Only the off, fast and high quality correction modes are mapped; other values add
        // nothing.
        int[] modes = get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
        if (modes == null) {
            return list;
        }
        for (int mode : modes) {
            if (mode == CameraMetadata.DISTORTION_CORRECTION_MODE_OFF) {
                list.add("off");
            } else if (mode == CameraMetadata.DISTORTION_CORRECTION_MODE_FAST) {
                list.add("fast");
            } else if (mode == CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY) {
                list.add("high-quality");
            }
        }
        return list;
    }

    public List<String> getSupportedUsecases() {
        return toNumberStrings(
                get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AVAILABLE_USECASES));
    }

    public Boolean isVagueControlModeSupported() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_VAGUE_CONTROL_MODE_AVAILABLE);
    }

    public Boolean isHighQualitySnapshotModeSupported() {
        return get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_HIGH_QUALITY_SNAPSHOT_MODE_AVAILABLE);
    }

    /**
     * Video stabilization modes: "off" and "on" from the platform modes, and "intelligent_active"
     * from the vendor modes.
     */
    public List<String> getVideoStabilizationModes() {
        List<String> list = new ArrayList<>();
        // addOnce keeps each string once. For example, platform modes {OFF, ON} and vendor modes
        // {2} give ["off", "on", "intelligent_active"].
        int[] modes = get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (modes != null) {
            for (int mode : modes) {
                if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF) {
                    addOnce(list, "off");
                } else if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                    addOnce(list, "on");
                }
            }
        }
        int[] vendorModes = get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (vendorModes != null) {
            for (int mode : vendorModes) {
                // Every vendor number other than the intelligent active constant is ignored.
                if (mode == VENDOR_VIDEO_STABILIZATION_MODE_INTELLIGENT_ACTIVE) {
                    addOnce(list, "intelligent_active");
                }
            }
        }
        return list;
    }

    public List<String> getSupportedOpticalStabilization() {
        List<String> list = new ArrayList<>();
        // A missing key gives an empty list; only OIS off and on are mapped.
        int[] modes = get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (modes == null) {
            return list;
        }
        for (int mode : modes) {
            if (mode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF) {
                list.add("off");
            } else if (mode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                list.add("on");
            }
        }
        return list;
    }

    public Boolean isOisEisSyncSupported() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_LENS_OIS_EIS_SYNC_AVAILABLE);
    }

    /**
     * Looks as profile values, look n as "look_0n", and profile 0 (no look) as "look_09", as
     * CameraParameterConverter.Look sends them.
     */
    public List<String> getSupportedLooks() {
        List<String> list = new ArrayList<>();
        int[] looks = get(
                SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AVAILABLE_CINEMA_PROFILES);
        if (looks != null) {
            for (int look : looks) {
                // %02d pads the number to two digits, and Locale.US keeps the digits ASCII. For
                // example, look 3 gives "look_03", look 12 gives "look_12" and look 0 gives
                // "look_09".
                list.add(String.format(Locale.US, "look_%02d", look == 0 ? 9 : look));
            }
        }
        return list;
    }

    /**
     * @return for each high speed size, the frame duration of its highest fps
     */
    public List<MinimumDurationConfiguration> getHighSpeedMinimumFrameDuration() {
        List<MinimumDurationConfiguration> list = new ArrayList<>();
        StreamConfigurationMap map = getStreamConfigurationMap();
        // A missing map or a missing size array both give an empty list. The sizes are then
        // fetched a second time for the loop.
        if (map == null || map.getHighSpeedVideoSizes() == null) {
            return list;
        }
        for (Size size : map.getHighSpeedVideoSizes()) {
            Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
            // Takes the highest upper fps across all ranges of the size. For example, ranges [30,
            // 120] and [120, 240] give 240, which FpsUtil turns into a frame duration; a size with
            // null ranges keeps 0 and is skipped.
            int maxFps = 0;
            if (ranges != null) {
                for (Range<Integer> range : ranges) {
                    maxFps = Math.max(maxFps, range.getUpper());
                }
            }
            if (maxFps > 0) {
                list.add(new MinimumDurationConfiguration(size.getWidth(), size.getHeight(),
                        FpsUtil.INSTANCE.getFrameDuration(maxFps)));
            }
        }
        return list;
    }

    /**
     * @return for each video size, the shortest frame duration the camera can record it at
     */
    public List<MinimumDurationConfiguration> getMinimumFrameDuration() {
        List<MinimumDurationConfiguration> list = new ArrayList<>();
        StreamConfigurationMap map = getStreamConfigurationMap();
        if (map == null) {
            return list;
        }
        // Each MediaRecorder size is paired with the minimum frame duration the stream map reports
        // for it.
        for (Size size : getVideoSizes()) {
            list.add(new MinimumDurationConfiguration(size.getWidth(), size.getHeight(),
                    map.getOutputMinFrameDuration(MediaRecorder.class, size)));
        }
        return list;
    }

    public Long getMaxFrameDuration() {
        return get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
    }

    public Long getHybridZoomMinFrameDuration() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_HYBRID_ZOOM_MIN_FRAME_DURATION);
    }

    public Boolean isMeteredManualSupported() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_METERED_MANUAL_AVAILABLE);
    }

    public List<Float> getSupportedAndroidFocalLength() {
        return toFloatList(get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS));
    }

    public List<Float> getSupportedSonyFocalLength() {
        return toFloatList(
                get(SomcCameraCharacteristicsKeys.SONYMOBILE_LENS_INFO_AVAILABLE_FOCAL_LENGTHS));
    }

    public List<String> getSupportedHistogramModes() {
        // Histogram mode numbers are mapped through HISTOGRAM_MODES; numbers outside that array
        // are dropped.
        return toModeStrings(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_STATISTICS_INFO_AVAILABLE_HISTOGRAM_MODES), HISTOGRAM_MODES);
    }

    public Integer getHistogramBucketCount() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_HISTOGRAM_BUCKET_COUNT);
    }

    public Integer getMaxHistogramCount() {
        return get(SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_MAX_HISTOGRAM_COUNT);
    }

    public List<Float> getSupportedApertures() {
        return toFloatList(get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES));
    }

    public List<Float> getOpticalZoomRatioRange() {
        return toFloatList(
                get(SomcCameraCharacteristicsKeys.SONYMOBILE_LENS_INFO_OPTICAL_ZOOM_RATIO_RANGE));
    }

    public List<String> getSupportedMultiFrameHdrModes() {
        return toModeStrings(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AVAILABLE_VIDEO_MULTI_FRAME_HDR_MODES), MULTI_FRAME_HDR_MODES);
    }

    /**
     * Peaking colors as peaking color values, e.g. "peaking-color-red".
     */
    public List<String> getSupportedPeakingModes() {
        return toModeStrings(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_STATISTICS_INFO_AVAILABLE_PEAKING_MODES), PEAKING_MODES);
    }

    public List<String> getSupportedSensitivitySmoothingModes() {
        return toModeStrings(get(SomcCameraCharacteristicsKeys
                        .SONYMOBILE_CONTROL_AVAILABLE_VIDEO_SENSITIVITY_SMOOTHING_MODES),
                SENSITIVITY_SMOOTHING_MODES);
    }

    public Range<Float> getHybridZoomRatioRange() {
        return toFloatRange(
                get(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_HYBRID_ZOOM_RATIO_RANGE));
    }

    public List<String> getSupportedHybridZoomModes() {
        return toModeStrings(get(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AVAILABLE_HYBRID_ZOOM_MODES), HYBRID_ZOOM_MODES);
    }

    private StreamConfigurationMap getStreamConfigurationMap() {
        // Every stream map getter goes through this method, and each of them handles a null result
        // as "nothing reported".
        return get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    private Size[] getVideoSizes() {
        StreamConfigurationMap map = getStreamConfigurationMap();
        // Both a missing map and a null size array collapse to an empty array, so callers can loop
        // without a null check.
        Size[] sizes = (map == null) ? null : map.getOutputSizes(MediaRecorder.class);
        return sizes == null ? new Size[0] : sizes;
    }

    private boolean hasCapability(int capability) {
        // Linear scan of the capability list; a missing list means no capability is reported, so
        // the method returns false.
        int[] capabilities = get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int c : capabilities) {
                if (c == capability) {
                    return true;
                }
            }
        }
        return false;
    }

    private Range<Integer> getAwbCompensationAbRange() {
        return toIntegerRange(get(
                SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_RANGE));
    }

    private Range<Integer> getAwbCompensationGmRange() {
        return toIntegerRange(get(
                SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM_RANGE));
    }

    private Range<Long> getHdrExposureTimeRange() {
        long[] range =
                get(SomcCameraCharacteristicsKeys.SONYMOBILE_SENSOR_INFO_HDR_EXPOSURE_TIME_RANGE);
        // The vendor array needs two longs, the lower bound and then the upper. Otherwise the
        // method falls back to the sensor exposure time range, which may be null.
        if (range == null || range.length < 2) {
            return get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }
        return new Range<>(range[0], range[1]);
    }

    /**
     * Picks the tuples (width, height, max fps, HDR 0/1, multi-frame HDR 0/1) of the given HDR
     * settings.
     */
    private static List<VideoConfiguration> getStabilizationConfiguration(int[] tuples,
            VideoHdr videoHdr, MfHdrMode mfHdrMode) {
        List<VideoConfiguration> list = new ArrayList<>();
        if (tuples == null) {
            return list;
        }
        // The HDR settings are turned into 0 or 1 so that they can be compared with fields 3 and 4
        // of each tuple.
        int hdr = videoHdr.getBooleanValue() ? 1 : 0;
        int mfHdr = mfHdrMode.getBooleanValue() ? 1 : 0;
        // The loop condition stops before a trailing partial tuple, so a 12-int array yields two
        // tuples and its last 2 ints are ignored.
        for (int i = 0; i + STABILIZATION_CONFIGURATION_TUPLE_SIZE <= tuples.length;
                i += STABILIZATION_CONFIGURATION_TUPLE_SIZE) {
            // For example, tuples {3840, 2160, 30, 0, 0, 1920, 1080, 60, 1, 0} with HDR on and
            // multi-frame HDR off keep only the configuration 1920x1080 at 60.
            if (tuples[i + 3] == hdr && tuples[i + 4] == mfHdr) {
                list.add(new VideoConfiguration(tuples[i], tuples[i + 1], tuples[i + 2]));
            }
        }
        return list;
    }

    private static Range<Integer> toIntegerRange(int[] range) {
        // Arrays with fewer than two values become null, and any extra values are ignored. The
        // Range constructor throws when the first value exceeds the second.
        return (range == null || range.length < 2) ? null : new Range<>(range[0], range[1]);
    }

    private static Range<Float> toFloatRange(float[] range) {
        // Works like toIntegerRange but for float arrays; for example, {-1.5, 1.5} becomes the
        // range [-1.5, 1.5].
        return (range == null || range.length < 2) ? null : new Range<>(range[0], range[1]);
    }

    private static List<Float> toFloatList(float[] values) {
        // Boxes each float in array order; a null array gives an empty list.
        List<Float> list = new ArrayList<>();
        if (values != null) {
            for (float value : values) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Vendor modes of which the app only asks whether there are any are kept as their numbers.
     */
    private static List<String> toNumberStrings(int[] values) {
        // A null array gives an empty list, so a camera without the key reports no modes.
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                list.add(String.valueOf(value));
            }
        }
        return list;
    }

    /**
     * Maps vendor mode numbers to the strings at those indexes; numbers without a string are
     * skipped.
     */
    private static List<String> toModeStrings(int[] values, String[] names) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                // The bounds check and the null check drop negative numbers, numbers beyond the
                // array and indexes without a name instead of throwing.
                if (value >= 0 && value < names.length && names[value] != null) {
                    addOnce(list, names[value]);
                }
            }
        }
        return list;
    }

    private static void addOnce(List<String> list, String value) {
        // contains is a linear search; the first occurrence keeps its position and later
        // duplicates are dropped.
        if (!list.contains(value)) {
            list.add(value);
        }
    }
}
