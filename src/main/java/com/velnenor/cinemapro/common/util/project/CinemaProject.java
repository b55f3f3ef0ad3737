package com.velnenor.cinemapro.common.util.project;

import android.content.Context;
import android.net.Uri;

import com.velnenor.cinemapro.common.util.BackgroundWorker;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class leads the project over all status.
 * It can be used to get new file name, load the saved information, and so on.
 */
public class CinemaProject {

    private static final String TAG = CinemaProject.class.getSimpleName();
    private static final String PROJECT_NAME_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    private static final String CINEMA_CLIP_FILE_NAME_PREFIX = "MOV_CINEMA_CLIP_";
    private static final String SCREEN_GRAB_FILE_NAME_PREFIX = "IMG_CINEMA_CLIP_";
    /**
     * 17 characters, down to the millisecond. Both file name patterns take their digit count from
     * this length, so changing the format changes what they match.
     */
    private static final String CINEMA_FILE_NAME_DATE_FORMAT = "yyyyMMddHHmmssSSS";
    private static final String CLIP_FILE_EXTENSION = ".mp4";
    private static final String SCREEN_GRAB_FILE_EXTENSION = ".JPG";
    /** clip max number */
    public static final int MAX_CLIP_NUMBER = 999;

    private CinemaProject() {
    }

    /**
     * create CinemaProject.
     *
     * @param newProjectName
     * New project name.
     * If this value is null, CinemaProject will set current date and time as project name.
     * @param saveStorageType
     * The save storage type of this project.
     * @return create ProjectInfo instance
     */
    public static ProjectInfo createProject(String newProjectName, StorageType saveStorageType) {

        String projectName = newProjectName;
        // Only null triggers a generated name; any other value is taken as given.
        if (newProjectName == null) {
            projectName = createNewProjectName();
        }
        return new ProjectInfo(projectName, saveStorageType);
    }

    /**
     * create project name.
     *
     * @return new project name
     */
    public static String createNewProjectName() {
        // Locale.US keeps the digits ASCII whatever the device locale. Names have one-second
        // resolution, so two calls within the same second return the same name.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(PROJECT_NAME_FORMAT, Locale.US);
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return simpleDateFormat.format(date);
    }

    /**
     * get new cinema clip file name.
     *
     * @param context
     * the context
     * @param projectInfo
     * {@link ProjectInfo} instance.
     * @return new cinema clip file name, or <code>null</code> if projectInfo is <code>null</code>.
     */
    public static String getNewCinemaClipFileName(Context context, ProjectInfo projectInfo) {

        if (projectInfo == null) {
            return null;
        }
        // The new clip takes the next ID. The stored last clip ID is not advanced here, so calling
        // this again before it is updated gives the same ID with a newer timestamp.
        return createClipFileName(context, projectInfo, projectInfo.getLastClipId() + 1);
    }

    public static String getNewCinemaScreenGrabName(Context context, ProjectInfo projectInfo) {

        if (projectInfo == null) {
            return null;
        }
        return createScreenGrabFileName(context, projectInfo);
    }

    /**
     * write file which have project information.
     *
     * @param context
     * the context.
     * @param projectInfo
     * {@link ProjectInfo} instance.
     * @return <code>true</code> if the write task has finished on the background worker.
     * <code>false</code> if projectInfo is <code>null</code> or waiting for the worker was interrupted.
     */
    public static boolean writeProjectParams(final Context context,
            final ProjectInfo projectInfo) {

        if (projectInfo == null) {
            return false;
        }
        // The write runs on a new worker thread while the caller waits in quit(). An interrupt
        // during that wait is reported as false.
        BackgroundWorker worker = new BackgroundWorker(context, TAG);
        worker.getHandler().post(new Runnable() {

            @Override
            public void run() {
                writeProjectParamsInternal(context, projectInfo.getStorageType(), projectInfo);
            }
        });
        try {
            worker.quit();
        } catch (InterruptedException e) {
            CamLog.e("failed to quit the write project info handler", e);
            return false;
        }
        return true;
    }

    /**
     * Create project directory.
     *
     * @param context
     * the context
     * @param projectInfo
     * {@link ProjectInfo} instance.
     * @return <code>true</code> if successfully create directory. Otherwise <code>false</code>.
     */
    public static boolean createProjectDir(Context context, ProjectInfo projectInfo) {

        // Storage access permission check
        Uri uri = StorageUtil.getTreeUri(context, projectInfo.getStorageType());
        // A null tree URI means storage access is not available for this storage type. projectInfo
        // must be non-null.
        if (uri == null) {
            return false;
        }

        Uri dir = FileUtils.mkdirs(context,
                projectInfo.getStorageType(), projectInfo.getProjectRelativePath());
        return dir != null;
    }

    /**
     * Check the project information file is exists.
     *
     * @param context
     * the context.
     * @param storageType
     * The type of storage
     * @param projectName
     * the project name.
     * @return true, if the project information file exists. Otherwise false.
     */
    public static boolean isProjectInfoExists(Context context, StorageType storageType,
            String projectName) {
        return FileUtils.exists(context, storageType,
                ProjectPathUtils.getProjectInfoRelativePath(projectName));
    }

    /**
     * Whether the clip ID of the project has reached the max number.
     *
     * @param info
     * {@link ProjectInfo} instance of current REC mode.
     * @return true if no more clip can be added, otherwise false.
     */
    public static boolean isClipReachedMax(ProjectInfo info) {
        // The next ID is last + 1, so a last ID of 999 would give 1000, a four-digit name outside
        // the file name patterns. A null info counts as not reached.
        return info != null && info.getLastClipId() >= MAX_CLIP_NUMBER;
    }

    /**
     * Load project information from the project information file.
     *
     * @param context
     * the context
     * @param storageType
     * The type of storage
     * @param projectName
     * the project name.
     * @return project information. If project information file not exist,
     * this method return <code>null</code>.
     */
    public static ProjectInfo loadProjectInfo(Context context, StorageType storageType,
            String projectName) {

        if (!StorageUtil.isStorageAccessGranted(context, storageType)) {
            CamLog.e("Access permission is not granted");
            return null;
        }
        String projectInfoPath = ProjectPathUtils.getProjectInfoRelativePath(projectName);
        if (projectInfoPath == null) {
            return null;
        }

        if (!FileUtils.exists(context, storageType, projectInfoPath)) {
            CamLog.e("Project info file not found");
            return null;
        }

        ProjectInfo projectInfo = null;
        // The first line that deserializes to an instance wins. Lines that fail to parse are
        // skipped, and if none parses the result is null.
        for (String line : FileUtils.readAllLines(context, storageType, projectInfoPath)) {
            projectInfo = ProjectInfo.deserialize(line);
            if (projectInfo != null) {
                // Restore hidden information because we erased information according to
                // the serialization rule.
                projectInfo.setProjectName(projectName);
                projectInfo.setStorageType(storageType);
                projectInfo.setProjectRelativePath(ProjectPathUtils.getProjectRelativePath(projectName));

                // Restore fps information.
                try {
                    // fpsValue is not written to the file, so it is rebuilt from fpsText. If
                    // fpsText is null or not a number, it keeps whatever deserialization left.
                    if (projectInfo.fpsText != null) {
                        projectInfo.fpsValue = Double.parseDouble(projectInfo.fpsText);
                    }
                } catch (NumberFormatException ex) {
                    // Keep the current value
                }
                break;
            }
        }
        return projectInfo;
    }

    /**
     * Create project key by path name and project name.
     *
     * @param path
     * The path for the folder.
     * @param projectName
     * The name of the project name.
     * @return Project key, without a trailing '/'
     */
    public static String getProjectKey(String path, String projectName) {
        String key = path + "_" + projectName;
        // Removes exactly one trailing '/', since lastIndexOf finds the last character here. For
        // example, path "clips" and name "p/" give "clips_p".
        if (key.endsWith("/")) {
            key = key.substring(0, key.lastIndexOf("/"));
        }
        return key;
    }

    private static void writeProjectParamsInternal(Context context, StorageType storageType,
            ProjectInfo projectInfo) {

        // getSerialized omits the name, path and storage type; loadProjectInfo restores them from
        // its own arguments.
        String relativePath = ProjectPathUtils.getProjectInfoRelativePath(projectInfo.getProjectName());
        Uri projectInfoUri = FileUtils.createNewFile(context, storageType, relativePath);
        FileUtils.writeDocument(context, projectInfoUri, projectInfo.getSerialized());
    }

    private static String createClipFileName(Context context, ProjectInfo projectInfo, int clipId) {
        return createFileName(context, projectInfo.getStorageType(),
                projectInfo.getProjectRelativePath(), CINEMA_CLIP_FILE_NAME_PREFIX,
                CLIP_FILE_EXTENSION.toLowerCase(Locale.US), 0, clipId);
    }

    private static String createScreenGrabFileName(Context context, ProjectInfo projectInfo) {
        // Screen grabs go in their own folder, which is created on first use. The result is null
        // if that folder cannot be made.
        String screenGrabsPath = ProjectPathUtils.getScreenGrabsRelativePath(projectInfo.getProjectName());
        if (!FileUtils.exists(context, projectInfo.getStorageType(), screenGrabsPath)) {
            if (FileUtils.mkdirs(context, projectInfo.getStorageType(), screenGrabsPath) == null) {
                return null;
            }
        }

        return createFileName(context, projectInfo.getStorageType(),
                screenGrabsPath, SCREEN_GRAB_FILE_NAME_PREFIX,
                SCREEN_GRAB_FILE_EXTENSION.toLowerCase(Locale.US), 0, projectInfo.getLastClipId() + 1);
    }

    private static String createFileName(Context context, StorageType storageType, String savePath,
            String filePrefix, String extension, int retry, int clipId) {
        // Each attempt reads the clock again, so a retry gets a different name only if the
        // millisecond has moved on.
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(CINEMA_FILE_NAME_DATE_FORMAT.toString(), Locale.US);
        // savePath is prepended as given, with no separator added. Example: clip ID 7 gives
        // MOV_CINEMA_CLIP_007_, then 17 timestamp digits, then .mp4.
        String newFileName = savePath + filePrefix +
                //extend the file name max numeral to 3
                String.format(Locale.US, "%03d", clipId) +
                "_" + simpleDateFormat.format(date) + extension;

        if (isClipNameDuplicated(context, storageType, newFileName)) {
            // Three attempts in all (retry 0, 1 and 2); a third duplicate throws an unchecked
            // RuntimeException to the caller.
            if (retry < 2) {
                return createFileName(context, storageType, savePath, filePrefix, extension,
                        retry + 1, clipId);
            } else {
                throw new RuntimeException();
            }
        } else {
            return newFileName;
        }
    }

    private static boolean isClipNameDuplicated(Context context, StorageType storageType,
            String fileName) {
        return FileUtils.exists(context, storageType, fileName);
    }

    /**
     * Matches names built by createFileName: three digits, an underscore, 17 digits, then the
     * extension. \z anchors only the end; there is no start anchor.
     */
    public static final String VIDEO_FILE_NAME_PATTERN = CINEMA_CLIP_FILE_NAME_PREFIX
            + "\\d{3}_\\d{" + CINEMA_FILE_NAME_DATE_FORMAT.length() + "}"
            + CLIP_FILE_EXTENSION.toLowerCase(Locale.US) + "\\z";

    /**
     * Same shape as VIDEO_FILE_NAME_PATTERN, with the screen grab prefix and .jpg.
     */
    public static final String IMAGE_FILE_NAME_PATTERN = SCREEN_GRAB_FILE_NAME_PREFIX
            + "\\d{3}_\\d{" + CINEMA_FILE_NAME_DATE_FORMAT.length() + "}"
            + SCREEN_GRAB_FILE_EXTENSION.toLowerCase(Locale.US) + "\\z";

}
