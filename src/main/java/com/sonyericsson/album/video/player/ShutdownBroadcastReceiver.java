package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Closes the player when the device shuts down, between register and unregister.
 */
class ShutdownBroadcastReceiver extends BroadcastReceiver {

    private final Activity mActivity;

    private boolean mIsRegistered;

    private boolean mIsFragmentTransactionAllowed;

    ShutdownBroadcastReceiver(Activity activity) {
        mActivity = activity;
    }

    void register() {
        if (!mIsRegistered) {
            mActivity.registerReceiver(this, new IntentFilter(Intent.ACTION_SHUTDOWN),
                    Context.RECEIVER_EXPORTED);
            mIsRegistered = true;
        }
    }

    void unregister() {
        if (mIsRegistered) {
            mActivity.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    /**
     * @param allowed false after the state is saved, when the player is closed by finishing the
     *            activity rather than through the transition manager.
     */
    void setFragmentTransactionAllowed(boolean allowed) {
        mIsFragmentTransactionAllowed = allowed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PlayerTransitionManager manager = PlayerTransitionManagerAccessible.Accessor.get(mActivity);
        if (mIsFragmentTransactionAllowed && manager != null) {
            manager.start(mActivity,
                    new Intent("com.sonyericsson.album.video.action.FINISH_PLAYER"));
        } else {
            mActivity.finish();
        }
    }
}
