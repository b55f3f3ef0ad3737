/*
 * Holds a named list of minimum-duration configurations, stored in SharedPreferences as one string
 * that SharedPrefsTranslator writes with fromMinimumDurationConfigurationList and parses with
 * getMinimumDurationConfigurationList.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

public class MinimumDurationConfigurationListCapabilityItem extends
        CapabilityItem<List<MinimumDurationConfiguration>> {

    /**
     * The list is kept as given, not copied, so later changes to a mutable list passed in show
     * through get.
     */
    MinimumDurationConfigurationListCapabilityItem(String name,
                                                   List<MinimumDurationConfiguration> value) {
        super(name, value);
    }

    MinimumDurationConfigurationListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<MinimumDurationConfiguration> getDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    public List<MinimumDurationConfiguration> read(SharedPreferences prefs, String name) {
        // An absent key returns the empty list without calling the translator.
        if (prefs.contains(name)) {
            return SharedPrefsTranslator.getMinimumDurationConfigurationList(
                    prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        List<MinimumDurationConfiguration> value = get();
        if (value != null) {
            editor.putString(getName(),
                    SharedPrefsTranslator.fromMinimumDurationConfigurationList(get()));
        }
    }
}
