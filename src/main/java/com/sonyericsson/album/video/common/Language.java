package com.sonyericsson.album.video.common;

import java.util.Locale;

/**
 * The language the user has chosen for the phone.
 */
public final class Language {

    private Language() {
    }

    /**
     * @return the ISO 639-2 code of the current language, such as "jpn", or "" when it has none.
     */
    public static String getISO3Code() {
        try {
            return Locale.getDefault().getISO3Language();
        } catch (java.util.MissingResourceException e) {
            return "";
        }
    }
}
