package com.velnenor.cinemapro.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Plays the sounds of camera actions (shutter, start and stop of a recording) with the platform's
 * camera sounds.
 */
public class CameraActionSound {

    /**
     * The camera action sounds.
     */
    public enum Type {
        SHUTTER_CLICK(MediaActionSound.SHUTTER_CLICK),
        START_VIDEO_RECORDING(MediaActionSound.START_VIDEO_RECORDING),
        STOP_VIDEO_RECORDING(MediaActionSound.STOP_VIDEO_RECORDING),
        // The platform has one shutter sound; both halves of a split shutter use it.
        SHUTTER_CLICK_FIRST_HALF(MediaActionSound.SHUTTER_CLICK),
        SHUTTER_CLICK_SECOND_HALF(MediaActionSound.SHUTTER_CLICK);

        private final int mSoundName;

        Type(int soundName) {
            mSoundName = soundName;
        }
    }

    private final AudioManager mAudioManager;
    private MediaActionSound mMediaActionSound;

    /**
     * Constructs the player; sounds are loaded with {@link #load(Type)}.
     *
     * @param context a context
     */
    public CameraActionSound(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMediaActionSound = new MediaActionSound();
    }

    /**
     * Loads a sound ahead of its first play, so the play starts without delay.
     *
     * @param type the sound
     */
    public synchronized void load(Type type) {
        if (mMediaActionSound != null) {
            mMediaActionSound.load(type.mSoundName);
        }
    }

    /**
     * Plays a sound. Unless the preference is ignored, a silent or vibrating ringer mode mutes it,
     * except where the region requires the camera to sound.
     *
     * @param type the sound
     * @param ignorePreference true to play whatever the ringer mode is
     */
    public synchronized void play(Type type, boolean ignorePreference) {
        if (mMediaActionSound == null) {
            return;
        }
        if (!ignorePreference && !isSoundOn()) {
            if (CamLog.DEBUG) {
                CamLog.d("Sound is muted by the ringer mode: " + type);
            }
            return;
        }
        mMediaActionSound.play(type.mSoundName);
    }

    /**
     * Releases the sounds; the player plays nothing after this.
     */
    public synchronized void release() {
        if (mMediaActionSound != null) {
            mMediaActionSound.release();
            mMediaActionSound = null;
        }
    }

    private boolean isSoundOn() {
        if (MediaActionSound.mustPlayShutterSound()) {
            return true;
        }
        return mAudioManager == null
                || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }
}
