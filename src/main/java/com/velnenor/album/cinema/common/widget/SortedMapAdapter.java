package com.velnenor.album.cinema.common.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map {@link RecyclerView.Adapter} that can sync to the content of a given map.
 * This adapter implements the map interfaces so that its content can be edited easily.
 *
 * @param <K> key type
 * @param <V> item type
 * @param <VH> view holder type
 */
public abstract class SortedMapAdapter<K, V, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
        implements Map<K, V> {
    /**
     * Routes SortedList changes to this adapter, then to the optional Callback and the Listeners;
     * it is built with this before the constructor body runs.
     */
    private final Wrapper<V> mWrapper = new Wrapper<>(this);
    private final SortedList<V> mList;
    /**
     * mMap and mList hold the same values: mMap serves key lookups and size, mList gives order and
     * positions.
     */
    private final Map<K, V> mMap;

    private RecyclerView mRecyclerView;

    public SortedMapAdapter(Class<V> clazz) {
        // SortedList needs the item class to create its backing array, so a null class fails here.
        mList = new SortedList<>(Objects.requireNonNull(clazz), mWrapper);
        mMap = new HashMap<>();
    }

    /**
     * Sets the actual callback that compares items.
     *
     * @param callback the callback
     */
    public void setCallback(Callback<? super V> callback) {
        // SortedList cannot re-sort in place, so a new comparator means removing every item and
        // adding them back, which reports a full removal and a full insertion.
        mList.clear();
        mWrapper.setCallback(callback);
        mList.addAll(mMap.values());
    }

    /**
     * Adds a list listener.
     * One listener cannot be added twice.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        mWrapper.addListener(listener);
    }

    public boolean hasListener(Listener listener) {
        return mWrapper.hasListener(listener);
    }

    /**
     * Removes a list listener.
     *
     * @param listener the listener
     */
    public void removeListener(Listener listener) {
        mWrapper.removeListener(listener);
    }

    @Override
    public int getItemCount() {
        // Counts mMap, not mList, so mMap must change before mList notifies the adapter.
        return size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cleared before super so getRecyclerView() and getContext() return null once detachment
        // starts.
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Get the {@link RecyclerView}.
     * Warning, this is a non-standard getter.
     *
     * @return the attached view or {@code null}
     */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public Context getContext() {
        return mRecyclerView != null ? mRecyclerView.getContext() : null;
    }

    @Override
    public void clear() {
        // Map first, so the adapter already sees a count of 0 when the list reports the removal.
        mMap.clear();
        mList.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    /**
     * Get the index of the item associated with a given key.
     *
     * @param key the key
     * @return the item index
     * @see #indexOfValue(Object)
     */
    public int indexOfKey(K key) {
        // Looks up the value first, because mList can only be searched by item through the
        // comparator.
        return indexOfValue(mMap.get(key));
    }

    /**
     * Get the index of a given item.
     *
     * @param item the item
     * @return the item index
     */
    public int indexOfValue(V item) {
        return mList.indexOf(item);
    }

    @Override
    public V get(Object key) {
        return mMap.get(key);
    }

    /**
     * Get the item at a given index.
     *
     * @param index the item index
     * @return the item
     */
    public V get(int index) {
        return mList.get(index);
    }

    @Override
    public V put(K key, V value) {
        // The map is updated before the list, so getItemCount() already matches when the list
        // notifies the adapter.
        V previous = mMap.put(key, value);
        if (previous == null) {
            mList.add(value);
        } else if (previous != value) {
            // Finding previous relies on it still comparing the way it did when it was added.
            mList.updateItemAt(mList.indexOf(previous), value);
        }
        return previous;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        Objects.requireNonNull(m);
        // Batching merges the notifications; finally ends the batch even if a put throws.
        mList.beginBatchedUpdates();
        try {
            // Adding in sort order puts each insert next to the last one, so the batch can report
            // ranges.
            for (Entry<? extends K, ? extends V> entry : entryList(m)) {
                put(entry.getKey(), entry.getValue());
            }
        } finally {
            mList.endBatchedUpdates();
        }
    }

    @Override
    public V remove(Object key) {
        V value = mMap.remove(key);
        if (value != null) {
            mList.remove(value);
        }
        return value;
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Read-only views, so edits cannot reach mMap without also updating mList.
        return Collections.unmodifiableMap(mMap).entrySet();
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(mMap.keySet());
    }

    @Override
    public Collection<V> values() {
        return Collections.unmodifiableCollection(mMap.values());
    }

    /**
     * Synchronize the content of this adapter to the given map.
     *
     * @param map the map
     */
    public void syncTo(Map<? extends K, ? extends V> map) {
        Objects.requireNonNull(map);
        // A copy, because entries are removed from it below and the caller's map must stay
        // unchanged.
        final Map<K, V> from = new HashMap<>(map);

        // If either side is empty, the whole sync is a single add or a single clear.
        if (isEmpty()) {
            putAll(from);
            return;
        }
        if (from.isEmpty()) {
            clear();
            return;
        }

        mList.beginBatchedUpdates();
        try {
            // First remove or edit the items that are present in this
            for (Entry<? extends K, ? extends V> entry : entryList(mMap)) {
                K key = entry.getKey();
                // Removing a key here leaves only new keys for the second loop. For example, with
                // {a, b} here and {b, c} given, a is removed, b is put and c is added.
                V value = from.remove(key);
                if (value != null) {
                    put(key, value);
                } else {
                    remove(key);
                }
            }
            // Then put all the other new items
            for (Entry<? extends K, ? extends V> entry : entryList(from)) {
                put(entry.getKey(), entry.getValue());
            }
        } finally {
            mList.endBatchedUpdates();
        }
    }

    /**
     * Get a sorted list of the map entries.
     * An overriding method shouldn't edit the given argument.
     *
     * @param map the map
     * @return a sorted list of map entries
     */
    protected List<? extends Entry<? extends K, ? extends V>> entryList(
            Map<? extends K, ? extends V> map) {
        // Sorts by the current Callback; with no callback every pair compares equal and the stable
        // sort keeps map order.
        return entryList(map, new Comparator<V>() {
            @Override
            public int compare(V o1, V o2) {
                return mWrapper.mCallback == null ? 0 : mWrapper.mCallback.compare(o1, o2);
            }
        });
    }

    private static <K, V> List<Entry<K, V>> entryList(Map<K, V> map,
            Comparator<? super V> comparator) {
        List<Entry<K, V>> entryList = new ArrayList<>(map.entrySet());
        Collections.sort(entryList, new EntryComparator<K, V>(comparator));
        return entryList;
    }

    private static class EntryComparator<K, V> implements Comparator<Entry<? extends K, ? extends V>> {
        private Comparator<? super V> mComparator;

        public EntryComparator(Comparator<? super V> comparator) {
            mComparator = comparator;
        }

        @Override
        public int compare(Entry<? extends K, ? extends V> o1, Entry<? extends K, ? extends V> o2) {
            return mComparator == null ? 0 : mComparator.compare(o1.getValue(), o2.getValue());
        }
    }

    /**
     * Each change goes to the Callback first, then to the adapter, then to the listeners.
     */
    private static class Wrapper<I> extends SortedListAdapterCallback<I> {
        private Callback<? super I> mCallback;
        private List<Listener> mListeners = new ArrayList<>();

        public Wrapper(RecyclerView.Adapter adapter) {
            super(adapter);
        }

        public void setCallback(Callback<? super I> callback) {
            mCallback = callback;
        }

        public void addListener(Listener listener) {
            // Duplicates are ignored, so a listener is called once per change.
            if (!hasListener(listener)) {
                mListeners.add(listener);
            }
        }

        public boolean hasListener(Listener listener) {
            return mListeners.contains(listener);
        }

        public void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        @Override
        public boolean areContentsTheSame(I oldItem, I newItem) {
            // Without a callback, no two items count as the same or as unchanged.
            return mCallback != null && mCallback.areContentsTheSame(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(I item1, I item2) {
            return mCallback != null && mCallback.areItemsTheSame(item1, item2);
        }

        @Override
        public int compare(I o1, I o2) {
            return mCallback == null ? 0 : mCallback.compare(o1, o2);
        }

        @Override
        public void onInserted(int position, int count) {
            if (mCallback != null) mCallback.onInsert(position, count);
            super.onInserted(position, count);
            for (Listener listener : mListeners) {
                listener.onInserted(position, count);
            }
        }

        @Override
        public void onRemoved(int position, int count) {
            if (mCallback != null) mCallback.onRemove(position, count);
            super.onRemoved(position, count);
            for (Listener listener : mListeners) {
                listener.onRemoved(position, count);
            }
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            if (mCallback != null) mCallback.onMove(fromPosition, toPosition);
            super.onMoved(fromPosition, toPosition);
            for (Listener listener : mListeners) {
                listener.onMoved(fromPosition, toPosition);
            }
        }

        @Override
        public void onChanged(int position, int count) {
            if (mCallback != null) mCallback.onChange(position, count);
            super.onChanged(position, count);
            for (Listener listener : mListeners) {
                listener.onChanged(position, count);
            }
        }
    }

    /**
     * Callback for list comparison.
     *
     * @param <I> item type
     * @see SortedListAdapterCallback
     */
    public interface Callback<I> {
        boolean areContentsTheSame(I oldItem, I newItem);
        boolean areItemsTheSame(I item1, I item2);
        int compare(I o1, I o2);

        void onInsert(int position, int count);
        void onRemove(int position, int count);
        void onMove(int fromPosition, int toPosition);
        void onChange(int position, int count);
    }

    /**
     * Listener for list modifications.
     *
     * @see SortedListAdapterCallback
     */
    public interface Listener {
        void onInserted(int position, int count);
        void onRemoved(int position, int count);
        void onMoved(int fromPosition, int toPosition);
        void onChanged(int position, int count);
    }
}
