package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Holds the current value of one user setting together with its options and its default value.
 *
 * Settings that carry more than the enum constant keep it here as well: an int for
 * {@link UserSettingIntValue} (the manual focus position), a float for
 * {@link UserSettingFloatValue} (the zoom ratio) and a string for {@link UserSettingStringValue}
 * (serialized extension data). These start from the initial value the default constant supplies.
 *
 * The holder remembers the value last applied (see {@link #onApplied()}), so that
 * {@link #hasChanged()} tells whether the value still has to be pushed to the applicables.
 *
 * @param <T> the setting value type
 */
public class UserSettingValueHolder<T extends UserSettingValue> {

    /** Separates the constant name from the extra int, float or string value. */
    private static final String SEPARATOR = ",";

    private T mValue;
    private T mDefaultValue;
    private T mAppliedValue;
    private T[] mOptions;
    private boolean mIsForcedChanged;

    private int mInt;
    private float mFloat;
    private String mString;

    /**
     * Creates a holder whose current value is the default value. The options stay null until
     * {@link #setOptions} is called.
     *
     * @param defaultValue the default value
     */
    public UserSettingValueHolder(T defaultValue) {
        mDefaultValue = defaultValue;
        mValue = defaultValue;
        resetExtraValues();
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }

    /**
     * @return the options, or null before any were set
     */
    public T[] getOptions() {
        return mOptions;
    }

    public void setOptions(T[] options) {
        mOptions = options;
    }

    public T getDefaultValue() {
        return mDefaultValue;
    }

    public void updateDefaultValue(T defaultValue) {
        mDefaultValue = defaultValue;
    }

    /**
     * Sets the current value to the default value.
     *
     * @return the default value
     */
    public T setDefaultValue() {
        mValue = mDefaultValue;
        return mDefaultValue;
    }

    /**
     * Puts the extra int, float and string values back to the initial values of the default
     * value, and forgets the applied value, so the next value counts as changed.
     */
    public void reset() {
        resetExtraValues();
        mAppliedValue = null;
        mIsForcedChanged = false;
    }

    /**
     * @return true if the value differs from the one last applied, or a change was forced by
     *         {@link #markChanged()}
     */
    public boolean hasChanged() {
        return mIsForcedChanged || mValue != mAppliedValue;
    }

    /**
     * Marks the value as changed even when the constant is the same, because the extra value
     * (focus position, zoom ratio or extension data) that goes with it has changed.
     */
    public void markChanged() {
        mIsForcedChanged = true;
    }

    /**
     * Records the current value as applied.
     */
    public void onApplied() {
        mAppliedValue = mValue;
        mIsForcedChanged = false;
    }

    public int getInt() {
        return mInt;
    }

    public void setInt(int value) {
        mInt = value;
    }

    public float getFloat() {
        return mFloat;
    }

    public void setFloat(float value) {
        mFloat = value;
    }

    public String getString() {
        return mString;
    }

    public void setString(String value) {
        mString = value;
    }

    /**
     * Creates the string that is saved for this setting: the constant name, followed by the extra
     * value for int, float and string settings, e.g. "MF,420" or "DUMMY_VALUE,1.5".
     *
     * @return the value string
     */
    public String createValueString() {
        StringBuilder sb = new StringBuilder(((Enum<?>) mValue).name());
        if (mValue instanceof UserSettingIntValue) {
            sb.append(SEPARATOR).append(mInt);
        } else if (mValue instanceof UserSettingFloatValue) {
            sb.append(SEPARATOR).append(mFloat);
        } else if (mValue instanceof UserSettingStringValue && mString != null) {
            sb.append(SEPARATOR).append(mString);
        }
        return sb.toString();
    }

    /**
     * Reads a string made by {@link #createValueString()}. A name that is not a constant of the
     * setting type, or an extra value that cannot be read, leaves that part as it was.
     *
     * @param valueString the saved value string
     */
    @SuppressWarnings("unchecked")
    public void parseValueString(String valueString) {
        String[] parts = valueString.split(SEPARATOR, 2);
        try {
            Class cls = ((Enum<?>) mValue).getDeclaringClass();
            mValue = (T) Enum.valueOf(cls, parts[0]);
        } catch (IllegalArgumentException e) {
            CamLog.e("Unknown value for " + mValue.getKey() + ": " + parts[0]);
        }
        if (parts.length < 2) {
            return;
        }
        try {
            if (mValue instanceof UserSettingIntValue) {
                mInt = Integer.parseInt(parts[1]);
            } else if (mValue instanceof UserSettingFloatValue) {
                mFloat = Float.parseFloat(parts[1]);
            } else if (mValue instanceof UserSettingStringValue) {
                mString = parts[1];
            }
        } catch (NumberFormatException e) {
            CamLog.e("Unknown extra value for " + mValue.getKey() + ": " + parts[1]);
        }
    }

    private void resetExtraValues() {
        if (mDefaultValue instanceof UserSettingIntValue) {
            mInt = ((UserSettingIntValue) mDefaultValue).getInitialIntValue();
        }
        if (mDefaultValue instanceof UserSettingFloatValue) {
            mFloat = ((UserSettingFloatValue) mDefaultValue).getInitialFloatValue();
        }
        if (mDefaultValue instanceof UserSettingStringValue) {
            mString = ((UserSettingStringValue) mDefaultValue).getInitialStringValue();
        }
    }
}
