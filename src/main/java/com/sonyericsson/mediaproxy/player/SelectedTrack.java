package com.sonyericsson.mediaproxy.player;

/**
 * A track chosen for playback by its index in {@link IPlayer#getTrackInfo()}.
 */
public class SelectedTrack {

    /** Index of a track that is not chosen. */
    public static final int INDEX_UNSELECTED = -1;

    /** The result of a prepare that selects no track, for video and audio. */
    public static final SelectedTrack[] UNSELECTED = new SelectedTrack[] {
            new SelectedTrack(INDEX_UNSELECTED), new SelectedTrack(INDEX_UNSELECTED)
    };

    private final int mIndex;

    public SelectedTrack(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
