package com.velnenor.cinemapro.configuration;

/**
 * Tells whether the user can choose a value for a setting, from the number of options the
 * current capturing mode offers for it.
 */
public enum UserSettingSelectability {
    /**
     * Two or more options, so the user can choose.
     */
    SELECTABLE,

    /**
     * Exactly one option: the value is fixed, but it is a valid value.
     */
    UNSELECTABLE,

    /**
     * No option at all, so the setting has no valid value for the mode.
     */
    INVALID;

    /**
     * Gets the selectability for a number of options.
     *
     * @param numberOfOptions the number of options offered for the setting
     * @return INVALID for none, UNSELECTABLE for one and SELECTABLE for more
     */
    public static UserSettingSelectability getSelectability(int numberOfOptions) {
        if (numberOfOptions <= 0) {
            return INVALID;
        } else if (numberOfOptions == 1) {
            return UNSELECTABLE;
        }
        return SELECTABLE;
    }
}
