package com.velnenor.cinemapro.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the capture request keys and values that every request of the session carries, and
 * builds capture requests from them.
 */
public class CaptureRequestHolder {

    private final Map<CaptureRequest.Key<?>, Object> mValues = new LinkedHashMap<>();

    public CaptureRequestHolder() {
    }

    private CaptureRequestHolder(Map<CaptureRequest.Key<?>, Object> values, boolean deep) {
        for (Map.Entry<CaptureRequest.Key<?>, Object> entry : values.entrySet()) {
            mValues.put(entry.getKey(), deep ? copyValue(entry.getValue()) : entry.getValue());
        }
    }

    /**
     * Drops every value and starts over with the defaults for a camera.
     *
     * @param cameraId the camera the next session opens
     */
    public synchronized void setDefault(CameraInfo.CameraId cameraId) {
        if (CamLog.DEBUG) {
            CamLog.d("setDefault cameraId:" + cameraId);
        }
        mValues.clear();
        mValues.put(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    /**
     * Sets a value; null removes the key, so the request template's value applies.
     *
     * @param key the key
     * @param value the value, or null
     * @param <T> type of the value
     */
    public synchronized <T> void set(CaptureRequest.Key<T> key, T value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    /**
     * Returns a value.
     *
     * @param key the key
     * @param <T> type of the value
     * @return the value, or null if the key is not held
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(CaptureRequest.Key<T> key) {
        return (T) mValues.get(key);
    }

    /**
     * Builds a capture request from a template of the camera with every held value, targeting
     * the given surfaces; null surfaces are left out.
     *
     * @param cameraDevice the opened camera
     * @param template the request template, e.g. {@link CameraDevice#TEMPLATE_PREVIEW}
     * @param surfaces the target surfaces
     * @return the request, or null when there is no camera, no target or the camera refuses
     */
    @SuppressWarnings("unchecked")
    public synchronized CaptureRequest createCaptureRequest(CameraDevice cameraDevice,
            int template, Surface... surfaces) {
        if (cameraDevice == null) {
            CamLog.w("createCaptureRequest: no camera device.");
            return null;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(template);
            boolean hasTarget = false;
            if (surfaces != null) {
                for (Surface surface : surfaces) {
                    if (surface != null) {
                        builder.addTarget(surface);
                        hasTarget = true;
                    }
                }
            }
            if (!hasTarget) {
                CamLog.w("createCaptureRequest: no target surface.");
                return null;
            }
            for (Map.Entry<CaptureRequest.Key<?>, Object> entry : mValues.entrySet()) {
                builder.set((CaptureRequest.Key<Object>) entry.getKey(), entry.getValue());
            }
            return builder.build();
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            CamLog.e("createCaptureRequest: failed.", e);
            return null;
        }
    }

    /**
     * @return a holder with the same keys and values, which can be changed on its own
     */
    public synchronized CaptureRequestHolder copy() {
        return new CaptureRequestHolder(mValues, false);
    }

    /**
     * @return a holder with the same keys and copies of the values, arrays included, that shares
     *         nothing with this one
     */
    public synchronized CaptureRequestHolder deepCopy() {
        return new CaptureRequestHolder(mValues, true);
    }

    private static Object copyValue(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Array.set(copy, i, copyValue(Array.get(value, i)));
        }
        return copy;
    }
}
