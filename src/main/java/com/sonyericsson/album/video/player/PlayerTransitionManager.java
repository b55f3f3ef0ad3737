package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.RemotePlaybackChecker;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * Handles intents and launches, replaces and transitions between fragments
 * and activities within the player.
 */
public class PlayerTransitionManager {

    private final int mContainerViewId;
    private Toast mToast;

    /**
     * Create an instance with an view ID for the container that should be used
     * when embedding/replacing fragments inside the activity that was provided
     * at {@link #start(android.app.Activity, android.content.Intent)}.
     *
     * @param containerViewId the ID of the view to use when replacing fragments.
     */
    public PlayerTransitionManager(int containerViewId) {
        mContainerViewId = containerViewId;
    }

    /**
     * Starts the player fragment or if it  already exists replaces the data. It will automatically
     * determine how to handle the intent.
     *
     * @param activity The activity that controls the "back"-stack and container view.
     * @param intent   The intent to handle.
     * @return True if the handler started any intent or modified UI.
     * @throws IllegalArgumentException If either {@code activity} or {@code intent} is null.
     */
    public boolean start(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            throw new IllegalArgumentException("Parameters not allowed to be null.");
        }
        String action = intent.getAction();
        // A null or empty action is the only case that returns false.
        if (TextUtils.isEmpty(action)) {
            Logger.e("Action is empty!");
            return false;
        }
        // Both view actions replace the player fragment rather than starting an activity.
        if (Intent.ACTION_VIEW.equals(action) || "com.sonyericsson.album.video.action.VIEW".equals(action)) {
            handleStartVideo(activity, intent);
        } else if ("com.sonyericsson.album.video.action.SHOW_TOAST".equals(action)) {
            handleShowToastIntent(activity, intent);
        } else if ("com.sonyericsson.album.video.action.FINISH_PLAYER".equals(action)) {
            handleFinishPlayer(activity);
            return true;
        } else if ("com.sonyericsson.album.video.action.SOUND_SETTINGS".equals(action)) {
            handleStartSoundEnhancement(activity, intent);
            return true;
        } else {
            // Other actions are started only if something resolves them.
            if (IntentHelper.isIntentAvailable(activity, intent)) {
                activity.startActivity(intent);
                return true;
            }
        }

        return true;
    }

    private void handleStartVideo(Activity activity, Intent intent) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        PlayerFragment playerFragment = (PlayerFragment) fragmentManager
                .findFragmentByTag("PlayerFragment");
        // HQ push availability carries over from the current player fragment, and is false when
        // there is none.
        boolean pushEnable = playerFragment != null && playerFragment.getHqPushAvailable();

        // Both flags default to true when the extra is absent. Remote playback is checked only
        // when asked.
        boolean checkRemote = intent.getBooleanExtra("key_check_remote_playback", true);
        boolean isRemotePlayback = checkRemote && RemotePlaybackChecker.isRemotePlayback(activity);
        boolean autoStart = intent.getBooleanExtra("key_auto_start", true);
        StorageType storageType = intent.getSerializableExtra(
                "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", StorageType.class);
        PlayerFragment newPlayerFragment = PlayerFragment.newInstance(intent, isRemotePlayback,
                pushEnable, autoStart, storageType);
        // This tag must match the "PlayerFragment" lookups in this class, or later lookups will
        // not find the fragment.
        String tag = "PlayerFragment";
        fragmentManager.beginTransaction()
                .replace(mContainerViewId, newPlayerFragment, tag)
                .commit();
    }

    private void handleShowToastIntent(Activity activity, Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        // Missing keys read as 0.
        int stringId = bundle.getInt("show_toast_string_id");
        int duration = bundle.getInt("show_toast_duration");
        // The previous toast is cancelled so toasts do not queue up behind each other.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(activity, stringId, duration);
        mToast.show();
    }

    private void handleStartSoundEnhancement(Activity activity, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        // The key matches the one PlayerOptionMenuController writes. The fragment passed on is
        // null when no player fragment exists.
        int audioSessionId = bundle.getInt("key_audio_session_id");
        SoundEnhancementLauncher.launch(activity,
                (PlayerFragment) fragmentManager.findFragmentByTag("PlayerFragment"),
                audioSessionId);
    }

    private void handleFinishPlayer(Activity activity) {
        activity.finish();
    }
}
