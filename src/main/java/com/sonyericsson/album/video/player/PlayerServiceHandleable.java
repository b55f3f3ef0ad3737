package com.sonyericsson.album.video.player;

import android.app.Activity;

import com.sonyericsson.album.video.player.service.VideoPlayerServiceConnectionHandler;

/**
 * An activity that holds the connection to the player service for its fragments.
 */
public interface PlayerServiceHandleable {

    VideoPlayerServiceConnectionHandler getServiceConnectionHandler();

    /**
     * Gets the connection of an activity.
     */
    final class Accessor {

        private Accessor() {
        }

        /**
         * @return the activity's connection, or null when it holds none.
         */
        public static VideoPlayerServiceConnectionHandler get(Activity activity) {
            if (activity instanceof PlayerServiceHandleable) {
                return ((PlayerServiceHandleable) activity).getServiceConnectionHandler();
            }
            return null;
        }
    }
}
