package com.velnenor.cinemapro.mr.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velnenor.cinemapro.common.util.CamLog;

/**
 * This class is responsible for reading and writing to and from cinema pro mr preference.
 */
public class CinemaMrPreferences {

    /**
     * Keys are "<slot name>" plus one of the suffixes below, so each slot keeps its camera
     * settings, common settings and saved time under three separate keys.
     */
    private static final String PREFERENCE_NAME_CINEMA_MR_SETTING = "mr_preferences";
    private static final String KEY_SUFFIX_CAMERA = "_camera";
    private static final String KEY_SUFFIX_COMMON = "_common";
    private static final String KEY_SUFFIX_TIME = "_saved_time";

    /**
     * Returned by getSavedTime when the slot has no saved time or the stored value is not a long.
     */
    public static final Long INVALID_SAVED_TIME = -1L;

    private final Gson mGson = new Gson();
    private final SharedPreferences mPreferences;
    private final boolean mIsAutoApply;
    /**
     * Created once on first use and then shared by every setter, so puts to different keys pile up
     * in one editor. With auto apply off, nothing is persisted until apply() is called.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * The constructor and set that preference's access is {@link Context#MODE_PRIVATE}.
     *
     * @param context Application context
     * @param isAutoApply Control auto apply timing of editor. If true, editor will be applied
     *                    whenever data is set. Set false for efficiency.
     */
    CinemaMrPreferences(Context context, boolean isAutoApply) {
        mPreferences = context.getSharedPreferences(
                PREFERENCE_NAME_CINEMA_MR_SETTING, Context.MODE_PRIVATE);
        mIsAutoApply = isAutoApply;
    }

    /**
     * Return camera settings.
     * <p> If no previous camera settings exist, returns default camera settings.
     *
     * @return Previous MrCameraSettings, default MrCameraSettings if no settings exist.
     */
    MrCameraSettings getMrCameraSettings(SlotItem slotItem) {
        if (mPreferences == null) {
            return null;
        }

        // The fallback is the JSON of a default object, so a missing key parses back into
        // defaults. The second checkNullToDefault fills fields that the stored JSON leaves null.
        String json = getString(mPreferences, slotItem.name() + KEY_SUFFIX_CAMERA,
                mGson.toJson(new MrCameraSettings().checkNullToDefault()));
        return mGson.fromJson(json, MrCameraSettings.class).checkNullToDefault();
    }

    /**
     * Return common settings.
     * <p>If no previous common settings exist, returns default common settings.
     *
     * @return Previous MrCommonSettings, default MrCommonSettings if no settings exist.
     */
    MrCommonSettings getMrCommonSettings(SlotItem slotItem) {
        if (mPreferences == null) {
            return null;
        }

        String json = getString(mPreferences, slotItem.name() + KEY_SUFFIX_COMMON,
                mGson.toJson(new MrCommonSettings().checkNullToDefault()));
        return mGson.fromJson(json, MrCommonSettings.class).checkNullToDefault();
    }

    /**
     * Set current camera settings.
     *
     * @param settings Setting values to set.
     */
    void setMrCameraSettings(SlotItem slotItem, MrCameraSettings settings) {
        setString(mPreferences, slotItem.name() + KEY_SUFFIX_CAMERA, mGson.toJson(settings));
    }

    /**
     * Set current common settings.
     *
     * @param settings Setting values to set.
     */
    void setMrCommonSettings(SlotItem slotItem, MrCommonSettings settings) {
        setString(mPreferences, slotItem.name() + KEY_SUFFIX_COMMON, mGson.toJson(settings));
    }

    /**
     * Gets the saved time of slotItem
     * @param slotId The type of slotItem
     * @return the saved time with long type
     * If no saved time exists, return the value of INVALID_SAVED_TIME
     */
    long getSavedTime(SlotItem slotId) {
        return getLong(mPreferences, slotId.name() + KEY_SUFFIX_TIME, INVALID_SAVED_TIME);
    }

    /**
     * Sets the saved time with long type to slotItem
     * @param slotId The type of slotItem
     * @param time The time will be saved to slotItem
     */
    void setSavedTime(SlotItem slotId, Long time) {
        // time is unboxed to long in setLong, so a null time throws NullPointerException.
        setLong(mPreferences, slotId.name() + KEY_SUFFIX_TIME, time);
    }

    /*
     * Internal methods
     */

    /**
     * Set the string value to preferences.
     *
     * @param preferences Target shared preference
     * @param key Key of data
     * @param value Value of data
     */
    private void setString(SharedPreferences preferences, String key, String value) {
        // With auto apply off, this put stays pending in the shared editor until apply().
        getEditor(preferences).putString(key, value);
        if (mIsAutoApply) {
            apply();
        }
    }

    /**
     * Return the value of the specific key.
     * If type of value object in preference is not String, returns default value.
     *
     * @param preferences Target shared preference
     * @param key Key for search
     * @param defaultValue If no string exist, returns defaultValue.
     * @return Value that setting value if exist, defaultValue if no exist
     */
    private String getString(SharedPreferences preferences, String key, String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for string. key : " + key);
            return defaultValue;
        }
    }

    /**
     * Return the value of the specific key.
     * If type of value object in preference is not long, returns default value.
     *
     * @param preferences Target shared preference
     * @param key Key for search
     * @param defaultValue If no value exist, returns defaultValue.
     * @return Value that setting value if exist, defaultValue if no exist
     */
    private long getLong(SharedPreferences preferences, String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for long. key : " + key);
            return defaultValue;
        }
    }

    /**
     * Set the long value to preferences.
     *
     * @param preferences Target shared preference
     * @param key Key of data
     * @param value Value of data
     */
    private void setLong(SharedPreferences preferences, String key, long value) {
        getEditor(preferences).putLong(key, value);
        if (mIsAutoApply) {
            getEditor(preferences).apply();
        }
    }

    /**
     * Get Editor of preferences
     * If first call for this preferences, get a new Editor instance and keep it.
     * Or return previous one.
     *
     * @return SharedPreferences.Editor object
     */
    private SharedPreferences.Editor getEditor(SharedPreferences preferences) {
        if (mEditor == null) {
            mEditor = preferences.edit();
        }
        return mEditor;
    }

    /**
     * Apply that changed settings to the preference.
     */
    void apply() {
        // Writes every pending put made through the shared editor. SharedPreferences.apply writes
        // to disk asynchronously.
        getEditor(mPreferences).apply();
    }
}
