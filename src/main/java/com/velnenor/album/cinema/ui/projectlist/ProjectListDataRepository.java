/*
 * Builds the cursor behind the CinemaProject list for one storage, and finds the newest project
 * clip or screen grab across several storages. createProjectListDataCursor lists project
 * directories through the document tree, then queries MediaStore twice, once for videos and once
 * for images under SCREEN_GRABS folders. Each query is folded into one ProjectData per project,
 * keyed by CinemaProject.getProjectKey on volume and project relative path. The three maps are
 * merged per directory into MatrixCursor rows whose columns are ProjectListColumns, in the order
 * of ProjectData.toObjectArray. No state is kept between calls; each call reads storage and
 * MediaStore again.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;
import androidx.documentfile.provider.DocumentFile;

import com.velnenor.cinemapro.common.util.Constants;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.database.SqlOps;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps data and its operations of CinemaProject list, but does not hold states.
 */
public class ProjectListDataRepository {

    private static final String[] PROJECT_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.VOLUME_NAME,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.RELATIVE_PATH
    };

    private static final String PROJECT_SELECTION =
            MediaStore.Files.FileColumns.VOLUME_NAME + "=? AND "
                    + MediaStore.Files.FileColumns.RELATIVE_PATH + " GLOB ? "
                    ;

    private static final String[] CONTENTS_PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.VOLUME_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.ORIENTATION,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED
    };

    /**
     * Filters one media type to folders matched by the first GLOB but not the second. Since GLOB's
     * * also matches '/', the pattern pairs in the args keep a single folder level. For example, a
     * video in CINEMA_PROJECT_DCIM_PATH + "Proj/" passes, while one in CINEMA_PROJECT_DCIM_PATH +
     * "Proj/Sub/" matches both patterns and is excluded.
     */
    private static final String CONTENTS_SAME_SELECTION =
            SqlOps.concat(
                    SqlOps.concat(
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?",
                            " AND ",
                            MediaStore.MediaColumns.RELATIVE_PATH
                                + " GLOB ? "),
                    " AND ",
                    MediaStore.MediaColumns.RELATIVE_PATH +
                    " NOT GLOB ? ");

    /**
     * Same filter limited to one volume; its four args are volume name, media type, include
     * pattern and exclude pattern, in that order.
     */
    private static final String CONTENTS_SELECTION =
            SqlOps.concat(
            MediaStore.Files.FileColumns.VOLUME_NAME + "=?", " AND ",
                            CONTENTS_SAME_SELECTION);

    // Selection for all types of media, clip and screen grab, of all projects.
    private static final String ALL_CONTENTS_SELECTION =
            SqlOps.concat(
            CONTENTS_SAME_SELECTION,
                            " OR ",
                            CONTENTS_SAME_SELECTION);

    /**
     * Two argument sets, one per half of ALL_CONTENTS_SELECTION: videos one level below the
     * CinemaProject path, then images in a SCREEN_GRABS folder but not in folders below it. The
     * order must follow the ? marks of both halves.
     */
    private static final String[] ALL_CONTENTS_SELECTION_ARGS =
            {
        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/",
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/*/",
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/SCREEN_GRABS/",
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/SCREEN_GRABS/*/"};

    /**
     * Descending IDs make the first row read for each project its highest-ID item, which
     * getClipDataMap and getScreenGrabDataMap keep as the latest data.
     */
    private static final String SORT_ID = MediaStore.Files.FileColumns._ID + " DESC ";

    /**
     * Newest DATE_TAKEN comes first; queryLatestProjectContents keeps only the first row of this
     * order.
     */
    private static final String SORT_ORDER = MediaStore.MediaColumns.DATE_TAKEN + " DESC "
            + "," + MediaStore.MediaColumns.RELATIVE_PATH // In case of same DATE_TAKEN
            + "," + MediaStore.MediaColumns.DISPLAY_NAME; // In case of from same movie

    private static final String SORT_PROJECT_NAME = MediaStore.MediaColumns.DISPLAY_NAME
            + "," + MediaStore.Files.FileColumns._ID;

    /**
     * Column names of the cursor built by createProjectListDataCursor; the column array there and
     * ProjectData.toObjectArray must list them in the same order, since rows are added by
     * position.
     */
    public interface ProjectListColumns {

        String PROJECT_VOLUME_NAME = "project_volume_name";
        String PROJECT_BUCKET = "project_bucket_name";
        String PROJECT_BUCKET_DISPLAY_NAME = "project_bucket_display_name";

        String LATEST_DATA_ID = "latest_data_id";
        String LATEST_DATA_MIME_TYPE = "latest_data_mime_type";

        String LATEST_DATA_ORIENTATION = "latest_data_orientation";

        /** Latest data date taken */
        String LATEST_DATA_DATE_TAKEN = "latest_data_date_taken";

        /** Latest data date modified in sec */
        String LATEST_DATA_DATE_MODIFIED = "latest_data_date_modified";

        String NUMBER_OF_CLIPS = "number_of_clips";

        String NUMBER_OF_SCREEN_GRABS = "number_of_screen_grabs";
    }

    /**
     * Gets {@link OptCursor} of content list of CinemaProject
     *
     * @param context A {@link Context}.
     * @param storageType Type of an external storage.
     * @param needProjectDetailExistsCheck when false, does not check existence of the project
     * info file.
     * @param cancellationSignal A {@link CancellationSignal}.
     * @return {@link OptCursor} of this query.
     */
    public static OptCursor query(Context context, StorageType storageType,
            boolean needProjectDetailExistsCheck,
            CancellationSignal cancellationSignal) {
        // The wrapped cursor has no rows when the storage is not mounted, no project directory is
        // found, or the directory listing was cancelled.
        return new OptCursor(createProjectListDataCursor(context,
                storageType,
                needProjectDetailExistsCheck,
                cancellationSignal));
    }

    /**
     * Queries for the latest project content item data.
     *
     * @param context       A {@link Context}.
     * @param storageTypes  The storage types where we query data from.
     * @param cancellationSignal {@link CancellationSignal}.
     * @return {@link OptCursor} of this query including : {@link MediaStore.Files.FileColumns#_ID}
     * and {@link MediaStore.Files.FileColumns#MIME_TYPE} of the latest content item.
     */
    public static OptCursor queryLatestProjectContents(Context context,
            StorageType[] storageTypes,
            CancellationSignal cancellationSignal) {

        // The result has these two columns and at most one row, holding the newest item by
        // SORT_ORDER.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                ProjectListColumns.LATEST_DATA_ID,
                ProjectListColumns.LATEST_DATA_MIME_TYPE
        });
        ArrayList<String> volumes = new ArrayList<>();
        // Storage types that resolve to no volume, or to an empty one, are left out of the IN
        // list.
        for (StorageType storageType : storageTypes) {
            String volume = StorageUtil.getVolume(storageType, context);
            if (volume != null && !TextUtils.isEmpty(volume)) {
                // Volume names are quoted into the SQL text rather than bound, since the args
                // passed are the fixed ALL_CONTENTS_SELECTION_ARGS, which cover only the ? marks
                // of ALL_CONTENTS_SELECTION.
                volumes.add("'" + volume + "'");
            }
        }
        String newSelection = SqlOps.concat(
                MediaStore.Files.FileColumns.VOLUME_NAME + " IN ("
                        + TextUtils.join(",", volumes.toArray(new String[0])) + ")",
                " AND ",
                ALL_CONTENTS_SELECTION);
        // A null projection returns all columns, so _ID and MIME_TYPE can be read by name; the
        // cursor is closed on leaving the block, after its first row has been copied into
        // matrixCursor.
        try (
                OptCursor optCursor = new OptCursor(
                        ContentResolverCompat.query(context.getContentResolver(),
                                MediaUtils.URI_FILES,
                                null,
                                newSelection,
                                ALL_CONTENTS_SELECTION_ARGS,
                                SORT_ORDER,
                                cancellationSignal))
        ) {
            // Only the first row is taken; with no matching item the returned cursor has no rows.
            if (optCursor.moveToFirst()) {
                matrixCursor.addRow(new Object[] {
                        optCursor.getLong(MediaStore.Files.FileColumns._ID),
                        optCursor.getString(MediaStore.Files.FileColumns.MIME_TYPE)
                });
            }
        }
        return new OptCursor(matrixCursor);
    }

    /**
     * Maps each entry directly under the CinemaProject path to a placeholder ProjectData with no
     * media, in listing order, so that projects without any clip or screen grab still get a row.
     */
    private static Map<String, ProjectData> getProjectMap(
            Context context,
            StorageType storageType,
            CancellationSignal cancellationSignal) {
        Map<String, ProjectData> projectDataMap = new LinkedHashMap<>();
        // List up project directories under the CinemaProject path
        Uri projectDirUri = FileUtils
                .getDocumentUri(context, storageType, Constants.CINEMA_PROJECT_DCIM_PATH);
        // A missing path, or one that is not a directory, yields an empty map and thus an empty
        // project list.
        if (!FileUtils.exists(context, storageType, Constants.CINEMA_PROJECT_DCIM_PATH)
                || !FileUtils.isDirectory(context, projectDirUri)) {
            return projectDataMap;
        }
        DocumentFile projectParentDirs = DocumentFile.fromTreeUri(context, projectDirUri);
        if (projectParentDirs == null) {
            return projectDataMap;
        }
        for (DocumentFile projectPath : projectParentDirs.listFiles()) {
            // On cancel, a fresh empty map is returned instead of the partial one, so the caller
            // adds no rows.
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                return new LinkedHashMap<>();
            }
            String projectName = projectPath.getName();
            if (projectName == null || projectName.isEmpty()) {
                continue;
            }
            // create projectRelative path, which begins with CinemaProject path
            String projectRelativePath = ProjectPathUtils.getProjectRelativePath(projectName);
            String volume = StorageUtil.getVolume(storageType, context);
            // The key is built from the storage volume and the rebuilt relative path, the same way
            // the media maps build theirs, so the three maps line up by project.
            String projectDataKey = CinemaProject.getProjectKey(
                    volume,
                    projectRelativePath);
            // Placeholder values are ID -1, empty MIME type, orientation 0 and date taken 0. Only
            // date modified is real: the directory's lastModified converted from milliseconds to
            // seconds, e.g. 5,400 ms becomes 5. The relative path is the rebuilt project path.
            projectDataMap.put(
                    projectDataKey,
                    new ProjectData(
                            -1L,
                            "",
                            0,
                            0L,
                            projectPath.lastModified() / DateUtils.SECOND_IN_MILLIS,
                            volume,
                            projectRelativePath,
                            projectName));
        }
        return projectDataMap;
    }

    /**
     * Groups the storage's project videos into one ProjectData per project. The first row of each
     * project, the highest ID under SORT_ID, supplies the latest-data fields, and later rows only
     * raise the clip count.
     */
    private static Map<String, ProjectData> getClipDataMap(
            Context context,
            StorageType storageType,
            CancellationSignal cancellationSignal) {

        Map<String, ProjectData> dataMap = new HashMap<>();
        String selection = CONTENTS_SELECTION;
        final String volumeNameOfType = StorageUtil.getVolume(storageType, context);
        // These fill the ? marks of CONTENTS_SELECTION in order: volume, video media type, include
        // pattern, exclude pattern.
        String[] selectionArgs = {
                volumeNameOfType,
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/",
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/*/"
        };
        ContentResolver resolver = context.getContentResolver();
        try (
            OptCursor optCursor = new OptCursor(
                    ContentResolverCompat.query(resolver,
                            MediaUtils.URI_FILES,
                            CONTENTS_PROJECTION,
                            selection,
                            selectionArgs,
                            SORT_ID,
                            cancellationSignal)
            )) {
            while (optCursor.moveToNext()) {
                String relativePath = optCursor.getString(
                        MediaStore.MediaColumns.RELATIVE_PATH);
                String volumeName = optCursor.getString(MediaStore.MediaColumns.VOLUME_NAME);
                long id = optCursor.getLong(MediaStore.MediaColumns._ID);
                String mimeType = optCursor.getString(MediaStore.MediaColumns.MIME_TYPE);
                int orientation = optCursor.getInt(MediaStore.MediaColumns.ORIENTATION);
                long dateTaken = optCursor.getLong(MediaStore.MediaColumns.DATE_TAKEN);
                long dateModified = optCursor.getLong(MediaStore.MediaColumns.DATE_MODIFIED);

                // The project name is taken from the item's folder path and turned back into a
                // project relative path. The key thus matches the one getProjectMap builds for the
                // same directory, and VOLUME_NAME equals the bound volume through the selection.
                String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);

                // create projectRelative path, which begins with CinemaProject path
                String projectRelativePath =
                        ProjectPathUtils.getProjectRelativePath(projectName);


                // Create single data for each CinemaProject
                String projectDataKey = CinemaProject.getProjectKey(volumeName, projectRelativePath);
                ProjectData data = dataMap.get(projectDataKey);

                // Example: rows with IDs 42, 37 and 30 in one project arrive in that order; 42
                // creates the entry with count 1 and the next two raise it to 3.
                if (data == null) {
                    // Create data only in case the key was not found
                    data = new ProjectData(id, mimeType, orientation, dateTaken, dateModified,
                            volumeName, relativePath, projectName);
                    // The entry stores the row's own RELATIVE_PATH, not the rebuilt project path
                    // used for the key.
                    data.mClipsNumber++;
                    // add clip data in HashMap
                    dataMap.put(projectDataKey, data);
                } else {
                    data.mClipsNumber++;
                }
            }
        }
        return dataMap;
    }

    /**
     * Same grouping as getClipDataMap, for images in SCREEN_GRABS folders, counting screen grabs
     * instead of clips.
     */
    private static Map<String, ProjectData> getScreenGrabDataMap(
            Context context,
            StorageType storageType,
            CancellationSignal cancellationSignal) {
        Map<String, ProjectData> dataMap = new HashMap<>();
        String selection = CONTENTS_SELECTION;
        final String volumeNameOfType = StorageUtil.getVolume(storageType, context);
        // The include pattern matches paths under the CinemaProject path that end in
        // SCREEN_GRABS/; the exclude pattern drops folders nested inside a SCREEN_GRABS folder.
        String[] selectionArgs = {
                volumeNameOfType,
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/SCREEN_GRABS/",
                Constants.CINEMA_PROJECT_DCIM_PATH + "*/SCREEN_GRABS/*/"
        };
        ContentResolver resolver = context.getContentResolver();
        try (
                OptCursor optCursor = new OptCursor(
                        ContentResolverCompat.query(resolver,
                                MediaUtils.URI_FILES,
                                CONTENTS_PROJECTION,
                                selection,
                                selectionArgs,
                                SORT_ID,
                                cancellationSignal)
                )
        ) {
            while (optCursor.moveToNext()) {
                String relativePath = optCursor.getString(
                        MediaStore.MediaColumns.RELATIVE_PATH);
                String volumeName = optCursor.getString(MediaStore.MediaColumns.VOLUME_NAME);
                long id = optCursor.getLong(MediaStore.MediaColumns._ID);
                String mimeType = optCursor.getString(MediaStore.MediaColumns.MIME_TYPE);
                int orientation = optCursor.getInt(MediaStore.MediaColumns.ORIENTATION);
                long dateTaken = optCursor.getLong(MediaStore.MediaColumns.DATE_TAKEN);
                long dateModified = optCursor.getLong(MediaStore.MediaColumns.DATE_MODIFIED);

                // The key is built the same way as for clips, from the name found in the screen
                // grab's folder path.
                String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);

                // create projectRelative path, which begins with CinemaProject path
                String projectRelativePath =
                        ProjectPathUtils.getProjectRelativePath(projectName);


                // Create single data for each CinemaProject
                String projectDataKey = CinemaProject.getProjectKey(volumeName, projectRelativePath);
                ProjectData data = dataMap.get(projectDataKey);

                if (data == null) {
                    // Create data only in case the key was not found
                    data = new ProjectData(id, mimeType, orientation, dateTaken, dateModified,
                            volumeName, relativePath, projectName);
                    data.mScreenGrabsNumber++;
                    // add screen grab data in HashMap
                    dataMap.put(projectDataKey, data);
                } else {
                    data.mScreenGrabsNumber++;
                }
            }
        }
        return dataMap;
    }

    /**
     * @param context                A {@link Context}.
     * @param storageType The type of an external storage.
     * @param needProjectDetailExistsCheck When true, skips projects without media and without
     * project info file.
     * @param cancellationSignal A {@link CancellationSignal}.
     * @return {@link MatrixCursor} which includes following columns.
     * <ol>
     * <li> latest_data_id : {@link MediaStore.MediaColumns#_ID}
     * <li> latest_data_mime_type : {@link MediaStore.Files.FileColumns#MIME_TYPE}
     * <li> latest_data_orientation : {@link MediaStore.MediaColumns#ORIENTATION}
     * <li> latest_data_date_taken : {@link MediaStore.MediaColumns#DATE_TAKEN}
     * <li> latest_data_date_modified : {@link MediaStore.Files.FileColumns#DATE_MODIFIED}
     * <li> project_volume_name : {@link MediaStore.Files.FileColumns#VOLUME_NAME}
     * <li> project_bucket_name : {@link MediaStore
     * .MediaColumns#RELATIVE_PATH}
     * <li> project_bucket_display_name : CinemaProject name.
     * <li> number_of_clips : Number of clips which is associated to this project.
     * <li> number_of_screen_grabs : Number of ScreenGrabs which is associated to this project.
     * </ol>
     */
    private static MatrixCursor createProjectListDataCursor(
            Context context,
            StorageType storageType,
            boolean needProjectDetailExistsCheck,
            CancellationSignal cancellationSignal) {

        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                ProjectListColumns.LATEST_DATA_ID,
                ProjectListColumns.LATEST_DATA_MIME_TYPE,
                ProjectListColumns.LATEST_DATA_ORIENTATION,
                ProjectListColumns.LATEST_DATA_DATE_TAKEN,
                ProjectListColumns.LATEST_DATA_DATE_MODIFIED,
                ProjectListColumns.PROJECT_VOLUME_NAME,
                ProjectListColumns.PROJECT_BUCKET,
                ProjectListColumns.PROJECT_BUCKET_DISPLAY_NAME,
                ProjectListColumns.NUMBER_OF_CLIPS,
                ProjectListColumns.NUMBER_OF_SCREEN_GRABS
        });

        // With the storage not mounted, nothing is listed or queried and the cursor has columns
        // but no rows.
        if (!StorageUtil.isStorageMounted(context, storageType)) {
            return matrixCursor;
        }

        // Rows are driven by project directories: a project whose media are indexed but whose
        // directory is not listed gets no row, and rows keep the directory listing order.
        Map<String, ProjectData> projectList = getProjectMap(context, storageType,
                cancellationSignal);
        Map<String, ProjectData> clipDataList = getClipDataMap(context, storageType,
                cancellationSignal);
        Map<String, ProjectData> screenGrabDataList = getScreenGrabDataMap(context, storageType,
                cancellationSignal);

        for (String key : projectList.keySet()) {
            ProjectData projectData = projectList.get(key);
            if (projectData == null) {
                continue;
            }
            // A missing key gives null, meaning the project has no indexed item of that kind on
            // this volume.
            ProjectData clipData = clipDataList.containsKey(key) ? clipDataList.get(key) : null;
            ProjectData screenGrabData =
                    screenGrabDataList.containsKey(key) ? screenGrabDataList.get(key) : null;

            // Check if there is a existed project, if not, won't show this in list
            if (needProjectDetailExistsCheck) {
                // The info file is checked for every project while the flag is set, but the result
                // only matters for projects with no media.
                boolean isValidProject = FileUtils.exists(context,
                        storageType,
                        ProjectPathUtils.getProjectInfoRelativePath(projectData.mProjectName));
                // Without clips and screen grabs, the project is shown only when its project
                // info file exists
                if (clipData == null && screenGrabData == null && !isValidProject) {
                    continue;
                }
            }

            // With no media, the placeholder row from getProjectMap is used, carrying ID -1 and
            // counts of 0.
            if (clipData == null && screenGrabData == null) {
                matrixCursor.addRow(projectData.toObjectArray());
            } else if (screenGrabData == null) {
                matrixCursor.addRow(clipData.toObjectArray());
            } else if (clipData == null) {
                matrixCursor.addRow(screenGrabData.toObjectArray());
            } else {
                // The item with the larger ID is taken as latest, and the other map's count is
                // copied onto it. For example, clips with latest ID 42 and 3 clips, and screen
                // grabs with latest ID 50 and 2 grabs, give a row with ID 50, 3 clips and 2 grabs.
                // Equal IDs take the screen grab branch.
                if (clipData.mLatestDataId > screenGrabData.mLatestDataId) {
                    clipData.mScreenGrabsNumber = screenGrabData.mScreenGrabsNumber;
                    matrixCursor.addRow(clipData.toObjectArray());
                } else {
                    screenGrabData.mClipsNumber = clipData.mClipsNumber;
                    matrixCursor.addRow(screenGrabData.toObjectArray());
                }
            }
        }

        return matrixCursor;
    }

    /**
     * Row under construction for one project. The latest-item fields are fixed at creation, while
     * the two counts stay mutable so the media maps can increment them and the merge can copy one
     * across.
     */
    private static class ProjectData {

        private final long mLatestDataId;
        private final String mLatestDataMimeType;
        private final int mLatestDataOrientation;
        private final long mLatestDataDateTaken;
        private final long mLatestDataDateModified;
        private final String mProjectVolumeName;
        private final String mProjectRelativePath;
        private final String mProjectName;

        private int mClipsNumber;
        private int mScreenGrabsNumber;

        private ProjectData(long latestDataId,
                String latestDataMimeType,
                int latestDataOrientation,
                long latestDataDateTaken,
                long latestDataDateModified,
                String projectVolumeName,
                String projectRelativePath,
                String projectName) {
            mLatestDataId = latestDataId;
            mLatestDataMimeType = latestDataMimeType;
            mLatestDataOrientation = latestDataOrientation;
            mLatestDataDateTaken = latestDataDateTaken;
            mLatestDataDateModified = latestDataDateModified;
            mProjectVolumeName = projectVolumeName;
            mProjectRelativePath = projectRelativePath;
            mProjectName = projectName;
        }


        /**
         * The value order matches the column order of the MatrixCursor in
         * createProjectListDataCursor.
         */
        private Object[] toObjectArray() {
            return new Object[] {
                    mLatestDataId,
                    mLatestDataMimeType,
                    mLatestDataOrientation,
                    mLatestDataDateTaken,
                    mLatestDataDateModified,
                    mProjectVolumeName,
                    mProjectRelativePath,
                    mProjectName,
                    mClipsNumber,
                    mScreenGrabsNumber
            };
        }
    }
}
