package com.velnenor.album.cinema.ui.common;

import com.velnenor.album.cinema.common.widget.SortedMapAdapter;

/**
 * Wraps a callback and reverses the order of items of the same type, so the clips are listed the
 * other way round while the screen grab tile keeps its place before them. Every other call goes
 * to the wrapped callback.
 */
public class ReversedOrderClipItemCallback implements SortedMapAdapter.Callback<ComparableItem> {

    private final SortedMapAdapter.Callback<ComparableItem> mCallback;

    public ReversedOrderClipItemCallback(SortedMapAdapter.Callback<ComparableItem> callback) {
        mCallback = callback;
    }

    @Override
    public int compare(ComparableItem item1, ComparableItem item2) {
        if (item1.isSameTypeOf(item2)) {
            return mCallback.compare(item2, item1);
        }
        return mCallback.compare(item1, item2);
    }

    @Override
    public boolean areContentsTheSame(ComparableItem oldItem, ComparableItem newItem) {
        return mCallback.areContentsTheSame(oldItem, newItem);
    }

    @Override
    public boolean areItemsTheSame(ComparableItem item1, ComparableItem item2) {
        return mCallback.areItemsTheSame(item1, item2);
    }

    @Override
    public void onInsert(int position, int count) {
        mCallback.onInsert(position, count);
    }

    @Override
    public void onRemove(int position, int count) {
        mCallback.onRemove(position, count);
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        mCallback.onMove(fromPosition, toPosition);
    }

    @Override
    public void onChange(int position, int count) {
        mCallback.onChange(position, count);
    }
}
