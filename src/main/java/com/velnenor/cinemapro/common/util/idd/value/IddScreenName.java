/*
 * Lists the screens named in IDD screen events. Each constant carries a lowercase string, which
 * toString returns, so a probe sends "clip_player" for CLIP_PLAYER. The two EXTRA keys are intent
 * extra names that carry screen values between screens. IddValues.valueOf looks constants up by
 * name(), such as "CLIP_PLAYER", and not by these strings.
 */
package com.velnenor.cinemapro.common.util.idd.value;

/**
 * Common values for the _type event/IddScreenData, ScreenChange. (for example CAMERA, ALBUM)
 *
 */
public enum IddScreenName {
    CAMERA("cinema_camera"),
    ALBUM("album_drawer"),
    APP_SHORTCUT("app_shortcut"),
    TOP("top"),
    PROJECT_LIST("project_list"),
    PROJECT_PICKER("project_picker"),
    CLIP_LIST("clip_list"),
    CLIP_SCREEN_GRAB_LIST("clip_screen_grab_list"),
    FINAL_FILM_LIST("final_film_list"),
    FINAL_FILM_SCREEN_GRAB_LIST("final_film_screen_grab_list"),
    CLIP_PLAYER("clip_player"),
    CLIP_SCREEN_GRAB_PLAYER("clip_screen_grab_player"),
    FINAL_FILM_PLAYER("final_film_player"),
    FINAL_FILM_SCREEN_GRAB_PLAYER("final_film_screen_grab_player"),
    CLIP_EDITOR("clip_editor"),
    FINAL_FILM_EDITOR("final_film_editor"),
    UNKNOWN("unknown"),; // 'unknown' can be used only as failure like invalid value.


    //----------------------------------------------------------------------
    // IDD Common IntentKeyword
    //----------------------------------------------------------------------
    public static final String EXTRA_SCREEN_FROM =
            "com.velnenor.album.cinema.intent.extra.SCREEN_FROM";

    public static final String EXTRA_SCREEN_NAME =
            "com.velnenor.album.cinema.intent.extra.SCREEN_NAME";

    private final String mString;

    IddScreenName(String string) {
        mString = string;
    }

    /**
     * Returns the string sent to IDD; name() still gives the constant's own name.
     */
    @Override
    public String toString() {
        return mString;
    }
}
