package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Intent;

import com.velnenor.cinemapro.common.util.media.MediaUtils;

/**
 * Decides the {@link Capability} of a launch.
 */
final class CapabilityFactory {

    private CapabilityFactory() {
    }

    /**
     * While playing on another device nothing but playback is offered. On this device the flash
     * skip and the editors are offered; sharing and deleting need an item of the media database.
     *
     * @param activity the player activity.
     * @param intent the launching intent.
     * @param isRemote true when playing on another device.
     * @param playlistSeed the seed of the launch.
     */
    static Capability createCapability(Activity activity, Intent intent, boolean isRemote,
            PlaylistSeed playlistSeed) {
        if (isRemote) {
            return new Capability(false, false, false, false);
        }
        boolean isMediaItem = MediaUtils.isMediaUri(intent.getData());
        return new Capability(true, true, isMediaItem, isMediaItem);
    }
}
