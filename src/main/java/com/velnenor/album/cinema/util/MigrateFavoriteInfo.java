/*
 * Copies favorite marks of MP4 videos and JPEG screen grabs under CINEMA_PRO_PATH into per-project
 * databases, then clears their MediaStore favorite flag. A single query returns matching favorited
 * rows sorted by relative path. The loop groups consecutive rows by project path and hands each
 * group to insertAndDeleteContents, which bulk-inserts it and clears the flags only when the
 * insert count matches. The result is true only if every group succeeded and the loop was neither
 * interrupted nor stopped by a row that is neither JPEG nor MP4.
 */
package com.velnenor.album.cinema.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContentResolverCompat;

import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;

/**
 * Moves favorite marks of Cinema Pro files from the MediaStore into the project database
 * and clears the favorite flag in the MediaStore afterwards.
 */
public class MigrateFavoriteInfo {

    private static final String CINEMA_PRO_PATH = Environment.DIRECTORY_DCIM + "/XPERIA/CINEMA_PRO";

    private static final String SCREEN_GRABS_PATH = "SCREEN_GRABS/";

    /**
     * SQLite GLOB is a case-sensitive pattern match; with the arguments below it keeps rows whose
     * relative path begins with the CINEMA_PRO folder and a slash, whose favorite flag is exactly
     * 1, and that lie on the primary external volume.
     */
    private static final String SELECTION =
            MediaStore.Files.FileColumns.RELATIVE_PATH + " GLOB ? " + " AND " +
                    MediaStore.Files.FileColumns.IS_FAVORITE + " GLOB ? " + " AND " +
                    MediaStore.Files.FileColumns.VOLUME_NAME + " GLOB ?" + " ";

    private static final String[] SELECTION_ARGS = new String[]{
            Environment.DIRECTORY_DCIM + "/XPERIA/CINEMA_PRO" + "/*",
            "1",
            MediaStore.VOLUME_EXTERNAL_PRIMARY
    };

    /**
     * Because a project folder path is a prefix of its SCREEN_GRABS/ subfolder, descending order
     * puts the subfolder ahead of the folder. getProjectPath maps both to the same project, so
     * their rows fall into one group.
     */
    private static final String SORT_ORDER =
            MediaStore.Files.FileColumns.RELATIVE_PATH + " DESC" + " ";

    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    private Context mContext;

    public MigrateFavoriteInfo(Context context) {
        mContext = context;
    }

    public boolean registerNewFavoriteInfoTable() {
        return migrateCinemaContents();
    }


    private boolean migrateCinemaContents() {
        // try-with-resources closes the cursor on every return, including the early false returns
        // inside the loop.
        try (Cursor cursor = getAllCinemaDirContents()) {
            if (cursor == null) {
                // A null cursor means missing storage permission or a failed query, and it is
                // reported as an incomplete migration.
                return false;
            }

            boolean isComplete = true;
            final int iID = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            final int iRelativePath = cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH);
            final int iDisplayNAme = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
            final int iMimeType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            // These three lists hold the current project's group: the rows to insert, plus the
            // image and video IDs whose flags are cleared after the insert.
            ArrayList<ContentValues> valueList = new ArrayList<>();
            ArrayList<String> listImageIds = new ArrayList<>();
            ArrayList<String> listVideoIds = new ArrayList<>();

            // Rows are sorted by relative path, so each project's contents are flushed together.
            String lastScannedProjectPath = null;
            while (cursor.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                final int ID = cursor.getInt(iID);
                final String displayName = cursor.getString(iDisplayNAme);
                final String relativePath = cursor.getString(iRelativePath);
                final String mimeType = cursor.getString(iMimeType);
                final String projectPath = getProjectPath(relativePath);
                // Rows without a usable relative path are skipped and do not change the result.
                if (projectPath == null) {
                    continue;
                }
                String newPath = displayName;
                if (lastScannedProjectPath == null) {
                    lastScannedProjectPath = projectPath;
                }

                // A new project path flushes the previous group. Because &= does not
                // short-circuit, later groups are still processed after an earlier one failed, and
                // the failure stays in isComplete.
                if (!projectPath.equals(lastScannedProjectPath)) {
                    isComplete &= insertAndDeleteContents(lastScannedProjectPath, valueList, listImageIds, listVideoIds);
                    valueList.clear();
                    listImageIds.clear();
                    listVideoIds.clear();
                    lastScannedProjectPath = projectPath;
                }

                // A screen grab keeps its folder in the stored path, so display name a.jpg becomes
                // SCREEN_GRABS/a.jpg, while an MP4 is stored by display name alone. Any other MIME
                // type ends the whole migration with false and drops the group that has not been
                // flushed.
                if (mimeType.equals("image/jpeg")) {
                    newPath = SCREEN_GRABS_PATH + displayName;
                    listImageIds.add(String.valueOf(ID));
                } else if (mimeType.equals("video/mp4")) {
                    listVideoIds.add(String.valueOf(ID));
                } else {
                    return false;
                }
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, newPath);
                // The column name flagged is passed as a plain string, and its value 1 carries
                // over the MediaStore favorite mark.
                values.put("flagged", 1);
                valueList.add(values);
            }

            // The last group is never flushed inside the loop, so it is written here.
            // lastScannedProjectPath is still null only when no row had a project path, and then
            // the result stays true.
            if (lastScannedProjectPath != null) {
                isComplete &= insertAndDeleteContents(lastScannedProjectPath, valueList, listImageIds, listVideoIds);
            }
            return isComplete;
        }
    }

    private Cursor getAllCinemaDirContents() {
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return null;
        }
        return ContentResolverCompat.query(mContext.getContentResolver(),
                MediaUtils.URI_FILES, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER, null);
    }

    private boolean insertAndDeleteContents(String projectPath, ArrayList<ContentValues> contentsList,
            ArrayList<String> listImageIds, ArrayList<String> listVideoIds) {
        // The MediaStore flags are cleared only when every row has been inserted into the project
        // database.
        String projectName = getProjectName(projectPath);
        // The database is chosen by project name and internal storage. On a partial insert the
        // method returns false before any flag is cleared, so the MediaStore marks stay in place.
        int insertedCount = ProjectDatabaseManager.getInstance().bulkInsert(mContext, projectName,
                contentsList.toArray(new ContentValues[0]), StorageType.INTERNAL);
        if (insertedCount != contentsList.size()) {
            return false;
        }
        return deleteMediaRating(listImageIds.toArray(new String[listImageIds.size()]),
                listVideoIds.toArray(new String[listVideoIds.size()]));
    }

    /**
     * Clears the favorite flag in the MediaStore for the given images and videos.
     *
     * @return true If every given item has been updated.
     * false If any item could not be updated.
     */
    private boolean deleteMediaRating(String[] imageIds, String[] videoIds) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.IS_FAVORITE, 0);

        int imageCount = 0;
        // An empty list skips its update, which would otherwise build an empty IN () clause. The
        // IDs come from cursor.getInt, so the joined list holds only digits and commas.
        if (imageIds.length != 0) {
            imageCount = mContext.getContentResolver().update(MediaUtils.URI_IMAGES, values,
                    MediaStore.Images.ImageColumns._ID + " IN (" + TextUtils.join(",", imageIds) + ")", null);
        }

        int videoCount = 0;
        if (videoIds.length != 0) {
            videoCount = mContext.getContentResolver().update(MediaUtils.URI_VIDEOS, values,
                    MediaStore.Video.VideoColumns._ID + " IN (" + TextUtils.join(",", videoIds) + ")", null);
        }

        // Counts are compared as totals: 3 images and 2 videos need 5 updated rows. Two empty
        // lists give 0 == 0, which counts as success.
        return (imageIds.length + videoIds.length) == (imageCount + videoCount);
    }

    /**
     * Relative paths end with a slash. CINEMA_PRO_PATH + "/PROJECTS/Foo/SCREEN_GRABS/" loses its
     * last 13 characters, the length of SCREEN_GRABS_PATH, and becomes CINEMA_PRO_PATH +
     * "/PROJECTS/Foo/". The cut relies on the grabs folder being the final segment.
     */
    public String getProjectPath(String relativePath) {
        if (relativePath == null
                || !relativePath.startsWith(CINEMA_PRO_PATH)) {
            return null;
        }

        if (relativePath.contains(SCREEN_GRABS_PATH)) {
            return relativePath.substring(0, relativePath.length() - SCREEN_GRABS_PATH.length());
        }
        return relativePath;
    }

    /**
     * For CINEMA_PRO_PATH + "/PROJECTS/Foo/" the name is the text after "/PROJECTS/" without the
     * trailing slash, which gives Foo.
     */
    public String getProjectName(String projectPath) {
        if (projectPath == null
                || !projectPath.startsWith(CINEMA_PRO_PATH)) {
            return null;
        }

        // Final films and their grabs lie directly in the CINEMA_PRO folder; their database is the
        // one of the project "".
        if (!projectPath.startsWith(CINEMA_PRO_PATH + "/PROJECTS/")) {
            return "";
        }
        return projectPath.substring(
                (CINEMA_PRO_PATH + "/PROJECTS/").length(), projectPath.length() - 1);
    }
}
