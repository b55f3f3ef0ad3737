/*
 * Holds one named int capability, built from a value or loaded from SharedPreferences, and stored
 * back with putInt under the same name.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

public class IntegerCapabilityItem extends CapabilityItem<Integer> {
    IntegerCapabilityItem(String name, Integer value) {
        super(name, value);
    }

    IntegerCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Integer getDefaultValue() {
        return Integer.valueOf(0);
    }

    @Override
    public Integer read(SharedPreferences prefs, String name) {
        // Without the key the result is 0, matching getDefaultValue, so callers cannot tell an
        // unset value from a stored 0.
        if (prefs.contains(name)) {
            return prefs.getInt(name, Integer.valueOf(0));
        }
        return Integer.valueOf(0);
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        Integer value = get();
        if (value != null) {
            editor.putInt(getName(), get());
        }
    }
}
