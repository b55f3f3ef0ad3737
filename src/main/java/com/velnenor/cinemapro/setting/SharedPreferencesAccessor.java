package com.velnenor.cinemapro.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.cinemapro.configuration.ParameterCategory;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes string values in one SharedPreferences file, grouped by key prefix: each
 * capturing mode has its own prefix, and the settings common to all modes share one.
 *
 * The values under a prefix are read from the file once, when the prefix is registered or first
 * read, and kept; writes go to the kept values and to the file.
 */
public class SharedPreferencesAccessor {

    /** Prefix of the settings common to all capturing modes. */
    private static final String COMMON_PREFIX = "COMMON";

    private static final String PREFIX_DELIMITER = "_";

    private final SharedPreferences mPreferences;

    /** The values read so far, by prefix and then by the key without the prefix. */
    private final Map<String, Map<String, String>> mValues = new HashMap<>();

    private SharedPreferences.Editor mEditor;

    /**
     * @param context the context
     * @param name the name of the SharedPreferences file
     */
    public SharedPreferencesAccessor(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Gets a SharedPreferences file.
     *
     * @param context the context, may be null
     * @param name the file name
     * @param mode the operating mode, e.g. {@link Context#MODE_PRIVATE}
     * @return the file, or null without a context
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(name, mode);
    }

    /**
     * Creates the key prefix of a setting category. Settings of the COMMON category share one
     * prefix; those of a capturing mode get the mode's name, e.g. "LENS_MODE_1_".
     *
     * @param category the category of the setting
     * @param capturingMode the capturing mode, used for the CAPTURING_MODE category
     * @param suffix appended after the prefix
     * @return the prefix
     */
    public static String createPrefix(ParameterCategory category, CapturingMode capturingMode,
            String suffix) {
        String base = (category == ParameterCategory.COMMON)
                ? COMMON_PREFIX : capturingMode.toString();
        return base + PREFIX_DELIMITER + suffix;
    }

    /**
     * Registers a prefix in use and reads its values from the file, if not done yet.
     *
     * @param prefix the prefix
     */
    public synchronized void registerKey(String prefix) {
        getValues(prefix);
    }

    /**
     * @param prefix the prefix
     * @return a copy of the values under the prefix, keyed without the prefix
     */
    public synchronized Map<String, String> getStringMap(String prefix) {
        return new HashMap<>(getValues(prefix));
    }

    /**
     * Writes values under a prefix. They reach the file on {@link #apply()}.
     *
     * @param prefix the prefix
     * @param map the values, keyed without the prefix
     */
    public synchronized void setStringMap(String prefix, Map<String, String> map) {
        Map<String, String> values = getValues(prefix);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            getEditor().putString(prefix + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes one value.
     *
     * @param key the whole key, prefix included
     * @param value the value
     * @param apply true to write everything pending to the file now, false to wait for
     *              {@link #apply()}
     */
    public synchronized void writeString(String key, String value, boolean apply) {
        for (Map.Entry<String, Map<String, String>> entry : mValues.entrySet()) {
            if (key.startsWith(entry.getKey())) {
                entry.getValue().put(key.substring(entry.getKey().length()), value);
            }
        }
        getEditor().putString(key, value);
        if (apply) {
            apply();
        }
    }

    /**
     * Writes everything pending to the file, in the background.
     */
    public synchronized void apply() {
        if (mEditor != null) {
            mEditor.apply();
            mEditor = null;
        }
    }

    /**
     * Deletes every value, in the file too.
     */
    public synchronized void clear() {
        mValues.clear();
        mEditor = null;
        mPreferences.edit().clear().apply();
    }

    /**
     * Forgets the values read so far; they are read from the file again when next needed.
     */
    public synchronized void release() {
        apply();
        mValues.clear();
    }

    private Map<String, String> getValues(String prefix) {
        Map<String, String> values = mValues.get(prefix);
        if (values == null) {
            values = new HashMap<>();
            for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
                if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                    values.put(entry.getKey().substring(prefix.length()),
                            (String) entry.getValue());
                }
            }
            mValues.put(prefix, values);
        }
        return values;
    }

    private SharedPreferences.Editor getEditor() {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        return mEditor;
    }
}
