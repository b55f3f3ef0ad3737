/*
 * Builds the clip map for one project. It queries the media store for videos whose relative path
 * and volume match the project, and reads per-clip flags and recording settings from the project
 * database. Each row is combined with any capture rate already in the memory cache into a ClipItem
 * keyed by the content URI's path. readCursor calls loadContentMetadata before walking the cursor,
 * because that call fills the two lookup maps the loop reads.
 */
package com.velnenor.album.cinema.ui.project;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;

import com.velnenor.album.cinema.ui.common.BaseItemLoader;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Loader that reads the {@link ClipItem}s of a project.
 */
class ClipItemLoader extends BaseItemLoader<Map<String, ClipItem>> {

    /**
     * Two placeholders, relative path first and volume second, matching the order of selectionArgs
     * in query.
     */
    private static final String SELECTION = Video.Media.RELATIVE_PATH + "=? AND " + Video.Media.VOLUME_NAME + "=?";
    private final StorageType mStorageType;
    private final String mProjectName;
    /**
     * Flag and settings lookups keyed by the project database's "_data" value; both are refilled
     * on every read.
     */
    private final Map<String, Boolean> mContentFlags = new HashMap<>();
    private final Map<String, ContentRecordSettingsItem> mContentRecordSettingsItems = new HashMap<>();
    private final MemoryCacheManager mCacheManager;

    /**
     * Creates a new instance with the passed context and the project's name.
     *
     * @param context      The context.
     * @param cacheManager The cache holding the capture rates.
     * @param storageType  The storage the project is on.
     * @param projectName  The project's name.
     */
    ClipItemLoader(Context context, MemoryCacheManager cacheManager, StorageType storageType, String projectName) {
        super(context, MediaUtils.URI_FILES, storageType);
        mCacheManager = cacheManager;
        mStorageType = storageType;
        mProjectName = projectName;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal mCancellationSignal) {
        String[] selectionArgs = new String[]{
                ProjectPathUtils.getProjectRelativePath(mProjectName),
                StorageUtil.getVolume(mStorageType, getContext())
        };
        return ContentResolverCompat.query(getContext().getContentResolver(), MediaUtils.URI_VIDEOS,
                null, SELECTION, selectionArgs, null, mCancellationSignal);
    }

    /**
     * Returns an empty map when the storage is not mounted or the cursor has no rows, without
     * querying the project database.
     */
    @Override
    protected Map<String, ClipItem> readCursor(OptCursor c) {
        Map<String, ClipItem> map = new HashMap<>();
        if (!StorageUtil.isStorageMounted(getContext(), mStorageType) || c.getCount() <= 0) {
            return map;
        }

        loadContentMetadata();
        while (c.moveToNext()) {
            long id = c.getLong(Video.Media._ID);
            String mimeType = c.getString(Video.Media.MIME_TYPE);
            String title = c.getString(Video.Media.TITLE);
            String volumeName = c.getString(Video.Media.VOLUME_NAME);
            String relativePath = c.getString(Video.Media.RELATIVE_PATH);
            String displayName = c.getString(Video.Media.DISPLAY_NAME);
            long dateTaken = c.getLong(Video.Media.DATE_TAKEN);
            long dateModified = c.getLong(Video.Media.DATE_MODIFIED);
            int width = c.getInt(Video.Media.WIDTH);
            int height = c.getInt(Video.Media.HEIGHT);
            long duration = c.getLong(Video.Media.DURATION);
            Uri uri = ContentUris.withAppendedId(MediaUtils.URI_VIDEOS, id);
            // Clips without a database entry count as not flagged.
            Boolean flag = mContentFlags.get(displayName);
            if (flag == null) {
                flag = false;
            }
            // A capture rate not yet cached becomes an empty string; the adapter treats that as a
            // cue to load it and meanwhile falls back to the project frame rate.
            ClipItemCaptureRate captureRate = (ClipItemCaptureRate) mCacheManager.get(id + "_" + uri.getPath());
            String captureRateText = (captureRate != null) ? captureRate.captureRate : "";
            ContentRecordSettingsItem contentRecordSettingsItem = mContentRecordSettingsItems.get(displayName);
            map.put(uri.getPath(), new ClipItem(id, uri, volumeName, relativePath, displayName, mimeType, title, dateTaken, dateModified, width, height, duration, flag, captureRateText, contentRecordSettingsItem));
        }

        return map;
    }

    /**
     * Clears both maps first so entries from an earlier load cannot survive; try-with-resources
     * closes the database cursor even if a read throws.
     */
    private void loadContentMetadata() {
        mContentFlags.clear();
        mContentRecordSettingsItems.clear();
        try (OptCursor profileCursor = new OptCursor(ProjectDatabaseManager.getInstance().query(getContext(),
                mProjectName, null, null, null, null, mStorageType))) {
            while (profileCursor.moveToNext()) {
                boolean isFlagged;
                String path = profileCursor.getString("_data");
                // Any non-zero stored value counts as flagged.
                isFlagged = profileCursor.getInt("flagged") != 0;
                mContentFlags.put(path, isFlagged);

                ContentRecordSettingsItem contentRecordSettingsItem = new ContentRecordSettingsItem(
                        profileCursor.getString("resolution"),
                        profileCursor.getString("project_fps"),
                        profileCursor.getString("fps"),
                        profileCursor.getString("look"),
                        profileCursor.getString("lens"),
                        profileCursor.getString("stabilizer"),
                        profileCursor.getString("white_balance"),
                        profileCursor.getString("temperature"),
                        profileCursor.getFloat("ab"),
                        profileCursor.getFloat("gm"),
                        profileCursor.getInt("iso"),
                        profileCursor.getFloat("shutter_angle"),
                        profileCursor.getString("focus"),
                        profileCursor.getString("audio_level"));

                mContentRecordSettingsItems.put(path, contentRecordSettingsItem);
            }
        }
    }
}
