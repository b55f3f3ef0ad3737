package com.velnenor.cinemapro.device;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import com.velnenor.cinemapro.common.util.CamLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the values of the capture requests against what each camera says it supports, so a
 * setting the camera cannot take is found when it is sent, not by its effect on the picture.
 */
public class CameraParameterValidator {

    /**
     * Characteristics per camera device id, loaded once per process.
     */
    private static final Map<String, CameraCharacteristics> sCheckList = new HashMap<>();

    private CameraParameterValidator() {
    }

    /**
     * Loads the characteristics of every camera, if not loaded yet.
     *
     * @param context a context
     */
    public static void loadCheckList(Context context) {
        synchronized (sCheckList) {
            if (!sCheckList.isEmpty()) {
                return;
            }
            CameraManager manager =
                    (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return;
            }
            try {
                for (String id : manager.getCameraIdList()) {
                    sCheckList.put(id, manager.getCameraCharacteristics(id));
                }
            } catch (CameraAccessException | IllegalArgumentException e) {
                CamLog.w("Failed to load the check list.", e);
                sCheckList.clear();
            }
        }
    }

    /**
     * @return true once the characteristics of the cameras are loaded
     */
    public static boolean canValidation() {
        synchronized (sCheckList) {
            return !sCheckList.isEmpty();
        }
    }

    /**
     * Checks the held values against the camera's supported modes and ranges. A value is only
     * checked when the camera lists the modes or range for it.
     *
     * @param cameraDeviceId the camera device id
     * @param holder the values to check
     * @throws IllegalArgumentException for the first value the camera does not support
     */
    public static void validate(String cameraDeviceId, CaptureRequestHolder holder) {
        CameraCharacteristics characteristics;
        synchronized (sCheckList) {
            characteristics = sCheckList.get(cameraDeviceId);
        }
        if (characteristics == null || holder == null) {
            return;
        }
        checkMode(holder, CaptureRequest.CONTROL_AF_MODE,
                characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
        checkMode(holder, CaptureRequest.CONTROL_AE_MODE,
                characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES));
        checkMode(holder, CaptureRequest.CONTROL_AWB_MODE,
                characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));
        checkMode(holder, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES));
        checkMode(holder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION));
        checkRange(holder, CaptureRequest.CONTROL_ZOOM_RATIO,
                characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE));
        checkRange(holder, CaptureRequest.SENSOR_SENSITIVITY,
                characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
        checkRange(holder, CaptureRequest.SENSOR_EXPOSURE_TIME,
                characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }

    private static void checkMode(CaptureRequestHolder holder, CaptureRequest.Key<Integer> key,
            int[] availableModes) {
        Integer value = holder.get(key);
        if (value == null || availableModes == null) {
            return;
        }
        for (int mode : availableModes) {
            if (mode == value) {
                return;
            }
        }
        throw new IllegalArgumentException(key.getName() + "=" + value + " is not supported.");
    }

    private static <T extends Comparable<? super T>> void checkRange(CaptureRequestHolder holder,
            CaptureRequest.Key<T> key, Range<T> range) {
        T value = holder.get(key);
        if (value == null || range == null) {
            return;
        }
        if (!range.contains(value)) {
            throw new IllegalArgumentException(key.getName() + "=" + value
                    + " is out of " + range + ".");
        }
    }
}
