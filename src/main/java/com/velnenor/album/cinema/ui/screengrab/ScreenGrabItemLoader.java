/*
 * Loads a project's screen grab images from the media store and merges in per-item flags and
 * recording settings from the project database. query selects images either by the project's
 * screen grab folder on the chosen volume or, when a URI list is given, by a selection built from
 * those URIs. readCursor first refreshes the two metadata maps through loadContentMetadata. It
 * then builds one item per row, keyed by its content URI path, and looks up the flag and settings
 * by a content key formed from the display name. The metadata maps are instance state rewritten on
 * every read.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;

import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.cinemapro.common.util.CinemaContentFileHelper;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader that loads the screen grab images of a project.
 */
class ScreenGrabItemLoader extends BaseItemLoader<Map<String, ScreenGrabItem>> {

    /**
     * Null means the whole screen grab folder is queried; otherwise only these URIs are.
     */
    private List<Uri> mUriList;
    private final String mProjectName;
    private StorageType mStorageType;
    /**
     * Filled by loadContentMetadata and read by readCursor; both maps are keyed by content key.
     */
    private final Map<String, Boolean> mContentFlags = new HashMap<>();
    private final Map<String, ContentRecordSettingsItem> mContentRecordSettingsItems = new HashMap<>();

    public ScreenGrabItemLoader(Context context, @NonNull String projectName, @Nullable List<Uri> uriList,
            @NonNull StorageType storageType) {
        super(context, MediaUtils.URI_FILES, storageType);
        mUriList = uriList;
        mStorageType = storageType;
        mProjectName = projectName;
    }

    public ScreenGrabItemLoader(Context context, @NonNull String projectName, @NonNull StorageType storageType) {
        this(context, projectName, null, storageType);
    }

    @Override
    protected Cursor query(Context context, CancellationSignal cancellationSignal) {
        final Uri uri = MediaUtils.URI_IMAGES;
        // A null projection requests all columns, covering every column readCursor reads by name.
        String[] projection = null;
        final String selection;
        String[] selectionArgs = null;
        if (mUriList == null) {
            // Matches one volume and one relative path: the volume of this storage type and the
            // project's screen grab folder.
            selection = MediaStore.MediaColumns.VOLUME_NAME
                    + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[] {
                    StorageUtil.getVolume(mStorageType, getContext()),
                    ProjectPathUtils.getScreenGrabsRelativePath(mProjectName)
            };
        } else {
            // selectionArgs stays null on this branch, so this selection string has to carry its
            // values itself.
            selection = CinemaContentFileHelper.createSelectionForContentScheme(mUriList);
        }
        final String sort = null;
        return ContentResolverCompat.query(getContext().getContentResolver(),
                uri, projection, selection, selectionArgs, sort, cancellationSignal);
    }

    @Override
    protected Map<String, ScreenGrabItem> readCursor(OptCursor cursor) {
        Map<String, ScreenGrabItem> map = new HashMap<>();

        // An unmounted storage or an empty result yields an empty map without touching the project
        // database.
        if (StorageUtil.isStorageMounted(getContext(), mStorageType) && cursor.getCount() > 0) {
            // Must run before the loop, since every row looks up its flag and settings in the maps
            // this fills.
            loadContentMetadata();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(MediaStore.MediaColumns._ID);
                String type = cursor.getString(MediaStore.MediaColumns.MIME_TYPE);
                String name = cursor.getString(MediaStore.MediaColumns.TITLE);
                String volumeName = cursor.getString(MediaStore.MediaColumns.VOLUME_NAME);
                String relativePath = cursor.getString(MediaStore.MediaColumns.RELATIVE_PATH);
                // Lookup key for the rows read by loadContentMetadata; a grab gets a flag and
                // settings only if a database _data value equals this string.
                String contentKey = "SCREEN_GRABS/" + cursor.getString(MediaStore.MediaColumns.DISPLAY_NAME);
                long dateTaken = cursor.getLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
                long dateAdded = cursor.getLong(MediaStore.Images.ImageColumns.DATE_ADDED);
                long dateModified = cursor.getLong(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                int width = cursor.getInt(MediaStore.Images.ImageColumns.WIDTH);
                int height = cursor.getInt(MediaStore.Images.ImageColumns.HEIGHT);
                int size = cursor.getInt(MediaStore.Images.ImageColumns.SIZE);
                int orientation = cursor.getInt(MediaStore.Images.ImageColumns.ORIENTATION);
                Uri itemUri = ContentUris.withAppendedId(MediaUtils.URI_IMAGES, id);
                Boolean flagged = mContentFlags.get(contentKey);
                // Grabs with no database row are unflagged.
                if (flagged == null) {
                    flagged = false;
                }
                // MediaStore DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the
                // scaling, e.g. 1500 becomes 1500000.
                if (dateTaken == 0L) {
                    dateTaken = dateModified * 1000;
                }
                // Keyed by the path of the image content URI, which ends in the media id, so each
                // row gets its own entry; settings are null when no database row exists.
                map.put(itemUri.getPath(),
                        new ScreenGrabItem(id, itemUri, volumeName, relativePath, contentKey, type, name, dateTaken,
                                dateAdded, dateModified, width, height, size, orientation, flagged,
                                mContentRecordSettingsItems.get(contentKey)));
            }
        }
        return map;
    }

    private void loadContentMetadata() {
        // Clearing first keeps entries from an earlier read out of this one.
        mContentFlags.clear();
        mContentRecordSettingsItems.clear();
        // try-with-resources closes the database cursor even if reading a row throws.
        try (OptCursor cursor = new OptCursor(
                ProjectDatabaseManager.getInstance().query(getContext(), mProjectName, null, null, null, null,
                        mStorageType))) {
            while (cursor.moveToNext()) {
                String contentKey = cursor.getString("_data");
                // Any nonzero stored value counts as flagged.
                boolean flagged = cursor.getInt("flagged") != 0;
                mContentFlags.put(contentKey, flagged);
                ContentRecordSettingsItem item = new ContentRecordSettingsItem(
                        cursor.getString("resolution"),
                        cursor.getString("project_fps"),
                        cursor.getString("fps"),
                        cursor.getString("look"),
                        cursor.getString("lens"),
                        cursor.getString("stabilizer"),
                        cursor.getString("white_balance"),
                        cursor.getString("temperature"),
                        cursor.getFloat("ab"),
                        cursor.getFloat("gm"),
                        cursor.getInt("iso"),
                        cursor.getFloat("shutter_angle"),
                        cursor.getString("focus"),
                        cursor.getString("audio_level"));
                // A later row with the same content key replaces the earlier flag and settings.
                mContentRecordSettingsItems.put(contentKey, item);
            }
        }
    }
}
