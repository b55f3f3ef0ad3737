/*
 * Receives the broadcast sent once a share target is picked in the system chooser, and hands the
 * shared file's path and the chosen component to IddCinemaHelper for tracking.
 */
package com.sonyericsson.album.video.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.idd.IddCinemaHelper;

public class ChosenShareComponentReceiver extends BroadcastReceiver {
    public static final String ACTION_CHOOSE_COMPONENT =
            "com.sonyericsson.album.video.intent.action.CHOOSE_SHARE_COMPONENT";
    public static final String SHARE_CONTENT_PATH_EXTRA =
            "share_content_path_extra";
    public static final int REQUEST_SEND_CHOSEN_COMPONENT = 1305;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The component may be absent and is then passed on as null; without a path, nothing is
        // tracked.
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
        String pathOfSharedAsset = intent.getStringExtra(SHARE_CONTENT_PATH_EXTRA);
        if (pathOfSharedAsset != null) {
            IddCinemaHelper.trackShareEventIfNeeded(pathOfSharedAsset, chosenComponent);
        }
    }
}
