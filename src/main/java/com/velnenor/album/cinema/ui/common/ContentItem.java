package com.velnenor.album.cinema.ui.common;

import android.net.Uri;

import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;

/**
 * Generic data class to hold essential content data.
 */
public class ContentItem {

    /**
     * Immutable holder. Every field is final and is assigned once in the constructor, and no copy
     * or null check is made.
     */
    public final long id;
    public final Uri uri;
    public final String volumeName;
    public final String relativePath;
    public final String displayName;
    public final String mimeType;
    public final String title;
    public final long dateTaken;
    public final long dateModified;
    public final int width;
    public final int height;
    public final int orientation;
    public final long duration;
    public final boolean flagged;
    /**
     * May be null. Callers such as newDetailDialog accept a null settings item.
     */
    public final ContentRecordSettingsItem contentRecordSettingsItem;

    /**
     * Constructor.
     *
     * @param id Media store ID
     * @param uri Uri for URI_IMAGES or URI_VIDEO
     * @param volumeName volume name
     * @param relativePath relative path
     * @param displayName display name
     * @param mimeType mime type
     * @param title title
     * @param dateTaken date taken time stamp
     * @param dateModified date modified time stamp
     * @param width width
     * @param height height
     * @param orientation orientation
     * @param duration duration
     * @param flagged flagged
     */
    public ContentItem(long id, Uri uri, String volumeName, String relativePath,
                       String displayName, String mimeType, String title,
                       long dateTaken, long dateModified, int width, int height, int orientation,
                       long duration, boolean flagged,
                       ContentRecordSettingsItem contentRecordSettingsItem) {
        this.id = id;
        this.uri = uri;
        this.volumeName = volumeName;
        this.relativePath = relativePath;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.title = title;
        this.dateTaken = dateTaken;
        this.dateModified = dateModified;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.duration = duration;
        this.flagged = flagged;
        this.contentRecordSettingsItem = contentRecordSettingsItem;
    }

    /**
     * Returns the content key of this item.
     *
     * @return the content key of this item
     */
    public String getContentKey() {
        return uri.getPath();
    }
}
