/*
 * Wraps one piece of content, described by seed params, as a playlist of exactly one item. Callers
 * must call open() first: it rewrites a Photos or offline-Photos URI into the one UriConverter
 * returns. Until then the URI getters and position methods throw IllegalStateException. Title,
 * MIME type and display name are fixed at construction and can be read in any state.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.video.common.UriConverter;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.velnenor.cinemapro.common.util.media.MediaUtils;

class DefaultContentPlaylist implements IPlaylist {

    private final Context mContext;

    /**
     * Not final because open() may replace it with the converted URI; close() does not put the
     * seed value back, so a later open starts from whatever is stored here.
     */
    private Uri mContentUri;

    private final String mTitle;

    private final String mMimeType;

    private final String mDisplayName;

    private boolean mOpened;

    DefaultContentPlaylist(final Context context, final DefaultContentPlaylistSeedParams seedParams) {
        if (context == null || seedParams == null) {
            throw new IllegalArgumentException("null parameter is not allowed");
        }

        mContext = context;
        mContentUri = seedParams.getUri();
        mTitle = seedParams.getTitle();
        mMimeType = seedParams.getMimeType();
        // The display name comes from the seed's getData(), not from a separate name field.
        mDisplayName = seedParams.getData();
    }

    @Override
    public void open() {
        if (mOpened) {
            throw new IllegalStateException("Already opened");
        }

        // A failed conversion (null) keeps the original URI rather than clearing it, so open()
        // still succeeds and marks the playlist opened.
        if (VideoTypeChecker.isPhotosUri(mContentUri) || VideoTypeChecker.isOfflinePhotosUri(mContentUri)) {
            Uri uri = UriConverter.convertPhotosUri(mContext, mContentUri);
            if (uri != null) {
                mContentUri = uri;
            }
        }

        mOpened = true;
    }

    @Override
    public void close() {
        mOpened = false;
    }

    @Override
    public boolean isOpened() {
        return mOpened;
    }

    @Override
    public Uri getContentUri() {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        // Even when open, a URI that MediaUtils does not accept as a media URI is reported as null
        // rather than returned.
        if (MediaUtils.isMediaUri(mContentUri)) {
            return mContentUri;
        }
        return null;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public int getPosition() {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        return 0;
    }

    @Override
    public void setPosition(final int position) {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        // With getCount() fixed at 1, only position 0 passes. No state changes, since
        // getPosition() always reports 0.
        if (position < 0 || position >= getCount()) {
            throw new IndexOutOfBoundsException("position is invalid");
        }
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public boolean prev() {
        return false;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public long getDuration() {
        return -1;
    }

    @Override
    public PlaylistSeed getOneContentPlaylistSeed() {
        return PlaylistSeed.createOneContentPlaylistSeed(getContentUri(), getMimeType(), getTitle(),
                getDisplayName());
    }
}
