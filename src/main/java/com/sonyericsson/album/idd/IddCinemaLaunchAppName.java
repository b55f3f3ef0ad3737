package com.sonyericsson.album.idd;

/**
 * Definitions for IDD Cinema launch app names.
 */
public enum IddCinemaLaunchAppName {
    /** Cinema app. */
    CINEMA("cinema"),
    /** Photos app. */
    PHOTOS("photos"),
    /** Offline Photos app. */
    OFFLINE_PHOTOS("offline_photos"),
    /** Unknown. */
    UNKNOWN("unknown");

    /**
     * toString returns this lowercase string rather than the constant name.
     */
    private final String mString;

    IddCinemaLaunchAppName(String string) {
        mString = string;
    }

    @Override
    public String toString() {
        return mString;
    }
}
