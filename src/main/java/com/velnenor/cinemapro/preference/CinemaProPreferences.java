/*
 * Wraps one private SharedPreferences file with typed getters and setters. A getter returns the
 * caller's default, and logs, when the stored value has a different type. Setters and remove only
 * stage changes on a single Editor that is created on first use and then kept. Staged changes are
 * not seen by the getters or getAll, and are not written, until apply() is called.
 */
package com.velnenor.cinemapro.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.cinemapro.common.util.CamLog;

import java.util.Map;

public class CinemaProPreferences {

    private static final String PREFERENCE_NAME = "cinema_pro_preferences";

    private final SharedPreferences mPreferences;
    /**
     * Created on the first write by getEditor and reused afterwards, so writes from every setter
     * and remove go into the same batch that apply() commits.
     */
    private SharedPreferences.Editor mPreferencesEditor;

    public CinemaProPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a non-String value. Here that
     * case logs and returns defaultValue, the same as a missing key.
     */
    public String getString(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = mPreferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for string. key : " + key);
        }
        return value;
    }

    public void setString(String key, String value) {
        getEditor().putString(key, value);
    }

    /**
     * Same fallback as getString: a value stored under key as another type yields defaultValue
     * instead of an exception.
     */
    public int getInt(String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = mPreferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for int. key : " + key);
        }
        return value;
    }

    public void setInt(String key, int value) {
        getEditor().putInt(key, value);
    }

    public float getFloat(String key, float defaultValue) {
        float value = defaultValue;
        try {
            value = mPreferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for float. key : " + key);
        }
        return value;
    }

    public void setFloat(String key, float value) {
        getEditor().putFloat(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = mPreferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            CamLog.e("Invalid type for boolean. key : " + key);
        }
        return value;
    }

    public void setBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    /**
     * Persists, asynchronously, every put and remove staged since the previous apply.
     */
    public void apply() {
        getEditor().apply();
    }

    public void remove(String key) {
        getEditor().remove(key);
    }

    public Map<String, ?> getAll() {
        return mPreferences.getAll();
    }

    /**
     * Lazy creation means that a reader-only instance never opens an Editor.
     */
    private SharedPreferences.Editor getEditor() {
        if (mPreferencesEditor == null) {
            mPreferencesEditor = mPreferences.edit();
        }
        return mPreferencesEditor;
    }
}
