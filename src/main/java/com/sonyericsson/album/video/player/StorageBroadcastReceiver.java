package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Closes the player when the storage that holds the playing item goes away.
 */
class StorageBroadcastReceiver extends BroadcastReceiver {

    /**
     * Told when the player must close.
     */
    interface Listener {
        void onFinish();
    }

    private final Activity mActivity;

    private final Listener mListener;

    private final PlayerFragmentController mPlayerFragmentController;

    private boolean mIsRegistered;

    private boolean mIsSavedInstanceStateCalled;

    /**
     * @param activity the player activity.
     * @param listener told when the player must close.
     * @param intent the intent played.
     * @param playerFragmentController gives the player fragment, which knows the playing item.
     */
    StorageBroadcastReceiver(Activity activity, Listener listener, Intent intent,
            PlayerFragmentController playerFragmentController) {
        mActivity = activity;
        mListener = listener;
        mPlayerFragmentController = playerFragmentController;
    }

    void register() {
        if (mIsRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        mActivity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        mIsRegistered = true;
    }

    void unregister() {
        if (mIsRegistered) {
            mActivity.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    /**
     * @param called true after the state is saved, when the activity is finished directly.
     */
    void setSavedInstanceStateCalled(boolean called) {
        mIsSavedInstanceStateCalled = called;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        PlayerFragment fragment = mPlayerFragmentController.getPlayerFragment();
        if (data == null || data.getPath() == null || fragment == null
                || !fragment.isUnmountedContents(data.getPath())) {
            return;
        }
        if (mIsSavedInstanceStateCalled) {
            mActivity.finish();
        } else {
            mListener.onFinish();
        }
    }
}
