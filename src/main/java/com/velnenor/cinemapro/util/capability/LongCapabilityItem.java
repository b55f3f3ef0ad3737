/*
 * Holds one named long capability, built from a value or loaded from SharedPreferences, and stored
 * back with putLong under its name.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

public class LongCapabilityItem extends CapabilityItem<Long> {
    LongCapabilityItem(String name, Long value) {
        super(name, value);
    }

    LongCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Long getDefaultValue() {
        return Long.valueOf(0);
    }

    @Override
    public Long read(SharedPreferences prefs, String name) {
        // Absent keys read as 0L, the same as getDefaultValue, so callers cannot tell a missing
        // entry from a stored zero.
        if (prefs.contains(name)) {
            return prefs.getLong(name, Long.valueOf(0));
        }
        return Long.valueOf(0);
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        Long value = get();
        if (value != null) {
            editor.putLong(getName(), get());
        }
    }
}
