package com.velnenor.cinemapro.common.util.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.parameter.ProjectFps;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Helper for MediaStore.
 */
public class MediaUtils {

    private static final String EXTERNAL = "external";
    public static final String MIMETYPE_VIDEO = "video/";
    /**
     * Exact match on volume, relative path and display name. getMediaItemContentUri fills the
     * placeholders in that order.
     */
    private static final String SELECTION =
            "(" + MediaStore.MediaColumns.VOLUME_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?)";

    /**
     * The same -1 that ContentUris.parseId returns when the URI path has no segments.
     */
    public static final long INVALID_ID = -1;

    /**
     * "external" is the aggregate volume spanning every shared storage volume. These URIs
     * therefore see items on internal storage and on an SD card alike.
     */
    public static final Uri URI_IMAGES =
            MediaStore.Images.Media.getContentUri(EXTERNAL);

    public static final Uri URI_VIDEOS =
            MediaStore.Video.Media.getContentUri(EXTERNAL);

    public static final Uri URI_FILES =
            MediaStore.Files.getContentUri(EXTERNAL);

    /**
     * Checks if a {@link Uri} has a scheme content:// and authority of the MediaStore.
     *
     * @param uri The content {@link Uri} to check.
     * @return {@code true} if the content {@link Uri} is valid, otherwise {@code false}.
     */
    public static boolean isMediaUri(Uri uri) {
        return uri != null
                && Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)
                && Objects.equals(uri.getAuthority(), MediaStore.AUTHORITY);
    }

    /**
     * Checks if a {@link Uri} has a scheme content:// and authority of the MediaStore with an ID.
     *
     * @param uri The content {@link Uri} to check.
     * @return {@code true} if the content {@link Uri} is valid and has an ID, otherwise
     * {@code false}.
     */
    public static boolean isMediaItemUri(Uri uri) {
        try {
            // A collection URI such as .../external/files ends in a non-numeric segment, so
            // parseId throws and the result is false.
            return isMediaUri(uri) && ContentUris.parseId(uri) != INVALID_ID;
        } catch (NumberFormatException e) {
            // Invalid ID
        }
        return false;
    }

    /**
     * Gets the content {@link Uri} of a MediaItem.
     *
     * @param context      to get the {@link ContentResolver}
     * @param storageType  location on SD card or internal storage
     * @param relativePath to get the specific MediaItem
     * @param displayName  to filter the selections
     * @return the content {@link Uri} of the MediaItem, or {@code null} if it was not found
     */
    public static Uri getMediaItemContentUri(
            Context context, StorageType storageType, String relativePath, String displayName) {
        // When StorageUtil gives no volume for this storage type, nothing is queried.
        String volume = StorageUtil.getVolume(storageType, context);
        if (volume == null) {
            return null;
        }
        // The order must match the placeholders in SELECTION: volume, relative path, display name.
        String[] selectionArgs = {volume, relativePath, displayName};

        try (OptCursor cursor = new OptCursor(
                context.getContentResolver().query(
                        URI_FILES,
                        new String[]{MediaStore.MediaColumns._ID},
                        SELECTION,
                        selectionArgs,
                        null))) {
            // If several rows match, only the first is used. No sort order is given, so which row
            // that is stays unspecified.
            if (cursor.moveToFirst()) {
                // The ID is appended to URI_FILES whatever volume was searched.
                long id = cursor.getLong(MediaStore.MediaColumns._ID);
                return ContentUris.withAppendedId(URI_FILES, id);
            }
        }
        return null;
    }

    /**
     * Retrieves the size of a media item.
     *
     * @param context used to check the permission
     * @param uri     uri of the media item
     * @return the size of the file in bytes or 0 if it could not be read
     */
    public static long getSizeMediaItem(Context context, Uri uri) {
        // 0 is returned both for an unreadable item and for an empty file, so callers cannot tell
        // the two apart.
        long filesize = 0;

        if (isMediaItemUri(uri)
                && PermissionUtils.hasStoragePermission(context)) {
            try (OptCursor cursor = new OptCursor(context, uri)) {
                // Exactly one row is required; zero or several rows leave the default.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    filesize = cursor.getLong(MediaStore.MediaColumns.SIZE);
                }
            }
        }
        return filesize;
    }

    /**
     * Retrieves the display name of a media item.
     *
     * @param context used to check the permission
     * @param uri     uri of the media item
     * @return the display name or {@code null} if it could not be read
     */
    public static String getDisplayNameMediaItem(Context context, Uri uri) {
        String displayName = null;

        if (isMediaItemUri(uri)
                && PermissionUtils.hasStoragePermission(context)) {
            try (OptCursor cursor = new OptCursor(context, uri)) {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    displayName
                            = cursor.getString(MediaStore.MediaColumns.DISPLAY_NAME);
                }
            }
        }

        return displayName;
    }

    /**
     * Retrieves the volume name, relative path and display name of a media item.
     *
     * @param context used to check the permission
     * @param uri     uri of the media item
     * @return {@link CinemaMediaItemData} the volume name, relative path and display
     * name of a media item
     */
    public static CinemaMediaItemData getCinemaMediaItems(Context context, Uri uri) {
        // Never null. Its fields stay null when the URI is not an item, permission is missing, or
        // the row count is not exactly one.
        CinemaMediaItemData result = new CinemaMediaItemData();

        if (isMediaItemUri(uri)
                && PermissionUtils.hasStoragePermission(context)) {
            try (OptCursor cursor = new OptCursor(context, uri)) {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    result.setVolumeName(
                            cursor.getString(MediaStore.MediaColumns.VOLUME_NAME));
                    result.setRelativePath(
                            cursor.getString(MediaStore.MediaColumns.RELATIVE_PATH));
                    result.setDisplayName(
                            cursor.getString(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            }
        }
        return result;
    }

    /**
     * Get content Uri for the provided media type.
     *
     * @param mediaType the media type
     * @return the content Uri for the corresponding media type
     */
    public static Uri getMediaUri(int mediaType) {
        // Any other type, such as audio, falls back to the generic Files collection.
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return MediaStore.Video.Media.getContentUri(EXTERNAL);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return MediaStore.Images.Media.getContentUri(EXTERNAL);
            default:
                return MediaStore.Files.getContentUri(EXTERNAL);
        }
    }

    /**
     * Deletes a video media file.
     *
     * @param context    used to get the {@link ContentResolver}
     * @param location   internal or external storage
     * @param outputPath of the video
     */
    public static void deleteVideoFile(Context context, StorageType location, String outputPath) {
        // outputPath must contain Environment.DIRECTORY_DCIM. Otherwise indexOf gives -1 and
        // substring throws.
        String volume = StorageUtil.getVolume(location, context);
        if (volume == null) {
            CamLog.e("Unable to delete file.");
            return;
        }

        // Determine what in outputPath corresponds to the RELATIVE_PATH and _DISPLAY_NAME
        String relativePath = outputPath.substring(
                outputPath.indexOf(Environment.DIRECTORY_DCIM),
                outputPath.lastIndexOf(File.separator) + 1);
        String displayName = outputPath.substring(outputPath.lastIndexOf(File.separator) + 1);

        // For .../DCIM/Cinema/clip.mp4 these are "DCIM/Cinema/" and "clip.mp4". The trailing
        // separator is kept because RELATIVE_PATH is stored that way.
        String[] whereCond = new String[2];
        whereCond[0] = relativePath;
        whereCond[1] = displayName;

        ContentResolver resolver = context.getContentResolver();
        Uri volumeUri = MediaStore.Video.Media.getContentUri(volume);
        // Pending items are included so that unfinished recordings can be deleted too
        Bundle queryArgs = new Bundle();
        // Exact, case-sensitive match on relative path and display name.
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                "relative_path = ? "
                        + " AND "
                        + "_display_name = ? ");
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, whereCond);
        queryArgs.putInt(MediaStore.QUERY_ARG_MATCH_PENDING,
                MediaStore.MATCH_INCLUDE);
        int res = resolver.delete(volumeUri, queryArgs);
        // Exactly one deleted row counts as success. Zero or several are only logged, and the
        // caller is not told.
        if (res != 1) {
            CamLog.e("Unable to delete file.");
        } else {
            CamLog.d("outputFile delete success");
        }
    }

    /**
     * Deletes the media file at the indicated {@link Uri}.
     *
     * @param context  The context used for retrieving the ContentResolver
     * @param fileUri  The {@link Uri} for the media file to be deleted
     */
    public static void deleteVideoFile(Context context, Uri fileUri) {
        ContentResolver resolver = context.getContentResolver();
        Bundle queryArgs = new Bundle();
        // Without this, an item still marked IS_PENDING would not be matched and so would not be
        // deleted.
        queryArgs.putInt(MediaStore.QUERY_ARG_MATCH_PENDING,
                MediaStore.MATCH_INCLUDE);
        int res = resolver.delete(fileUri, queryArgs);
        if (res != 1) {
            CamLog.e("Unable to delete file.");
        } else {
            CamLog.d("outputFile delete success");
        }
    }

    /**
     * Inserts the output file as a video media file.
     *
     * @param context              The context used for retrieving the ContentResolver
     * @param location             The location of the file
     * @param outputRelativePath   The relative path of the output file (used in ContentValues)
     * @param outputDisplayName    The display name of the output file (used in ContentValues).
     * @return                     The content {@link Uri} of the inserted video media file
     */
    public static Uri insertVideoMedia(Context context, StorageType location,
            String outputRelativePath, String outputDisplayName) {
        // Returns null when no volume exists for this storage type; ContentResolver.insert may
        // also return null.
        String volume = StorageUtil.getVolume(location, context);
        if (volume == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                outputDisplayName);
        // The MIME type is fixed to video/mp4 whatever extension the display name has.
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE,
                "video/mp4");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                outputRelativePath);
        // Inserted as pending so other apps do not see the file while it is being written.
        // releasePending must be called afterwards to publish it.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return resolver.insert(
                MediaStore.Video.Media.getContentUri(volume),
                contentValues
        );
    }

    /**
     * Sets IS_PENDING to 0 after offloading data to MediaStore to make the final file visible to
     * the user or other apps.
     *
     * @param context used to get the {@link ContentResolver}
     * @param uri     content uri of the file
     */
    public static void releasePending(Context context, Uri uri) {
        // A null URI is ignored and update failures are logged, not thrown, so the caller cannot
        // tell whether the item was published.
        if (uri != null) {
            ContentValues pending = new ContentValues();
            pending.put(MediaStore.Video.Media.IS_PENDING, 0);
            try {
                context.getContentResolver().update(uri, pending, null, null);
            } catch (IllegalStateException e) {
                CamLog.e("Release pending failed. ", e);
            } catch (IllegalArgumentException e) {
                CamLog.e("Release pending failed. ", e);
            }
        }
    }

    /**
     * Gets the absolute path, which is readable using FileInputStream for example.
     *
     * @param context to resolve the path of the volume
     * @param uri of the file
     * @return the absolute path (path includes the file name) of the content:// Uri file
     */
    public static String getAbsolutePathFromContentUri(Context context, Uri uri) {
        CinemaMediaItemData data = MediaUtils.getCinemaMediaItems(context, uri);
        String volumePath
                = StorageUtil.getVolumePathFromVolumeName(context, data.getVolumeName());

        if (null == volumePath) {
            return null;
        } else if (data.getVolumeName() == null
                || data.getDisplayName() == null
                || data.getRelativePath() == null)  {
            return null;
        } else {
            // RELATIVE_PATH already ends with a separator, so none is added before the name:
            // /storage/emulated/0 + / + DCIM/Cinema/ + clip.mp4.
            return volumePath
                    + File.separator
                    + data.getRelativePath()
                    + data.getDisplayName();
        }
    }

    /**
     * Gets the refresh rate for playback. The lowest supported display refresh rate which is
     * higher than the FPS is chosen; if there is none, the highest supported refresh rate is used.
     *
     * @param context to use methods from the {@link DisplayManager}
     * @param settingsItem may contain FPS Settings (which the user chose).
     * @param videoUri to read the FPS from when there are no settings.
     * @return a refresh rate (Hz) which fits to the FPS, or {@code null} if the display reports
     * no supported modes.
     */
    public static Float calculatePlayRefreshRate(
            Context context, ContentRecordSettingsItem settingsItem, Uri videoUri) {
        // Holds the FPS; the chosen rate is the lowest one strictly above it. With modes of 60, 90
        // and 120 Hz: 24 fps gives 60, 60 fps gives 90, and 120 fps gives 120 because no mode is
        // higher.
        int refreshDividor;
        if (settingsItem != null) {
            refreshDividor = ProjectFps.getIntValue(settingsItem.getProjectFps());
        } else {
            // A failed read gives 0, which selects the lowest supported refresh rate.
            refreshDividor = getVideoFpsFromFile(context, videoUri);
        }

        DisplayManager displayManager
                = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display.Mode[] modes = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getSupportedModes();

        if (modes.length > 0) {
            // get all refresh rates which are supported
            ArrayList<Float> sortedRefreshList = new ArrayList<>();
            for (Display.Mode mode : modes) {
                // Modes that differ only in resolution add duplicate rates, which does not change
                // the pick after sorting.
                sortedRefreshList.add(mode.getRefreshRate());
            }

            Collections.sort(sortedRefreshList);

            // find the next best display match in regards to the FPS & refresh rate
            Float nextHighestRefresh = null;
            for (Float refreshRate : sortedRefreshList) {
                // Strictly greater: a rate equal to the FPS is skipped in favour of the next one.
                if (refreshRate > refreshDividor) {
                    nextHighestRefresh = refreshRate;
                    break;
                }
            }
            if (nextHighestRefresh == null) {
                // No rate exceeds the FPS, so the highest supported one is used.
                nextHighestRefresh = sortedRefreshList.get(sortedRefreshList.size() - 1);
            }
            return nextHighestRefresh;
        }
        return null;
    }

    /**
     * Gets information from the media file to find FPS.
     *
     * @param context used to get the {@link android.content.ContentResolver}
     * @param uri of the video to get its data source
     * @return an fps of a video file else it returns 0
     */
    private static int getVideoFpsFromFile(Context context, Uri uri) {
        // Returns the frame rate of the first video track that declares one. Returns 0 when the
        // file cannot be opened or no such track exists.
        MediaExtractor extractor = new MediaExtractor();
        try (AssetFileDescriptor afd =
                     context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (afd != null) {
                extractor.setDataSource(
                        afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                int trackCount = extractor.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    // Video tracks without KEY_FRAME_RATE are skipped, not counted as 0.
                    if (format.getString(MediaFormat.KEY_MIME).startsWith(MIMETYPE_VIDEO)
                            && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        return format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            CamLog.w("Fail to find file with Uri " + uri, e);
        } catch (IOException e1) {
            CamLog.w("Failed to set data source", e1);
        } finally {
            extractor.release();
        }
        return 0;
    }
}
