package com.sonyericsson.mediaproxy.player.serviceplayer;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreator;

/**
 * Creates the player of the play-anywhere output: a {@link ServicePlayer} over the player service
 * of the media app.
 */
public class ServicePlayerCreator implements PlayerCreator {

    /** Action of the player service's intent filter. */
    private static final String ACTION_PLAYER_SERVICE =
            "com.sonyericsson.mediaproxy.playerservice.MediaProxyPlayerService";

    /** Package that implements the player service. */
    private static final String PLAYER_SERVICE_PACKAGE = "com.sonyericsson.mediaproxy";

    /** Class that implements the player service. */
    private static final String PLAYER_SERVICE_CLASS =
            "com.sonyericsson.mediaproxy.playerservice.MediaProxyPlayerService";

    @Override
    public IPlayer create(Context context, Bundle utils) {
        return new ServicePlayer(context, utils, ACTION_PLAYER_SERVICE, PLAYER_SERVICE_PACKAGE,
                PLAYER_SERVICE_CLASS);
    }
}
