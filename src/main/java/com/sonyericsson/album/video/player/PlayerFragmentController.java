package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.album.video.R;

/**
 * The controller <code>PlayerFragment</code> preparing.
 */
public class PlayerFragmentController {

    private final Activity mActivity;
    private final FragmentManager mFragmentManager;
    private final PlayerTransitionManager mPlayerTransitionManager;
    private boolean mNeedReplacePlayerFragment;
    private final IntentParameterHolder mIntentParameterHolder;
    private boolean mAutoStart = true;
    private boolean mIsInitialized;
    private boolean mIsBackgroundScanStarted;
    private boolean mIsAddRouteListener;
    private StorageBroadcastReceiver mStorageBroadcastReceiver;
    private final PlaybackTracker mPlaybackTracker;

    /**
     * When the storage receiver reports finish, a FINISH_PLAYER intent is sent through the
     * transition manager to close the player.
     */
    private final StorageBroadcastReceiver.Listener mStorageListner = new StorageBroadcastReceiver.Listener() {
        @Override
        public void onFinish() {
            Intent mvIntent = new Intent("com.sonyericsson.album.video.action.FINISH_PLAYER");
            PlayerFragmentController.this.mPlayerTransitionManager.start(
                    PlayerFragmentController.this.mActivity, mvIntent);
        }
    };

    /**
     * Constructs an instance with the supplied dependencies.
     *
     * @param activity Activity that will execute methods on the PlayerFragment.
     * @param manager FragmentManager used to find the PlayerFragment.
     * @param playerTransitionManager PlayerTransitionManager used to start Player.
     */
    public PlayerFragmentController(Activity activity, FragmentManager manager,
            PlayerTransitionManager playerTransitionManager) {
        // All three dependencies are mandatory and are checked up front.
        if (activity == null || manager == null || playerTransitionManager == null) {
            throw new IllegalArgumentException("Params is null");
        }
        mFragmentManager = manager;
        mActivity = activity;
        mPlayerTransitionManager = playerTransitionManager;
        mIntentParameterHolder = new IntentParameterHolder(activity);
        mPlaybackTracker = new PlaybackTracker(activity);
    }

    /**
     * Initialize playback.
     *
     * @param launchIntent Intent that is/has launched the PlaybackActivity.
     */
    public void initPlayback(Intent launchIntent) {
        // Repeated calls are ignored until finishPlayback resets the flag.
        if (mIsInitialized) {
            return;
        }
        // The flag must be set before updatePlaybackIntent, which returns early when not
        // initialized and would otherwise register no storage receiver.
        mIsInitialized = true;
        registerBackgroundScanClientIfNeed();
        addMediaRouteListenerIfNeed();
        updatePlaybackIntent(launchIntent);
        mPlaybackTracker.startPlaybackTrack();
    }

    /**
     * Finish playback.
     */
    public void finishPlayback() {
        removeMediaRouteListenerIfNeed();
        unregisterBackgroundScanClientIfNeed();
        // The receiver is unregistered and nulled, so a second finishPlayback or a later update
        // does not unregister it twice.
        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.unregister();
            mStorageBroadcastReceiver = null;
        }
        mIntentParameterHolder.clear();
        mIsInitialized = false;
        mPlaybackTracker.stopPlaybackTrack();
    }

    /**
     * Update playback with a different Intent.
     *
     * @param newIntent A new Intent to launch the PlaybackActivity/showing a different item.
     */
    public void updatePlaybackIntent(Intent newIntent) {
        // Ignored before initPlayback, so no receiver is registered for an uninitialized
        // controller.
        if (!mIsInitialized) {
            return;
        }
        // The holder is updated first, so the new receiver is built from the new intent.
        mIntentParameterHolder.setInitParameter(newIntent);
        // Only one storage receiver stays registered; the previous one is removed before it is
        // replaced.
        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.unregister();
            mStorageBroadcastReceiver = null;
        }
        mStorageBroadcastReceiver = new StorageBroadcastReceiver(mActivity, mStorageListner,
                mIntentParameterHolder.getIntent(), this);
        mStorageBroadcastReceiver.register();
    }

    /**
     * Checks if playback has been initialized.
     *
     * @return True if playback has been initialized.
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Called onResume.
     */
    public void onResume() {
        // Clears the flag set in onSaveInstanceState, now that the activity is active again.
        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.setSavedInstanceStateCalled(false);
        }
        PlayerFragment playerFragment = getPlayerFragment();
        if (playerFragment == null) {
            return;
        }
        if (mNeedReplacePlayerFragment) {
            startReplacePlayerFragment(true);
            mNeedReplacePlayerFragment = false;
        }
    }

    /**
     * Called onPause.
     */
    public void onPause() {

    }

    /**
     * Called onStart.
     */
    public void onStart() {
        // Listener and scan flags are restored on start only when a player fragment exists. onStop
        // clears them unconditionally.
        PlayerFragment playerFragment = getPlayerFragment();
        if (playerFragment == null) {
            return;
        }
        addMediaRouteListenerIfNeed();
        registerBackgroundScanClientIfNeed();
    }

    /**
     * Called onStop.
     */
    public void onStop() {
        removeMediaRouteListenerIfNeed();
        unregisterBackgroundScanClientIfNeed();
    }

    /**
     * Show loading error.
     */
    public void onError() {
        // Without a player fragment the error is dropped.
        PlayerFragment playerFragment = getPlayerFragment();
        if (playerFragment != null) {
            Bundle args = new Bundle();
            args.putString("error_message",
                    mActivity.getString(R.string.video_playback_error_generic_failure_txt));
            playerFragment.onPlaybackError(args);
        }
    }

    /**
     * Called when a key was pressed down.
     *
     * @param keyCode Code for the physical key event.
     * @param event Description of the key event.
     * @return If keycode handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PlayerFragment playerFragment = getPlayerFragment();
        // Returning false leaves the key to the activity's default handling.
        if (playerFragment == null) {
            return false;
        }
        return playerFragment.onKeyDown(keyCode, event);
    }

    /**
     * Called when a key was released.
     *
     * @param keyCode Code for the physical key event.
     * @param event Description of the key event.
     * @return If keycode handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        PlayerFragment playerFragment = getPlayerFragment();
        if (playerFragment == null) {
            return false;
        }
        return playerFragment.onKeyUp(keyCode, event);
    }

    /**
     * Called onSaveInstanceState.
     *
     * @param outState Bundle of the saved instance state.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (mStorageBroadcastReceiver != null) {
            mStorageBroadcastReceiver.setSavedInstanceStateCalled(true);
        }
    }

    /**
     * Returns the Intent Holder.
     *
     * @return Intent Holder.
     */
    public Intent getIntent() {
        return mIntentParameterHolder.getIntent();
    }

    /**
     * Checks if the playback has focus.
     *
     * @return If has focus.
     */
    public boolean hasFocus() {
        // Reports no focus before the fragment is added or while it has no view.
        Fragment playerFragment = getPlayerFragment();
        if (playerFragment == null) {
            return false;
        }
        View view = playerFragment.getView();
        if (view == null) {
            return false;
        }
        return view.hasFocus();
    }

    /**
     * Returns <code>PlayerFragment</code>.
     *
     * @return <code>PlayerFragment</code> else null.
     */
    public PlayerFragment getPlayerFragment() {
        // The tag must match the one used when the player fragment is added. The result is null
        // when the fragment is absent.
        return (PlayerFragment) mFragmentManager.findFragmentByTag("PlayerFragment");
    }

    /**
     * Marks the background scan client as registered.
     */
    private void registerBackgroundScanClientIfNeed() {
        // Only a flag is kept, so repeated register or unregister calls have no further effect.
        if (!mIsBackgroundScanStarted) {
            mIsBackgroundScanStarted = true;
        }
    }

    /**
     * Marks the background scan client as unregistered.
     */
    private void unregisterBackgroundScanClientIfNeed() {
        if (mIsBackgroundScanStarted) {
            mIsBackgroundScanStarted = false;
        }
    }

    private void addMediaRouteListenerIfNeed() {
        if (!mIsAddRouteListener) {
            mIsAddRouteListener = true;
        }
    }

    private void removeMediaRouteListenerIfNeed() {
        if (mIsAddRouteListener) {
            mIsAddRouteListener = false;
        }
    }

    @SuppressWarnings("unused")
    private void removeCapability(boolean isPlayerFragmentVisible) {
        if (isPlayerFragmentVisible && mIntentParameterHolder.getIntent() != null) {
            mIntentParameterHolder.removeExtra("capability_prefs");
        }
    }

    private void startReplacePlayerFragment(boolean checkRemotePlayback) {
        // Without an intent there is nothing to restart with, so the replacement is skipped.
        // Otherwise the remote-playback check and auto-start extras go into the held intent before
        // the transition starts.
        if (mIntentParameterHolder.getIntent() != null) {
            mIntentParameterHolder.putExtra("key_check_remote_playback",
                    checkRemotePlayback);
            mIntentParameterHolder.putExtra("key_auto_start", mAutoStart);
            mPlayerTransitionManager.start(mActivity, mIntentParameterHolder.getIntent());
        }
    }
}
