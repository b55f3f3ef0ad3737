/*
 * Deletes a whole project from a storage type in a background task. It first drops the project's
 * private database and its two info files. It then deletes every MediaStore row for the project's
 * videos and screen-grab images, publishing progress per row. After that it removes the project
 * directory by its document URI. Each step logs its failure and carries on, and the files URI is
 * notified at the end.
 */
package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class DeleteProjectActionTask extends ProgressActionTask {

    /**
     * Media types 3 and 1 are MediaStore's video and image codes. The query matches videos in the
     * project directory and images in its screen-grabs directory, with arguments in the order
     * volume, path, volume, path.
     */
    private static final String SELECTION = "(media_type=3 AND volume_name=?" +
            " AND relative_path=?) OR (media_type=1 AND volume_name=? AND relative_path=?)";

    private static final String VIDEO_SELECTION =
            "(media_type=3 AND volume_name=? AND relative_path=?)";

    private static final String IMAGE_SELECTION =
            "(media_type=1 AND volume_name=? AND relative_path=?)";

    private static final String[] PROJECTION = new String[] {
            MediaStore.Files.FileColumns._ID,
    };

    private Context mContext;

    private ContentResolver mContentResolver;

    private final StorageType mStorageType;

    private String mProjectName;

    public DeleteProjectActionTask(Context context, StorageType type, String projectName) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mStorageType = type;
        mProjectName = projectName;
    }

    @Override
    protected void doInBackground() {
        // Without a project name the task ends without any progress or change notification.
        if (mProjectName == null) {
            return;
        }

        String projectRelativePath = ProjectPathUtils.getProjectRelativePath(mProjectName);
        Uri projectDocumentUri =
                FileUtils.getDocumentUri(mContext, mStorageType, projectRelativePath);
        // A missing project directory still triggers the change notification, so observers refresh
        // before the task returns.
        if (projectDocumentUri == null || !FileUtils.exists(mContext, projectDocumentUri)) {
            mContentResolver.notifyChange(MediaUtils.URI_FILES, null);
            return;
        }

        String privateDbDirectory =
                ProjectPathUtils.getPrivateDatabaseDirectoryPath(mContext, mStorageType, mProjectName);
        ProjectDatabaseManager.getInstance().deletePrivateDatabase(mContext, privateDbDirectory);

        // The info files are checked and deleted one by one. A failed delete is only logged, and
        // the rest of the removal still runs.
        String resolvedPath = projectRelativePath + ".content_info.db";
        if (FileUtils.exists(mContext, mStorageType, resolvedPath)) {
            if (!FileUtils.delete(mContext, mStorageType, resolvedPath)) {
                CamLog.w("Failed to delete content info db.");
            }
        }
        resolvedPath = projectRelativePath + ".project_info";
        if (FileUtils.exists(mContext, mStorageType, resolvedPath)) {
            if (!FileUtils.delete(mContext, mStorageType, resolvedPath)) {
                CamLog.w("Failed to delete project info file.");
            }
        }

        // Progress is counted in MediaStore rows; for example, 4 rows publish 0/4, then 1/4
        // through 4/4.
        List<Uri> deleteUriList = getDeleteUriList(mProjectName);
        int max = deleteUriList.size();
        publishProgress(0, max);
        int progress = 0;
        for (Uri deleteUri : deleteUriList) {
            // delete returns the number of rows removed, so 0 means this row was not deleted. It
            // is logged and the loop moves on.
            if (mContentResolver.delete(deleteUri, null) < 1) {
                CamLog.e("Failed to delete content. uri = " + deleteUri);
            }
            progress++;
            publishProgress(progress, max);
        }

        // The directory is deleted only after its metadata files and media rows have been handled.
        if (!FileUtils.delete(mContext, projectDocumentUri)) {
            CamLog.e("Failed to delete project directory.");
        }

        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);

    }

    /**
     * Builds item URIs from the ids of the matched rows, returning an empty list when the query
     * finds nothing or returns null.
     */
    private List<Uri> getDeleteUriList(String folderName) {
        List<Uri> deleteUriList = new ArrayList<>();
        String volume = StorageUtil.getVolume(mStorageType, mContext);
        Cursor cursor = mContext.getContentResolver().query(
                MediaUtils.URI_FILES,
                PROJECTION,
                SELECTION,
                new String[]{
                        volume,
                        ProjectPathUtils.getProjectRelativePath(folderName),
                        volume,
                        ProjectPathUtils.getScreenGrabsRelativePath(folderName)
                },
                null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri uri = ContentUris.withAppendedId(
                                MediaUtils.URI_FILES, id);
                    deleteUriList.add(uri);

                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return deleteUriList;
    }
}
