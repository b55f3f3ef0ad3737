package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Contain some common used methods
 */
public final class Utils {

    public static final String VIDEO_PACKAGE_NAME = "com.sonyericsson.album.video";

    private Utils() {}

    /**
     * Formats a time in seconds to hh:mm:ss string format.
     * Negative values and values of 100 hours or more are formatted as zero.
     * @param seconds
     *            The time to format.
     * @param omitHour
     *            Indicates if hours shall be omitted if 0.
     * @return The formatted time string.
     */
    public static String formatDuration(int seconds, boolean omitHour) {
        // Negative input is clamped to zero. Example: 3725 gives "01:02:05", or with omitHour, 125
        // gives "02:05".
        if (seconds <= 0) {
            seconds = 0;
        }
        // Two hour digits cannot show 100 hours or more, so such values become "00:00" or
        // "00:00:00" instead of widening the field.
        if (seconds >= 100 * 3600) {
            seconds = 0;
        }

        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;

        // Hours are dropped only when they are zero, so 3600 still gives "01:00:00" with omitHour
        // set.
        if (omitHour && hours == 0) {
            return String.format("%02d:%02d", minutes, secs);
        }
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * Checks if time is less than one hour.
     * @param duration the duration in ms
     * @return true if less than one hour
     */
    public static boolean isLessThanOneHour(long duration) {
        // Integer division truncates. 3,599,999 ms gives 0 and counts as under an hour, while
        // 3,600,000 ms gives 1. Negative durations also return true.
        int hours = (int) ((duration / 3600) / 1000);
        return hours <= 0;
    }

    /**
     * Get the duration as number of minutes. This method rounds down any
     * fraction; negative durations give 0. The localized number is returned
     * @param durationMs
     * @return duration in minutes as a localized string
     */
    public static String getDurationAsMinutes(long durationMs) {
        // Truncates toward zero, so 119,999 ms gives 1 minute.
        int durationMinutes = (int) (durationMs >= 0 ? durationMs / 60000 : 0);
        return Utils.getLocalizedNumber(durationMinutes);
    }

    /**
     * Get the duration as number of seconds. This method rounds down any
     * fraction; negative durations give 0. The localized number is returned
     * @param durationMs
     * @return duration in seconds as a localized string
     */
    public static String getDurationAsSeconds(long durationMs) {
        // Truncates toward zero, so 1,999 ms gives 1 second.
        int durationSeconds = (int) (durationMs >= 0 ? durationMs / 1000 : 0);
        return Utils.getLocalizedNumber(durationSeconds);
    }

    /**
     * Convert a number into a localized string
     * @param number
     * @return the number as a localized string
     */
    public static String getLocalizedNumber(int number) {
        // String.format uses the default locale, so %d may render locale-specific digits rather
        // than plain ASCII.
        return String.format("%d", number);
    }

    /**
     * Register/unregister AudioEffect
     * @param context The context.
     * @param sessionId The audio session Id to enable/disable.
     * @param enabled The state to set.
     */
    public static void enableSoundEnhancement(Context context, int sessionId, boolean enabled) {
        // OPEN and CLOSE carry the same extras. The session id and package name tell the receiver
        // which session to attach effects to or release.
        Intent intent = new Intent();
        if (enabled) {
            intent.setAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        } else {
            intent.setAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        }
        // sending OPEN broadcast with a valid audio session Id allows
        // the effects activation
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        context.sendBroadcast(intent);
    }

    /**
     * Throws IllegalArgumentException on a null argument. DRM content is never capturable;
     * anything else is allowed.
     */
    public static boolean isScreenCaptureAllowed(Context context, Uri imageUri) {
        if (context == null || imageUri == null) {
            throw new IllegalArgumentException("Context, Uri should not be null.");
        }
        if (DrmChecker.isDrmContent(context, imageUri)) {
            return false;
        }
        imageUri.getPath();
        return true;
    }

    /**
     * Protected (DRM) videos play only while the player is shown.
     *
     * @param metadata the metadata of the video.
     * @return true if the video may go on playing in the background.
     */
    public static boolean isBackgroundPlayable(VideoMetadata metadata) {
        return !metadata.isDrmContent();
    }

    /**
     * Check if metadata is cinema clip
     * All cinema clips will verify that clipName start with "MOV_CINEMA_CLIP_"
     *
     * @param metadata The metadata of source file
     * @return If metadata is cinema clip
     */
    public static boolean isCinemaClip(VideoMetadata metadata) {
        // All three must hold: a content Uri, a relative path inside the cinema project folder,
        // and a title with the clip prefix. Null metadata or any null field gives false.
        boolean isCinemaClip = false;
        if (metadata == null) return isCinemaClip;
        Uri fileUri = metadata.getContentUri();
        String relativePath = metadata.getRelativePath();
        if (fileUri != null && relativePath != null
                && relativePath.contains(com.velnenor.cinemapro.common.util.Constants.CINEMA_PROJECT_DCIM_PATH)) {
            String clipName = metadata.getTitle();
            if (clipName != null && clipName.startsWith("MOV_CINEMA_CLIP_")) {
                isCinemaClip = true;
            }
        }
        return isCinemaClip;
    }
}
