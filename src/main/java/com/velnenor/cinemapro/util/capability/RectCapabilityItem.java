/*
 * Stores a Rect capability in SharedPreferences as a single string, converting through
 * SharedPrefsTranslator in both directions and using an empty Rect when nothing is stored.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;
import android.graphics.Rect;

/**
 * Extended CapabilityItem type that can store a Rect
 */
public class RectCapabilityItem extends CapabilityItem<Rect> {
    RectCapabilityItem(String name, Rect value) {
        super(name, value);
    }

    RectCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    /**
     * An absent key gives a new empty Rect, so callers do not get null for a missing entry.
     */
    @Override
    public Rect read(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? SharedPrefsTranslator.getRect(prefs.getString(key, ""))
                                   : new Rect();
    }

    /**
     * A null value writes nothing, which leaves any earlier stored string for this key in place.
     */
    @Override
    public void write(SharedPreferences.Editor editor) {
        if (get() != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromRect(get()));
        }
    }

    @Override
    Rect getDefaultValue() {
        return new Rect();
    }
}
