package com.sonyericsson.album.video.player.controller;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.video.common.FileDecoder;
import com.sonyericsson.album.video.common.Logger;
import com.velnenor.cinemapro.common.util.FileUtils;

import java.io.File;

/**
 * This class provides SRT subtitle files decoded to UTF-8,
 * caching them in the external cache directory.
 */
public final class SrtCacheManager {

    /**
     * Decoded files live under this subdirectory of the external cache directory. Clearing it in
     * getSrtPath removes every earlier decoded subtitle.
     */
    private static final String DECODED_SUBTITLE_CACHE_DIR = "subtitle";

    private SrtCacheManager() {

    }

    /**
     * Provide the path for decoded subtitle.
     * If the requested subtitle has not beed cached, decode and cache it.
     *
     * @param context The context.
     * @param srtSource The srt source.
     * @return The absolute path for requested subtitle.
     */
    public static String getSrtPath(Context context, Uri srtSource) {
        // Both arguments are required. Null fails fast here instead of surfacing later as a
        // NullPointerException.
        if (context == null || srtSource == null) {
            throw new IllegalArgumentException("Args cannnot be null");
        }

        String result = null;
        File srtFile = getCachedFile(context, srtSource);
        // Null means there is no external cache directory or no display name. The caller gets null
        // and nothing is decoded.
        if (srtFile == null) {
            return null;
        }
        // The cache is keyed by source Uri and display name, as FileDecoder names the file. An
        // existing file for that key is returned as is, without decoding again.
        if (srtFile.exists()) {
            result = srtFile.getAbsolutePath();
        } else {
            // Remove all of caches
            delete(srtFile.getParentFile());

            // Decode and cache
            result = FileDecoder.decodeToUTF8(context, srtSource, DECODED_SUBTITLE_CACHE_DIR);
        }
        return result;
    }

    private static File getCachedFile(Context context, Uri srtSource) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }

        String displayName = FileUtils.getName(context, srtSource);
        if (displayName == null) {
            return null;
        }

        File subtitleDir = new File(cacheDir, DECODED_SUBTITLE_CACHE_DIR);
        return new File(subtitleDir, Integer.toHexString(srtSource.hashCode()) + "_" + displayName);
    }

    private static void delete(File target) {
        // Missing or null targets are ignored, so clearing an empty cache does nothing.
        if (target == null || target.exists() == false) {
            return;
        }

        // Only regular files are removed. Directories, including the target, are left in place.
        if (target.isFile()) {
            // Delete file
            if (target.delete() == false) {
                Logger.w("Cannot delete file: " + target.getAbsolutePath());
            }
        } else if (target.isDirectory()) {
            // Go through child
            File[] files = target.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
            }
        }
    }
}
