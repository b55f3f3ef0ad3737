package com.sonyericsson.album.video.common;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the URIs the player is launched with into media database URIs.
 */
public final class UriConverter {

    private UriConverter() {
    }

    /**
     * A Photos URI carries the media database URI of its item as one encoded path segment; that
     * URI is returned. Other URIs are returned as they are.
     *
     * @return the media database URI, the URI itself, or null for a Photos URI without an item.
     */
    public static Uri convertPhotosUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!VideoTypeChecker.isPhotosUri(uri) && !VideoTypeChecker.isOfflinePhotosUri(uri)) {
            return uri;
        }
        for (String segment : uri.getPathSegments()) {
            Uri inner = Uri.parse(segment);
            if (MediaStore.AUTHORITY.equals(inner.getAuthority())) {
                return inner;
            }
        }
        return null;
    }
}
