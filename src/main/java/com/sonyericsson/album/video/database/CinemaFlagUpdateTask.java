/*
 * Copies the cinema flag held in a VideoMetadata into the project data store. run() looks the item
 * up again by its content Uri to get volume name, relative path and display name, then derives
 * storage type and project name from them. It writes the flag keyed by project and display name,
 * and it reads the flag only when it runs, so the flag must be set on the metadata before then.
 */
package com.sonyericsson.album.video.database;

import android.content.Context;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

public class CinemaFlagUpdateTask implements Runnable {
    private final Context mContext;
    private final VideoMetadata mVideoMetadata;

    public CinemaFlagUpdateTask(Context context, VideoMetadata metadata) {
        // The application context is kept instead of the caller's, so a pending task does not hold
        // an activity alive.
        mContext = context.getApplicationContext();
        mVideoMetadata = metadata;
    }

    @Override
    public void run() {
        // A null metadata makes the task a no-op.
        if (mVideoMetadata == null) {
            return;
        }

        CinemaMediaItemData cinemaMediaItemData = MediaUtils.getCinemaMediaItems(mContext, mVideoMetadata.getContentUri());

        String volumeName = cinemaMediaItemData.getVolumeName();
        String relativePath = cinemaMediaItemData.getRelativePath();
        String displayName = cinemaMediaItemData.getDisplayName();

        // Without all three values the store entry cannot be addressed, so nothing is written.
        if (volumeName == null || relativePath == null || displayName == null) {
            return;
        }

        StorageType storageType = StorageUtil.getStorageTypeFromVolumeName(volumeName);
        String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);

        // This reads the value at run time, not at construction, so a change made in between is
        // what gets stored.
        boolean flagged = mVideoMetadata.getCinemaFlagged();

        ProjectDataStore.ContentMetadata.setFlagged(mContext, projectName, displayName, flagged, storageType);
    }
}
