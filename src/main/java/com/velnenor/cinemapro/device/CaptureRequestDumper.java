package com.velnenor.cinemapro.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.velnenor.cinemapro.common.util.CamLog;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Logs the settings of the capture requests that the app sends to the camera of one capture
 * session, for debugging.
 */
public class CaptureRequestDumper {

    /**
     * What a dump shows.
     */
    public enum Type {
        /** Only the keys whose values changed since the previous dump. */
        DIFF,
    }

    private final Type mType;
    private final String mSessionTag;
    private final Map<String, String> mDumped = new LinkedHashMap<>();
    private final Map<String, String> mCurrent = new LinkedHashMap<>();

    /**
     * Constructs a dumper for the requests of a capture session.
     *
     * @param type what a dump shows
     * @param captureSession the session the requests go to
     */
    public CaptureRequestDumper(Type type, CameraCaptureSession captureSession) {
        mType = type;
        mSessionTag = captureSession == null ? "null"
                : Integer.toHexString(System.identityHashCode(captureSession));
    }

    /**
     * Takes the settings of the request that was sent last.
     *
     * @param captureRequest the request
     */
    public synchronized void update(CaptureRequest captureRequest) {
        mCurrent.clear();
        if (captureRequest == null) {
            return;
        }
        for (CaptureRequest.Key<?> key : captureRequest.getKeys()) {
            mCurrent.put(key.getName(), valueToString(captureRequest.get(key)));
        }
    }

    /**
     * Logs the settings taken by the last update, as the type says.
     */
    public synchronized void dump() {
        StringBuilder sb = new StringBuilder("CaptureRequest session:").append(mSessionTag);
        int count = 0;
        for (Map.Entry<String, String> entry : mCurrent.entrySet()) {
            if (mType == Type.DIFF
                    && Objects.equals(mDumped.get(entry.getKey()), entry.getValue())) {
                continue;
            }
            sb.append("\n  ").append(entry.getKey()).append('=').append(entry.getValue());
            count++;
        }
        for (String name : mDumped.keySet()) {
            if (!mCurrent.containsKey(name)) {
                sb.append("\n  ").append(name).append("=(removed)");
                count++;
            }
        }
        mDumped.clear();
        mDumped.putAll(mCurrent);
        if (count > 0) {
            CamLog.d(sb.toString());
        }
    }

    /**
     * Formats a metadata value, element by element for arrays.
     *
     * @param value the value, may be null
     * @return the text
     */
    static String valueToString(Object value) {
        if (value == null) {
            return "null";
        }
        if (!value.getClass().isArray()) {
            return value.toString();
        }
        StringBuilder sb = new StringBuilder("[");
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(valueToString(Array.get(value, i)));
        }
        return sb.append(']').toString();
    }
}
