/*
 * Feeds a RecyclerView grid from a String-keyed sorted map of video entries plus a screen-grab
 * summary entry stored under a fixed key, and acts as the map's own sort and diff callback so the
 * summary sorts ahead of every video. Binding looks up a thumbnail in the shared memory cache. On
 * a miss it starts a lazy loader whose completion callback fills the cache and rebinds the row,
 * and recycling cancels any loader still pending. An optional choice helper drives checked state,
 * selection numbers and whether the summary row is enabled, and it is bound only while the adapter
 * is attached.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.widget.CheckableConstraintLayout;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ComparableItem;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.album.cinema.ui.common.VideoThumbnailLoader;
import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;

import java.util.HashMap;
import java.util.Map;

class CinemaItemAdapter extends SortedMapAdapter<String, ComparableItem, CinemaItemAdapter.BaseItemViewHolder>
        implements SortedMapAdapter.Callback<ComparableItem> {

    /**
     * Row for the screen-grab summary, showing a thumbnail and a count. It responds to clicks
     * only, so the touch and long-click listeners are ignored.
     */
    protected static class ScreenGrabItemViewHolder extends BaseItemViewHolder implements ItemClickHelper.Clickable {
        public final ImageView thumbnail;
        public final TextView numberOfItems;

        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_cinema_screen_grab, parent, false);
            return new ScreenGrabItemViewHolder(view);
        }

        private ScreenGrabItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            numberOfItems = (TextView) itemView.findViewById(R.id.txt_number_of_items);
        }

        @Override
        public void onBindListener(View.OnTouchListener touch, View.OnClickListener click, View.OnLongClickListener longClick) {
            itemView.setOnClickListener(click);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
        }
    }

    /**
     * ViewHolder class holding view of CinemaItem.
     */
    protected static class CinemaItemViewHolder extends BaseItemViewHolder implements ItemClickHelper.Clickable {
        public final CheckableConstraintLayout frame;
        public final ImageView thumbnail;
        public final ImageView flag;
        public final TextView selectionOrder;

        public static CinemaItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.list_item_cinema, parent, false);
            return new CinemaItemViewHolder(v);
        }

        private CinemaItemViewHolder(View itemView) {
            super(itemView);

            // The inflated root itself is used as the checkable frame, so the layout's root must
            // be a CheckableConstraintLayout or this cast fails.
            frame = (CheckableConstraintLayout) itemView;
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            selectionOrder = (TextView) itemView.findViewById(R.id.txt_selection_order);
            flag = (ImageView) itemView.findViewById(R.id.img_flag);
        }

        /**
         * Video rows take both click and long click; the touch listener is not used.
         */
        @Override
        public void onBindListener(View.OnTouchListener touch, View.OnClickListener click, View.OnLongClickListener longClick) {
            itemView.setOnClickListener(click);
            itemView.setOnLongClickListener(longClick);
        }

        @Override
        public void onUnbindListener() {
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }

    /**
     * Shared base so both row types can carry the loader started for their current binding, which
     * onViewRecycled cancels.
     */
    protected abstract static class BaseItemViewHolder extends RecyclerView.ViewHolder {
        public LazyLoader<Thumbnail> loader;

        public BaseItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Requested thumbnail size, passed to both the image and the video thumbnail loaders.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    public static final int VIEW_TYPE_SCREEN_GRAB_ITEM = 0;
    public static final int VIEW_TYPE_CINEMA_ITEM = 1;

    /**
     * Fixed map key of the summary entry; video entries are keyed by content URI paths, which
     * start with a slash, so the keys don't collide.
     */
    private static final String KEY_SCREEN_GRAB_ITEM = "screen_grab";

    private final LazyLoaderManager mLoaderManager;
    private final MemoryCacheManager mCacheManager;
    /**
     * Optional; when null, no checked state is drawn and the summary row stays enabled.
     */
    private ItemChoiceHelper mItemChoiceHelper;

    public CinemaItemAdapter(LazyLoaderManager loaderManager, MemoryCacheManager cacheManager) {
        super(ComparableItem.class);
        // Registers this adapter as the comparator and diff callback for its own sorted map.
        setCallback(this);
        mLoaderManager = loaderManager;
        mCacheManager = cacheManager;
    }

    public void setItemChoiceHelper(ItemChoiceHelper helper) {
        mItemChoiceHelper = helper;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The helper is bound only while a RecyclerView holds this adapter, and it is unbound
        // before super runs on detach.
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.attachToAdapter(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.detachFromAdapter();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        ComparableItem item = get(position);
        if (item instanceof ScreenGrabItem) {
            return VIEW_TYPE_SCREEN_GRAB_ITEM;
        }
        if (item instanceof CinemaItem) {
            return VIEW_TYPE_CINEMA_ITEM;
        }
        // Any other ComparableItem subtype is unsupported and fails fast.
        throw new IllegalArgumentException();
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_SCREEN_GRAB_ITEM: {
                return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
            }
            case VIEW_TYPE_CINEMA_ITEM: {
                return CinemaItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        // Dispatch goes by the holder's view type, which was chosen in getItemViewType for the
        // item at this position.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_SCREEN_GRAB_ITEM: {
                onBindViewHolder((ScreenGrabItemViewHolder) holder, position);
                break;
            }
            case VIEW_TYPE_CINEMA_ITEM: {
                onBindViewHolder((CinemaItemViewHolder) holder, position);
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    private void onBindViewHolder(ScreenGrabItemViewHolder holder, int position) {
        // The summary row is clickable only outside choice mode, so it can't be activated while
        // videos are being selected.
        holder.itemView.setEnabled(mItemChoiceHelper == null || mItemChoiceHelper.getChoiceMode() == AbsListView.CHOICE_MODE_NONE);
        ScreenGrabItem item = (ScreenGrabItem) get(position);
        // Screen-grab thumbnails use a composite cache key, so a new latest grab or a changed
        // orientation misses the cache and starts a fresh load.
        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(item));
        holder.thumbnail.setImageDrawable(thumbnail);
        // Cleared first so a holder reused for a cached item keeps no reference to an earlier
        // loader.
        holder.loader = null;
        if (thumbnail == null) {
            holder.loader = getLoader(item);
            // The loader is kept on the holder so recycling can cancel it; the manager key here is
            // the latest grab's file name, not the cache key.
            mLoaderManager.submit(item.latestScreenGrabDisplayName, holder.loader, getLoaderCallbacks(item));
        } else {
            // A corrupted thumbnail is shown centered and unscaled, while a normal one is cropped
            // to fill the view.
            holder.thumbnail.setScaleType(thumbnail.corrupted ?
                    ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        // The plural form is chosen by, and filled with, the number of screen grabs.
        holder.numberOfItems.setText(
                getContext().getResources().getQuantityString(
                        R.plurals.cine_arch_panel_number_grab_txt,
                        item.numberOfScreenGrabs,
                        item.numberOfScreenGrabs));
    }

    private void onBindViewHolder(CinemaItemViewHolder holder, int position) {
        CinemaItem item = (CinemaItem) get(position);

        if (mItemChoiceHelper != null) {
            // The helper returns -1 for unchecked positions and otherwise a zero-based order that
            // is shown one-based, so the first checked video displays 1.
            int order = mItemChoiceHelper.getCheckedItemOrder(position);
            boolean checked = order != -1;
            holder.frame.setChecked(checked);
            holder.selectionOrder.setText(checked ? String.valueOf(order + 1) : null);
        }
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the flag
        // shows.
        holder.flag.setVisibility(item.flagged ? View.VISIBLE : View.INVISIBLE);

        Thumbnail thumbnail = (Thumbnail) mCacheManager.get(item.getContentKey());
        holder.thumbnail.setImageDrawable(thumbnail);
        holder.loader = null;

        if (thumbnail == null) {
            holder.loader = getLoader(item);
            // Video thumbnails use the item's content key both for the loader manager and for the
            // cache, so the completion callback stores under the same key that is read here.
            mLoaderManager.submit(item.getContentKey(), holder.loader, getLoaderCallbacks(item));
        } else {
            holder.thumbnail.setScaleType(thumbnail.corrupted ?
                    ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        // The accessibility text carries the date and the time taken, both formatted from the same
        // dateTaken milliseconds in the user's locale formats.
        holder.thumbnail.setContentDescription(getContext().getString(R.string.cine_arch_accessibility_video_content_txt,
                DateFormat.getLongDateFormat(getContext()).format(item.dateTaken),
                DateFormat.getTimeFormat(getContext()).format(item.dateTaken)));
    }

    @Override
    public void onViewRecycled(BaseItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels a load started for this holder's previous binding, since the row no longer shows
        // that item.
        if (holder.loader != null) {
            holder.loader.cancelLoading(false);
            holder.loader = null;
        }
    }

    @Override
    public void syncTo(Map<? extends String, ? extends ComparableItem> newItems) {
        // The loader's result holds only videos, so the current summary entry is copied into the
        // new map under its fixed key to keep it among the synced items.
        ScreenGrabItem item = (ScreenGrabItem) get(KEY_SCREEN_GRAB_ITEM);
        if (item != null) {
            Map<String, ComparableItem> items = new HashMap<>(newItems);
            items.put(KEY_SCREEN_GRAB_ITEM, item);
            super.syncTo(items);
        } else {
            super.syncTo(newItems);
        }
    }

    @Override
    public int compare(ComparableItem item1, ComparableItem item2) {
        // Same-type pairs use the items' own ordering. Mixed pairs put the screen grab before the
        // video in either argument order, so the summary heads the list.
        if (item1.isSameTypeOf(item2)) {
            return item1.compareTo(item2);
        }
        if (item1 instanceof ScreenGrabItem) {
            return -1;
        }
        if (item1 instanceof CinemaItem) {
            return 1;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public boolean areContentsTheSame(ComparableItem item1, ComparableItem item2) {
        // Content sameness includes the flag, so toggling a flag counts as a content change while
        // the item itself stays the same.
        return item1.isSameContentOf(item2);
    }

    @Override
    public boolean areItemsTheSame(ComparableItem item1, ComparableItem item2) {
        return item1.isSameItemOf(item2);
    }

    /**
     * The sorted map's change hooks need no extra work in this adapter.
     */
    @Override
    public void onChange(int position, int count) {
    }

    @Override
    public void onInsert(int position, int count) {
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onRemove(int position, int count) {
    }

    public void setScreenGrabItem(ScreenGrabItem item) {
        // Null removes the summary row; otherwise the entry is stored and its row is rebound so a
        // changed count or thumbnail is redrawn.
        if (item == null) {
            remove(KEY_SCREEN_GRAB_ITEM);
        } else {
            put(KEY_SCREEN_GRAB_ITEM, item);
            notifyItemChanged(indexOfValue(item));
        }
    }

    /**
     * Each binding gets a new loader, so every holder owns the one it cancels on recycling.
     */
    private VideoThumbnailLoader getLoader(final CinemaItem item) {
        return new VideoThumbnailLoader(getContext(), item.id, THUMBNAIL_SIZE);
    }

    private ImageThumbnailLoader getLoader(ScreenGrabItem item) {
        return new ImageThumbnailLoader(getContext(), item.id, THUMBNAIL_SIZE);
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final CinemaItem item) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader loader, Thumbnail data) {
                // Stores under the key the bind step reads, then rebinds the row by value, because
                // its position may have moved since the load began.
                mCacheManager.put(item.getContentKey(), data);
                notifyItemChanged(indexOfValue(item));
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(final ScreenGrabItem item) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader loader, Thumbnail data) {
                // Uses the same composite key as the bind step, so the rebind finds this thumbnail
                // in the cache.
                mCacheManager.put(getThumbnailCacheKey(item), data);
                notifyItemChanged(indexOfValue(item));
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    private String getThumbnailCacheKey(ScreenGrabItem item) {
        // Example: volume "external_primary", name "grab.jpg" and orientation 90 give
        // "external_primary_grab.jpg_90".
        return item.screenGrabVolumeName + "_" + item.latestScreenGrabDisplayName  + "_" + item.latestScreenGrabOrientation;
    }
}
