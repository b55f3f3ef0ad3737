/*
 * Keeps a list of video configurations as one preference string. write turns the list into
 * comma-separated width/height/maxFps entries through SharedPrefsTranslator, and read turns the
 * stored string back through VideoConfiguration.parse.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * The configuration list is kept as one preference string. An absent key and an unset value both
 * yield an immutable empty list.
 */
public class VideoConfigurationListCapabilityItem extends CapabilityItem<List<VideoConfiguration>> {
    VideoConfigurationListCapabilityItem(String name, List<VideoConfiguration> value) {
        super(name, value);
    }

    VideoConfigurationListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<VideoConfiguration> getDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    public List<VideoConfiguration> read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            // A stored "" comes back as an empty list. Entries with fewer than three
            // slash-separated parts are skipped, and a non-number part throws
            // NumberFormatException.
            return SharedPrefsTranslator.getVideoConfigurationList(prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        List<VideoConfiguration> value = get();
        // A null value writes nothing, so this editor leaves the key untouched.
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromVideoConfigurationList(value));
        }
    }
}
