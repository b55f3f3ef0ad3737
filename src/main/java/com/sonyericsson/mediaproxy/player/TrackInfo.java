package com.sonyericsson.mediaproxy.player;

/**
 * A track of the media: its type (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_*) and language.
 */
public class TrackInfo {

    /** No track information. */
    public static final TrackInfo[] EMPTY_ARRAY = new TrackInfo[0];

    private final int mTrackType;

    private final String mLanguage;

    public TrackInfo(int trackType, String language) {
        mTrackType = trackType;
        mLanguage = language;
    }

    public int getTrackType() {
        return mTrackType;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
