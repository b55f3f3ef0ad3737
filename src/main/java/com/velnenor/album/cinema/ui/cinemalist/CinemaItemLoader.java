/*
 * Loads the videos of one storage type into a map keyed by each video's content URI path, and
 * marks as flagged those whose display name appears among the project's flagged records. The query
 * runs through the list repository for the chosen storage. readCursor then builds the entries,
 * reading the flagged set from the project database once per load.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.os.CancellationSignal;

import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CinemaItemLoader extends BaseItemLoader<Map<String, CinemaItem>> {

    private final StorageType mStorageType;
    private final String mProjectName;

    public CinemaItemLoader(Context context, StorageType storageType, String projectName) {
        super(context, MediaUtils.URI_FILES, storageType);
        mStorageType = storageType;
        mProjectName = projectName;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal signal) {
        return CinemaListDataRepository.query(getContext(), new StorageType[]{mStorageType}, signal);
    }

    @Override
    protected Map<String, CinemaItem> readCursor(OptCursor cursor) {
        Map<String, CinemaItem> items = new HashMap<>();
        // Unmounted storage yields an empty map even if the cursor has rows, and the project
        // database is read only when there is at least one row.
        if (StorageUtil.isStorageMounted(getContext(), mStorageType)) {
            if (cursor.getCount() > 0) {
                Set<String> flaggedData = getFlaggedContents();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong("_id");
                    String mimeType = cursor.getString("mime_type");
                    String title = cursor.getString("title");
                    String volumeName = cursor.getString("volume_name");
                    String relativePath = cursor.getString("relative_path");
                    String displayName = cursor.getString("_display_name");
                    long dateTaken = cursor.getLong("datetaken");
                    long dateModified = cursor.getLong("date_modified");
                    int width = cursor.getInt("width");
                    int height = cursor.getInt("height");
                    long duration = cursor.getLong("duration");
                    // The key is the path of the video URI with its id appended, so each row id
                    // gives one entry and a repeated id replaces the earlier one.
                    Uri uri = ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, id);
                    // Flags are matched by display name against the project records' _data values,
                    // so two videos with the same name share the same flag state.
                    boolean flagged = flaggedData.contains(displayName);
                    items.put(uri.getPath(), new CinemaItem(id, uri, volumeName, relativePath, displayName, mimeType, title,
                            dateTaken, dateModified, width, height, duration, flagged, null));
                }
            }
        }
        return items;
    }

    private Set<String> getFlaggedContents() {
        Set<String> data = new HashSet<>();

        // try-with-resources closes the project cursor even if reading fails.
        try(OptCursor cursor = query()) {
            while (cursor.moveToNext()) {
                String displayName = cursor.getString("_data");
                data.add(displayName);
            }
            return data;
        }
    }

    private OptCursor query() {
        // Selects only the rows marked flagged=1 in the named project for this storage type; the
        // other query arguments are left null.
        Cursor cursor = ProjectDatabaseManager.getInstance().query(
                getContext(),
                mProjectName,
                null,
                "flagged=1",
                null,
                null,
                mStorageType);
        return new OptCursor(cursor);
    }
}
