package com.velnenor.cinemapro.configuration.parameters;

import android.util.Range;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * ISO options. The manual entries are in third-stop steps and in ascending order, which the
 * exposure pickers rely on.
 */
public enum Iso implements UserSettingValue {
    /** Automatic ISO; its value -1 makes the device choose. */
    ISO_AUTO(-1),
    ISO_25(25),
    ISO_32(32),
    ISO_40(40),
    ISO_50(50),
    ISO_64(64),
    ISO_80(80),
    ISO_100(100),
    ISO_125(125),
    ISO_160(160),
    ISO_200(200),
    ISO_250(250),
    ISO_320(320),
    ISO_400(400),
    ISO_500(500),
    ISO_640(640),
    ISO_800(800),
    ISO_1000(1000),
    ISO_1250(1250),
    ISO_1600(1600),
    ISO_2000(2000),
    ISO_2500(2500),
    ISO_3200(3200);

    public static final String TAG = "Iso";

    private final int mIsoValue;

    Iso(int isoValue) {
        mIsoValue = isoValue;
    }

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.ISO;
    }

    @Override
    public int getKeyTextId() {
        return getKey().getTitleTextId();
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
        return String.valueOf(mIsoValue);
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * @return the sensitivity, or -1 for ISO_AUTO
     */
    public int getIsoValue() {
        return mIsoValue;
    }

    /**
     * ISO_AUTO comes first when the AE modes have "auto". The manual entries follow, those within
     * the sensitivity range of the camera, which for a camera with hybrid zoom is its hybrid zoom
     * range. Before capabilities are prepared only ISO_AUTO is offered.
     *
     * @param mode the capturing mode
     * @return the ISO options
     */
    public static Iso[] getOptions(CapturingMode mode) {
        List<Iso> list = new ArrayList<>();
        if (!PlatformCapability.isPrepared()) {
            list.add(ISO_AUTO);
            return list.toArray(new Iso[0]);
        }
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(mode);
        if (PlatformCapability.getSupportedAeModes(cameraId).contains("auto")) {
            list.add(ISO_AUTO);
        }
        Range<Integer> range = PlatformCapability.getSupportedIsoRange(cameraId,
                Boolean.TRUE.equals(CameraInfoUtil.isHybridZoomSupported(mode)));
        for (Iso iso : values()) {
            if (iso != ISO_AUTO && range.contains(iso.getIsoValue())) {
                list.add(iso);
            }
        }
        return list.toArray(new Iso[0]);
    }

    /**
     * Keeps ISO_AUTO when it is offered, or a manual value that lies between the lowest and the
     * highest manual option. Other values are clamped to those bounds; ISO_AUTO that is not
     * offered becomes the lowest manual option. An empty list keeps the value.
     *
     * @param value the value to adjust
     * @param list the options
     * @return the adjusted value
     */
    public static Iso adjustToSupportedValue(Iso value, Iso[] list) {
        if (list.length == 0) {
            return value;
        }
        int first = (list[0] == ISO_AUTO) ? 1 : 0;
        if (value == ISO_AUTO) {
            return (first == 1) ? ISO_AUTO : list[0];
        }
        if (first >= list.length) {
            return list[0];
        }
        if (value.getIsoValue() < list[first].getIsoValue()) {
            return list[first];
        } else if (value.getIsoValue() > list[list.length - 1].getIsoValue()) {
            return list[list.length - 1];
        }
        return value;
    }

    /**
     * A manual value, as the shutter speed's default is: the settings screens show the ISO by its
     * value text, which ISO_AUTO has none of (UserSettingResource).
     */
    public static Iso getDefaultValue() {
        return ISO_100;
    }
}
