/*
 * Holds a named Range of integers, kept in SharedPreferences as one string that
 * SharedPrefsTranslator.fromIntegerRange writes and getIntegerRange reads.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;
import android.util.Range;

public class IntegerRangeCapabilityItem extends CapabilityItem<Range<Integer>> {
    IntegerRangeCapabilityItem(String name, Range<Integer> value) {
        super(name, value);
    }

    IntegerRangeCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Range<Integer> getDefaultValue() {
        return new Range<>(Integer.valueOf(0), Integer.valueOf(0));
    }

    @Override
    public Range<Integer> read(SharedPreferences prefs, String name) {
        if (prefs.contains(name)) {
            // The entry is read with getString, so a key stored as another type makes getString
            // throw ClassCastException. An absent key gives the range [0, 0].
            return SharedPrefsTranslator.getIntegerRange(prefs.getString(name, ""));
        }
        return new Range<>(Integer.valueOf(0), Integer.valueOf(0));
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        Range<Integer> value = get();
        if (value != null) {
            editor.putString(getName(), SharedPrefsTranslator.fromIntegerRange(get()));
        }
    }
}
