package com.sonyericsson.album.video.common;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells kinds of content and launches apart.
 */
public final class VideoTypeChecker {

    /** Authority of the Photos app's content URIs. */
    private static final String PHOTOS_AUTHORITY = "com.google.android.apps.photos.contentprovider";

    /** Authority of the Photos app's content URIs for items kept offline. */
    private static final String OFFLINE_PHOTOS_AUTHORITY = "com.google.android.apps.photos.content";

    /**
     * Video types the platform's decoders do not play.
     */
    private static final List<String> UNSUPPORTED_MIME_TYPES = Arrays.asList(
            "video/x-ms-wmv",
            "video/x-ms-asf",
            "video/x-flv",
            "video/x-msvideo",
            "video/avi",
            "video/vnd.rn-realvideo");

    private VideoTypeChecker() {
    }

    public static boolean isPhotosUri(Uri uri) {
        return uri != null && PHOTOS_AUTHORITY.equals(uri.getAuthority());
    }

    public static boolean isOfflinePhotosUri(Uri uri) {
        return uri != null && OFFLINE_PHOTOS_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * @return true if the URI is not one of the media database.
     */
    public static boolean isNotMediaStoreContent(Uri uri) {
        return uri == null || !MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * @return true if the type is a video type the player cannot play.
     */
    public static boolean isUnsupportedFormat(String mimeType) {
        return mimeType != null
                && UNSUPPORTED_MIME_TYPES.contains(mimeType.toLowerCase(Locale.ROOT));
    }

    /**
     * @return true if the player was launched by the Meizu gallery, as PlayerActivity records.
     */
    public static boolean isLaunchedFromMeizu(Intent intent) {
        return intent != null && intent.getBooleanExtra("launched_from_meizu", false);
    }
}
