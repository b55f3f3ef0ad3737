/*
 * Stand-in for the phone's camera hardware and video encoders, under Robolectric: adds cameras
 * with the characteristics a phone's camera service reports (a back camera with autofocus and
 * optical stabilization, a fixed-focus front camera) to Robolectric's ShadowCameraManager, and
 * video encoders (HEVC and AVC, surface input) to its ShadowMediaCodecList, which the recording
 * surface needs. Tests call install() before the app opens a camera.
 * install() also adds the three physical back cameras of the product PDX-224 of the app's sensor map (device ids
 * "2", "3" and "4", with the sensor names its camera service reports in the vendor key), which
 * the camera app places by its product sensor map; setProduct("PDX-223") makes them those of
 * PDX-223, whose telephoto zooms optically and has two apertures.
 */
package com.velnenor.cinemapro.standin;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import com.velnenor.camera.device.SomcCameraCharacteristicsKeys;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Adds the stand-in cameras and encoders.
 */
public final class CameraStandIn {

    /** Camera id of the back camera. */
    public static final String BACK_CAMERA_ID = "0";
    /** Camera id of the front camera. */
    public static final String FRONT_CAMERA_ID = "1";

    /** Active array of the back sensor (12 MP, 4:3). */
    public static final Rect BACK_ACTIVE_ARRAY = new Rect(0, 0, 4032, 3024);
    /** Active array of the front sensor (8 MP, 4:3). */
    public static final Rect FRONT_ACTIVE_ARRAY = new Rect(0, 0, 3264, 2448);

    /** HAL format of JPEG outputs. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    /** HAL format of preview and encoder outputs (ImageFormat.PRIVATE). */
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    /** HAL format of YUV outputs (ImageFormat.YUV_420_888). */
    private static final int HAL_PIXEL_FORMAT_YCBCR_420_888 = 0x23;

    /** Shortest frame duration of the normal outputs: 60 frames a second. */
    private static final long MIN_FRAME_DURATION_NS = 16_666_666L;

    private static final Size[] OUTPUT_SIZES = {
            new Size(3840, 2160),
            new Size(3840, 1644),
            new Size(2520, 1080),
            new Size(1920, 1080),
            new Size(1280, 720),
            new Size(640, 480),
    };

    /** The product of the app's sensor map that the stand-in phone is, unless told otherwise. */
    public static final String DEFAULT_PRODUCT = "PDX-224";

    /**
     * Device ids and sensor names of the physical back cameras of each product the stand-in can
     * be: PDX-224 (24 mm, 60 mm, 16 mm) and PDX-223 (24 mm, 85-125 mm, 16 mm).
     */
    private static final Map<String, String[][]> PHYSICAL_CAMERAS = Map.of(
            "PDX-224", new String[][] {{"2", "SEM12BC6"}, {"3", "SEM12BC7"}, {"4", "SEM12BC8"}},
            "PDX-223", new String[][] {{"2", "SEM12BC4"}, {"3", "LGI12BC0"}, {"4", "SEM12BC5"}});

    /**
     * Focal lengths (mm) and apertures (f-numbers) of the lens of each of those cameras; a lens
     * with two focal lengths zooms optically between them.
     */
    private static final Map<String, float[][][]> PHYSICAL_LENSES = Map.of(
            "PDX-224", new float[][][] {
                    {{5.1f}, {1.7f}}, {{7.6f}, {2.4f}}, {{2.5f}, {2.2f}}},
            "PDX-223", new float[][][] {
                    {{5.1f}, {1.7f}}, {{10.2f, 15.0f}, {2.3f, 2.8f}}, {{2.5f}, {2.2f}}});

    /** Buckets of the luminance histogram the back cameras report. */
    public static final int HISTOGRAM_BUCKETS = 256;
    /** Highest count of a histogram bucket. */
    private static final int HISTOGRAM_MAX_COUNT = 1023;

    private CameraStandIn() {
    }

    /**
     * Adds the back and the front camera, the physical back cameras and the video encoders, and
     * gives the phone its microphones.
     */
    public static void install() {
        addBackCamera();
        addFrontCamera();
        addPhysicalCameras(DEFAULT_PRODUCT);
        addVideoEncoders();
        ShadowAudioManagerStandIn.installPhoneAudio();
    }

    /**
     * Makes the stand-in phone one of the product (see {@link #PHYSICAL_CAMERAS}): its physical
     * back cameras become those of the product. Call it before the app looks at the cameras.
     */
    public static void setProduct(String product) {
        for (String[] camera : PHYSICAL_CAMERAS.get(DEFAULT_PRODUCT)) {
            shadowCameraManager().removeCamera(camera[0]);
        }
        addPhysicalCameras(product);
        // Another product is another build.
        ShadowBuild.setFingerprint(String.format("%s/%s/%s:%s/%s/%s:%s/%s", Build.BRAND, product,
                product, Build.VERSION.RELEASE, Build.ID, Build.VERSION.INCREMENTAL, Build.TYPE,
                Build.TAGS));
    }

    /**
     * Adds the physical back cameras of the product, each reporting its sensor name and the
     * focal lengths and apertures of its lens, and, for a lens that zooms, its optical zoom
     * ratio range.
     */
    private static void addPhysicalCameras(String product) {
        String[][] cameras = PHYSICAL_CAMERAS.get(product);
        if (cameras == null) {
            throw new IllegalArgumentException("not a product of the stand-in: " + product);
        }
        for (int i = 0; i < cameras.length; i++) {
            CameraCharacteristics characteristics = newCharacteristics(
                    CameraMetadata.LENS_FACING_BACK, 90, BACK_ACTIVE_ARRAY, true);
            float[] focalLengths = PHYSICAL_LENSES.get(product)[i][0];
            shadowOf(characteristics).set(
                    SomcCameraCharacteristicsKeys.SONYMOBILE_SENSOR_INFO_NAME, cameras[i][1]);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                    focalLengths.clone());
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES,
                    PHYSICAL_LENSES.get(product)[i][1].clone());
            if (focalLengths.length > 1) {
                // From the shortest focal length to the longest.
                shadowOf(characteristics).set(
                        SomcCameraCharacteristicsKeys.SONYMOBILE_LENS_INFO_OPTICAL_ZOOM_RATIO_RANGE,
                        new float[] {1f, focalLengths[focalLengths.length - 1] / focalLengths[0]});
            }
            shadowCameraManager().addCamera(cameras[i][0], characteristics);
        }
    }

    /**
     * Adds the back camera, id {@link #BACK_CAMERA_ID}.
     *
     * @return the characteristics it reports
     */
    private static CameraCharacteristics addBackCamera() {
        CameraCharacteristics characteristics = newCharacteristics(
                CameraMetadata.LENS_FACING_BACK, 90, BACK_ACTIVE_ARRAY, true);
        shadowCameraManager().addCamera(BACK_CAMERA_ID, characteristics);
        return characteristics;
    }

    /**
     * Adds the front camera, id {@link #FRONT_CAMERA_ID}.
     *
     * @return the characteristics it reports
     */
    private static CameraCharacteristics addFrontCamera() {
        CameraCharacteristics characteristics = newCharacteristics(
                CameraMetadata.LENS_FACING_FRONT, 270, FRONT_ACTIVE_ARRAY, false);
        shadowCameraManager().addCamera(FRONT_CAMERA_ID, characteristics);
        return characteristics;
    }

    /**
     * Adds surface-input video encoders for HEVC and AVC up to 3840x2160 at 120 fps.
     */
    private static void addVideoEncoders() {
        ShadowMediaCodecList.addCodec(newEncoder("c2.standin.hevc.encoder",
                MediaFormat.MIMETYPE_VIDEO_HEVC, new MediaCodecInfo.CodecProfileLevel[] {
                        profileLevel(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain,
                                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62),
                        profileLevel(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62),
                        profileLevel(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62),
                }));
        ShadowMediaCodecList.addCodec(newEncoder("c2.standin.avc.encoder",
                MediaFormat.MIMETYPE_VIDEO_AVC, new MediaCodecInfo.CodecProfileLevel[] {
                        profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                MediaCodecInfo.CodecProfileLevel.AVCLevel62),
                }));
    }

    private static ShadowCameraManager shadowCameraManager() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        return shadowOf(manager);
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics newCharacteristics(int lensFacing, int sensorOrientation,
            Rect activeArray, boolean hasAutoFocus) {
        CameraCharacteristics characteristics =
                ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);

        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
        });
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(activeArray));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE,
                new Size(activeArray.width(), activeArray.height()));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(10_000L, 1_000_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 1_000_000_000L);

        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                newStreamConfigurationMap(activeArray, hasAutoFocus));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8.0f);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1.0f, 8.0f));

        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {
                new Range<>(15, 30), new Range<>(24, 24), new Range<>(25, 25),
                new Range<>(30, 30), new Range<>(30, 60), new Range<>(60, 60),
        });
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
        });
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AWB_MODE_OFF,
                CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
                CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_SHADE,
        });
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, hasAutoFocus
                ? new int[] {
                        CameraMetadata.CONTROL_AF_MODE_OFF,
                        CameraMetadata.CONTROL_AF_MODE_AUTO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                }
                : new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, hasAutoFocus ? 1 : 0);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON,
        });

        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE,
                hasAutoFocus ? 10.0f : 0.0f);
        shadow.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                new float[] {hasAutoFocus ? 4.38f : 2.99f});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES,
                new float[] {hasAutoFocus ? 1.7f : 2.0f});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, hasAutoFocus
                ? new int[] {
                        CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                        CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON,
                }
                : new int[] {CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF});
        shadow.set(CameraCharacteristics.LENS_POSE_ROTATION, new float[] {0f, 0f, 0f, 1f});

        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 10);
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] {
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF,
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE,
        });
        shadow.set(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES, new int[] {
                CameraMetadata.DISTORTION_CORRECTION_MODE_OFF,
                CameraMetadata.DISTORTION_CORRECTION_MODE_FAST,
        });
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        if (hasAutoFocus) {
            addCinemaCharacteristics(shadow);
        }
        return characteristics;
    }

    /**
     * The outputs of the camera in the HAL's internal formats: every output size for preview,
     * encoders and YUV, at up to 60 frames a second, and JPEG at the sensor's size. A back camera
     * also records 4K and Full HD at 120 frames a second as a high speed session.
     */
    private static StreamConfigurationMap newStreamConfigurationMap(Rect activeArray,
            boolean highSpeed) {
        List<StreamConfiguration> outputs = new ArrayList<>();
        List<StreamConfigurationDuration> minDurations = new ArrayList<>();
        for (Size size : OUTPUT_SIZES) {
            for (int format : new int[] {HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED,
                    HAL_PIXEL_FORMAT_YCBCR_420_888}) {
                outputs.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(),
                        false));
                minDurations.add(new StreamConfigurationDuration(format, size.getWidth(),
                        size.getHeight(), MIN_FRAME_DURATION_NS));
            }
        }
        outputs.add(new StreamConfiguration(HAL_PIXEL_FORMAT_BLOB, activeArray.width(),
                activeArray.height(), false));
        minDurations.add(new StreamConfigurationDuration(HAL_PIXEL_FORMAT_BLOB,
                activeArray.width(), activeArray.height(), MIN_FRAME_DURATION_NS));
        HighSpeedVideoConfiguration[] highSpeedConfigurations = highSpeed
                ? new HighSpeedVideoConfiguration[] {
                        new HighSpeedVideoConfiguration(3840, 2160, 120, 120, 4),
                        new HighSpeedVideoConfiguration(1920, 1080, 120, 120, 4),
                }
                : new HighSpeedVideoConfiguration[0];
        return new StreamConfigurationMap(outputs.toArray(new StreamConfiguration[0]),
                minDurations.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null,
                null, null, null, null, null, highSpeedConfigurations, null, false);
    }

    /**
     * What the vendor keys of a back camera of the product report for the cinema controls: the looks
     * (cinema profiles 1 to 8, and 0 for none), focus peaking in four colours, multi-frame HDR,
     * white balance by temperature, AB/GM shifts of the white balance, and the luminance
     * histogram.
     */
    private static void addCinemaCharacteristics(ShadowCameraCharacteristics shadow) {
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AVAILABLE_CINEMA_PROFILES,
                new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        // Off, then white, red, yellow and blue.
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_AVAILABLE_PEAKING_MODES,
                new int[] {0, 1, 2, 3, 4});
        shadow.set(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AVAILABLE_VIDEO_MULTI_FRAME_HDR_MODES, new int[] {0, 1});
        // Kelvin.
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE_RANGE,
                new int[] {2500, 9900});
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_RANGE,
                new int[] {-7, 7});
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM_RANGE,
                new int[] {-7, 7});
        shadow.set(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_FLOAT_RANGE, new float[] {-7f, 7f});
        shadow.set(SomcCameraCharacteristicsKeys
                .SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_GM_FLOAT_RANGE, new float[] {-7f, 7f});
        // Off and luminance; the results carry HISTOGRAM_BUCKETS buckets of three channels.
        shadow.set(SomcCameraCharacteristicsKeys
                .SONYMOBILE_STATISTICS_INFO_AVAILABLE_HISTOGRAM_MODES, new int[] {0, 1});
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_HISTOGRAM_BUCKET_COUNT,
                HISTOGRAM_BUCKETS);
        shadow.set(SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_MAX_HISTOGRAM_COUNT,
                HISTOGRAM_MAX_COUNT);
    }

    private static MediaCodecInfo.CodecProfileLevel profileLevel(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private static MediaCodecInfo newEncoder(String name, String mime,
            MediaCodecInfo.CodecProfileLevel[] profileLevels) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, 3840, 2160);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 120);
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(true)
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(profileLevels)
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                        })
                        .build())
                .build();
    }

}
