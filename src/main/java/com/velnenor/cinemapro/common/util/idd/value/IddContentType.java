package com.velnenor.cinemapro.common.util.idd.value;

/**
 * Common values for the _type event/IddContentType, ContentInfo. (for example CLIP,  FINAL_FILM)
 *
 */
public enum IddContentType {
    CLIP("clip"),
    FINAL_FILM("final_film"),
    CLIP_SCREEN_GRAB("clip_screen_grab"),
    FINAL_FILM_SCREEN_GRAB("final_film_screen_grab"),
    PROJECT("project"),
    UNKNOWN("unknown"),;
    // 'unknown' can be used only as failure like invalid value.

    //----------------------------------------------------------------------
    // IDD Common IntentKeyword
    //----------------------------------------------------------------------
    public static final String EXTRA_CONTENT_TYPE =
            "com.velnenor.album.cinema.intent.extra.CONTENT_TYPE";

    private final String mString;

    IddContentType(String string) {
        mString = string;
    }

    /**
     * Gives the probe string, e.g. "final_film" for FINAL_FILM. IddValues.valueOf matches constant
     * names, so this output does not parse back.
     */
    @Override
    public String toString() {
        return mString;
    }

}
