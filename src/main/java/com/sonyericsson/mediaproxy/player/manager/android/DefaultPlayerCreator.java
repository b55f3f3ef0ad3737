package com.sonyericsson.mediaproxy.player.manager.android;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.manager.PlayerCreator;

/**
 * Creates the player of the default output: the platform's android.media.MediaPlayer.
 */
public class DefaultPlayerCreator implements PlayerCreator {

    /**
     * The options are not used; the platform player takes none.
     */
    @Override
    public IPlayer create(Context context, Bundle utils) {
        return new DefaultPlayer();
    }
}
