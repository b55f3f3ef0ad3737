package com.sonyericsson.album.video.player;

import android.content.Intent;
import android.net.Uri;

/**
 * What the launching intent tells of the item besides the item itself.
 */
class IntentExtraMetadata {

    private final String mTitle;

    private final Uri mUri;

    /**
     * The title is read from Intent.EXTRA_TITLE, or else from the older "title" extra.
     */
    IntentExtraMetadata(Intent intent) {
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = intent.getStringExtra("title");
        }
        mTitle = title;
        mUri = intent.getData();
    }

    String getTitle() {
        return mTitle;
    }

    /**
     * @return the data URI the player was launched with.
     */
    Uri getUri() {
        return mUri;
    }
}
