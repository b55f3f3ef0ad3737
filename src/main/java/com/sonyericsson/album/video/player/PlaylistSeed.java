package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The seed the player service builds its playlist from. It travels in intents and saved state,
 * and is kept by the service while no client is attached.
 */
public class PlaylistSeed implements Parcelable {

    /**
     * The URIs to play, put by the clip library and the camera (ArchiveIntents).
     */
    private static final String EXTRA_PLAY_LIST = "play_list";

    /**
     * The ORDER BY clause that sorts the play list.
     */
    private static final String EXTRA_PLAY_LIST_ORDER = "play_list_order";

    private final PlaylistSeedParams mParams;

    private PlaylistSeed(PlaylistSeedParams params) {
        mParams = params;
    }

    public static final Creator<PlaylistSeed> CREATOR = new Creator<PlaylistSeed>() {
        @Override
        public PlaylistSeed createFromParcel(Parcel source) {
            PlaylistSeedParams params = source.readParcelable(
                    PlaylistSeedParams.class.getClassLoader(), PlaylistSeedParams.class);
            return params != null ? new PlaylistSeed(params) : null;
        }

        @Override
        public PlaylistSeed[] newArray(int size) {
            return new PlaylistSeed[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParams, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the seed of a launching intent: the intent's data URI, within the intent's play list
     * when it has one of several URIs that holds the data URI.
     *
     * @param intent the launching intent.
     * @param extraMetadata the title the intent gives.
     * @return the seed, or null when the intent has no data URI.
     */
    public static PlaylistSeed createFromIntent(Intent intent, IntentExtraMetadata extraMetadata) {
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        ArrayList<Uri> playList = intent.getParcelableArrayListExtra(EXTRA_PLAY_LIST, Uri.class);
        if (playList != null && playList.size() > 1 && playList.contains(uri)) {
            return new PlaylistSeed(new ContentListPlaylistSeedParams(playList,
                    intent.getStringExtra(EXTRA_PLAY_LIST_ORDER), uri));
        }
        return createOneContentPlaylistSeed(uri, intent.getType(),
                extraMetadata != null ? extraMetadata.getTitle() : null, null);
    }

    /**
     * Builds the seed of a playlist of one item.
     */
    public static PlaylistSeed createOneContentPlaylistSeed(Uri uri, String mimeType, String title,
            String displayName) {
        return new PlaylistSeed(new DefaultContentPlaylistSeedParams(uri, mimeType, title,
                displayName));
    }

    public PlaylistSeedParams getParams() {
        return mParams;
    }

    /**
     * Builds a new, unopened playlist of this seed.
     */
    public IPlaylist createPlaylist(Context context) {
        return mParams.createPlaylist(context);
    }

    /**
     * @return true if the other seed builds the same playlist.
     */
    public boolean isSameSeed(PlaylistSeed seed) {
        return seed != null && mParams.isSameParams(seed.mParams);
    }
}
