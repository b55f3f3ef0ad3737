package com.sonyericsson.mediaproxy.player.manager;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;

/**
 * Creates the players of one output, registered in {@link PlayerCreatorManager}.
 */
public interface PlayerCreator {

    /**
     * @param context current context.
     * @param utils options for the player, may be null.
     * @return a new player in the Idle state, or null if none could be made.
     */
    IPlayer create(Context context, Bundle utils);
}
