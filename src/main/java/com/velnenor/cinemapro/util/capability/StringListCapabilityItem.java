package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * Extended CapabilityItem type that can store a List of String, kept as one preference string.
 * An absent key and an unset value both yield an immutable empty list.
 */
public class StringListCapabilityItem extends CapabilityItem<List<String>> {
    StringListCapabilityItem(String name, List<String> value) {
        super(name, value);
    }

    StringListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<String> getDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    public List<String> read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            return SharedPrefsTranslator.getStringList(prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        List<String> value = get();
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromStringList(value));
        }
    }
}
