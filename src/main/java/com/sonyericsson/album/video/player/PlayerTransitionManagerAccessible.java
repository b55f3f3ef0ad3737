package com.sonyericsson.album.video.player;

import android.app.Activity;

/**
 * An activity whose transitions go through a {@link PlayerTransitionManager}.
 */
public interface PlayerTransitionManagerAccessible {

    PlayerTransitionManager getPlayerTransitionManager();

    /**
     * Gets the transition manager of an activity.
     */
    final class Accessor {

        private Accessor() {
        }

        /**
         * @return the activity's manager, or null when it has none.
         */
        public static PlayerTransitionManager get(Activity activity) {
            if (activity instanceof PlayerTransitionManagerAccessible) {
                return ((PlayerTransitionManagerAccessible) activity).getPlayerTransitionManager();
            }
            return null;
        }
    }
}
