/*
 * Lists the screens the archive reports. Each is paired with the string code that toString returns
 * and that the event classes pass to the probe lookups.
 */
package com.sonyericsson.album.idd;

/**
 * ScreenName in Cinema Archive app
 */
public enum IddCinemaScreenName {

    CAMERA("cinema_camera"),
    ALBUM("album_drawer"),
    APP_SHORTCUT("app_shortcut"),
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
    UNKNOWN("unknown");

    private final String mString;

    IddCinemaScreenName(String str) {
        mString = str;
    }

    @Override
    public String toString() {
        // Returns the lowercase code, not the constant name, so CLIP_PLAYER prints as
        // "clip_player".
        return this.mString;
    }

    public static final String EXTRA_SCREEN_FROM = "com.velnenor.album.cinema.intent.extra.SCREEN_FROM";

}
