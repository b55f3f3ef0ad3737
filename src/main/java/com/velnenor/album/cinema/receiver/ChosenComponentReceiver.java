/*
 * Handles the chooser's callback broadcast: an intent with the expected action and a chosen
 * component has that component saved as the latest send destination, then its screen, content type
 * and item count extras are built into a send event and reported. Broadcasts with another action,
 * or with no chosen component, are dropped before anything is stored.
 */
package com.velnenor.album.cinema.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.album.cinema.idd.event.IddSendActionEvent;
import com.velnenor.album.cinema.util.CinemaArchivePreferences;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

/**
 * Told by the chooser which target the user picked (AndroidIntents). A share target is kept as
 * the latest destination, which the "share to latest" action offers, and the share is reported.
 */
public class ChosenComponentReceiver extends BroadcastReceiver {

    /**
     * The receiver matches these names against the incoming intent, so the sender must use the
     * same strings; an extra under another name reads as missing.
     */
    private static final String ACTION_SEND_COMPONENT_CHOSE =
            "com.velnenor.album.cinema.intent.action.SEND_COMPONENT_CHOSE";
    private static final String EXTRA_SCREEN_NAME =
            "com.velnenor.album.cinema.intent.extra.SCREEN_NAME";
    private static final String EXTRA_CONTENT_TYPE =
            "com.velnenor.album.cinema.intent.extra.CONTENT_TYPE";
    private static final String EXTRA_NUMBER_OF_CONTENTS =
            "com.velnenor.album.cinema.intent.extra.NUMBER_OF_CONTENTS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_SEND_COMPONENT_CHOSE.equals(intent.getAction())) {
            return;
        }
        ComponentName chosenComponent =
                intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
        // Nothing is stored or reported without a target.
        if (chosenComponent == null) {
            return;
        }
        // The destination is saved before the event is built and sent.
        CinemaArchivePreferences.setLatestSendActionDestination(context, chosenComponent);

        // The sender stores the enums by name.
        IddScreenName screenName = IddValues.valueOf(
                intent.getStringExtra(EXTRA_SCREEN_NAME), IddScreenName.UNKNOWN);
        IddContentType contentType = IddValues.valueOf(
                intent.getStringExtra(EXTRA_CONTENT_TYPE), IddContentType.UNKNOWN);
        // A missing count reads as 0.
        int numberOfContents = intent.getIntExtra(EXTRA_NUMBER_OF_CONTENTS, 0);
        IddSendActionEvent.create()
                .from(screenName)
                .to(chosenComponent)
                .contents(contentType, numberOfContents)
                .send();
    }
}
