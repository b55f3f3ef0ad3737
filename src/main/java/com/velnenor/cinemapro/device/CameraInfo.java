package com.velnenor.cinemapro.device;

import com.velnenor.cinemapro.util.capability.PlatformCapability;

public class CameraInfo {
    /**
     * Identifies the ID of each physical camera available in the current device.
     */
    public enum CameraId {
        PHYSICAL_1,
        PHYSICAL_2,
        PHYSICAL_3,
        EXTERNAL;

        /**
         * Returns the camera ID that works in the current device.
         *
         * @return ID of the camera device for this camera.
         */
        public String getCameraDeviceId() {
            // Resolved from PlatformCapability on each call rather than stored, so the constant
            // itself stays device-independent.
            return PlatformCapability.getAvailableCameraIdsMap().get(CameraId.this);
        }
    }

    private String mSensorName;

    private String mDeviceId;

    /**
     * Leaves the sensor name and device id null.
     */
    public CameraInfo() {
    }

    public CameraInfo(String sensorName, String deviceId) {
        mSensorName = sensorName;
        mDeviceId = deviceId;
    }

    /**
     * Returns sensor friendly name.
     *
     * @return sensor friendly name.
     */
    public String getSensorName() {
        return mSensorName;
    }

    /**
     * Returns device id.
     *
     * @return device id.
     */
    public String getDeviceId() {
        return mDeviceId;
    }
}
