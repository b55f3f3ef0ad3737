/*
 * Holds a named list of high-speed video configurations, stored in SharedPreferences as one
 * string. SharedPrefsTranslator writes it with fromHighSpeedVideoConfigurationList and reads it
 * back with getHighSpeedVideoConfigurationList.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

public class HighSpeedVideoConfigurationListCapabilityItem extends
        CapabilityItem<List<HighSpeedVideoConfiguration>> {
    HighSpeedVideoConfigurationListCapabilityItem(String name, List<HighSpeedVideoConfiguration>
            value) {
        super(name, value);
    }

    HighSpeedVideoConfigurationListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<HighSpeedVideoConfiguration> getDefaultValue() {
        // Both the default and the result for a missing key are the shared immutable empty list.
        return Collections.emptyList();
    }

    @Override
    public List<HighSpeedVideoConfiguration> read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            return SharedPrefsTranslator.getHighSpeedVideoConfigurationList
                    (prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        // get falls back to the default when no list was given, so an item without a value writes
        // the translation of an empty list.
        List<HighSpeedVideoConfiguration> value = get();
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator
                    .fromHighSpeedVideoConfigurationList(get()));
        }
    }
}
