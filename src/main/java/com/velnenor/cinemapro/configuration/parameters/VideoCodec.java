package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;

/**
 * Video codec of the recorded clips. A project stores the codec by constant name.
 */
public enum VideoCodec implements UserSettingValue {
    H264,
    H265;

    public static final String TAG = "VideoCodec";

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.VIDEO_CODEC;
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
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Gets the codec stored under a name, as a project saves it.
     *
     * @param name the constant name
     * @return the codec of that name, or the default codec for a null or unknown name
     */
    public static VideoCodec value(String name) {
        for (VideoCodec codec : values()) {
            if (codec.toString().equals(name)) {
                return codec;
            }
        }
        return getDefaultValue();
    }

    /**
     * The recorder always encodes HEVC, so H265 is the only option.
     *
     * @return the codec options
     */
    public static VideoCodec[] getOptions() {
        return new VideoCodec[]{H265};
    }

    public static VideoCodec getDefaultValue() {
        return H265;
    }
}
