/*
 * Maps the video size user setting to fixed pixel rectangles and works out which sizes a capture
 * mode can use. getOptions takes the expected sizes, which come from the resolution capability or
 * are every constant when that list is null, and keeps those whose width and height appear in the
 * camera's video configuration map. Before the platform capability is prepared, it offers only the
 * default. valueOf(mode, value) parses a stored name, folds the UHD and QUHD aliases onto their
 * same-sized constants, and accepts the result only if getOptions lists it.
 */
package com.velnenor.cinemapro.configuration.parameters;

import android.graphics.Rect;
import android.text.TextUtils;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.CameraCapabilityList;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.util.capability.VideoConfigurationMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter for VideoSize.
 */
public enum VideoSize implements UserSettingValue {
    /** 4 Kilo X 2 Kilo */
    _3840_2160(new Rect(0, 0 ,3840, 2160)),
    /** 4 Kilo X 1644 */
    _3840_1644(new Rect(0, 0 ,3840, 1644)),
    /** 2520 X 1 Kilo */
    _2520_1080(new Rect(0, 0 ,2520, 1080)),
    /** Full HD */
    _1920_1080(new Rect(0, 0 ,1920, 1080)),

    // Below have the same Rect as above
    /** 4 Kilo X 1644 */
    UHD(new Rect(0, 0 ,3840, 1644)),
    /** 2520 X 1 Kilo */
    QUHD(new Rect(0, 0 ,2520, 1080));

    public static final String TAG = "VideoSize";

    private static final int sParameterTextId = -1;

    private Rect mVideoRect;

    /**
     * This class cannot instantiate by the user.
     */
    private VideoSize(Rect size) {
        mVideoRect = size;
    }

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.VIDEO_SIZE;
    }

    @Override
    public String getValue() {
        // The constant name comes back from toString, so a stored value can be read again with
        // valueOf(mode, value).
        return toString();
    }

    /**
     * Get the value constant by converting from the string.
     *
     * @param mode the capture mode
     * @param value the string value. Not acceptable, comma-separated value.
     * @return the value constant. {@code null} if not found.
     */
    public static VideoSize valueOf(CapturingMode mode, String value) {
        if (TextUtils.isEmpty(value)) {
            if (CamLog.DEBUG) {
                CamLog.d("value is empty.");
            }
            return null;
        }
        try {
            // An unknown name throws IllegalArgumentException, which is caught below, so the
            // method returns null instead of failing.
            VideoSize videoSize = VideoSize.valueOf(value);
            // UHD and QUHD are aliases that are replaced by their same-sized constant, which is
            // then checked against the options for the mode.
            switch (videoSize) {
                case UHD:
                    videoSize = VideoSize._3840_1644;
                    break;
                case QUHD:
                    videoSize = VideoSize._2520_1080;
                    break;
                case _3840_2160:
                case _3840_1644:
                case _2520_1080:
                case _1920_1080:
                    break;
            }
            // Accept the value only if it is one of the options for the mode
            for (VideoSize item : getOptions(mode)) {
                // The second test also accepts an alias that is itself listed. For example, "UHD"
                // with options containing UHD but not _3840_1644 still returns _3840_1644.
                if (item == videoSize || item == VideoSize.valueOf(value)) {
                    return videoSize;
                }
            }
        } catch (IllegalArgumentException e) {
            CamLog.e("Argument value does not exist in enum. value = [ " + value + " ]");
        }

        return null;
    }

    public static VideoSize[] getOptions(CapturingMode mode) {
        List<VideoSize> options = new ArrayList<>();

        if (PlatformCapability.isPrepared()) {
            CameraInfo.CameraId id = CameraInfoUtil.getCameraId(mode);
            CameraCapabilityList capability = PlatformCapability.getCameraCapability(id);
            List<VideoConfigurationMap> map = capability.VIDEO_CONFIGURATION_MAP.get();

            // Expected options are matched by size, not identity. So UHD and _3840_1644 can both
            // be added when both are expected, and the result keeps the expected order.
            for (VideoSize examinee : getExpectedOptions(capability.RESOLUTION_CAPABILITY.get()
                    .getVideoSizeOptions())) {
                for (VideoConfigurationMap item : map) {
                    Rect rect = new Rect(0, 0, item.width, item.height);
                    if (VideoSize.equals(examinee.mVideoRect, rect)) {
                        // A later map entry of the same size would add the examinee twice, so the
                        // inner loop stops there.
                        if (options.contains(examinee)) {
                            break;
                        }
                        options.add(examinee);
                    }
                }
            }

        } else {
            // The fallback list always has exactly one element.
            options.add(getDefaultValue(CameraInfoUtil.getCameraId(mode)));
        }
        return options.toArray(new VideoSize[0]);
    }

    /**
     * Only width and height are compared, which works because every constant's Rect starts at 0,0.
     */
    private static boolean equals(Rect rect1, Rect rect2) {
        return rect1.width() == rect2.width() && rect1.height() == rect2.height();
    }

    private static VideoSize[] getExpectedOptions(String[] videoSizeOptions) {
        List<VideoSize> list = new ArrayList<>();
        if (videoSizeOptions != null) {
            for (String videoSize : videoSizeOptions) {
                // A name that is not a constant throws IllegalArgumentException here. Callers such
                // as valueOf(mode, value) catch it.
                list.add(VideoSize.valueOf(VideoSize.class, videoSize));
            }
            return list.toArray(new VideoSize[0]);
        }
        return VideoSize.values();
    }

    public static VideoSize getDefaultValue(CameraInfo.CameraId cameraId) {
        if (PlatformCapability.isPrepared()) {
            CameraCapabilityList cameraCapability = PlatformCapability.getCameraCapability(cameraId);
            // The capability's default string must be an exact constant name, or valueOf throws.
            return VideoSize.valueOf(cameraCapability.RESOLUTION_CAPABILITY.get().getDefaultVideoSize());
        } else {
            return VideoSize._3840_1644;
        }
    }

    @Override
    public String getName() {
        // The enum class name is returned, so this is the same for every constant.
        return this.getClass().getName();
    }

    public Rect getVideoRect() {
        return mVideoRect;
    }

    public float getAspect() {
        // Multiplying by 1.0f avoids integer division. For example, 3840 / 1644 gives about 2.336
        // and 1920 / 1080 about 1.778.
        return mVideoRect.width() * 1.0f / mVideoRect.height();
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getKeyTextId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return sParameterTextId;
    }

}
