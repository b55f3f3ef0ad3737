package com.velnenor.cinemapro.device;

import android.hardware.camera2.CameraMetadata;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Converts the mode strings of {@link CameraParameters} into the values of the capture request
 * keys (platform keys and vendor keys). Each converter returns null for a string it does not
 * know, so the caller leaves the key out.
 */
public class CameraParameterConverter {

    private CameraParameterConverter() {
    }

    private static Integer lookup(Map<String, Integer> map, String value) {
        if (value == null) {
            return null;
        }
        return map.get(value);
    }

    /**
     * AE mode: "off" turns auto exposure off, "auto" turns it on.
     */
    public static class AeMode {
        /**
         * @param value AE mode of the parameters
         * @return CONTROL_AE_MODE_OFF for "off", CONTROL_AE_MODE_ON otherwise
         */
        public static int getApi2Value(String value) {
            if ("off".equals(value)) {
                return CameraMetadata.CONTROL_AE_MODE_OFF;
            }
            return CameraMetadata.CONTROL_AE_MODE_ON;
        }
    }

    /**
     * AE metering region mode of the vendor key.
     */
    public static class AeRegionMode {
        private static final int SPOT = 2;
        private static final int MULTI = 3;
        private static final int UNKNOWN = -1;

        /**
         * @param value "spot" or "multi"
         * @return 2 for spot, 3 for multi, -1 for anything else
         */
        public static int getApi2Value(String value) {
            if ("spot".equals(value)) {
                return SPOT;
            } else if ("multi".equals(value)) {
                return MULTI;
            }
            return UNKNOWN;
        }
    }

    /**
     * White balance. The preset values map to CONTROL_AWB_MODE; the custom values ("custom",
     * "custom2", ...) and the temperature values ("temperature1", ...) run on auto white balance
     * with the vendor ratio or temperature keys. Values are compared without case, and '_' counts
     * as '-', so "CLOUDY_DAYLIGHT" and "cloudy-daylight" are the same.
     */
    public static class AwbMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("auto", CameraMetadata.CONTROL_AWB_MODE_AUTO);
            MAP.put("incandescent", CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT);
            MAP.put("fluorescent", CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT);
            MAP.put("warm-fluorescent", CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT);
            MAP.put("daylight", CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT);
            MAP.put("cloudy-daylight", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
            MAP.put("cloudy", CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
            MAP.put("twilight", CameraMetadata.CONTROL_AWB_MODE_TWILIGHT);
            MAP.put("shade", CameraMetadata.CONTROL_AWB_MODE_SHADE);
        }

        private static String normalize(String value) {
            return value == null ? null : value.toLowerCase(Locale.US).replace('_', '-');
        }

        /**
         * @param value white balance of the parameters
         * @return the CONTROL_AWB_MODE value, or null if unknown
         */
        public static Integer getApi2Value(String value) {
            if (isWhiteBalanceCustomParameter(value)
                    || isWhiteBalanceTemperatureParameter(value)) {
                return CameraMetadata.CONTROL_AWB_MODE_AUTO;
            }
            return lookup(MAP, normalize(value));
        }

        /**
         * @param value white balance of the parameters
         * @return true for a custom white balance
         */
        public static boolean isWhiteBalanceCustomParameter(String value) {
            String normalized = normalize(value);
            return normalized != null && normalized.startsWith("custom");
        }

        /**
         * @param value white balance of the parameters
         * @return true for a colour temperature white balance
         */
        public static boolean isWhiteBalanceTemperatureParameter(String value) {
            String normalized = normalize(value);
            return normalized != null && normalized.startsWith("temp");
        }
    }

    /**
     * Lens distortion correction.
     */
    public static class DistortionCorrection {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("off", CameraMetadata.DISTORTION_CORRECTION_MODE_OFF);
            MAP.put("fast", CameraMetadata.DISTORTION_CORRECTION_MODE_FAST);
            MAP.put("high-quality", CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * AF region mode of the vendor key.
     */
    public static class FocusArea {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("center", 0);
            MAP.put("user", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Focus mode. Manual, fixed and infinity focus run with AF off and a focus distance.
     */
    public static class FocusMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("auto", CameraMetadata.CONTROL_AF_MODE_AUTO);
            MAP.put("macro", CameraMetadata.CONTROL_AF_MODE_MACRO);
            MAP.put("continuous-video", CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            MAP.put("continuous-picture", CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            MAP.put("manual", CameraMetadata.CONTROL_AF_MODE_OFF);
            MAP.put("fixed", CameraMetadata.CONTROL_AF_MODE_OFF);
            MAP.put("infinity", CameraMetadata.CONTROL_AF_MODE_OFF);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Histogram statistics of the vendor key.
     */
    public static class Histogram {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("off", 0);
            MAP.put("luminance", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Hybrid zoom of the vendor key.
     */
    public static class HybridZoomMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("off", 0);
            MAP.put("auto", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Cinema look of the vendor key: "look_01" to "look_08" are 1 to 8, "look_09" (no look) is 0.
     */
    public static class Look {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            for (int i = 1; i <= 8; i++) {
                MAP.put(String.format(Locale.US, "look_%02d", i), i);
            }
            MAP.put("look_09", 0);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Focus peaking of the vendor key: 0 is off, 1 to 4 are on in white, red, yellow or blue.
     */
    public static class PeakingMode {
        private static final Map<String, Integer> COLOR_MAP = new HashMap<>();

        static {
            COLOR_MAP.put("peaking-color-white", 1);
            COLOR_MAP.put("peaking-color-red", 2);
            COLOR_MAP.put("peaking-color-yellow", 3);
            COLOR_MAP.put("peaking-color-blue", 4);
        }

        /**
         * @param peaking "on" or "off"
         * @param color the peaking colour; white when null
         * @return the vendor value, or null if unknown
         */
        public static Integer getApi2Value(String peaking, String color) {
            if ("off".equals(peaking)) {
                return 0;
            }
            if (!"on".equals(peaking)) {
                return null;
            }
            if (color == null) {
                return COLOR_MAP.get("peaking-color-white");
            }
            return lookup(COLOR_MAP, color);
        }
    }

    /**
     * Power save mode of the vendor key.
     */
    public static class PowerSaveMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("normal", 0);
            MAP.put("low", 1);
            MAP.put("ultra-low", 2);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Sensitivity smoothing of the vendor key.
     */
    public static class SensitivitySmoothingMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("off", 0);
            MAP.put("on", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Use case of the vendor key.
     */
    public static class Usecase {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("still", 0);
            MAP.put("video", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Vague control mode of the vendor key.
     */
    public static class VagueControlMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("off", 0);
            MAP.put("on", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Multi-frame HDR of the vendor key, from the values of MfHdrMode.
     */
    public static class VideoMfHdrMode {
        private static final Map<String, Integer> MAP = new HashMap<>();

        static {
            MAP.put("off", 0);
            MAP.put("on-multi-frame-hdr", 1);
        }

        public static Integer getApi2Value(String value) {
            return lookup(MAP, value);
        }
    }

    /**
     * Video stabilization. The platform key knows "off" and "on"; the vendor key also knows the
     * intelligent active stabilizer.
     */
    public static class VideoStabilizationMode {
        private static final Map<String, Integer> VANILLA_MAP = new HashMap<>();
        private static final Map<String, Integer> VENDOR_MAP = new HashMap<>();

        static {
            VANILLA_MAP.put("off", CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            VANILLA_MAP.put("on", CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON);
            VENDOR_MAP.put("off", 0);
            VENDOR_MAP.put("on", 1);
            VENDOR_MAP.put("intelligent_active", 2);
        }

        /**
         * @param value video stabilization mode of the parameters
         * @return the CONTROL_VIDEO_STABILIZATION_MODE value, or null if the platform has none
         */
        public static Integer getVanillaValue(String value) {
            return lookup(VANILLA_MAP, value);
        }

        /**
         * @param value video stabilization mode of the parameters
         * @return the vendor value, or null if unknown
         */
        public static Integer getVendorValue(String value) {
            return lookup(VENDOR_MAP, value);
        }
    }
}
