package com.sonyericsson.album.video.player.controller;

/**
 * Configuration of a video player controller. The player has no settings beyond the defaults,
 * so a config is built with nothing set.
 */
public class VideoConfig {

    private VideoConfig() {
    }

    /**
     * Builds a {@link VideoConfig}.
     */
    public static class Builder {

        public VideoConfig build() {
            return new VideoConfig();
        }
    }
}
