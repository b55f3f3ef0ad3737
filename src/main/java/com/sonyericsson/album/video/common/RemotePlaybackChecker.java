package com.sonyericsson.album.video.common;

import android.content.Context;

/**
 * Tells whether videos are to be played on another device. This player plays on the device only:
 * it routes no video to remote displays.
 */
public final class RemotePlaybackChecker {

    private RemotePlaybackChecker() {
    }

    /**
     * @return always false.
     */
    public static boolean isRemotePlayback(Context context) {
        return false;
    }
}
