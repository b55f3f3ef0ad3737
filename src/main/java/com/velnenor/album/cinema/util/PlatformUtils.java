package com.velnenor.album.cinema.util;

import android.os.Build;

/**
 * Utility class to provide information related to the platform.
 */
public class PlatformUtils {

    private static final String EDO = "kona";

    /**
     * Check whether the SD card feature is supported.
     *
     * @return {@code true} if supported.<br>
     *         {@code false} otherwise.
     */
    public static boolean isSdCardFeatureSupported() {
        // Every board except the one named EDO reports SD card support.
        return !Build.BOARD.equals(EDO);
    }
}
