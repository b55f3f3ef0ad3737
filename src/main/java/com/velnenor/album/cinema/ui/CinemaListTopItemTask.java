/*
 * Works out, off the main thread, what the final-film panel on the top screen shows, then hands
 * the result to a listener on the main thread. The run method calls getTopItem, which returns null
 * if storage permission or granted storage is missing. Otherwise it takes the first row of the
 * film query for the count, id and video thumbnail, and falls back to the first screen-grab row
 * with an image thumbnail. The listener is read only when the posted Runnable runs on the main
 * thread, and it receives null when nothing was found.
 */
package com.velnenor.album.cinema.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.album.cinema.ui.cinemalist.CinemaListDataRepository;
import com.velnenor.album.cinema.util.ThumbnailUtils;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.List;

class CinemaListTopItemTask implements Runnable {

    private final Context mContext;

    private TaskListener mTaskListener;

    CinemaListTopItemTask(Context context) {
        // Keeps the application context rather than the given one, so a task waiting on an
        // executor does not hold the calling Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        TopItem topItem = getTopItem();
        // Posting to the main looper lets onSuccess touch views; topItem may be null here.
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
        if (grantedStorageTypes.isEmpty()) {
            return null;
        }
        try (OptCursor cursor = CinemaListDataRepository
                .query(mContext, grantedStorageTypes.toArray(new StorageType[0]), null)) {
            // The count is the row count of the whole cursor, and the id comes from its first row.
            // For example, 5 films give count 5 and the id of the first row.
            if (cursor.moveToFirst()) {
                TopItem item = new TopItem();
                item.setCount(cursor.getCount());
                item.setId(cursor.getLong("_id"));
                try {
                    item.setBitmap(ThumbnailUtils.getVideoThumbnail(mContext, item.getId(),
                            TopActivity.THUMBNAIL_SIZE));
                } catch (InterruptedException e) {
                    // An interrupt while the thumbnail loads drops the whole result, so the
                    // listener gets null.
                    return null;
                }
                return item;
            }
        }

        // No final film yet: fall back to the latest screen grab
        try (OptCursor cursor = CinemaListDataRepository
                .queryScreenGrab(mContext, grantedStorageTypes.toArray(new StorageType[0]), null)) {
            if (cursor.moveToFirst()) {
                TopItem item = new TopItem();
                item.setId(cursor.getLong("_id"));
                item.setBitmap(ThumbnailUtils.getImageThumbnail(mContext, item.getId(),
                        TopActivity.THUMBNAIL_SIZE));
                return item;
            }
        }

        // Reached when neither query returned a row.
        return null;
    }

    void setTaskListener(TaskListener listener) {
        mTaskListener = listener;
    }
}
