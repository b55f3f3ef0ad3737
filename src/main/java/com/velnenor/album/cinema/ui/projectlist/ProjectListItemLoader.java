/*
 * Loads the project list for one storage type as a map from project key to ProjectListItem, built
 * from the cursor that ProjectListDataRepository returns. query supplies the cursor, and
 * readCursor turns each of its rows into an item. When the storage is not mounted, readCursor
 * returns an empty map without reading the cursor.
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

class ProjectListItemLoader extends BaseItemLoader<Map<String, ProjectListItem>> {
    private StorageType mStorageType;

    public ProjectListItemLoader(Context context, StorageType storageType) {
        super(context, MediaUtils.URI_FILES, storageType);
        mStorageType = storageType;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal cancellationSignal) {
        return ProjectListDataRepository.query(getContext(), mStorageType, false, cancellationSignal);
    }

    @Override
    protected Map<String, ProjectListItem> readCursor(OptCursor c) {
        Map<String, ProjectListItem> items = new HashMap<>();
        // An unmounted storage yields an empty map, so the list shows no projects rather than old
        // rows.
        if (!StorageUtil.isStorageMounted(getContext(), mStorageType)) {
            return items;
        }
        while (c.moveToNext()) {
            long latestDataId = c.getLong("latest_data_id");
            String projectDirectoryName =
                    c.getString("project_bucket_name");
            String projectDisplayName = c.getString(
                    "project_bucket_display_name");
            String projectVolumeName =
                    c.getString("project_volume_name");
            String latestDataType =
                    c.getString("latest_data_mime_type");
            int latestDataOrientation =
                    c.getInt("latest_data_orientation");
            long latestDataTimestamp =
                    c.getLong("latest_data_date_taken");
            // When the date taken is missing or not positive, the modification date is used
            // instead, multiplied by 1000 to match the date-taken units: a stored 5 becomes 5000.
            if (latestDataTimestamp <= 0) {
                latestDataTimestamp =
                        c.getLong("latest_data_date_modified")
                                * 1000;
            }
            int numberOfClips = c.getInt("number_of_clips");
            int numberOfScreenGrabs =
                    c.getInt("number_of_screen_grabs");

            ProjectListItem pi = new ProjectListItem(
                    latestDataId, projectDirectoryName, projectDisplayName, projectVolumeName, latestDataType,
                    latestDataOrientation, latestDataTimestamp, numberOfClips, numberOfScreenGrabs);
            // Rows with the same volume-and-directory key overwrite earlier ones, so each key
            // keeps only the last row read.
            items.put(CinemaProject.getProjectKey(projectVolumeName, projectDirectoryName), pi);
        }

        return items;
    }
}
