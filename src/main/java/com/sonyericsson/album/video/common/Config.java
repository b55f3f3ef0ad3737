package com.sonyericsson.album.video.common;

/**
 * The player's build facts.
 */
public final class Config {

    private Config() {
    }

    /**
     * Logs the version of the player's package.
     */
    public static void logVersionName() {
        Package pkg = Config.class.getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        Logger.d("video player version " + (version != null ? version : "unknown"));
    }
}
