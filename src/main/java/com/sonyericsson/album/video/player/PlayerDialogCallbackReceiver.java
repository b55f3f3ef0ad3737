package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Resumes playback when a dialog that paused it is closed, if it was playing before.
 */
class PlayerDialogCallbackReceiver extends BroadcastReceiver {

    /** Sent, within the app, when a dialog of the player is closed. */
    static final String ACTION_DIALOG_DISMISSED =
            "com.sonyericsson.album.video.action.DIALOG_DISMISSED";

    private VideoPlayerControllerWrapper mController;

    private boolean mShouldPlayAfterDialogDismiss;

    private boolean mIsRegistered;

    /**
     * Sends the closing of a dialog to the receiver of the player.
     */
    static void sendDialogDismissed(Context context) {
        Intent intent = new Intent(ACTION_DIALOG_DISMISSED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    void register(Activity activity, VideoPlayerControllerWrapper controller) {
        mController = controller;
        if (!mIsRegistered) {
            activity.registerReceiver(this, new IntentFilter(ACTION_DIALOG_DISMISSED),
                    Context.RECEIVER_NOT_EXPORTED);
            mIsRegistered = true;
        }
    }

    void unregister(Activity activity) {
        if (mIsRegistered) {
            activity.unregisterReceiver(this);
            mIsRegistered = false;
        }
        mController = null;
    }

    /**
     * @param shouldPlay true if playback was running when the dialog opened.
     */
    void setShouldPlayAfterDialogDismiss(boolean shouldPlay) {
        mShouldPlayAfterDialogDismiss = shouldPlay;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mShouldPlayAfterDialogDismiss && mController != null) {
            mController.play();
        }
        mShouldPlayAfterDialogDismiss = false;
    }
}
