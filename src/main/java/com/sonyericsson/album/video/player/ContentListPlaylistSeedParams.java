/*
 * Carries what a playlist of several content URIs needs across a parcel: the URIs, an optional
 * sort order, the item to start at, and a start position that the player records as it moves.
 * createPlaylist hands this object itself to ContentListPlaylist. Its open() sorts getUris() by
 * getSortOrder() and starts at getStartPosition() when that lies inside the list, else at the
 * index of getStartUri(). The position starts at -1, which open() treats as out of range, so the
 * first open falls back to the start URI.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.sonyericsson.album.video.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Params of a playlist of several content URIs, {@link ContentListPlaylist}: the URIs of the
 * launching intent's play_list, the sort order of play_list_order and the item to start at.
 */
class ContentListPlaylistSeedParams extends PlaylistSeedParams {

    /**
     * A copy of the caller's list, so later changes to that list do not reach the playlist;
     * getUris() hands out this copy itself.
     */
    private final ArrayList<Uri> mUris;

    /**
     * An ORDER BY clause on the media database's video columns, or null to keep the list's order.
     */
    private final String mSortOrder;

    private final Uri mStartUri;

    /**
     * Stays -1 until updateStartPosition records a position; ContentListPlaylist.open() treats any
     * value outside the list, such as -1 or a position past a list that sorting shortened, as no
     * recorded position.
     */
    private int mStartPosition = -1;

    ContentListPlaylistSeedParams(List<Uri> uris, String sortOrder, Uri startUri) {
        mUris = new ArrayList<>(uris);
        mSortOrder = sortOrder;
        mStartUri = startUri;
    }

    public static final Creator<ContentListPlaylistSeedParams> CREATOR =
            new Creator<ContentListPlaylistSeedParams>() {
                @Override
                public ContentListPlaylistSeedParams createFromParcel(Parcel source) {
                    // Reads in the order writeToParcel writes: URIs, sort order, start URI, then
                    // start position; changing one side alone breaks unparcelling.
                    ArrayList<Uri> uris = source.createTypedArrayList(Uri.CREATOR);
                    String sortOrder = source.readString();
                    Uri startUri = Uri.CREATOR.createFromParcel(source);
                    ContentListPlaylistSeedParams params =
                            new ContentListPlaylistSeedParams(uris, sortOrder, startUri);
                    // Set after construction, since the constructor always starts the position at
                    // -1.
                    params.mStartPosition = source.readInt();
                    return params;
                }

                @Override
                public ContentListPlaylistSeedParams[] newArray(int size) {
                    return new ContentListPlaylistSeedParams[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mUris);
        dest.writeString(mSortOrder);
        // The static Uri.writeToParcel also writes a null start URI, which Uri.CREATOR reads back
        // as null.
        Uri.writeToParcel(dest, mStartUri);
        dest.writeInt(mStartPosition);
    }

    List<Uri> getUris() {
        return mUris;
    }

    String getSortOrder() {
        return mSortOrder;
    }

    Uri getStartUri() {
        return mStartUri;
    }

    @Override
    IPlaylist createPlaylist(Context context) {
        return new ContentListPlaylist(context, this);
    }

    @Override
    public boolean canSequencePlay() {
        return true;
    }

    @Override
    int getStartPosition() {
        return mStartPosition;
    }

    @Override
    public synchronized void updateStartPosition(int position, long databaseId, String bucketId) {
        // Only the position is kept; the database id and bucket id play no part for a list of
        // URIs.
        mStartPosition = position;
    }

    @Override
    public boolean isScreenCaptureAllowed(Context context) {
        return mStartUri != null && Utils.isScreenCaptureAllowed(context, mStartUri);
    }

    @Override
    boolean isSameParams(PlaylistSeedParams params) {
        if (!(params instanceof ContentListPlaylistSeedParams)) {
            return false;
        }
        ContentListPlaylistSeedParams other = (ContentListPlaylistSeedParams) params;
        // The start URI and the recorded position are left out, so two launches of the same list
        // in the same order count as the same params even when they start at different items.
        return mUris.equals(other.mUris) && Objects.equals(mSortOrder, other.mSortOrder);
    }
}
