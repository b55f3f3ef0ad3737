/*
 * Renames a project directory, and the final-film media inside it, from one name to another. The
 * work runs on the caller's thread, while a separate handler thread polls once a second. The poll
 * reports success once every rename is done and the new directory exists. Failure at any rename
 * step posts onFailed on the main looper. Both outcomes quit the polling thread, and renamed films
 * also get their _data key updated in the project database.
 */
package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

public class RenameProjectActionTask extends ProgressActionTask {
    private final Context mContext;

    private final ContentResolver mContentResolver;

    private final StorageType mStorageType;

    /**
     * The delay in milliseconds between polls of the destination directory.
     */
    private static final int DELAY_TIME = 1000;

    /**
     * This handler is bound to the main looper, so both callbacks run on the main thread.
     */
    private final Handler mHandler;

    private final Callback mCallBack;
    private String[] mParams;
    private HandlerThread mDirectoryMonitoringThread =
            new HandlerThread("directory_monitoring", 5);

    /**
     * The flag is volatile because the worker thread writes it and the monitoring thread reads it.
     */
    private volatile boolean mRenamesDone;

    public interface Callback {
        void onFinished();
        void onFailed();
    }

    public RenameProjectActionTask(Context context, Callback callback, StorageType type, String... params) {
        mContext = context.getApplicationContext();
        mContentResolver = context.getContentResolver();
        mHandler = new Handler(context.getMainLooper());
        mCallBack = callback;
        mStorageType = type;
        mParams = params;
    }

    @Override
    protected void doInBackground() {
        // params must hold one or more source and destination pairs, so an odd or too short array
        // throws.
        if (mParams.length < 2 || mParams.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        String src = null, dst = null;
        // Each pair overwrites the one before, so src and dst end up as the last pair in params.
        for (int i = 0; i < mParams.length / 2; i++) {
            src = mParams[2 * i];
            dst = mParams[2 * i + 1];
        }
        if (src == null || dst == null) {
            CamLog.e("Project name is not set");
            return;
        }
        final String srcRelativePath = ProjectPathUtils.getProjectRelativePath(src);
        final String dstRelativePath = ProjectPathUtils.getProjectRelativePath(dst);

        mDirectoryMonitoringThread.start();
        final Handler directoryMonitoringHandler = new Handler(mDirectoryMonitoringThread.getLooper());
        // Success is reported by polling every 1000 ms until every rename has completed and the
        // destination directory exists; the poll stops when either notify method quits the thread.
        directoryMonitoringHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mRenamesDone || !FileUtils.exists(mContext, mStorageType, dstRelativePath)) {
                    directoryMonitoringHandler.postDelayed(this, DELAY_TIME);
                } else {
                    notifyFinished();
                }
            }
        }, DELAY_TIME);

        // The directory is renamed through its document URI, and a null result means the rename
        // failed.
        Uri uriSrc = FileUtils.getDocumentUri(mContext, mStorageType, srcRelativePath);
        Uri uriDst = FileUtils.rename(mContext, uriSrc, dst);
        if (uriDst == null) {
            notifyFailed();
            return;
        }

        boolean isSuccess = renameFinalFilms(src, dst);
        if (!isSuccess) {
            notifyFailed();
            return;
        }
        // The private database under the old name is dropped only after every film rename has
        // succeeded.
        deletePrivateDb(src);
        // The flag is set only on full success, and until then the poll keeps waiting.
        mRenamesDone = true;
    }

    private void notifyFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDirectoryMonitoringThread.quit();
                mCallBack.onFailed();
            }
        });
    }

    private void notifyFinished() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDirectoryMonitoringThread.quit();
                mCallBack.onFinished();
            }
        });
    }

    private boolean renameFinalFilms(String src, String dst) {
        String[] PROJECTION = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.VOLUME_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        // GLOB matching is case-sensitive, and characters such as * ? [ in the project name are
        // escaped so they match literally.
        String selection = "volume_name=? AND _display_name GLOB ? ";
        // Film display names start with this prefix plus the project name and an underscore. The
        // source prefix selects the files, and the destination prefix replaces it.
        String memoryName = "MOV_CINEMA_FINAL_FILMS_" + src + "_";
        String toMemoryName = "MOV_CINEMA_FINAL_FILMS_" + dst + "_";

        try (OptCursor cursor = new OptCursor(mContentResolver.query(MediaUtils.URI_FILES, PROJECTION, selection,
                new String[]{StorageUtil.getVolume(mStorageType, mContext), escapeGlob(memoryName) + "*"}, null))) {
            while (cursor.moveToNext()) {
                CinemaMediaItemData itemData = new CinemaMediaItemData();
                String existDisplayName = cursor.getString("_display_name");
                // A row without a display name stops the whole rename with a failure.
                if (existDisplayName == null) {
                    return false;
                }
                // replaceFirst matches memoryName literally; e.g. src A, dst B turns
                // MOV_CINEMA_FINAL_FILMS_A_001.mp4 into MOV_CINEMA_FINAL_FILMS_B_001.mp4.
                String modifiedDisplayName = existDisplayName.replaceFirst(Pattern.quote(memoryName),
                        Matcher.quoteReplacement(toMemoryName));

                // Image rows get the SCREEN_GRABS/ prefix, which is the form renameFile uses to
                // look up the _data key.
                if (cursor.getLong("media_type") == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    existDisplayName = "SCREEN_GRABS/" + existDisplayName;
                }
                long mediaType = cursor.getLong("media_type");
                itemData.setVolumeName(cursor.getString("volume_name"));
                // The file is located by the row's relative path plus its unprefixed display name.
                itemData.setRelativePath(cursor.getString("relative_path") + cursor.getString("_display_name"));
                itemData.setDisplayName(existDisplayName);
                // The first failed rename stops the loop, and files already renamed keep their new
                // names.
                boolean result = renameFile(mediaType, itemData, modifiedDisplayName);
                if (!result) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean renameFile(long mediaType, CinemaMediaItemData itemData, String dst) {
        String existDisplayName = itemData.getDisplayName();
        String srcRelativePath = itemData.getRelativePath();
        Uri uri = FileUtils.getDocumentUri(mContext, mStorageType, srcRelativePath);
        uri = FileUtils.rename(mContext, uri, dst);
        if (uri == null) {
            return false;
        }

        // The database row is rewritten only when the name actually changes.
        if (! TextUtils.equals(existDisplayName, dst)) {
            // sqlEscapeString quotes the name and escapes it, so it can be embedded in the where
            // clause.
            String where = "_data" + "=" + DatabaseUtils.sqlEscapeString(existDisplayName);

            ContentValues val = new ContentValues();
            try (OptCursor cursor = new OptCursor(ProjectDatabaseManager.getInstance()
                      .query(mContext, "", null, where, null, null, mStorageType))) {
                // Every column of the matched row is copied into val, and then _data is replaced
                // with the new name. Images get the SCREEN_GRABS/ prefix on that new name.
                while (cursor.moveToNext()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        val.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        dst = "SCREEN_GRABS/" + dst;
                    }
                    val.put("_data", dst);
                }
            }
            // An empty val means no row matched, so no update is sent.
            if (val.size() > 0) {
                ProjectDatabaseManager.getInstance().update(mContext, "", val, where, null, mStorageType);
            }
        }
        return true;
    }

    /**
     * Wraps each GLOB wildcard in brackets; for example, a*b becomes a[*]b.
     */
    private static String escapeGlob(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '[' || c == '*' || c == '?') {
                sb.append('[').append(c).append(']');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void deletePrivateDb(String oldName) {
        String privateDbDirectory = ProjectPathUtils.getPrivateDatabaseDirectoryPath(mContext, mStorageType, oldName);
        ProjectDatabaseManager.getInstance().deletePrivateDatabase(mContext, privateDbDirectory);
    }

}
