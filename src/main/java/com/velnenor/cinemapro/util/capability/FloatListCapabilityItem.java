/*
 * Holds a named list of floats that SharedPreferences keeps as one string. SharedPrefsTranslator
 * converts it in both directions, with getFloatList when reading and fromFloatList when writing.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

public class FloatListCapabilityItem extends CapabilityItem<List<Float>> {
    FloatListCapabilityItem(String name, List<Float> value) {
        super(name, value);
    }

    FloatListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<Float> getDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    public List<Float> read(SharedPreferences prefs, String name) {
        // An absent key gives the shared immutable empty list, the same as getDefaultValue, so
        // callers must not add to the result.
        if (prefs.contains(name)) {
            return SharedPrefsTranslator.getFloatList(prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        List<Float> value = get();
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromFloatList(get()));
        }
    }
}
