/*
 * Orders content items by displayName with case-sensitive String.compareTo ordering.
 */
package com.velnenor.album.cinema.ui.action;

import com.velnenor.album.cinema.ui.common.ContentItem;

import java.util.Comparator;

class ContentItemComparator implements Comparator<ContentItem> {
    @Override
    public int compare(ContentItem o1, ContentItem o2) {
        return o1.displayName.compareTo(o2.displayName);
    }
}
