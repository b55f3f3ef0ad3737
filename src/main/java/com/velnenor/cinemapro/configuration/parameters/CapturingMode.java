package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum object to hold the possible capturing modes.
 */
public enum CapturingMode implements UserSettingValue {
    /**
     * Every mode has type 2, so isVideo is true for each.
     */
    LENS_MODE_1 (-1, -1, 2),
    LENS_MODE_2 (-1, -1, 2),
    LENS_MODE_3 (-1, -1, 2),
    LENS_MODE_4 (-1, -1, 2);

    public static final String TAG = "CapturingMode";

    /**
     * All modes share this key text id.
     */
    private static final int sParameterTextId = -1;
    private final int mIconId;
    private final int mTextId;
    private final int mType;

    /**
     * Create capturing mode object to hold its information.
     * @param iconId the resource id for image id.
     * @param textId the resource id for display name.
     * @param type the media type (2 for video).
     */
    CapturingMode(final int iconId,
                  final int textId,
                  final int type) {
        mIconId = iconId;
        mTextId = textId;
        mType = type;
    }

    @Override
    public void apply(final UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.CAPTURING_MODE;
    }

    @Override
    public int getKeyTextId() {
        return sParameterTextId;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        return toString();
    }

    public int getType() {
        return mType;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Gets valid user setting object based on capturing mode.
     * @return a valid list.
     */
    public static List<CapturingMode> getValidOptions() {
        // Unlike the other option lists, this does not check PlatformCapability.isPrepared. The
        // list follows declaration order and is empty if no camera id is supported.
        final List<CapturingMode> validCapturingModeList = new ArrayList<>();
        if (PlatformCapability.isCameraIdSupported(CameraInfoUtil.getCameraId(LENS_MODE_1))) {
            validCapturingModeList.add(LENS_MODE_1);
        }
        if (PlatformCapability.isCameraIdSupported(CameraInfoUtil.getCameraId(LENS_MODE_2))) {
            validCapturingModeList.add(LENS_MODE_2);
        }
        if (PlatformCapability.isCameraIdSupported(CameraInfoUtil.getCameraId(LENS_MODE_3))) {
            validCapturingModeList.add(LENS_MODE_3);
        }
        if (PlatformCapability.isCameraIdSupported(CameraInfoUtil.getCameraId(LENS_MODE_4))) {
            validCapturingModeList.add(LENS_MODE_4);
        }
        return validCapturingModeList;
    }

    /**
     * Gets isVideo flag based on the media type.
     * @return true if mType is video.
     */
    public boolean isVideo() {
        // 2 is the video media type given in the constructor.
        return mType == 2;
    }
}
