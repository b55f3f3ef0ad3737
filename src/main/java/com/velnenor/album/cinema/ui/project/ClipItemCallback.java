package com.velnenor.album.cinema.ui.project;

import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;

/**
 * Order of the clip list: the screen grab tile first, then the clips by their own order (newest
 * first).
 */
class ClipItemCallback implements SortedMapAdapter.Callback<ComparableItem> {

    @Override
    public int compare(ComparableItem item1, ComparableItem item2) {
        // Items of the same type use their own ordering. Otherwise a ScreenGrabItem always sorts
        // before a ClipItem, and any other pairing throws.
        if (item1.isSameTypeOf(item2)) {
            return item1.compareTo(item2);
        }
        if (item1 instanceof ScreenGrabItem) {
            return -1;
        }
        if (item1 instanceof ClipItem) {
            return 1;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public boolean areContentsTheSame(ComparableItem oldItem, ComparableItem newItem) {
        return oldItem.isSameContentOf(newItem);
    }

    @Override
    public boolean areItemsTheSame(ComparableItem item1, ComparableItem item2) {
        return item1.isSameItemOf(item2);
    }

    @Override
    public void onInsert(int position, int count) {
    }

    @Override
    public void onRemove(int position, int count) {
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onChange(int position, int count) {
    }
}
