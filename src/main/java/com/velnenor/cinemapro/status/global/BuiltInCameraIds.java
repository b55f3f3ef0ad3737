package com.velnenor.cinemapro.status.global;

import android.content.ContentValues;

import com.velnenor.cinemapro.device.CameraInfo;

/**
 * The device id of the built-in camera the app has opened; empty while none is open.
 */
public class BuiltInCameraIds implements GlobalCameraStatusValue {

    public static final String KEY = "built_in_camera_ids";

    private final String mCameraIds;

    public BuiltInCameraIds(CameraInfo.CameraId cameraId) {
        mCameraIds = cameraId.getCameraDeviceId();
    }

    private BuiltInCameraIds() {
        mCameraIds = "";
    }

    /**
     * @return the status while no camera is open
     */
    public static BuiltInCameraIds getDefault() {
        return new BuiltInCameraIds();
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mCameraIds);
    }
}
