/*
 * Represents one video in the cinema list and defines how two such entries are ordered and matched
 * when the list is diffed. Ordering puts the newest date taken first and breaks ties by display
 * name. Identity is the display name alone, while content sameness also compares the flag.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;

class CinemaItem extends ContentItem implements ComparableItem {

    public CinemaItem(long id, Uri uri, String volumeName, String relativePath, String displayName, String mimeType, String title,
            long dateTaken, long dateModified, int width, int height, long duration, boolean flagged,
            ContentRecordSettingsItem settings) {
        super(id, uri, volumeName, relativePath, displayName, mimeType, title, dateTaken, dateModified, width, height,
                0, duration, flagged, settings);
    }

    @Override
    public int compareTo(ComparableItem other) {
        if (other instanceof CinemaItem) {
            CinemaItem item = (CinemaItem) other;
            // The arguments are swapped to sort newest first: with this dateTaken 200 and the
            // other 100, Long.compare(100, 200) is -1, so this entry comes first.
            int result = Long.compare(item.dateTaken, dateTaken);
            return result == 0 ? displayName.compareTo(item.displayName) : result;
        }
        // Items of another type compare as equal here; the adapter's comparator sorts mixed types
        // itself before it ever calls this.
        return 0;
    }

    @Override
    public boolean isSameTypeOf(ComparableItem item) {
        return item instanceof CinemaItem;
    }

    @Override
    public boolean isSameItemOf(ComparableItem item) {
        if (item instanceof CinemaItem) {
            CinemaItem another = (CinemaItem) item;
            return TextUtils.equals(displayName, another.displayName);
        }
        return false;
    }

    @Override
    public boolean isSameContentOf(ComparableItem item) {
        if (item instanceof CinemaItem) {
            CinemaItem another = (CinemaItem) item;
            return TextUtils.equals(displayName, another.displayName)
                    && flagged == another.flagged;
        }
        return false;
    }
}
