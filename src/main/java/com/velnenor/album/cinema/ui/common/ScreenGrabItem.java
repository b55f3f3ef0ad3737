/*
 * Immutable summary of a project's screen-grab folder: the latest grab's name and orientation, the
 * number of grabs, and the folder's volume and relative path. The ComparableItem methods let lists
 * sort and diff these items. An item's identity is its relative path, and its visible content is
 * the name, orientation and count.
 */
package com.velnenor.album.cinema.ui.common;

import android.text.TextUtils;

/** 截图相关信息的数据类 */
public class ScreenGrabItem implements ComparableItem {

    public final long id;

    public final String latestScreenGrabDisplayName;

    public final int latestScreenGrabOrientation;

    public final int numberOfScreenGrabs;

    public final String screenGrabVolumeName;

    public final String screenGrabRelativePath;

    /**
     * volumeName and relativePath are stored in the fields with the screenGrab prefix.
     */
    public ScreenGrabItem(long id, String latestScreenGrabDisplayName, int latestScreenGrabOrientation, int numberOfScreenGrabs, String volumeName,
            String relativePath) {
        this.id = id;
        this.latestScreenGrabDisplayName = latestScreenGrabDisplayName;
        this.latestScreenGrabOrientation = latestScreenGrabOrientation;
        this.numberOfScreenGrabs = numberOfScreenGrabs;
        this.screenGrabVolumeName = volumeName;
        this.screenGrabRelativePath = relativePath;
    }

    @Override
    public int compareTo(ComparableItem other) {
        int result = 0;
        if (other instanceof ScreenGrabItem) {
            ScreenGrabItem item = (ScreenGrabItem) other;
            // Items are ordered by relative path. Any other ComparableItem compares as 0. The
            // loader's empty item uses "" for its path, so it can still be compared.
            result = screenGrabRelativePath.compareTo(item.screenGrabRelativePath);
        }
        return result;
    }

    @Override
    public boolean isSameContentOf(ComparableItem other) {
        // id and volume are left out. A new latest grab changes the display name or the count, and
        // either one marks the content as changed.
        return (other instanceof ScreenGrabItem)
                && TextUtils.equals(latestScreenGrabDisplayName, ((ScreenGrabItem) other).latestScreenGrabDisplayName)
                && latestScreenGrabOrientation == ((ScreenGrabItem) other).latestScreenGrabOrientation
                && numberOfScreenGrabs == ((ScreenGrabItem) other).numberOfScreenGrabs;
    }

    @Override
    public boolean isSameItemOf(ComparableItem other) {
        boolean result = false;
        if (other instanceof ScreenGrabItem) {
            ScreenGrabItem item = (ScreenGrabItem) other;
            // TextUtils.equals also treats two null paths as the same item.
            result = TextUtils.equals(screenGrabRelativePath, item.screenGrabRelativePath);
        }
        return result;
    }

    @Override
    public boolean isSameTypeOf(ComparableItem other) {
        return other instanceof ScreenGrabItem;
    }
}
