package com.sonyericsson.album.idd;

/**
 * Definitions for IDD Cinema content types.
 */
public enum IddCinemaContentType {
    /** Clip. */
    CLIP("clip"),
    /** Final film. */
    FINAL_FILM("final_film"),
    /** Clip screen grab. */
    CLIP_SCREEN_GRAB("clip_screen_grab"),
    /** Final film screen grab. */
    FINAL_FILM_SCREEN_GRAB("final_film_screen_grab"),
    /** Unknown. */
    UNKNOWN("unknown");

    /**
     * toString returns this lowercase string, which is what gets stored and reported. Renaming a
     * constant leaves it unchanged.
     */
    private final String mString;

    IddCinemaContentType(String string) {
        mString = string;
    }

    @Override
    public String toString() {
        return mString;
    }
}
