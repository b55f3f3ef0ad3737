/*
 * Launches system screens for sharing, attaching data and app settings. The send and attach
 * chooser paths wrap the intent in a system chooser whose callback IntentSender broadcasts to
 * ChosenComponentReceiver with the screen, content type and item count. The direct send path
 * targets a given component and logs a send event itself, only when the launch succeeded. Every
 * launch goes through one private startActivity that turns a missing target activity into a false
 * return instead of an exception.
 */
package com.velnenor.album.cinema.util;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.provider.Settings;

import com.velnenor.album.cinema.idd.event.IddSendActionEvent;
import com.velnenor.album.cinema.receiver.ChosenComponentReceiver;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;

import java.util.ArrayList;
import java.util.Collections;

public class AndroidIntents {

    public static void startAppSettingsActivity(Context context, String packageName) {
        // Opens the system details page for the given package through a "package:" URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        startActivity(context, intent);
    }

    public static void startSendChooserActivity(Context context, Uri uri, String mimeType,
            IddScreenName screenName, IddContentType contentType) {
        startSendChooserActivity(context, new Uri[]{uri}, mimeType, screenName, contentType);
    }

    /**
     * An array of one URI becomes ACTION_SEND with a single stream. Any other length, including
     * zero, becomes ACTION_SEND_MULTIPLE with the URIs in array order.
     */
    public static void startSendChooserActivity(Context context, Uri[] uri, String mimeType,
            IddScreenName screenName, IddContentType contentType) {
        IntentSender intentSender = createChosenComponentIntentSender(context,
                "com.velnenor.album.cinema.intent.action.SEND_COMPONENT_CHOSE",
                screenName, contentType, uri.length);

        Intent intent;
        if (uri.length == 1) {
            intent = createSendActionIntent(uri[0], mimeType);
        } else {
            ArrayList<Uri> array = new ArrayList<>();
            Collections.addAll(array, uri);
            intent = createSendMultipleActionIntent(array, mimeType);
        }
        // With a null title the chooser uses the system's default title; a null sender gives a
        // chooser with no callback.
        Intent chooser = Intent.createChooser(intent, null, intentSender);
        startActivity(context, chooser);
    }

    public static void startSendActivity(Context context, ComponentName componentName, Uri uri, String mimeType,
            IddScreenName screenName, IddContentType contentType) {
        startSendActivity(context, componentName, new Uri[]{uri}, mimeType, screenName, contentType);
    }

    private static void startSendActivity(Context context, ComponentName componentName, Uri[] uri, String mimeType,
            IddScreenName screenName, IddContentType contentType) {
        Intent intent;
        if (uri.length == 1) {
            intent = createSendActionIntent(uri[0], mimeType);
        } else {
            ArrayList<Uri> array = new ArrayList<>();
            Collections.addAll(array, uri);
            intent = createSendMultipleActionIntent(array, mimeType);
        }

        intent.setComponent(componentName);

        // The event is sent only when the launch succeeded; its count is the number of URIs, so
        // one URI logs a count of 1.
        if (AndroidIntents.startActivity(context, intent)) {
            IddSendActionEvent.create()
                    .from(screenName)
                    .to(componentName)
                    .contents(contentType, uri.length)
                    .send();
        }
    }

    /**
     * Returns false instead of throwing when no activity matches the intent; the chooser paths
     * ignore the result.
     */
    private static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void startAttachDataChooserActivity(Context context, CharSequence title, Uri uri, String mimeType,
            IddScreenName screenName, IddContentType contentType) {
        IntentSender intentSender = createChosenComponentIntentSender(context,
                "com.velnenor.album.cinema.intent.action.ATTACH_DATA_COMPONENT_CHOSE",
                screenName, contentType, 1);
        Intent intent = createAttachDataIntent(uri, mimeType);
        Intent chooser = Intent.createChooser(intent, title, intentSender);
        startActivity(context, chooser);
    }

    public static Intent createSendActionIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setFlags replaces any flags already on the intent, leaving read-URI permission as the
        // only flag for the receiving app.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Intent createSendMultipleActionIntent(ArrayList<Uri> uri, String mimeType) {
        Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Intent createAttachDataIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static IntentSender createChosenComponentIntentSender(Context context, String action,
            IddScreenName screenName, IddContentType contentType, int numberOfContents) {
        Intent intent = new Intent(context, ChosenComponentReceiver.class);
        intent.setAction(action);
        // The enums are stored by name as strings, and a null screen or content type simply leaves
        // that extra out.
        if (screenName != null) {
            intent.putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", screenName.name());
        }
        if (contentType != null) {
            intent.putExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", contentType.name());
        }
        intent.putExtra("com.velnenor.album.cinema.intent.extra.NUMBER_OF_CONTENTS", numberOfContents);
        // Request code 652 is shared by every call. PendingIntents with the same action match
        // regardless of extras, so FLAG_UPDATE_CURRENT overwrites the earlier screen, type and
        // count with this call's values. FLAG_MUTABLE lets the chooser add the chosen component.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 652, intent, flags);
        // A null PendingIntent gives a null sender, and the chooser then runs without a callback.
        return pendingIntent != null ? pendingIntent.getIntentSender() : null;
    }
}
