package com.sonyericsson.album.video.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

/**
 * Starts the apps the player hands its items to.
 */
public final class IntentHelper {

    /** Request code of the video editor, whose result the player fragment handles. */
    public static final int REQUEST_CODE_VIDEO_EDITOR = 1001;

    /** Extra of the video editor: the position to open the video at, in milliseconds. */
    private static final String EXTRA_POSITION = "position";

    /** Extra of the video editor: the directory for captured pictures. */
    private static final String EXTRA_PICTURE_CAPTURE_DIRECTORY = "picture_capture_directory";

    /** Extra of the video editor: the directory for edited videos. */
    private static final String EXTRA_VIDEO_EDIT_DIRECTORY = "video_edit_directory";

    /**
     * Apps found by their intents.
     */
    public enum ExternalApp {
        AUDIO_EFFECT_CONTROL_PANEL(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

        private final String mAction;

        ExternalApp(String action) {
            mAction = action;
        }

        public boolean isAvailable(Context context) {
            return isIntentAvailable(context, new Intent(mAction));
        }
    }

    private IntentHelper() {
    }

    /**
     * @return true if an activity can take the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static Intent createEditIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * @return true if a movie editor can open the item.
     */
    public static boolean isEditAppInstalled(Activity activity, Uri uri, String mimeType) {
        return isIntentAvailable(activity, createEditIntent(uri, mimeType));
    }

    /**
     * @return true if a video editor can open the item and write edits.
     */
    public static boolean isVideoEditorAppInstalled(Activity activity, Uri uri, String mimeType) {
        Intent intent = createEditIntent(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return isIntentAvailable(activity, intent);
    }

    /**
     * Opens the item in a movie editor.
     * @return false when no editor could be started.
     */
    public static boolean startEditMovie(Activity activity, Uri uri, String mimeType) {
        Intent intent = createEditIntent(uri, mimeType);
        if (!isIntentAvailable(activity, intent)) {
            return false;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens the item in a video editor, for a result to the fragment under
     * {@link #REQUEST_CODE_VIDEO_EDITOR}.
     *
     * @param fragment the fragment that gets the result.
     * @param uri the item.
     * @param mimeType its type.
     * @param position the position to open it at.
     * @param pictureCaptureDirectory where captured pictures go.
     * @param videoEditDirectory where edited videos go.
     * @return false when no editor could be started.
     */
    public static boolean startVideoEditor(Fragment fragment, Uri uri, String mimeType,
            int position, String pictureCaptureDirectory, String videoEditDirectory) {
        if (fragment == null || fragment.getActivity() == null) {
            return false;
        }
        Intent intent = createEditIntent(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_PICTURE_CAPTURE_DIRECTORY, pictureCaptureDirectory);
        intent.putExtra(EXTRA_VIDEO_EDIT_DIRECTORY, videoEditDirectory);
        if (!isIntentAvailable(fragment.getActivity(), intent)) {
            return false;
        }
        try {
            fragment.startActivityForResult(intent, REQUEST_CODE_VIDEO_EDITOR);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }
}
