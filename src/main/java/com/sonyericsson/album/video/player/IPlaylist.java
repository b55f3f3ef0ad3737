package com.sonyericsson.album.video.player;

import android.net.Uri;

/**
 * The items the player plays, one at a time, from a current position. It must be opened before
 * the position and the current item can be read.
 */
public interface IPlaylist {

    /**
     * Resolves the items. Throws IllegalStateException when already opened.
     */
    void open();

    void close();

    boolean isOpened();

    /**
     * @return the content URI of the current item, or null when it is not a media item.
     */
    Uri getContentUri();

    int getCount();

    int getPosition();

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    void setPosition(int position);

    /**
     * Moves to the next item.
     * @return false when the current item is the last one; the position is then kept.
     */
    boolean next();

    /**
     * Moves to the previous item.
     * @return false when the current item is the first one; the position is then kept.
     */
    boolean prev();

    /**
     * @return the title the caller gave for the current item, or null.
     */
    String getTitle();

    String getMimeType();

    String getDisplayName();

    /**
     * @return the duration of the current item in milliseconds, or -1 when not known.
     */
    long getDuration();

    /**
     * @return a seed that plays only the current item.
     */
    PlaylistSeed getOneContentPlaylistSeed();
}
