/*
 * Deletes a selection of content items and reports progress on the way. The items are sorted, then
 * split into consecutive runs that share a relativePath. For each run, the project named by that
 * path is looked up, and each item's metadata record and file are removed from it. Progress starts
 * at 0 of the item count and ends at full. A change notification on the files URI is sent last.
 */
package com.velnenor.album.cinema.ui.action;

import android.content.ContentResolver;
import android.content.Context;

import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Arrays;

public class DeleteActionTask extends ProgressActionTask {

    private final Context mContext;

    private final ContentResolver mContentResolver;

    private final StorageType mStorageType;

    private ContentItem[] mItems;

    public DeleteActionTask(Context context, StorageType type, ContentItem... items) {
        // Only the application context is kept, while the resolver is taken from the caller's
        // context once here.
        mContext = context.getApplicationContext();
        mContentResolver = context.getContentResolver();
        mStorageType = type;
        mItems = items;
    }

    @Override
    protected void doInBackground() {
        publishProgress(0, mItems.length);
        Arrays.sort(mItems, new ContentItemComparator());
        int head = 0;
        // A run ends at the first index whose relativePath differs from the head item, so items
        // head to index-1 are deleted together.
        for (int index = 0; index < mItems.length; index++) {
            if (!mItems[head].relativePath.equals(mItems[index].relativePath)) {
                delete(mItems[head].relativePath, mItems, head, index);
                head = index;
            }
        }
        // The loop never deletes the run still open when it ends, so that final run is deleted
        // here.
        delete(mItems[head].relativePath, mItems, head, mItems.length);
        publishProgress(mItems.length, mItems.length);
        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);
    }

    private void delete(String relativePath, ContentItem[] items, int startIndex, int endIndex) {
        String projectName = ProjectPathUtils.getProjectNameFromPath(relativePath);
        String projectRelativePath = ProjectPathUtils.getProjectRelativePath(projectName);
        int prev = 0;
        for (int index = startIndex; index <= endIndex - 1; index++) {
            // The percentage is taken over the whole selection, not the run; for example, item 3
            // of 8 gives round(37.5) = 38.
            int percentage = Math.round((float) (index + 1) / mItems.length * 100);
            String resourceName = items[index].displayName;
            ProjectDataStore.ContentMetadata.delete(mContext, projectName, resourceName,
                    mStorageType);
            deleteFile(projectRelativePath + items[index].displayName);
            // Publishing only when the rounded percentage changes caps updates near 100 however
            // many items there are. prev restarts at 0 for each run.
            if (prev != percentage) {
                publishProgress(index + 1, items.length);
                prev = percentage;
            }
        }
    }

    private void deleteFile(String resourceName) {
        FileUtils.delete(mContext, mStorageType, resourceName);
    }
}
