package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;

/**
 * What the camera device is doing.
 */
public class DeviceStatus implements EachCameraStatusValue {

    public static final String KEY = "device_status";

    public enum Value {
        POWER_OFF,
        POWER_ON,
        VIDEO_PREVIEW,
        VIDEO_RECORDING
    }

    /** The status while the camera is closed. */
    public static final Value DEFAULT_VALUE = Value.POWER_OFF;

    private final Value mValue;

    public DeviceStatus(Value value) {
        mValue = value;
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mValue.toString());
    }
}
