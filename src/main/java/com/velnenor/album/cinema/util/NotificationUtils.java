/*
 * Builds, posts and cancels notifications, and ensures that the single clip-combine channel
 * exists. create only builds a Notification for callers that post it themselves, while notify
 * builds the same kind and posts it under an ID. Both set just a small icon, title, text and
 * content intent. When the NotificationManager lookup returns null, the methods do nothing, or
 * return false.
 */
package com.velnenor.album.cinema.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.velnenor.album.cinema.R;

/**
 * Utility class for {@link android.app.Notification}.
 *
 */
public class NotificationUtils {

    /**
     * IDs for notify and cancel; posting again with the same ID replaces the earlier notification.
     */
    public static final int NOTIFICATION_ID_VIDEO_COMBINE_SERVICE = 13;

    public static final int NOTIFICATION_ID_CINEMA_CLIP_COMBINE_ERROR = 1;

    /**
     * createNotificationChannel registers this ID. On API 26 and later, a notification posted to a
     * channel that does not exist is not shown.
     */
    public static final String CHANNEL_ID_CINEMA_CLIP_COMBINE = "0600_cinema_clip_combine";

    @NonNull
    public static Notification create(Context context,
            String channelId, int smallIcon, String title, String text, PendingIntent intent) {
        // Returns the built notification without posting it, and the caller decides how it is
        // shown.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .build();
    }

    public static void notify(Context context,
            String channelId, int id, int smallIcon, String title, String text, PendingIntent intent) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id,
                    new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setContentIntent(intent)
                            .build());
        }
    }

    public static void cancel(Context context, int id) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    public static boolean createNotificationChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID_CINEMA_CLIP_COMBINE);
        // The channel is created only when it is missing, so repeated calls return true without
        // creating another one. LOW importance makes its notifications silent.
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID_CINEMA_CLIP_COMBINE,
                    context.getString(R.string.cinema_arch_rec_notification_channel_title_creating_process_txt),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.cinema_arch_rec_notification_channel_description_creating_process_txt));
            notificationManager.createNotificationChannel(channel);
        }
        return true;
    }
}
