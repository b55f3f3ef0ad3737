/*
 * Builds a VideoMetadata for one content Uri from MediaStore columns, plus the flag and recording
 * settings from a per-project database. call() and getDataSync() do the same work on the calling
 * thread. The returned metadata always carries the content Uri, and the MediaStore query runs only
 * when MediaUtils.isMediaUri accepts it. setVideoMetadata fills fields from the first row of the
 * query, then loadAndSetContentMetadata looks the file up by display name in the project database
 * chosen by relative path and volume. If no row is read, the title falls back to the display name
 * without its extension.
 */
package com.sonyericsson.album.video.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.concurrent.Callable;

/**
 * Handles getting data from mediastore database using the call method.
 */
public class ExternalDataGetCallable implements Callable<VideoMetadata> {

    /**
     * Every column is read by name, not by position, so the order of this array does not matter.
     */
    private static final String[] PROJECTION =
            new String[] {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BOOKMARK,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.VOLUME_NAME,
            MediaStore.Video.Media.RELATIVE_PATH,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
    };

    /**
     * The value String.lastIndexOf returns when the text has no dot.
     */
    private static final int NO_IX = -1;

    private final Context mContext;
    private final Uri mContentUri;
    /**
     * The resolver is fetched once in the constructor and reused by every query.
     */
    private final ContentResolver mResolver;

    /**
     * The constructor for the call-able.
     * @param context The context.
     * @param contentUri The content Uri to fetch metadata for.
     */
    public ExternalDataGetCallable(Context context, Uri contentUri) {
        // Both values are needed by every later step, so they are rejected here instead of failing
        // later.
        if (context == null || contentUri == null) {
            throw new IllegalArgumentException("context, uri, should not be null");
        }
        mContext = context;
        mResolver = context.getContentResolver();
        mContentUri = contentUri;
    }

    /**
     * Implementation of the Callable interface call method.
     * @return Metadata for the media item.
     */
    @Override
    public VideoMetadata call() {
        // The query runs on whatever thread calls this, so when the callable is submitted to an
        // executor the work stays off the caller's thread.
        return getDataSync();
    }

    /**
     * Fetch the data for the specified contentUri.
     *
     */
    public VideoMetadata getDataSync() {
        VideoMetadata metadata = new VideoMetadata();
        // This must come first, because isCameraContent reads the Uri back from the metadata.
        metadata.setContentUri(mContentUri);
        // For any other Uri the result keeps the field defaults, such as duration -1.
        if (MediaUtils.isMediaUri(mContentUri)) {
            setVideoMetadata(mContentUri, metadata);
        }
        return metadata;
    }

    /**
     * Sets the metadata for MediaStore based Uri.
     * @param contentUri The content Uri.
     * @param metadata The metadata to set the data to.
     */
    private void setVideoMetadata(Uri contentUri, VideoMetadata metadata) {
        boolean found = false;

        // This is computed from a separate MediaUtils lookup before the query, but it is stored
        // only if a MediaStore row is found.
        boolean isCameraContent = isCameraContent(metadata);

        // No selection is given, and only the first row returned is read.
        Cursor cursor = mResolver.query(contentUri, PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The getColumnIndexOrThrow calls throw IllegalArgumentException for an absent
                    // column. The handler below catches only SQLiteException, but the finally
                    // block still closes the cursor.
                    int ix = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                    int duration = cursor.getInt(ix);
                    ix = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                    String title = cursor.getString(ix);
                    ix = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                    String mimeType = cursor.getString(ix);
                    // The helper yields 0 instead of throwing when the column is absent.
                    int width = getInt(cursor, MediaStore.Video.Media.WIDTH, 0);
                    int height = getInt(cursor, MediaStore.Video.Media.HEIGHT, 0);
                    ix = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
                    long dateTaken = cursor.getLong(ix);
                    ix = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    long id = cursor.getLong(ix);
                    ix = cursor.getColumnIndex(MediaStore.Video.Media.VOLUME_NAME);
                    String volumeName = cursor.getString(ix);
                    StorageType storageType = StorageUtil.getStorageTypeFromVolumeName(volumeName);
                    ix = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH);
                    String relativePath = cursor.getString(ix);
                    ix = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    String fileName = cursor.getString(ix);
                    // The project name, with the storage type, decides which project database
                    // loadAndSetContentMetadata queries.
                    String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);

                    metadata.setDuration(duration);
                    metadata.setTitle(title);
                    metadata.setMimeType(mimeType);
                    metadata.setWidth(width);
                    // Current and original dimensions start out equal.
                    metadata.setOriginalWidth(width);
                    metadata.setHeight(height);
                    metadata.setOriginalHeight(height);
                    metadata.setDateTaken(dateTaken);
                    metadata.setVolumeName(volumeName);
                    metadata.setRelativePath(relativePath);

                    metadata.setIsCameraContent(isCameraContent);

                    // Content loaded through this path is always marked as not preloaded.
                    metadata.setIsPreloadContent(false);

                    // The Uri is rebuilt from the row id under the external video collection, so
                    // it need not equal mContentUri.
                    if (id > -1) {
                        metadata.setMediaStoreUri(
                                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
                    }

                    // This runs inside the try, so a SQLiteException from the project query is
                    // also logged. In that case found stays false, and the title set above is
                    // overwritten by the file-name fallback.
                    loadAndSetContentMetadata(projectName, storageType, fileName, metadata);
                    found = true;
                }
            } catch (SQLiteException e) {
                Logger.w("Exception occurred while querying media store", e);
            } finally {
                cursor.close();
            }
        }
        // This is reached when the cursor is null or empty, or when a SQLiteException was caught.
        // Fields set before the exception are kept.
        if (!found) {
            String fileNameFromUri = getFileNameFromUri();
            metadata.setTitle(fileNameFromUri);
        }
    }

    /**
     * Returns true when the relative path reported by MediaUtils for the content Uri counts as a
     * DCIM folder according to FileUtils.isDcimFolder. A null Uri gives false.
     */
    private boolean isCameraContent(VideoMetadata metadata) {
        boolean isCameraContent = false;

        Uri contentUri = metadata.getContentUri();

        if (contentUri != null) {
            CinemaMediaItemData cinemaMediaItemData = MediaUtils.getCinemaMediaItems(mContext, contentUri);
            String relativePath = cinemaMediaItemData.getRelativePath();
            isCameraContent = FileUtils.isDcimFolder(mContext, relativePath);
        }

        return isCameraContent;
    }

    /**
     * Returns defaultValue when the cursor is closed or the column is absent, and otherwise
     * whatever Cursor.getInt gives for that column.
     */
    private int getInt(Cursor cursor, String columnName, int defaultValue) {
        int result = defaultValue;
        if (cursor.isClosed()) {
            return result;
        }
        int index = cursor.getColumnIndex(columnName);
        if (index < 0) {
            return result;
        }
        return cursor.getInt(index);
    }

    /**
     * For example, "clip01.mp4" gives "clip01" and "a.tar.gz" gives "a.tar". A null or empty name,
     * or one with no dot, gives null, so the title can end up null.
     */
    private String getFileNameFromUri() {
        String title = MediaUtils.getDisplayNameMediaItem(mContext, mContentUri);

        if (TextUtils.isEmpty(title)) {
            return null;
        }

        int dot = title.lastIndexOf(".");
        if (dot != NO_IX) {
            return title.substring(0, dot);
        }

        return null;
    }

    /**
     * The display name is matched against the DATA column in the project database, and the storage
     * type selects which volume's database is used. Try-with-resources closes the cursor. If there
     * is no row, the flag stays false and the settings item stays null.
     */
    private void loadAndSetContentMetadata(String projectName, StorageType storageType, String fileName, VideoMetadata metadata) {
        try (OptCursor optCursor = new OptCursor(ProjectDatabaseManager.getInstance().query(mContext, projectName, null, MediaStore.Video.Media.DATA + "=?", new String[]{ fileName }, null, storageType))) {
            if (optCursor.moveToFirst()) {
                // Any non-zero stored value counts as flagged.
                boolean flagged = optCursor.getInt("flagged") != 0;

                // The arguments are positional, so swapping two string columns would still compile
                // but would put the settings under the wrong names.
                ContentRecordSettingsItem recordSettingsItem = new ContentRecordSettingsItem(optCursor.getString("resolution"),
                                                                                             optCursor.getString("project_fps"),
                                                                                             optCursor.getString("fps"),
                                                                                             optCursor.getString("look"),
                                                                                             optCursor.getString("lens"),
                                                                                             optCursor.getString("stabilizer"),
                                                                                             optCursor.getString("white_balance"),
                                                                                             optCursor.getString("temperature"),
                                                                                             optCursor.getFloat("ab"),
                                                                                             optCursor.getFloat("gm"),
                                                                                             optCursor.getInt("iso"),
                                                                                             optCursor.getFloat("shutter_angle"),
                                                                                             optCursor.getString("focus"),
                                                                                             optCursor.getString("audio_level"));

                metadata.setCinemaFlagged(flagged);
                metadata.setContentRecordSettingsItem(recordSettingsItem);
            }
        }
    }

}
