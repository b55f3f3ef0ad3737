package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * Extended CapabilityItem type that can store a List of int arrays, such as fps ranges, kept as
 * one preference string. An absent key and an unset value both yield an immutable empty list.
 */
public class IntArrayListCapabilityItem extends CapabilityItem<List<int[]>> {
    IntArrayListCapabilityItem(String name, List<int[]> value) {
        super(name, value);
    }

    IntArrayListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<int[]> getDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    public List<int[]> read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            return SharedPrefsTranslator.getIntArrayList(prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        List<int[]> value = get();
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromIntArrayList(value));
        }
    }
}
