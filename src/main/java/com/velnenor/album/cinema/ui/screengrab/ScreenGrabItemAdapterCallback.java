/*
 * Orders screen grabs newest-taken first and identifies them by content key for the sorted map
 * adapter; the structural-change hooks do nothing.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velnenor.album.cinema.common.widget.SortedMapAdapter;

/**
 * Callback implementation for screen grab adapter list
 */
class ScreenGrabItemAdapterCallback implements SortedMapAdapter.Callback<ScreenGrabItem> {

    @Override
    public int compare(@NonNull ScreenGrabItem item1, @NonNull ScreenGrabItem item2) {
        // Descending by taken time, then descending by media id, e.g. two grabs taken at the same
        // moment with ids 7 and 9 put id 9 first.
        int c = Long.compare(item2.dateTaken, item1.dateTaken);
        if (c == 0) {
            c = Long.compare(item2.id, item1.id);
        }
        return c;
    }

    @Override
    public boolean areContentsTheSame(@NonNull ScreenGrabItem oldItem, @NonNull ScreenGrabItem newItem) {
        // A flag toggle or a new modified date counts as a content change for the same key.
        return TextUtils.equals(oldItem.getContentKey(), newItem.getContentKey())
                && oldItem.dateModified == newItem.dateModified
                && oldItem.flagged == newItem.flagged;
    }

    @Override
    public boolean areItemsTheSame(@NonNull ScreenGrabItem item1, @NonNull ScreenGrabItem item2) {
        // Identity is the content key alone, compared null-safely.
        return TextUtils.equals(item1.getContentKey(), item2.getContentKey());
    }

    @Override
    public void onInsert(int position, int count) {
        // do nothing
    }

    @Override
    public void onRemove(int position, int count) {
        // do nothing
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        // do nothing
    }

    @Override
    public void onChange(int position, int count) {
        // do nothing
    }
}
