package com.sonyericsson.album.video.player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnenor.cinemapro.common.util.media.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playlist of several media content URIs, as the clip library and the camera hand them to the
 * player: next() and prev() move through them, and stop at both ends.
 */
class ContentListPlaylist implements IPlaylist {

    private final Context mContext;

    private final ContentListPlaylistSeedParams mSeedParams;

    private List<Uri> mUris = Collections.emptyList();

    private int mPosition;

    private boolean mOpened;

    ContentListPlaylist(final Context context, final ContentListPlaylistSeedParams seedParams) {
        if (context == null || seedParams == null) {
            throw new IllegalArgumentException("null parameter is not allowed");
        }
        mContext = context;
        mSeedParams = seedParams;
    }

    /**
     * Puts the URIs in the params' sort order, when there is one, and goes to the start position:
     * the recorded one, or else the position of the URI the playlist was made for.
     */
    @Override
    public void open() {
        if (mOpened) {
            throw new IllegalStateException("Already opened");
        }
        mUris = sort(mSeedParams.getUris(), mSeedParams.getSortOrder());
        int position = mSeedParams.getStartPosition();
        if (position < 0 || position >= mUris.size()) {
            position = Math.max(0, mUris.indexOf(mSeedParams.getStartUri()));
        }
        mPosition = position;
        mOpened = true;
    }

    /**
     * Asks the media database for the rows of the URIs in the given order. The URIs share the
     * video collection of one volume. A URI without a row is left out, as nothing can play it.
     * Without an order, or when the database gives no answer, the list keeps its order.
     */
    private List<Uri> sort(List<Uri> uris, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder) || uris.isEmpty()) {
            return new ArrayList<>(uris);
        }
        String volumeName = MediaStore.getVolumeName(uris.get(0));
        Uri collection = MediaStore.Video.Media.getContentUri(volumeName);
        String[] ids = new String[uris.size()];
        StringBuilder selection = new StringBuilder(MediaStore.Video.Media._ID).append(" IN (");
        for (int i = 0; i < uris.size(); i++) {
            try {
                ids[i] = String.valueOf(ContentUris.parseId(uris.get(i)));
            } catch (NumberFormatException e) {
                return new ArrayList<>(uris);
            }
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(")");
        Cursor cursor = mContext.getContentResolver().query(collection,
                new String[] {MediaStore.Video.Media._ID}, selection.toString(), ids, sortOrder);
        if (cursor == null) {
            return new ArrayList<>(uris);
        }
        List<Uri> sorted = new ArrayList<>(uris.size());
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                for (Uri uri : uris) {
                    if (ContentUris.parseId(uri) == id) {
                        sorted.add(uri);
                        break;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return sorted;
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
        if (mUris.isEmpty()) {
            return null;
        }
        Uri uri = mUris.get(mPosition);
        return MediaUtils.isMediaUri(uri) ? uri : null;
    }

    @Override
    public int getCount() {
        return mUris.size();
    }

    @Override
    public int getPosition() {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        return mPosition;
    }

    @Override
    public void setPosition(final int position) {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        if (position < 0 || position >= getCount()) {
            throw new IndexOutOfBoundsException("position is invalid");
        }
        mPosition = position;
    }

    @Override
    public boolean next() {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        if (mPosition + 1 >= getCount()) {
            return false;
        }
        mPosition++;
        return true;
    }

    @Override
    public boolean prev() {
        if (!mOpened) {
            throw new IllegalStateException("Not opened");
        }
        if (mPosition <= 0) {
            return false;
        }
        mPosition--;
        return true;
    }

    /**
     * The list carries no titles; the player takes them from the media database.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getMimeType() {
        Uri uri = getContentUri();
        return uri != null ? mContext.getContentResolver().getType(uri) : null;
    }

    @Override
    public String getDisplayName() {
        Uri uri = getContentUri();
        return uri != null ? MediaUtils.getDisplayNameMediaItem(mContext, uri) : null;
    }

    @Override
    public long getDuration() {
        return -1;
    }

    @Override
    public PlaylistSeed getOneContentPlaylistSeed() {
        return PlaylistSeed.createOneContentPlaylistSeed(getContentUri(), getMimeType(),
                getTitle(), getDisplayName());
    }
}
