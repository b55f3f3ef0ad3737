/*
 * Holds one named float capability, built from a value or loaded from SharedPreferences, and
 * written back with putFloat under the same name.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

public class FloatCapabilityItem extends CapabilityItem<Float> {
    FloatCapabilityItem(String name, Float value) {
        super(name, value);
    }

    FloatCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Float getDefaultValue() {
        return Float.valueOf(0);
    }

    @Override
    public Float read(SharedPreferences prefs, String name) {
        // An absent key gives 0, the same as getDefaultValue, so a missing entry and a stored zero
        // look alike.
        if (prefs.contains(name)) {
            return prefs.getFloat(name, Float.valueOf(0));
        }
        return Float.valueOf(0);
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        Float value = get();
        if (value != null) {
            editor.putFloat(getName(), get());
        }
    }
}
