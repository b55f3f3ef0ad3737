package com.sonyericsson.album.video.common;

import android.content.Context;
import android.net.Uri;

import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

/**
 * This class represents common path util class.
 */
public class PathUtils {
    private PathUtils() {
    }

    /**
     * Changes extension of uri from Media DB.
     *
     * @param context The context.
     * @param fileUri The Uri of original path.
     * @param extension The extension to change
     * @return The new file Uri path.
     */
    public static Uri changeUriExtension(Context context, Uri fileUri, String extension) {
        if (fileUri != null && extension != null) {
            CinemaMediaItemData cinemaMediaItemData =
                    MediaUtils.getCinemaMediaItems(context, fileUri);
            String volumeName = cinemaMediaItemData.getVolumeName();
            String relativePath = cinemaMediaItemData.getRelativePath();
            String fileName = cinemaMediaItemData.getDisplayName();

            if (volumeName != null && relativePath != null && fileName != null) {
                // Only the last extension is replaced, so "a.b.mp4" becomes "a.b.srt". A name
                // without a dot yields null.
                int pos = fileName.lastIndexOf(".");
                if (pos == -1) {
                    return null;
                }
                String newFilePath = relativePath + fileName.substring(0, pos) + extension;
                return FileUtils.getDocumentUri(
                        context,
                        StorageUtil.getStorageTypeFromVolumeName(volumeName),
                        newFilePath);
            }
        }
        return null;
    }

    /**
     * Determines whether extra file exists.
     *
     * @param context The context.
     * @param uri The uri of the original file.
     * @param extension The extension of the extra file.
     * @return True if extra file exists.
     */
    public static boolean hasExtraFile(Context context, Uri uri, String extension) {
        // Also false when no Uri could be built.
        Uri extraFileUri = changeUriExtension(context, uri, extension);
        return extraFileUri != null
                && FileUtils.exists(context, extraFileUri);
    }
}
