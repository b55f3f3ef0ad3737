/*
 * Keeps one ongoing player notification under a single ID, with a collapsed view holding pause and
 * next buttons and an expanded view that adds previous and a progress bar. showNotification skips
 * repeat requests for content already shown, then posts the actual build to a handler on the main
 * looper. The last built Notification is kept so that updateNotificationProgress can re-post it
 * with a new progress value. The posted tasks and hideNotification all work on the shared fields
 * mShowingUri, mTitle, mDuration, mProgress and mNotification. hideNotification drops any pending
 * posted work before it cancels the notification.
 */
package com.sonyericsson.album.video.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Logger;

import java.util.Locale;

/**
 * Controls and updates the player status on the Notification.
 */
class NotificationController {
    /**
     * The Notification id.
     */
    static final int NOTIFICATION_ID_PLAYER = 1;

    /**
     * Notification Channel ID.
     */
    private static final String CHANNEL_ID_VIDEO_PLAYER = "video_player";

    /**
     * Request codes for the PendingIntents. The pause and next Intents are otherwise equal in the
     * collapsed and expanded views, and FLAG_CANCEL_CURRENT cancels any matching PendingIntent, so
     * the two views need separate codes to keep both buttons working.
     */
    private static final int MOVE_TO_PLAYER_ID = 1;
    private static final int PAUSE_ID = 2;
    private static final int NEXT_ID = 3;
    private static final int PAUSE_EXPAND_ID = 4;
    private static final int NEXT_EXPAND_ID = 5;
    private static final int PREV_ID = 6;

    private final NotificationManager mNotificationManager;
    private final NotificationCompat.Builder mNotificationBuilder;
    private final Context mContext;
    private final Handler mHandler;

    /**
     * mShowingUri and mTitle drive the duplicate check in showNotification, and mDuration and
     * mProgress feed the progress bar in mUpdateNotificationRunnable. mNotification is the last
     * posted notification; it is null until the first posted build has run and again after
     * hideNotification.
     */
    private Uri mShowingUri;
    private String mTitle;
    private int mDuration;
    private int mProgress;
    private Notification mNotification;

    /**
     * Constructor.
     *
     * @param context the {@code Context} that is used for this {@code NotificationController}
     * @throws IllegalArgumentException if {@code context} is null.
     * @throws IllegalStateException if there is an error when obtaining NotificationManager.
     */
    NotificationController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null!");
        }
        mContext = context;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            throw new IllegalStateException("Cannot get NotificationManager");
        }

        // The channel is created with low importance before any notification is posted on it;
        // creating a channel ID that already exists does not add a second channel.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_VIDEO_PLAYER,
                context.getString(R.string.album_video_player_txt), NotificationManager.IMPORTANCE_LOW);
        mNotificationManager.createNotificationChannel(notificationChannel);

        // Builds and progress updates run on the main thread in posting order, whatever thread
        // calls into this controller.
        mHandler = new Handler(context.getMainLooper());
        // One builder is reused for every build, so settings applied in doSendNotification stay on
        // it for later builds, including createNotification.
        mNotificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_VIDEO_PLAYER);
    }

    /**
     * Shows the player notification for the given parameters.
     *
     * @param params the {@code NotificationParams} that is used for presenting notifications
     */
    void showNotification(final NotificationParams params) {
        if (params == null) {
            Logger.e("argument is not allowed to be null!");
            return;
        }

        // The same URI as the notification already requested means there is nothing to do unless
        // the caller forces an update.
        if (mShowingUri != null && mShowingUri.equals(params.getContentUri()) && !params.isForceUpdate()) {
            return;
        }

        // For content without a URI, a title equal to the last one skips the update unless forced.
        if (mShowingUri == null && params.getContentUri() == null && !params.isForceUpdate()
                && mTitle != null && mTitle.equals(params.getTitle())) {
            return;
        }
        // Only the build is deferred. The fields below are set right away, so a second call that
        // arrives before this runs is already compared against these params.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // An empty title becomes null. Online or live content then gets an upper-cased
                // streaming label, while local content keeps a null title.
                String title = getTitle(params);
                if (TextUtils.isEmpty(title)) {
                    int contentType = params.getContentType();
                    if (contentType == NotificationParams.CONTENT_TYPE_ONLINE) {
                        title = mContext.getResources().getText(R.string.streaming).toString()
                                .toUpperCase(Locale.getDefault());
                    } else if (contentType == NotificationParams.CONTENT_TYPE_LIVE) {
                        title = mContext.getResources().getText(R.string.streaming_live).toString()
                                .toUpperCase(Locale.getDefault());
                    }
                }
                doSendNotification(
                        title,
                        params.getContentUri(),
                        params.getIntent(),
                        params.getContentType(),
                        params.getDuration(),
                        params.isEnableNextPrev());
            }
        });
        mShowingUri = params.getContentUri();
        // Stored through getTitle, so an empty title is saved as null and the null-URI title check
        // above cannot match it.
        mTitle = getTitle(params);
        mDuration = params.getDuration();
    }

    /**
     * Sets <code>progress</code> for the expand notification view progress.
     *
     * @param progress the progress to set.
     */
    void updateNotificationProgress(int progress) {
        // Removing the queued update first means a burst of calls leaves at most one pending
        // update, and that update reads the latest mProgress.
        mHandler.removeCallbacks(mUpdateNotificationRunnable);
        mProgress = progress;
        mHandler.post(mUpdateNotificationRunnable);
    }

    /**
     * Hide notification.
     */
    void hideNotification() {
        // Clearing all callbacks also discards a build queued by showNotification, so it cannot
        // re-post the notification after it is cancelled here.
        mHandler.removeCallbacksAndMessages(null);
        mNotificationManager.cancel(NOTIFICATION_ID_PLAYER);
        mNotification = null;
        mShowingUri = null;
        mTitle = null;
        mDuration = 0;
        mProgress = 0;
    }

    /**
     * Builds from the shared builder, so content, intent and flags set by an earlier
     * doSendNotification carry over into this notification.
     */
    Notification createNotification() {
        return mNotificationBuilder
                .setSmallIcon(R.drawable.mv_notification_movies_icn)
                .build();
    }

    private void doSendNotification(
            String title, Uri contentUri, Intent intent, int contentType, int duration, boolean enableNextPrev) {
        // A missing intent becomes an empty one so that a tap still carries attach_player. The
        // caller's intent is changed in place, and setFlags replaces any flags it had with single
        // top only.
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("attach_player", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, MOVE_TO_PLAYER_ID, intent, pendingIntentFlag);

        // The collapsed and expanded layouts are built separately. The expanded one is attached
        // after build through bigContentView and starts with progress zero.
        RemoteViews notificationView = createNotificationLayout(enableNextPrev);
        notificationView.setTextViewText(R.id.notification_title, title);
        Notification notification = mNotificationBuilder
                .setContent(notificationView)
                .setSmallIcon(R.drawable.mv_notification_movies_icn)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker(title)
                .setContentIntent(contentIntent)
                .build();

        notification.bigContentView = createExpandNotificationLayoutView(title, duration, enableNextPrev);

        // Posting with the fixed ID replaces the earlier player notification instead of adding
        // another. The result is kept so that progress updates can re-post it.
        mNotificationManager.notify(NOTIFICATION_ID_PLAYER, notification);
        mNotification = notification;
    }

    private RemoteViews createNotificationLayout(boolean enableNextPrev) {
        RemoteViews notificationView = new RemoteViews(
                mContext.getPackageName(),
                R.layout.notification_controller);
        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent pauseIntent = new Intent("com.sonyericsson.album.video.player.service.ACTION_PAUSE", null, mContext,
                VideoPlayerService.class);
        PendingIntent pausePendingIntent = PendingIntent.getService(
                mContext,
                PAUSE_ID,
                pauseIntent,
                pendingIntentFlag);
        notificationView.setOnClickPendingIntent(R.id.notification_video_pause_button, pausePendingIntent);
        // Without next/prev, the next button is hidden rather than left on screen without a click
        // action.
        if (enableNextPrev) {
            Intent nextIntent = new Intent(
                    "com.sonyericsson.album.video.player.service.ACTION_NEXT_TRACK", null, mContext,
                    VideoPlayerService.class);
            PendingIntent pendingIntent = PendingIntent.getService(
                    mContext,
                    NEXT_ID,
                    nextIntent,
                    pendingIntentFlag);
            notificationView.setOnClickPendingIntent(R.id.notification_video_next_button, pendingIntent);
        } else {
            notificationView.setViewVisibility(R.id.notification_video_next_button, View.GONE);
        }
        if (DeviceProperty.isLollipopOrLater()) {
            notificationView.setInt(R.id.notification_view, "setBackgroundResource",
                    R.color.notification_background);
        }
        return notificationView;
    }

    private RemoteViews createExpandNotificationLayoutView(String title, int duration, boolean enableNextPrev) {
        RemoteViews expandView = new RemoteViews(
                mContext.getPackageName(),
                R.layout.notification_expand_controller);
        expandView.setTextViewText(R.id.notification_title, title);
        setupProgressBar(expandView, duration, 0);

        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent pauseIntent = new Intent("com.sonyericsson.album.video.player.service.ACTION_PAUSE", null, mContext,
                VideoPlayerService.class);
        PendingIntent pausePendingIntent = PendingIntent.getService(
                mContext,
                PAUSE_EXPAND_ID,
                pauseIntent,
                pendingIntentFlag);
        expandView.setOnClickPendingIntent(R.id.notification_video_pause_button, pausePendingIntent);
        // The expanded view shows previous and next only together, on the same condition as the
        // collapsed view's next button.
        if (enableNextPrev) {
            Intent nextIntent = new Intent(
                    "com.sonyericsson.album.video.player.service.ACTION_NEXT_TRACK", null, mContext,
                    VideoPlayerService.class);
            PendingIntent nextPendingIntent = PendingIntent.getService(
                    mContext,
                    NEXT_EXPAND_ID,
                    nextIntent,
                    pendingIntentFlag);
            Intent prevIntent = new Intent(
                    "com.sonyericsson.album.video.player.service.ACTION_PREV_TRACK", null, mContext,
                    VideoPlayerService.class);
            PendingIntent prevPendingIntent = PendingIntent.getService(
                    mContext,
                    PREV_ID,
                    prevIntent,
                    pendingIntentFlag);
            expandView.setOnClickPendingIntent(R.id.notification_video_prev_button, prevPendingIntent);
            expandView.setOnClickPendingIntent(R.id.notification_video_next_button, nextPendingIntent);
        } else {
            expandView.setViewVisibility(R.id.notification_video_prev_button, View.GONE);
            expandView.setViewVisibility(R.id.notification_video_next_button, View.GONE);
        }
        if (DeviceProperty.isLollipopOrLater()) {
            expandView.setInt(R.id.notification_view, "setBackgroundResource",
                    R.color.notification_background);
        }
        return expandView;
    }

    /**
     * Example: duration 120000 and progress 30000 give a bar with maximum 120000 filled one
     * quarter. A duration of zero or less hides the bar, since there is no maximum to measure
     * against.
     */
    private void setupProgressBar(RemoteViews view, int duration, int progress) {
        if (duration > 0) {
            view.setViewVisibility(R.id.notification_progress, View.VISIBLE);
            view.setProgressBar(R.id.notification_progress, duration, progress, false);
        } else {
            view.setViewVisibility(R.id.notification_progress, View.GONE);
        }
    }

    /**
     * Turns an empty title into null, so callers only need to check for null.
     */
    private String getTitle(NotificationParams params) {
        if (params == null || TextUtils.isEmpty(params.getTitle())) {
            return null;
        }
        return params.getTitle();
    }

    /**
     * Re-posts a clone of the last built notification under the same ID, with the expanded view's
     * bar set from mDuration and mProgress. It does nothing before the first build has run or
     * after hideNotification.
     */
    private final Runnable mUpdateNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNotification != null) {
                final Notification notification = mNotification.clone();
                setupProgressBar(notification.bigContentView, mDuration, mProgress);
                mNotificationManager.notify(NOTIFICATION_ID_PLAYER, notification);
            }
        }
    };
}
