package com.sonyericsson.album.video.common;

import android.content.Context;
import android.net.Uri;

/**
 * Tells protected (OMA DRM) content apart.
 */
public final class DrmChecker {

    private static final String DRM_MIME_TYPE_PREFIX = "application/vnd.oma.drm";

    private DrmChecker() {
    }

    /**
     * @return true if the content's type is an OMA DRM one.
     */
    public static boolean isDrmContent(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        return mimeType != null && mimeType.startsWith(DRM_MIME_TYPE_PREFIX);
    }
}
