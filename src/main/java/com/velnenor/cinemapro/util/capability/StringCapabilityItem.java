/*
 * Stores a capability string under its name in preferences. An absent key reads as "", the same as
 * the default.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

/**
 * Extended CapabilityItem type that can store a String. The default is the empty string.
 */
public class StringCapabilityItem extends CapabilityItem<String> {
    StringCapabilityItem(String name, String value) {
        super(name, value);
    }

    StringCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    String getDefaultValue() {
        return "";
    }

    @Override
    public String read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            return prefs.getString(name, "");
        }
        return "";
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        String value = get();
        // A null value is not written, so this editor leaves the key as it was.
        if (value != null) {
            editor.putString(getName(), value);
        }
    }
}
