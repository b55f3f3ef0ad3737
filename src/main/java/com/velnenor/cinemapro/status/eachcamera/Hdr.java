package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;

import com.velnenor.cinemapro.configuration.parameters.VideoHdr;

/**
 * Whether the camera records HDR (HLG) video.
 */
public class Hdr implements EachCameraStatusValue {

    public static final String KEY = "hdr";

    public enum Value {
        OFF,
        HLG
    }

    public static final Value DEFAULT_VALUE = Value.OFF;

    private final Value mValue;

    public Hdr(Value value) {
        mValue = value;
    }

    /**
     * @param videoHdr the HDR setting of the camera parameters
     * @return HLG for HDR_ON, otherwise OFF
     */
    public static Value fromCameraParameter(VideoHdr videoHdr) {
        return videoHdr == VideoHdr.HDR_ON ? Value.HLG : Value.OFF;
    }

    @Override
    public void putTo(ContentValues values) {
        values.put(KEY, mValue.toString());
    }
}
