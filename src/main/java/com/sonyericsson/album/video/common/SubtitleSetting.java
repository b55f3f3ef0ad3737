package com.sonyericsson.album.video.common;

import android.content.SharedPreferences;

/**
 * The user's subtitle settings, immutable; {@link #update(String, boolean)} and the builder make
 * changed copies.
 */
public class SubtitleSetting {

    private static final String KEY_CUSTOM_VALUES_ENABLED =
            "is_enabled_subtitle_custom_values_prefs";

    /**
     * True if the user's own subtitle colours and font are used.
     */
    private final boolean mIsCustomValuesEnabled;

    private SubtitleSetting(boolean isCustomValuesEnabled) {
        mIsCustomValuesEnabled = isCustomValuesEnabled;
    }

    /**
     * @return true if the user's own subtitle colours and font are used.
     */
    public boolean isCustomValuesEnabled() {
        return mIsCustomValuesEnabled;
    }

    /**
     * @return true if the boolean preference of this key is a subtitle setting.
     */
    public boolean isUpdate(String key) {
        return KEY_CUSTOM_VALUES_ENABLED.equals(key);
    }

    /**
     * @return a copy with the setting of the key changed.
     */
    public SubtitleSetting update(String key, boolean value) {
        Builder builder = buildUpon();
        if (KEY_CUSTOM_VALUES_ENABLED.equals(key)) {
            builder.mIsCustomValuesEnabled = value;
        }
        return builder.build();
    }

    /**
     * @return a builder that starts from this setting.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.mIsCustomValuesEnabled = mIsCustomValuesEnabled;
        return builder;
    }

    /**
     * Builds a {@link SubtitleSetting}; custom values are off unless set.
     */
    public static class Builder {

        private boolean mIsCustomValuesEnabled;

        /**
         * Takes the settings stored in the preferences.
         */
        public Builder read(SharedPreferences prefs) {
            mIsCustomValuesEnabled = prefs.getBoolean(KEY_CUSTOM_VALUES_ENABLED,
                    mIsCustomValuesEnabled);
            return this;
        }

        public SubtitleSetting build() {
            return new SubtitleSetting(mIsCustomValuesEnabled);
        }
    }
}
