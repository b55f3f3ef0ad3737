/*
 * Keeps a list of video sizes as one preference string. write joins width/height entries with
 * commas, as in "3840/2160,1920/1080", and read parses them back through
 * VideoConfigurationMap.parse.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * The configuration list is kept as one preference string. An absent key and an unset value both
 * yield an immutable empty list.
 */
public class VideoConfigurationMapListCapabilityItem extends CapabilityItem<List<VideoConfigurationMap>> {
    VideoConfigurationMapListCapabilityItem(String name, List<VideoConfigurationMap> value) {
        super(name, value);
    }

    VideoConfigurationMapListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    List<VideoConfigurationMap> getDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    public List<VideoConfigurationMap> read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            // An empty stored string gives an empty list. An entry without a slash is skipped, and
            // a non-number part throws NumberFormatException.
            return SharedPrefsTranslator.getVideoConfigurationMapList(prefs.getString(name, ""));
        }
        return Collections.emptyList();
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        List<VideoConfigurationMap> value = get();
        // A null value writes nothing, so this editor leaves the key untouched.
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromVideoConfigurationMapList(value));
        }
    }
}
