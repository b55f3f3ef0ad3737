/*
 * Reads the project list query into a map of picker items keyed by project and adds a new-project
 * entry. The cursor comes from the project list repository for this loader's storage type.
 * readCursor turns each row into an item only while that storage is mounted and access is granted;
 * otherwise it returns an empty map with no new-project entry either.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Context;
import android.database.Cursor;

import androidx.core.os.CancellationSignal;

import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Loader class for project picker items.
 */
class ProjectPickerItemLoader extends BaseItemLoader<Map<String, ProjectPickerItem>> {

    private StorageType mStorageType;

    public ProjectPickerItemLoader(Context context, StorageType storageType) {
        super(context, MediaUtils.URI_FILES, storageType);
        mStorageType = storageType;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal cancellationSignal) {
        return ProjectListDataRepository.query(getContext(), mStorageType, false,
                cancellationSignal);
    }

    @Override
    protected Map<String, ProjectPickerItem> readCursor(OptCursor cursor) {
        Map<String, ProjectPickerItem> map = new HashMap<>();

        if (StorageUtil.isStorageMounted(getContext(), mStorageType) &&
                StorageUtil.isStorageAccessGranted(getContext(), mStorageType)) {

            // Added before the rows; its Long.MAX_VALUE timestamp makes it sort first in the
            // adapter.
            map.put("", createNewProjectPickerItem());

            while (cursor.moveToNext()) {
                String projectDirectoryName = cursor.getString("project_bucket_name");
                String projectDirectoryDisplayName = cursor.getString("project_bucket_display_name");
                String projectVolumeName = cursor.getString("project_volume_name");
                String latestDataType = cursor.getString("latest_data_mime_type");
                long latestDataTimestamp = cursor.getLong("latest_data_date_taken");

                // A missing or non-positive taken date falls back to the modified date scaled by
                // 1000, e.g. 5 becomes 5000.
                if (latestDataTimestamp <= 0L) {
                    latestDataTimestamp = cursor.getLong("latest_data_date_modified") * 1000;
                }

                long latestDataId = cursor.getLong("latest_data_id");
                int numberOfClips = cursor.getInt("number_of_clips");
                int numberOfScreenGrabs = cursor.getInt("number_of_screen_grabs");

                // Rows that map to the same volume and directory key overwrite one another, and
                // the later row wins.
                String key = CinemaProject.getProjectKey(projectVolumeName, projectDirectoryName);
                map.put(key, new ProjectPickerItem(
                        latestDataId,
                        projectDirectoryName,
                        projectDirectoryDisplayName,
                        projectVolumeName,
                        latestDataType,
                        latestDataTimestamp,
                        numberOfClips,
                        numberOfScreenGrabs,
                        false
                ));
            }
        }
        return map;
    }

    private ProjectPickerItem createNewProjectPickerItem() {
        // Zero id, empty strings and zero counts fill the unused fields, and the final true marks
        // it as the new-project entry.
        return new ProjectPickerItem(0, "", "", "", "", Long.MAX_VALUE, 0, 0, true);
    }
}
