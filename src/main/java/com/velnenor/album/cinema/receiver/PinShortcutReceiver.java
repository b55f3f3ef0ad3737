package com.velnenor.album.cinema.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.album.cinema.util.CinemaArchivePreferences;

/**
 * Told by the launcher that the top screen shortcut was pinned (TopActivity.createPinShortcut).
 * A pinned shortcut is never suggested again.
 */
public class PinShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CinemaArchivePreferences.setShouldSuggestShortcut(context, false);
    }
}
