package com.sonyericsson.album.video.player.service;

/**
 * Told on the main thread when the service has released its player controller.
 */
interface OnPlayerReleasedListener {
    void onReleased();
}
