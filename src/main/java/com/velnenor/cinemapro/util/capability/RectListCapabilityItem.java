/*
 * Stores a list of Rect capabilities in SharedPreferences as one string, converted through
 * SharedPrefsTranslator, with an empty list used whenever the key is absent.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

/**
 * Extended CapabilityItem type that can store a List of Rect
 */
public class RectListCapabilityItem extends CapabilityItem<List<Rect>> {
    RectListCapabilityItem(String name, List<Rect> value) {
        super(name, value);
    }

    RectListCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    /**
     * An absent key gives Collections.emptyList(), which cannot be modified, so callers must copy
     * it before adding entries.
     */
    @Override
    public List<Rect> read(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? SharedPrefsTranslator.getRectList(prefs.getString(key, ""))
                : Collections.<Rect>emptyList();
    }

    /**
     * A null list writes nothing, so any string stored earlier under this name stays unchanged.
     */
    @Override
    public void write(SharedPreferences.Editor editor) {
        if (get() != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromRectList(get()));
        }
    }

    /**
     * Returns the shared immutable empty list rather than a new list on each call.
     */
    @Override
    List<Rect> getDefaultValue() {
        return Collections.emptyList();
    }
}
