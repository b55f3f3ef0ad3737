package com.velnenor.cinemapro.util.capability;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Range;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.FpsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The capabilities of the platform and of each camera the app can use.
 *
 * {@link #prepareAsync} reads them in the background: from the device the first time, and from
 * the capability files afterwards, as long as the build fingerprint kept in each file is the
 * current one. Every camera has its own file ({@link #getFileNameForCameraCapability}).
 *
 * A camera is usable when the product's sensor map places it and the app knows its sensor
 * ({@link CameraSensorInfo}); the capabilities are prepared when at least one camera is usable.
 * Until then, and for a camera that is not usable, the getters give the defaults of the
 * capability items: false, 0, an empty list or an empty range.
 */
public class PlatformCapability {

    public static final String TAG = "PlatformCapability";

    /**
     * Told on the preparing thread when the capabilities are prepared.
     */
    public interface OnPlatformCapabilityPreparedCallback {
        void onPrepared();
    }

    /** Key of the build fingerprint the capability files were written with. */
    private static final String KEY_FINGERPRINT = "android.os.Build.FINGERPRINT";

    private static final String FILE_NAME_PLATFORM_CAPABILITY = "platform_capability";
    private static final String FILE_NAME_PREFIX_CAMERA_CAPABILITY = "camera_capability_";
    private static final String KEY_AVAILABLE_CAMERA_IDS = "available-camera-id-";

    private static final Object sLock = new Object();
    private static ExecutorService sExecutor;
    private static CountDownLatch sPrepareLatch = new CountDownLatch(1);

    private static volatile boolean sIsPrepared;
    private static volatile boolean sHasDeviceError;
    private static volatile PlatformCapabilityList sPlatformCapabilityList;
    private static volatile Map<CameraInfo.CameraId, String> sAvailableCameraIds =
            Collections.emptyMap();
    private static volatile Map<CameraInfo.CameraId, CameraCapabilityList> sCameraCapabilities =
            Collections.emptyMap();

    private PlatformCapability() {
    }

    /**
     * Starts preparing the capabilities in the background. Calling it again prepares them again.
     *
     * @param callback told when they are prepared, may be null
     */
    public static void prepareAsync(final OnPlatformCapabilityPreparedCallback callback) {
        final Context context = CinemaProApplication.getContext();
        final CountDownLatch latch;
        synchronized (sLock) {
            if (sPrepareLatch.getCount() == 0) {
                sPrepareLatch = new CountDownLatch(1);
            }
            latch = sPrepareLatch;
            if (sExecutor == null) {
                sExecutor = ThreadUtil.buildExecutor(context, TAG);
            }
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare(context);
                    if (sIsPrepared && callback != null) {
                        callback.onPrepared();
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Waits until the running preparation ends.
     *
     * @param timeout the longest wait
     * @param unit the unit of timeout
     * @return false if the wait timed out or was interrupted
     */
    public static boolean awaitPrepare(long timeout, TimeUnit unit) {
        CountDownLatch latch;
        synchronized (sLock) {
            latch = sPrepareLatch;
        }
        try {
            return latch.await(timeout, unit);
        } catch (InterruptedException e) {
            CamLog.e("awaitPrepare interrupted", e);
            return false;
        }
    }

    public static boolean isPrepared() {
        return sIsPrepared;
    }

    public static boolean hasDeviceError() {
        return sHasDeviceError;
    }

    public static void setDeviceError(boolean hasDeviceError) {
        sHasDeviceError = hasDeviceError;
    }

    /**
     * @param cameraId the camera
     * @return the name of the file the capabilities of the camera are kept in
     */
    public static String getFileNameForCameraCapability(CameraInfo.CameraId cameraId) {
        return FILE_NAME_PREFIX_CAMERA_CAPABILITY + cameraId.name();
    }

    private static void prepare(Context context) {
        SharedPreferences platformPrefs = context.getSharedPreferences(
                FILE_NAME_PLATFORM_CAPABILITY, Context.MODE_PRIVATE);
        boolean isPlatformCached = isCurrentBuild(platformPrefs);
        PlatformCapabilityList platform;
        CameraIdMapCapabilityItem cameraIds;
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        try {
            if (isPlatformCached) {
                platform = new PlatformCapabilityList(context, platformPrefs);
                cameraIds = new CameraIdMapCapabilityItem(KEY_AVAILABLE_CAMERA_IDS, platformPrefs);
            } else {
                platform = new PlatformCapabilityList(context);
                cameraIds = new CameraIdMapCapabilityItem(KEY_AVAILABLE_CAMERA_IDS,
                        readAvailableCameraIds(cameraManager, platform.PRODUCT_NAME.get()));
            }

            Map<CameraInfo.CameraId, CameraCapabilityList> cameras =
                    new EnumMap<>(CameraInfo.CameraId.class);
            for (Map.Entry<CameraInfo.CameraId, String> entry : cameraIds.get().entrySet()) {
                cameras.put(entry.getKey(), loadCameraCapability(context, cameraManager,
                        entry.getKey(), entry.getValue()));
            }

            if (!isPlatformCached && !cameras.isEmpty()) {
                SharedPreferences.Editor editor = platformPrefs.edit().clear();
                for (CapabilityItem<?> item : platform.values()) {
                    item.write(editor);
                }
                cameraIds.write(editor);
                editor.putString(KEY_FINGERPRINT, Build.FINGERPRINT).apply();
            }

            sPlatformCapabilityList = platform;
            Map<CameraInfo.CameraId, String> availableCameraIds =
                    new EnumMap<>(CameraInfo.CameraId.class);
            availableCameraIds.putAll(cameraIds.get());
            sAvailableCameraIds = Collections.unmodifiableMap(availableCameraIds);
            sCameraCapabilities = cameras;
            sIsPrepared = !cameras.isEmpty();
        } catch (CameraAccessException | RuntimeException e) {
            CamLog.e("failed to prepare the platform capability", e);
            sIsPrepared = false;
        }
        if (CamLog.DEBUG) {
            CamLog.d("prepared: " + sIsPrepared + " cameras: " + sAvailableCameraIds);
        }
    }

    /**
     * Places the cameras of the product: each camera of its sensor map whose device id the
     * camera manager lists and whose sensor the app knows. An unknown product uses the device ids
     * of the placeholder entry.
     */
    private static Map<CameraInfo.CameraId, String> readAvailableCameraIds(
            CameraManager cameraManager, String productName) throws CameraAccessException {
        Map<CameraInfo.CameraId, String> cameraIds = new EnumMap<>(CameraInfo.CameraId.class);
        Map<CameraInfo.CameraId, CameraInfo> sensors = ProductsSensorMap.get(productName);
        if (sensors == null) {
            sensors = ProductsSensorMap.get(ProductsSensorMap.PRODUCT_NAME_UNKNOWN);
        }
        List<String> deviceIds = Arrays.asList(cameraManager.getCameraIdList());
        for (Map.Entry<CameraInfo.CameraId, CameraInfo> entry : sensors.entrySet()) {
            String deviceId = entry.getValue().getDeviceId();
            if (!deviceIds.contains(deviceId)) {
                continue;
            }
            String sensorName = new CameraStaticParameters(
                    cameraManager.getCameraCharacteristics(deviceId)).getSensorName();
            if (CameraSensorInfo.isSensorNameSupported(sensorName)) {
                cameraIds.put(entry.getKey(), deviceId);
            }
        }
        return cameraIds;
    }

    /**
     * Reads the capabilities of a camera from its file if that was written by this build,
     * otherwise from the device, and then writes the file.
     */
    private static CameraCapabilityList loadCameraCapability(Context context,
            CameraManager cameraManager, CameraInfo.CameraId cameraId, String deviceId)
            throws CameraAccessException {
        SharedPreferences prefs = context.getSharedPreferences(
                getFileNameForCameraCapability(cameraId), Context.MODE_PRIVATE);
        if (isCurrentBuild(prefs)) {
            return new CameraCapabilityList(context, prefs);
        }
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(deviceId);
        CameraCapabilityList capability =
                new CameraCapabilityList(context, new CameraStaticParameters(characteristics));
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (CapabilityItem<?> item : capability.values()) {
            item.write(editor);
        }
        editor.putString(KEY_FINGERPRINT, Build.FINGERPRINT).apply();
        return capability;
    }

    private static boolean isCurrentBuild(SharedPreferences prefs) {
        return Build.FINGERPRINT.equals(prefs.getString(KEY_FINGERPRINT, null));
    }

    // Platform

    private static String getProductName() {
        PlatformCapabilityList list = sPlatformCapabilityList;
        return list == null ? ProductsSensorMap.PRODUCT_NAME_UNKNOWN : list.PRODUCT_NAME.get();
    }

    /**
     * @return true on the products of the Sagami platform
     */
    public static boolean isSagamiBoard() {
        String product = getProductName();
        return ProductsSensorMap.PRODUCT_NAME_PDX_215.equals(product)
                || ProductsSensorMap.PRODUCT_NAME_PDX_217.equals(product)
                || ProductsSensorMap.PRODUCT_NAME_PDX_217_WITHOUT_TELE.equals(product);
    }

    /**
     * @return true on the products of the Nagara platform
     */
    public static boolean isNagaraBoard() {
        String product = getProductName();
        return ProductsSensorMap.PRODUCT_NAME_PDX_223.equals(product)
                || ProductsSensorMap.PRODUCT_NAME_PDX_224.equals(product);
    }

    /**
     * @return true on the products of the Yodo platform
     */
    public static boolean isYodoBoard() {
        String product = getProductName();
        return ProductsSensorMap.PRODUCT_NAME_PDX_234.equals(product)
                || ProductsSensorMap.PRODUCT_NAME_PDX_237.equals(product);
    }

    public static boolean isRearMicSupported() {
        PlatformCapabilityList list = sPlatformCapabilityList;
        return list != null && list.REAR_MIC.get();
    }

    public static boolean isWindNoiseReductionSupported() {
        PlatformCapabilityList list = sPlatformCapabilityList;
        return list != null && list.WIND_NOISE_REDUCTION.get();
    }

    /**
     * @return the profile HDR (HLG) video is encoded with
     */
    public static int getVideoHdrRecordingProfile() {
        return MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10;
    }

    // Cameras

    /**
     * @return the device id of each usable camera
     */
    public static Map<CameraInfo.CameraId, String> getAvailableCameraIdsMap() {
        return sAvailableCameraIds;
    }

    public static boolean isCameraIdSupported(CameraInfo.CameraId cameraId) {
        return cameraId != null && sAvailableCameraIds.containsKey(cameraId);
    }

    /**
     * @param cameraId the camera
     * @return the capabilities of the camera, or null for a camera that is not usable
     */
    public static CameraCapabilityList getCameraCapability(CameraInfo.CameraId cameraId) {
        return cameraId == null ? null : sCameraCapabilities.get(cameraId);
    }

    public static int getCameraOrientation(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.SENSOR_ORIENTATION.get();
    }

    public static String getSensorName(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? "" : c.SENSOR_NAME.get();
    }

    public static Rect getActiveArraySize(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new Rect() : c.ACTIVE_ARRAY_SIZE.get();
    }

    public static List<Rect> getSupportedPreviewSizes(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<Rect>emptyList() : c.PREVIEW_SIZE.get();
    }

    /**
     * @return the AE target fps ranges as {lower, upper} pairs
     */
    public static List<int[]> getSupportedPreviewFpsRange(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<int[]>emptyList() : c.FPS_RANGE.get();
    }

    /**
     * @return the highest upper bound of the AE target fps ranges, or 0
     */
    public static int getMaxPreviewFps(CameraInfo.CameraId cameraId) {
        int max = 0;
        for (int[] range : getSupportedPreviewFpsRange(cameraId)) {
            max = Math.max(max, range[1]);
        }
        return max;
    }

    // Focus

    /**
     * @return true when the camera focuses automatically
     */
    public static boolean isFocusSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && (c.FOCUS_MODE.get().contains("continuous-video")
                || c.FOCUS_MODE.get().contains("auto"));
    }

    /**
     * @return true when the focus distance can be set
     */
    public static boolean isManualFocusSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.MANUAL_FOCUS.get();
    }

    /**
     * @return the closest focus distance in diopters, or 0
     */
    public static float getMacroFocusDistance(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.MACRO_FOCUS_RANGE.get();
    }

    public static int getMaxNumFocusAreas(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.MAX_NUM_FOCUS_AREA.get();
    }

    public static boolean isFaceDetectionAvailable(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.MAX_NUM_FACE.get() > 0;
    }

    public static boolean isObjectTrackingSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.OBJECT_TRACKING.get();
    }

    // Exposure

    /**
     * @return the AE modes: "auto" and "off" where supported
     */
    public static List<String> getSupportedAeModes(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<String>emptyList() : c.AE.get();
    }

    public static int getMinExposureCompensation(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.EV_MIN.get();
    }

    public static int getMaxExposureCompensation(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.EV_MAX.get();
    }

    public static float getExposureCompensationStep(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.EV_STEP.get();
    }

    /**
     * @return the shortest exposure time in nanoseconds
     */
    public static long getMinShutterSpeed(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.MIN_SHUTTER_SPEED.get();
    }

    /**
     * @return the longest exposure time in nanoseconds
     */
    public static long getMaxShutterSpeed(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.MAX_SHUTTER_SPEED.get();
    }

    /**
     * @param isHybridZoom whether hybrid zoom is on
     * @return the sensitivity range that applies
     */
    public static Range<Integer> getSupportedIsoRange(CameraInfo.CameraId cameraId,
            boolean isHybridZoom) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return new Range<>(0, 0);
        }
        return isHybridZoom ? c.HDR_HYBRID_ZOOM_ISO_RANGE.get() : c.ISO_RANGE.get();
    }

    public static boolean isMeteredManualSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.METERED_MANUAL.get();
    }

    // White balance

    /**
     * @return the white balance presets of the camera, e.g. "daylight"
     */
    public static List<String> getSupportedWhiteBalance(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<String>emptyList() : c.WHITE_BALANCE.get();
    }

    public static boolean isAwbLockSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.AWB_LOCK.get();
    }

    /**
     * @return true when the camera reports a temperature range
     */
    public static boolean isWbTemperatureSupported(CameraInfo.CameraId cameraId) {
        Range<Float> range = getSupportedWbTemperatureRange(cameraId);
        return range.getUpper() > 0;
    }

    /**
     * @return the white balance temperature range in kelvins, or [0, 0]
     */
    public static Range<Float> getSupportedWbTemperatureRange(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new Range<>(0f, 0f) : c.WB_TEMPERATURE_RANGE.get();
    }

    /**
     * @return true when the camera takes float AB and GM shifts, which needs both float ranges
     */
    public static boolean isAwbAbGmCompensationFloatSupported(CameraInfo.CameraId cameraId) {
        return !isEmpty(getAwbColorCompensationAbFloat(cameraId))
                && !isEmpty(getAwbColorCompensationGmFloat(cameraId));
    }

    public static Range<Float> getAwbColorCompensationAbFloat(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new Range<>(0f, 0f) : c.AWB_AB_FLOAT_RANGE.get();
    }

    public static Range<Float> getAwbColorCompensationGmFloat(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new Range<>(0f, 0f) : c.AWB_GM_FLOAT_RANGE.get();
    }

    public static boolean isAwbAbCompensationSupported(CameraInfo.CameraId cameraId) {
        int[] range = getSupportedAbRange(cameraId);
        return range[0] < range[1];
    }

    public static boolean isAwbGmCompensationSupported(CameraInfo.CameraId cameraId) {
        int[] range = getSupportedGmRange(cameraId);
        return range[0] < range[1];
    }

    /**
     * @return {min, max} of the integer AB shift
     */
    public static int[] getSupportedAbRange(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new int[]{0, 0} : new int[]{c.MIN_AWB_AB.get(), c.MAX_AWB_AB.get()};
    }

    /**
     * @return {min, max} of the integer GM shift
     */
    public static int[] getSupportedGmRange(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new int[]{0, 0} : new int[]{c.MIN_AWB_GM.get(), c.MAX_AWB_GM.get()};
    }

    // Lens and zoom

    public static List<Float> getSupportedApertures(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<Float>emptyList() : c.APERTURE.get();
    }

    public static boolean isSonyFocalLengthSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && !c.SONY_FOCAL_LENGTH.get().isEmpty();
    }

    public static boolean isAndroidFocalLengthSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && !c.ANDROID_FOCAL_LENGTH.get().isEmpty();
    }

    /**
     * @return the vendor focal lengths where reported, otherwise the platform ones
     */
    public static List<Float> getSupportedFocalLength(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return Collections.emptyList();
        }
        return isSonyFocalLengthSupported(cameraId)
                ? c.SONY_FOCAL_LENGTH.get() : c.ANDROID_FOCAL_LENGTH.get();
    }

    /**
     * @return true when the camera reports an optical zoom ratio range that zooms
     */
    public static boolean isOpticalZoomSupported(CameraInfo.CameraId cameraId) {
        List<Float> range = getOpticalZoomRatioRange(cameraId);
        return range.size() >= 2 && Collections.max(range) > Collections.min(range);
    }

    /**
     * @return the lower and upper optical zoom ratio, or an empty list
     */
    public static List<Float> getOpticalZoomRatioRange(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<Float>emptyList() : c.OPTICAL_ZOOM_RATIO_RANGE.get();
    }

    public static boolean isHybridZoomSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.HYBRID_ZOOM_MODE.get().contains("auto");
    }

    public static Range<Float> getHybridZoomRatioRange(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? new Range<>(0f, 0f) : c.HYBRID_ZOOM_RATIO_RANGE.get();
    }

    /**
     * @return the shortest frame duration in nanoseconds while hybrid zoom is on
     */
    public static long getHybridZoomMinFrameDuration(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.HYBRID_ZOOM_MIN_FRAME_DURATION.get();
    }

    // Video

    public static boolean isVideoHdrSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.HDR_VIDEO_SUPPORTED.get();
    }

    /**
     * @return true when some frame duration at one of the sizes allows fps
     */
    public static boolean isFrameDurationSupported(CameraInfo.CameraId cameraId, int fps,
            VideoSize[] videoSizes) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return false;
        }
        long frameDuration = FpsUtil.INSTANCE.getFrameDuration(fps);
        for (MinimumDurationConfiguration item : c.MIN_FRAME_DURATION.get()) {
            if (matches(item.width, item.height, videoSizes)
                    && item.minDuration <= frameDuration) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when a high speed configuration of one of the sizes allows fps
     */
    public static boolean isHighSpeedFrameDurationSupported(CameraInfo.CameraId cameraId,
            float fps, VideoSize[] videoSizes) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return false;
        }
        long frameDuration = FpsUtil.INSTANCE.getFrameDuration(fps);
        for (MinimumDurationConfiguration item : c.HIGH_SPEED_MIN_FRAME_DURATION.get()) {
            if (matches(item.width, item.height, videoSizes)
                    && item.minDuration <= frameDuration) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when a high speed fps range of one of the sizes contains fps
     */
    public static boolean isHighSpeedFpsSupported(CameraInfo.CameraId cameraId, int fps,
            VideoSize[] videoSizes) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return false;
        }
        for (HighSpeedVideoConfiguration item : c.HIGH_SPEED_VIDEO_CONFIGURATION.get()) {
            if (matches(item.width, item.height, videoSizes)
                    && item.fpsMin <= fps && fps <= item.fpsMax) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when some usable camera records one of the sizes at high speed
     */
    public static boolean isHighSpeedVideoSupported(VideoSize[] videoSizes) {
        for (CameraCapabilityList c : sCameraCapabilities.values()) {
            for (HighSpeedVideoConfiguration item : c.HIGH_SPEED_VIDEO_CONFIGURATION.get()) {
                if (matches(item.width, item.height, videoSizes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the high speed fps ranges of the size as {lower, upper} pairs
     */
    public static List<int[]> getSupportedHighSpeedVideoFpsRange(CameraInfo.CameraId cameraId,
            VideoSize videoSize) {
        List<int[]> list = new ArrayList<>();
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c != null) {
            for (HighSpeedVideoConfiguration item : c.HIGH_SPEED_VIDEO_CONFIGURATION.get()) {
                if (matches(item.width, item.height, new VideoSize[]{videoSize})) {
                    list.add(new int[]{item.fpsMin, item.fpsMax});
                }
            }
        }
        return list;
    }

    public static boolean isMultiFrameHdrModeSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.MULTI_FRAME_HDR_MODE.get().contains("on");
    }

    /**
     * Multi-frame HDR takes two sensor frames for each recorded frame, so beside the camera
     * supporting it, the size must be recordable at twice the frame rate, and hybrid zoom must be
     * off.
     */
    public static boolean isMultiFrameHdrModeSupported(CameraInfo.CameraId cameraId,
            VideoSize videoSize, int fps, boolean isHybridZoom) {
        return isMultiFrameHdrModeSupported(cameraId) && !isHybridZoom
                && isFrameDurationSupported(cameraId, fps * 2, new VideoSize[]{videoSize});
    }

    public static boolean isVideoStabilizerSupported(CameraInfo.CameraId cameraId,
            VideoSize videoSize, VideoHdr videoHdr, int fps, MfHdrMode mfHdrMode) {
        return isSteadyShotSupported(cameraId, videoSize, videoHdr, fps, mfHdrMode)
                || isIntelligentActiveSupported(cameraId, videoSize, videoHdr, fps, mfHdrMode);
    }

    /**
     * @return true when steady shot works with the size, HDR settings and fps
     */
    public static boolean isSteadyShotSupported(CameraInfo.CameraId cameraId,
            VideoSize videoSize, VideoHdr videoHdr, int fps, MfHdrMode mfHdrMode) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return false;
        }
        List<VideoConfiguration> list;
        if (videoHdr.getBooleanValue()) {
            list = mfHdrMode.getBooleanValue() ? c.STEADY_SHOT_HDR_MFHDR_CONFIGURATION.get()
                    : c.STEADY_SHOT_HDR_CONFIGURATION.get();
        } else {
            list = mfHdrMode.getBooleanValue() ? c.STEADY_SHOT_MFHDR_CONFIGURATION.get()
                    : c.STEADY_SHOT_CONFIGURATION.get();
        }
        return contains(list, videoSize, fps);
    }

    /**
     * @return true when intelligent active works with the size, HDR settings and fps
     */
    public static boolean isIntelligentActiveSupported(CameraInfo.CameraId cameraId,
            VideoSize videoSize, VideoHdr videoHdr, int fps, MfHdrMode mfHdrMode) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        if (c == null) {
            return false;
        }
        List<VideoConfiguration> list;
        if (videoHdr.getBooleanValue()) {
            list = mfHdrMode.getBooleanValue()
                    ? c.INTELLIGENT_ACTIVE_HDR_MFHDR_CONFIGURATION.get()
                    : c.INTELLIGENT_ACTIVE_HDR_CONFIGURATION.get();
        } else {
            list = mfHdrMode.getBooleanValue() ? c.INTELLIGENT_ACTIVE_MFHDR_CONFIGURATION.get()
                    : c.INTELLIGENT_ACTIVE_CONFIGURATION.get();
        }
        return contains(list, videoSize, fps);
    }

    /**
     * @return true when the camera offers a video stabilization mode other than off
     */
    public static boolean isVideoStabilizationModeAvailable(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && (c.VIDEO_STABILIZATION_MODE.get().contains("on")
                || c.VIDEO_STABILIZATION_MODE.get().contains("intelligent_active"));
    }

    public static boolean isOpticalStabilizationSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.OPTICAL_STABILIZATION.get().contains("on");
    }

    public static boolean isOisEisSyncSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.OIS_EIS_SYNC.get();
    }

    public static boolean isVideoSensitivitySmoothingModeSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.SENSITIVITY_SMOOTHING_MODE.get().contains("on");
    }

    public static boolean isDistortionCorrectionSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.DISTORTION_CORRECTION.get().contains("fast");
    }

    // Vendor controls

    public static boolean isHistogramSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.HISTOGRAM.get().contains("luminance");
    }

    public static int getHistogramBucketCount(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.HISTOGRAM_BUCKET_COUNT.get();
    }

    public static int getMaxHistogramCount(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? 0 : c.MAX_HISTOGRAM_COUNT.get();
    }

    public static boolean isPeakingSupported(CameraInfo.CameraId cameraId) {
        return !getPeakingColors(cameraId).isEmpty();
    }

    /**
     * @return the peaking colors, e.g. "peaking-color-red"
     */
    public static List<String> getPeakingColors(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c == null ? Collections.<String>emptyList() : c.PEAKING_MODE.get();
    }

    public static boolean isPowerSavingSupported(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && !c.POWER_SAVING_MODE.get().isEmpty();
    }

    public static boolean isUsecaseAvailable(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && !c.USECASE.get().isEmpty();
    }

    public static boolean isVagueControlModeAvailable(CameraInfo.CameraId cameraId) {
        CameraCapabilityList c = getCameraCapability(cameraId);
        return c != null && c.VAGUE_CONTROL_MODE.get();
    }

    private static boolean isEmpty(Range<Float> range) {
        return !(range.getLower() < range.getUpper());
    }

    private static boolean matches(int width, int height, VideoSize[] videoSizes) {
        for (VideoSize size : videoSizes) {
            Rect rect = size.getVideoRect();
            if (rect.width() == width && rect.height() == height) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(List<VideoConfiguration> list, VideoSize videoSize,
            int fps) {
        for (VideoConfiguration item : list) {
            if (matches(item.width, item.height, new VideoSize[]{videoSize})
                    && fps <= item.maxFps) {
                return true;
            }
        }
        return false;
    }
}
