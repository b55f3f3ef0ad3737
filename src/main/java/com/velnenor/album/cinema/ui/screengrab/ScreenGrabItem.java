/*
 * Screen grab entry: a content item that also keeps the date-added value and the file size read
 * from the media store, neither of which is passed to the parent constructor.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;

class ScreenGrabItem extends ContentItem {

    public final long dateAdded;

    public final int size;

    public ScreenGrabItem(long id, @NonNull Uri uri, @NonNull String volumeName,
            @NonNull String relativePath, @NonNull String contentKey, @NonNull String type, @NonNull String name,
            long dateTaken, long dateAdded, long dateModified, int width, int height, int size, int orientation,
            boolean flagged, @Nullable ContentRecordSettingsItem recodSettingsItem) {
        // A fixed 0L fills the parent's argument between orientation and flagged.
        super(id, uri, volumeName, relativePath, contentKey, type, name, dateTaken, dateModified, width, height,
                orientation, 0L, flagged, recodSettingsItem);
        this.dateAdded = dateAdded;
        this.size = size;
    }
}
