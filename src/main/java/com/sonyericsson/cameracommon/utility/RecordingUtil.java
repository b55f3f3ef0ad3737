package com.sonyericsson.cameracommon.utility;

import android.content.Context;
import android.media.AudioManager;

/**
 * Helpers for video recording.
 */
public class RecordingUtil {

    private RecordingUtil() {
    }

    /**
     * Tells whether the audio policy keeps the microphone for a call, so a recording must not
     * capture audio.
     *
     * @param context a context
     * @return true while a phone call or a VoIP call is active
     */
    public static boolean isAudioPolicyActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        int mode = audioManager.getMode();
        return mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION;
    }
}
