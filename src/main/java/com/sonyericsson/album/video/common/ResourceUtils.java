/*
 * Looks up a colour resource through the context's theme, so colours that refer to theme
 * attributes resolve.
 */
package com.sonyericsson.album.video.common;

import android.content.Context;

/**
 * Reads resources in the context's theme.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId, context.getTheme());
    }
}
