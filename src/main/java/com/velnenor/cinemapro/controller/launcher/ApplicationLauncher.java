package com.velnenor.cinemapro.controller.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Starts screens of other applications.
 */
public class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    /**
     * Opens the system's sound settings, where the audio options such as wind noise reduction
     * live.
     *
     * @param activity the activity to start it from; nothing happens when null
     */
    public static void launchAudioSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
        } catch (ActivityNotFoundException e) {
            CamLog.w("No sound settings screen.", e);
        }
    }
}
