/*
 * Holds one named boolean capability, built from a given value or loaded from SharedPreferences
 * under its name, and written back with putBoolean under that same name.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

public class BooleanCapabilityItem extends CapabilityItem<Boolean> {
    BooleanCapabilityItem(String name, Boolean value) {
        super(name, value);
    }

    BooleanCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Boolean getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean read(SharedPreferences prefs, String name) {
        // A missing key gives FALSE, the same as getDefaultValue, so an empty store reads as
        // false.
        if (prefs.contains(name)) {
            return prefs.getBoolean(name, Boolean.FALSE);
        }
        return Boolean.FALSE;
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        Boolean value = get();
        if (value != null) {
            editor.putBoolean(getName(), get());
        }
    }
}
