/*
 * Gathers the values the notification controller needs for one video: title, content URI, tap
 * intent, content type, duration, mime type, a force flag and whether next/previous buttons apply.
 * Instances are made only through the static create factory. It returns null when input is missing
 * or when the video cannot play in the background.
 */
package com.sonyericsson.album.video.player.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.DateFormatter;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlayerActivity;
import com.sonyericsson.album.video.player.PlaylistSeed;

import java.util.Date;

class NotificationParams {
    /**
     * create only ever produces CONTENT_TYPE_LOCAL; the controller uses the online and live types
     * to pick a fallback title.
     */
    static final int CONTENT_TYPE_LOCAL = 0;
    static final int CONTENT_TYPE_ONLINE = 1;
    static final int CONTENT_TYPE_LIVE = 2;

    private final String mTitle;
    private final Uri mContentUri;
    private final Intent mIntent;
    private final int mContentType;
    private final int mDuration;
    private final boolean mIsForceUpdate;
    private final String mMimeType;
    private final boolean mIsEnableNextPrev;

    static NotificationParams create(
            VideoMetadata metadata,
            Application application,
            int duration,
            boolean forceUpdate,
            Intent intent) {
        String title = null;
        if (metadata == null || application == null) {
            Logger.e("arguments are not allowed to be null!");
            return null;
        }
        // A content URI is required because the controller identifies the shown notification by
        // it.
        if (metadata.getContentUri() == null) {
            Logger.e("Uri is not allowed be null!");
            return null;
        }

        VideoMetadata video = metadata;
        // Only background-playable video gets params; any other video yields null.
        if (Utils.isBackgroundPlayable(video)) {
            // The possibly retargeted intent is both the tap intent and the source of the title
            // extra and the playlist seed.
            intent = getNowPlaying(application, intent);
            boolean isEnableNextPrev = false;
            if (intent != null) {
                title = intent.getStringExtra(Intent.EXTRA_TITLE);
                PlaylistSeed seed = intent.getParcelableExtra("playlist_seed");
                // Next/prev needs a playlist seed that allows sequential play and more than one
                // track, so a single-track list keeps the buttons off.
                if (seed != null && seed.getParams().canSequencePlay() && video.getNumOfAllTracks() > 1) {
                    isEnableNextPrev = true;
                }
            }
            // Title priority: the intent's title, replaced by the formatted date taken for camera
            // content with a positive date, then the metadata title if still empty.
            if (video.isCameraContent()) {
                long dateTaken = video.getDateTaken();
                if (dateTaken > 0) {
                    title = DateFormatter.formatDateAndTime(application, new Date(dateTaken));
                }
            }
            if (TextUtils.isEmpty(title)) {
                title = video.getTitle();
            }

            return new NotificationParams(
                    title,
                    video.getContentUri(),
                    intent,
                    CONTENT_TYPE_LOCAL,
                    duration,
                    forceUpdate,
                    video.getMimeType(),
                    isEnableNextPrev);
        }
        return null;
    }

    private static Intent getNowPlaying(Application application, Intent intent) {
        if (intent == null) {
            return null;
        }
        // Only an intent carrying capability_prefs is pointed at PlayerActivity in this app's
        // package. That change is made on the caller's own intent object; any other intent is
        // returned unchanged.
        Capability capability = intent.getParcelableExtra("capability_prefs");
        if (capability != null) {
            intent.setComponent(new ComponentName(application.getPackageName(), PlayerActivity.class.getName()));
        }
        return intent;
    }

    private NotificationParams(
            String title,
            Uri uri,
            Intent intent,
            int contentType,
            int duration,
            boolean forceUpdate,
            String mimeType,
            boolean isEnableNextPrev) {
        mTitle = title;
        mContentUri = uri;
        mIntent = intent;
        mContentType = contentType;
        mIsForceUpdate = forceUpdate;
        mDuration = duration;
        mMimeType = mimeType;
        mIsEnableNextPrev = isEnableNextPrev;
    }

    String getTitle() {
        return mTitle;
    }

    Uri getContentUri() {
        return mContentUri;
    }

    Intent getIntent() {
        return mIntent;
    }

    int getContentType() {
        return mContentType;
    }

    int getDuration() {
        return mDuration;
    }

    boolean isForceUpdate() {
        return mIsForceUpdate;
    }

    String getMimeType() {
        return mMimeType;
    }

    boolean isEnableNextPrev() {
        return mIsEnableNextPrev;
    }
}
