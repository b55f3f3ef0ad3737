package com.velnenor.cinemapro.configuration.parameters;

import android.text.TextUtils;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Video HDR (HLG) recording.
 */
public enum VideoHdr implements UserSettingBooleanValue {
    HDR_ON("on"),
    HDR_OFF("off");

    public static final String TAG = "VideoHdr";

    private final String mValue;

    VideoHdr(String value) {
        mValue = value;
    }

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.VIDEO_HDR;
    }

    @Override
    public int getKeyTextId() {
        return -1;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean getBooleanValue() {
        return this == HDR_ON;
    }

    /**
     * Gets the constant stored under a name, as a project saves it, if the mode offers it.
     *
     * @param mode the capturing mode
     * @param value the constant name
     * @return the constant, or null for an empty or unknown name or one the mode does not offer
     */
    public static VideoHdr valueOf(CapturingMode mode, String value) {
        if (TextUtils.isEmpty(value)) {
            if (CamLog.DEBUG) {
                CamLog.d("value is empty.");
            }
            return null;
        }
        try {
            VideoHdr hdr = valueOf(value);
            for (VideoHdr item : getOptions(mode)) {
                if (item == hdr) {
                    return item;
                }
            }
        } catch (IllegalArgumentException e) {
            CamLog.e("Argument value does not exist in enum. value = [ " + value + " ]");
        }
        return null;
    }

    /**
     * HDR_ON is offered when the camera of the mode records HDR video. HDR_OFF is always offered.
     *
     * @param mode the capturing mode
     * @return the options
     */
    public static VideoHdr[] getOptions(CapturingMode mode) {
        List<VideoHdr> list = new ArrayList<>();
        if (PlatformCapability.isVideoHdrSupported(CameraInfoUtil.getCameraId(mode))) {
            list.add(HDR_ON);
        }
        list.add(HDR_OFF);
        return list.toArray(new VideoHdr[0]);
    }

    /**
     * @param mode the capturing mode
     * @return HDR_OFF, which every mode offers
     */
    public static VideoHdr getDefaultValue(CapturingMode mode) {
        return HDR_OFF;
    }
}
