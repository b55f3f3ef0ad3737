package com.sonyericsson.album.video.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Tells whether the screen is on.
 */
public final class ScreenStatusChecker {

    private ScreenStatusChecker() {
    }

    /**
     * @return true while the device is interactive, which includes a screen that is on.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }
}
