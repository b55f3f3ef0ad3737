/*
 * Works out, off the main thread, what the project panel on the top screen shows, and posts it to
 * a listener on the main thread. The project count is summed from one query per granted storage
 * type. A second query across all granted types gives the id and MIME type of the latest project
 * content. That MIME type decides whether a video or an image thumbnail is loaded. The result is
 * null without storage permission, with no granted storage, or when the thumbnail load is
 * interrupted.
 */
package com.velnenor.album.cinema.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.MimeTypeFilter;

import com.velnenor.album.cinema.ui.projectlist.ProjectListDataRepository;
import com.velnenor.album.cinema.util.ThumbnailUtils;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.List;

class ProjectTopItemTask implements Runnable {

    private final Context mContext;

    private TaskListener mTaskListener;

    ProjectTopItemTask(Context context) {
        // Keeps the application context so a queued task does not hold the calling Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        TopItem topItem = getTopItem();
        // The result, possibly null, reaches the listener on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mTaskListener != null) {
                    mTaskListener.onSuccess(topItem);
                }
            }
        });
    }

    private TopItem getTopItem() {
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return null;
        }

        List<StorageType> grantedStorageTypes = StorageUtil.getGrantedStorageTypes(mContext);
        // The counts add up across storage types; for example, 3 rows in one type and 4 in another
        // give 7.
        int totalCount = 0;
        for (StorageType storageType : grantedStorageTypes) {
            try (OptCursor cursor = ProjectListDataRepository
                    .query(mContext, storageType, true, null)) {
                // An empty cursor fails moveToFirst and adds nothing.
                if (cursor.moveToFirst()) {
                    totalCount += cursor.getCount();
                }
            }
        }

        TopItem item = null;
        // With no granted storage, item stays null and the method returns null below.
        if (!grantedStorageTypes.isEmpty()) {
            item = new TopItem();
            item.setCount(totalCount);

            try (OptCursor cursor = ProjectListDataRepository.queryLatestProjectContents(
                    mContext, grantedStorageTypes.toArray(new StorageType[0]), null)) {
                // If the latest-contents query is empty, the id and MIME type stay unset, but the
                // item is still returned with its count.
                if (cursor.moveToFirst()) {
                    item.setId(cursor.getLong("latest_data_id"));
                    item.setMimeType(cursor.getString("latest_data_mime_type"));
                }
            }
        }

        if (item == null) {
            return null;
        }

        try {
            // If neither pattern matches the MIME type, the item is returned without a bitmap.
            if (MimeTypeFilter.matches(item.getMimeType(), "video/*")) {
                item.setBitmap(ThumbnailUtils.getVideoThumbnail(mContext, item.getId(),
                        TopActivity.THUMBNAIL_SIZE));
            } else if (MimeTypeFilter.matches(item.getMimeType(), "image/*")) {
                item.setBitmap(ThumbnailUtils.getImageThumbnail(mContext, item.getId(),
                        TopActivity.THUMBNAIL_SIZE));
            }
        } catch (InterruptedException e) {
            // An interrupt during thumbnail loading drops the result, and the listener gets null.
            return null;
        }
        return item;
    }

    void setTaskListener(TaskListener listener) {
        mTaskListener = listener;
    }
}
