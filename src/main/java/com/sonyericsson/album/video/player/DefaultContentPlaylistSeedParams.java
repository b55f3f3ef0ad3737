/*
 * Carries one item's URI, MIME type, title and file display name across a parcel, and turns them
 * into a DefaultContentPlaylist through createPlaylist. The playlist cannot play in sequence and
 * always starts at position 0, so no start position is stored or parcelled. Two params count as
 * the same when their URIs are equal, whatever their other fields hold.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.sonyericsson.album.video.common.Utils;

import java.util.Objects;

/**
 * Params of a playlist of one item, {@link DefaultContentPlaylist}.
 */
class DefaultContentPlaylistSeedParams extends PlaylistSeedParams {

    private final Uri mUri;

    private final String mMimeType;

    private final String mTitle;

    /**
     * The display name of the item's file.
     */
    private final String mData;

    DefaultContentPlaylistSeedParams(Uri uri, String mimeType, String title, String data) {
        mUri = uri;
        mMimeType = mimeType;
        mTitle = title;
        mData = data;
    }

    public static final Creator<DefaultContentPlaylistSeedParams> CREATOR =
            new Creator<DefaultContentPlaylistSeedParams>() {
                @Override
                public DefaultContentPlaylistSeedParams createFromParcel(Parcel source) {
                    // Java evaluates the arguments left to right, so the reads follow the order
                    // writeToParcel writes: URI, MIME type, title, display name.
                    return new DefaultContentPlaylistSeedParams(
                            Uri.CREATOR.createFromParcel(source), source.readString(),
                            source.readString(), source.readString());
                }

                @Override
                public DefaultContentPlaylistSeedParams[] newArray(int size) {
                    return new DefaultContentPlaylistSeedParams[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null URI is written as a marker that Uri.CREATOR reads back as null, so an item
        // without a URI still survives the parcel.
        Uri.writeToParcel(dest, mUri);
        dest.writeString(mMimeType);
        dest.writeString(mTitle);
        dest.writeString(mData);
    }

    Uri getUri() {
        return mUri;
    }

    String getMimeType() {
        return mMimeType;
    }

    String getTitle() {
        return mTitle;
    }

    String getData() {
        return mData;
    }

    @Override
    IPlaylist createPlaylist(Context context) {
        return new DefaultContentPlaylist(context, this);
    }

    @Override
    public boolean canSequencePlay() {
        // One item leaves nothing to move on to.
        return false;
    }

    @Override
    int getStartPosition() {
        return 0;
    }

    /**
     * A playlist of one item always starts at it; nothing is recorded.
     */
    @Override
    public void updateStartPosition(int position, long databaseId, String bucketId) {
    }

    @Override
    public boolean isScreenCaptureAllowed(Context context) {
        // Without a URI capture is not allowed; otherwise Utils decides from the URI.
        return mUri != null && Utils.isScreenCaptureAllowed(context, mUri);
    }

    @Override
    boolean isSameParams(PlaylistSeedParams params) {
        // Objects.equals counts two null URIs as equal; the MIME type, title and display name are
        // not compared.
        return params instanceof DefaultContentPlaylistSeedParams
                && Objects.equals(mUri, ((DefaultContentPlaylistSeedParams) params).mUri);
    }
}
