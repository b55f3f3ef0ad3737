package com.sonyericsson.album.video.player;

import android.content.Context;
import android.os.Parcelable;

/**
 * What a {@link PlaylistSeed} is made of: enough to build its {@link IPlaylist} again, in this
 * process or after a trip through a Parcel, and the position to start from.
 */
public abstract class PlaylistSeedParams implements Parcelable {

    /**
     * Builds a new, unopened playlist of these params.
     */
    abstract IPlaylist createPlaylist(Context context);

    /**
     * @return true if the playlist can move on to other items.
     */
    public abstract boolean canSequencePlay();

    /**
     * @return the position to open the playlist at, or -1 to open it at the item it was made for.
     */
    abstract int getStartPosition();

    /**
     * Records the item being played, so that a playlist built again starts from it.
     *
     * @param position position of the item in the playlist.
     * @param databaseId media database id of the item.
     * @param bucketId name that identifies the item's file, or null.
     */
    public abstract void updateStartPosition(int position, long databaseId, String bucketId);

    /**
     * @return true if the items may be captured from the screen.
     */
    public abstract boolean isScreenCaptureAllowed(Context context);

    /**
     * @return true if both params build the same playlist, whatever their start positions.
     */
    abstract boolean isSameParams(PlaylistSeedParams params);

    @Override
    public int describeContents() {
        return 0;
    }
}
