package com.sonyericsson.mediaproxy.player.serviceplayer;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

/**
 * Told when the connection to the player service is lost.
 */
interface ServicePlayerServiceListener {

    /**
     * @param service the lost service, or null when it is not known.
     */
    void onPlayerDisconnected(IPlayerService service);
}
