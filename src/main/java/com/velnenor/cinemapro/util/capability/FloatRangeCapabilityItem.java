/*
 * Holds a named Range of floats, stored in SharedPreferences as one string that
 * SharedPrefsTranslator builds with fromFloatRange and parses with getFloatRange.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;
import android.util.Range;

public class FloatRangeCapabilityItem extends CapabilityItem<Range<Float>> {
    FloatRangeCapabilityItem(String name, Range<Float> value) {
        super(name, value);
    }

    FloatRangeCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Range<Float> getDefaultValue() {
        // A range from 0 to 0 is the default; Range accepts equal lower and upper bounds.
        return new Range<>(Float.valueOf(0), Float.valueOf(0));
    }

    @Override
    public Range<Float> read(SharedPreferences prefs, String name) {
        // An absent key gives the same zero range as getDefaultValue.
        if (prefs.contains(name)) {
            return SharedPrefsTranslator.getFloatRange(prefs.getString(name, ""));
        }
        return new Range<>(Float.valueOf(0), Float.valueOf(0));
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        Range<Float> value = get();
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromFloatRange(get()));
        }
    }
}
