/*
 * Sets or clears a flagged value on a selection of content items in their projects' databases.
 * Items are sorted, then split into consecutive runs sharing a relativePath. Each run writes rows
 * of display name and flag through bulkInsert on the project named by that path. Rows go in
 * batches of up to 200, and the files URI is notified once all runs are written.
 */
package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Arrays;

public class FavoriteActionTask extends ProgressActionTask {

    /**
     * This is the most rows sent in one bulkInsert call.
     */
    private static final int BULK_SIZE = 200;

    private final Context mContext;

    private final ContentResolver mContentResolver;

    private final boolean mFlagged;

    private final StorageType mStorageType;

    private ContentItem[] mItems;

    public FavoriteActionTask(Context context, boolean flagged, StorageType type, ContentItem... items) {
        mContext = context.getApplicationContext();
        mContentResolver = context.getContentResolver();
        mFlagged = flagged;
        mStorageType = type;
        mItems = items;
    }

    @Override
    protected void doInBackground() {
        Arrays.sort(mItems, new ContentItemComparator());
        int head = 0;
        for (int index = 0; index < mItems.length; index++) {
            if (!mItems[head].relativePath.equals(mItems[index].relativePath)) {
                update(mItems[head].relativePath, mItems, head, index);
                head = index;
            }
        }
        // The loop never writes the run still open when it ends, so that final run is written
        // here.
        update(mItems[head].relativePath, mItems, head, mItems.length);
        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);
    }

    private void update(String relativePath, ContentItem[] items, int startIndex, int endIndex) {
        // The array and its ContentValues are reused across batches and runs. Its size never
        // exceeds the selection length or BULK_SIZE.
        ContentValues[] valuesArray = new ContentValues[Math.min(items.length, BULK_SIZE)];
        String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);

        for (int index = startIndex; index <= endIndex - 1; index++) {
            // Offsets count from the run's start, so a batch is sent whenever the offset reaches
            // 199; e.g. 450 items in one run send 200 rows at 199, 200 at 399, then 50 at 449.
            int offset = (index - startIndex) % BULK_SIZE;
            if (valuesArray[offset] == null) {
                valuesArray[offset] = new ContentValues();
            } else {
                // Clearing the reused ContentValues drops the previous row's values before this
                // row is put in.
                valuesArray[offset].clear();
            }
            // Each row keys the item by its display name under _data and carries the requested
            // flag value.
            valuesArray[offset].put("_data", items[index].displayName);
            valuesArray[offset].put("flagged", mFlagged);
            if (offset == BULK_SIZE - 1) {
                ProjectDatabaseManager.getInstance().bulkInsert(mContext, projectName, valuesArray, mStorageType);
            } else if (index == endIndex - 1) {
                // A partial batch is trimmed to offset + 1 entries, so rows left from an earlier
                // full batch are not sent again.
                ProjectDatabaseManager.getInstance()
                        .bulkInsert(mContext, projectName, Arrays.copyOf(valuesArray, offset + 1), mStorageType);
            }
        }
    }
}
