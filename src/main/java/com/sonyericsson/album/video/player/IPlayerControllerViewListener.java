package com.sonyericsson.album.video.player;

/**
 * Told by {@link PlayerControllerView} of what the user does on the controls.
 */
interface IPlayerControllerViewListener {

    /**
     * What happened on the controls.
     */
    enum Event {
        EVENT_SHOW_PLAY_MODE,
        EVENT_START_SEEK,
        EVENT_STOP_SEEK,
        EVENT_START_WIND,
        EVENT_STOP_WIND,
        EVENT_SHOW_CONTROLLER,
        EVENT_KEEP_SHOWING_CONTROLLER,
        EVENT_MANUAL_ROTATE,
    }

    /**
     * The play button was tapped.
     * @param isPlaying the state the player is asked to go to.
     */
    void onTogglePlayPause(boolean isPlaying);

    /**
     * @param event what happened.
     * @param pos the position it happened at, or -1 or 0 when it has none.
     * @param showControllerDirect true when the user touched the controls.
     */
    void onEvent(Event event, int pos, boolean showControllerDirect);
}
