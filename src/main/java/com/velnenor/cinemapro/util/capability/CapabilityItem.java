/*
 * Base class for a named, immutable capability value. The value is either given directly or loaded
 * from SharedPreferences through the read hook, and get uses the subclass default whenever the
 * held value is null.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import com.velnenor.cinemapro.common.util.CamLog;

public abstract class CapabilityItem<T> {

    public static final String TAG = "CapabilityItem";

    private final String mName;
    private final T mValue;

    CapabilityItem(String name, T value) {
        mName = name;
        mValue = value;
        if (CamLog.VERBOSE) {
            CamLog.d(name, " value: " + value);
        }
    }

    CapabilityItem(String name, SharedPreferences prefs) {
        mName = name;
        // read runs inside this constructor, before subclass fields are set, so overrides work
        // only from their arguments.
        mValue = read(prefs, name);
    }

    public final String getName() {
        return mName;
    }

    public final T get() {
        return mValue == null ? getDefaultValue() : mValue;
    }

    abstract T getDefaultValue();

    T read(SharedPreferences prefs, String name) {
        return null;
    }

    void write(SharedPreferences.Editor editor) { }
}
