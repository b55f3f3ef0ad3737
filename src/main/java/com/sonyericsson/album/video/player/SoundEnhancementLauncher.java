package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import com.sonyericsson.album.video.common.Logger;

/**
 * Opens the sound effect settings for the player's audio session.
 */
final class SoundEnhancementLauncher {

    /** Request code whose result the player fragment handles, ending sound settings. */
    static final int REQUEST_CODE_SOUND_SETTINGS = 155;

    private SoundEnhancementLauncher() {
    }

    /**
     * @param activity the player activity.
     * @param fragment the player fragment that gets the result, or null to start without one.
     * @param audioSessionId the audio session of the player.
     */
    static void launch(Activity activity, PlayerFragment fragment, int audioSessionId) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE_SOUND_SETTINGS);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Logger.w("no sound effect settings", e);
        }
    }
}
