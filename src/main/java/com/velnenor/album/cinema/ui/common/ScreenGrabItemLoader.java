/*
 * Queries MediaStore images in one project's SCREEN_GRABS folder on the chosen storage, newest
 * first, and reduces the result to a single ScreenGrabItem. query builds the cursor, returning a
 * NullCursor when the folder does not exist. readCursor takes the first row for the latest grab
 * and the row count for the total.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.MediaColumns;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;

import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.database.NullCursor;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

/** 项目截图相关信息的加载器 */
public class ScreenGrabItemLoader extends BaseItemLoader<ScreenGrabItem> {

    private static final String[] PROJECTION = {
            MediaColumns._ID,
            MediaColumns.VOLUME_NAME,
            MediaColumns.DISPLAY_NAME,
            MediaColumns.ORIENTATION
    };

    /**
     * Exact matches on volume and relative path, so images in subfolders are not counted.
     */
    private static final String SELECTION = MediaColumns.VOLUME_NAME + "=? AND "
            + FileColumns.RELATIVE_PATH + "=?";

    /**
     * With descending _ID the first row has the highest id, which readCursor treats as the latest
     * grab.
     */
    private static final String SORT_ORDER = MediaColumns._ID + " DESC ";

    private final String mProjectName;

    private final StorageType mStorageType;

    public ScreenGrabItemLoader(Context context, StorageType storageType, String projectName) {
        super(context, MediaUtils.URI_IMAGES, storageType);

        mStorageType = storageType;
        mProjectName = projectName;
    }

    @Override
    protected Cursor query(Context context, CancellationSignal cs) {

        String volume = StorageUtil.getVolume(mStorageType, getContext());
        String screenGrabsRelativePath = ProjectPathUtils.getScreenGrabsRelativePath(mProjectName);

        // 项目SCREEN_GRABS目录不存在时返回空游标
        if (!FileUtils.exists(getContext(), mStorageType, screenGrabsRelativePath)) {
            // No MediaStore query is made when the folder is missing.
            return new NullCursor();
        }

        String[] selectionArgs = { volume, screenGrabsRelativePath };
        return ContentResolverCompat.query(getContext().getContentResolver(), MediaUtils.URI_IMAGES, PROJECTION, SELECTION, selectionArgs, SORT_ORDER,
                cs);
    }

    @Override
    protected ScreenGrabItem readCursor(OptCursor c) {

        // The empty result has count 0, a null name and "" as its path.
        ScreenGrabItem empty = new ScreenGrabItem(0, null, 0, 0, null, "");

        // Unmounted storage gives the empty item even if the cursor has rows.
        if (!StorageUtil.isStorageMounted(getContext(), mStorageType)) {
            return empty;
        }

        if (c.moveToFirst()) {
            long id = c.getLong(MediaColumns._ID);
            String volumeName = c.getString(MediaColumns.VOLUME_NAME);
            // A DISPLAY_NAME of "a.jpg" becomes "SCREEN_GRABS/a.jpg".
            String latestScreenGrabDisplayName = "SCREEN_GRABS/" +
                    c.getString(MediaColumns.DISPLAY_NAME);
            int latestScreenGrabOrientation = c.getInt(MediaColumns.ORIENTATION);
            String screenGrabRelativePath = ProjectPathUtils.getScreenGrabsRelativePath(mProjectName);
            // The total is the number of rows that matched the query, not only the first row.
            int numberOfScreenGrabs = c.getCount();

            return new ScreenGrabItem(id, latestScreenGrabDisplayName, latestScreenGrabOrientation, numberOfScreenGrabs,
                    volumeName, screenGrabRelativePath);
        }

        return empty;
    }
}
