/*
 * Builds MediaStore queries for videos and for images that sit in the project's relative path on
 * the chosen storage volumes, newest first. Both query methods join a VOLUME_NAME IN (...) clause
 * with the relative-path condition. That clause is built from the storage types by
 * getVolumeNameArgs. Each method binds the project path as its only argument and wraps the
 * resolver's cursor in an OptCursor.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.content.Context;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;

import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.database.SqlOps;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for Cinema list.
 */
public class CinemaListDataRepository {

    private static final String SELECTION;

    /**
     * Newest DATE_TAKEN comes first, and items with the same date fall back to ascending display
     * name order.
     */
    private static final String SORT_ORDER = MediaColumns.DATE_TAKEN + " DESC ,"
            + MediaColumns.DISPLAY_NAME;

    static {
        SELECTION = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
    }

    public static OptCursor query(final Context context, StorageType[] types, final CancellationSignal cancellationSignal) {
        // Volume names are written into the clause as quoted literals rather than bound, so only
        // the relative path needs a selection argument. When no type yields a volume, the join is
        // empty and the clause reads IN ().
        String selection = SqlOps.concat(
                MediaColumns.VOLUME_NAME + " IN (" + TextUtils.join(",", getVolumeNameArgs(context, types)) + ")",
                " AND ",
                SELECTION);
        String[] selectionArgs = new String[] {ProjectPathUtils.getProjectRelativePath()};
        return new OptCursor(
                ContentResolverCompat.query(context.getContentResolver(), MediaUtils.URI_VIDEOS,
                      null, selection, selectionArgs, SORT_ORDER, cancellationSignal));
    }

    /**
     * Same selection and sort as query, but run against the images collection instead of videos.
     */
    public static OptCursor queryScreenGrab(final Context context, StorageType[] types, final CancellationSignal cancellationSignal) {
        String selection = SqlOps.concat(
                MediaColumns.VOLUME_NAME + " IN (" + TextUtils.join(",", getVolumeNameArgs(context, types)) + ")",
                " AND ",
                SELECTION);
        String[] selectionArgs = new String[] {ProjectPathUtils.getProjectRelativePath()};
        return new OptCursor(
                ContentResolverCompat.query(context.getContentResolver(), MediaUtils.URI_IMAGES,
                        null, selection, selectionArgs, SORT_ORDER, cancellationSignal));
    }

    /**
     * Maps each storage type to its volume name, skips null or empty names, and wraps each one in
     * single quotes for the IN list. For example, two types resolving to volumes a and b give 'a'
     * and 'b', joined by the caller as 'a','b'.
     */
    private static String[] getVolumeNameArgs(Context context, StorageType[] types) {
        List<String> volumeNameList = new ArrayList<>();
        for (StorageType storageType : types) {
            String volume = StorageUtil.getVolume(storageType, context);
            if (volume == null || TextUtils.isEmpty(volume)) {
                continue;
            }
            volumeNameList.add("'" + volume + "'");
        }
        return volumeNameList.toArray(new String[0]);
    }
}
