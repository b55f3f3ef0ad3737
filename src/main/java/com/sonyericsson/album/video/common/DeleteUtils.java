/*
 * Deletes a Cinema media item's file, then its row in the project metadata store, and notifies a
 * listener only when both steps succeed. The item's volume, relative path and display name are
 * read once and drive both deletions.
 */
package com.sonyericsson.album.video.common;

import android.content.Context;
import android.net.Uri;

import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

public class DeleteUtils {
    public interface OnDeletedListener {
        void onDeleted(Context context, Uri uri);
    }

    /**
     * Returns true as soon as the file is deleted, even if no metadata row was removed; the
     * listener may be null.
     */
    public static boolean deleteItem(Context context, OnDeletedListener listener, Uri uri) {
        // Read before the file goes: deleting the file also removes its MediaStore entry.
        final CinemaMediaItemData data = MediaUtils.getCinemaMediaItems(context, uri);
        if (deleteItemInternal(context, data)) {
            if (deleteFromCinemaProjectData(context, data) && listener != null) {
                listener.onDeleted(context, uri);
            }
            return true;
        }
        return false;
    }

    private static boolean deleteItemInternal(Context context, CinemaMediaItemData data) {
        return delete(context, data);
    }

    private static boolean delete(final Context context, final CinemaMediaItemData data) {
        // No separator is inserted, so "Movies/P1/" + "a.mp4" gives "Movies/P1/a.mp4"; the
        // relative path must already end with one.
        final String path = data.getRelativePath() + data.getDisplayName();
        StorageType storageType = StorageUtil.getStorageTypeFromVolumeName(data.getVolumeName());
        return FileUtils.delete(context, storageType, path);
    }

    private static boolean deleteFromCinemaProjectData(Context context,
            CinemaMediaItemData data) {
        boolean result = false;
        String volumeName = data.getVolumeName();
        String relativePath = data.getRelativePath();
        String displayName = data.getDisplayName();

        // Any missing field skips the store and yields false, so the listener is not called.
        if (volumeName != null && relativePath != null && displayName != null) {
            StorageType storageType = StorageUtil.getStorageTypeFromVolumeName(volumeName);
            String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);
            int count = ProjectDataStore.ContentMetadata.delete(context, projectName,
                    displayName, storageType);
            // Zero deleted rows also yields false.
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }
}
