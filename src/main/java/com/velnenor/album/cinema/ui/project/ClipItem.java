package com.velnenor.album.cinema.ui.project;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ContentItem;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;

/**
 * Clip list entry that adds a capture rate to ContentItem and defines ordering and identity for
 * list diffing.
 */
public class ClipItem extends ContentItem implements ComparableItem {

    public String captureRate;

    /**
     * Initialize.
     * @param id the clip item id
     * @param contentUri the uri of clip item
     * @param displayName the name of clip item
     * @param data the data url of clip item
     * @param mimeType the mimetype of clip item
     * @param title the title of clip item
     * @param artist the artist of clip item
     * @param size the size of clip item
     * @param duration the duration of clip item
     * @param width the width of clip item
     * @param height the height of clip item
     * @param dateTaken the dateTaken of clip item
     * @param recordSettings the recordSettingsItem to get resolution
     */
    public ClipItem(long id, Uri contentUri, String displayName, String data, String mimeType,
            String title, String artist, long size, long duration, int width, int height,
            long dateTaken, boolean flagged, String captureRate, ContentRecordSettingsItem recordSettings) {
        super(id, contentUri, displayName, data, mimeType, title, artist, size, duration, width, height, 0,
                dateTaken, flagged, recordSettings);
        this.captureRate = captureRate;
    }

    @Override
    public int compareTo(ComparableItem comparableItem) {
        if (comparableItem instanceof ClipItem) {
            ClipItem clipItem = (ClipItem) comparableItem;
            // Arguments are reversed, so newer clips come first: dateTaken 200 sorts before 100.
            // Ties are broken by display name, also in descending order.
            int compareTakenDate = Long.compare(clipItem.dateTaken, dateTaken);
            if (compareTakenDate == 0) {
                return clipItem.displayName.compareTo(displayName);
            }
            return compareTakenDate;
        }
        // Non-clip items compare as equal, so this only orders clips among themselves.
        return 0;
    }

    @Override
    public boolean isSameContentOf(ComparableItem comparableItem) {
        // Same content also requires the same flag, so toggling the flag counts as a content
        // change of the same item.
        return comparableItem instanceof ClipItem && TextUtils.equals(displayName,
            ((ClipItem) comparableItem).displayName)
            && flagged == ((ClipItem) comparableItem).flagged;
    }

    @Override
    public boolean isSameItemOf(ComparableItem comparableItem) {
        // Identity is the display name alone; id and Uri are not compared.
        return comparableItem instanceof ClipItem && TextUtils.equals(displayName,
                ((ClipItem) comparableItem).displayName);
    }

    @Override
    public boolean isSameTypeOf(ComparableItem comparableItem) {
        return comparableItem instanceof ClipItem;
    }

    public CaptureRateLoader createCaptureRateLoader(Context context) {
        return new CaptureRateLoader(context, this);
    }

    public String getCaptureRateCacheKey() {
        // For example, id 42 gives "42_" followed by the content key.
        return id + "_" + getContentKey();
    }

    public void loadCaptureRate(LazyLoaderManager lazyLoaderManager,
            LazyLoader<ClipItem> lazyLoader,
            LazyLoaderManager.LazyLoaderCallbacks<ClipItem> lazyLoaderCallbacks,
            String cacheKey) {
        // The prefix is joined without a separator: prefix "rate" and id 42 give "rate42_" plus
        // the content key.
        lazyLoaderManager.submit(cacheKey + getCaptureRateCacheKey(),
                lazyLoader, lazyLoaderCallbacks);
    }
}
