/*
 * Feeds a RecyclerView with screen grab items kept sorted by string key, binding each row's
 * selection state, flag icon, thumbnail and accessibility text. Thumbnails come from a memory
 * cache keyed by content key plus modification date. On a miss, the adapter builds an
 * ImageThumbnailLoader, stores it on the view holder and submits it to the loader manager; the
 * callback caches the result and asks for the matching row to be rebound. Recycling a holder
 * cancels its pending loader. An optional choice helper is attached and detached together with the
 * RecyclerView.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.widget.CheckableConstraintLayout;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;
import com.velnenor.album.cinema.ui.common.ImageThumbnailLoader;
import com.velnenor.album.cinema.ui.common.Thumbnail;
import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;

/**
 * The implementation of {@code RecyclerView.Adapter} for screen grab items.
 */
class ScreenGrabListAdapter
        extends SortedMapAdapter<String, ScreenGrabItem, ScreenGrabListAdapter.ScreenGrabItemViewHolder> {

    /**
     * Size handed to each ImageThumbnailLoader this adapter creates.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    private final LazyLoaderManager mLoaderManager;
    private final MemoryCacheManager mCacheManager;
    /**
     * Optional; when null, rows are bound with no checked state or selection number.
     */
    private ItemChoiceHelper mItemChoiceHelper;

    /**
     * Creates an instance of {@code ScreenGrabListAdapter}.
     *
     * @param loaderManager The loader manager.
     * @param cacheManager The proxy class for managing memory cache of the calling component.
     */
    public ScreenGrabListAdapter(LazyLoaderManager loaderManager, MemoryCacheManager cacheManager) {
        super(ScreenGrabItem.class);

        ScreenGrabItemAdapterCallback adapterCallback = new ScreenGrabItemAdapterCallback();
        setCallback(adapterCallback);

        this.mLoaderManager = loaderManager;
        this.mCacheManager = cacheManager;
    }


    /**
     * Binding uses the helper at once, but it is only attached in onAttachedToRecyclerView, so set
     * it before the adapter is attached to a RecyclerView.
     */
    public void setItemChoiceHelper(ItemChoiceHelper itemChoiceHelper) {
        this.mItemChoiceHelper = itemChoiceHelper;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.attachToAdapter(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Tears down in reverse order of onAttachedToRecyclerView: helper first, then the
        // superclass.
        if (mItemChoiceHelper != null) {
            mItemChoiceHelper.detachFromAdapter();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ScreenGrabItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull final ScreenGrabItemViewHolder holder, final int position) {
        final ScreenGrabItem item = get(position);

        if (mItemChoiceHelper != null) {
            // Unchecked rows report -1; a checked row's zero-based order is shown one-based, so
            // order 0 displays "1". Null text clears a number left by the item this reused holder
            // showed before.
            int order = mItemChoiceHelper.getCheckedItemOrder(position);
            boolean selected = order != -1;

            holder.frame.setChecked(selected);
            holder.selection_order.setText(selected ? String.valueOf(order + 1) : null);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between flagged and unflagged items.
        holder.flag.setVisibility(item.flagged ? View.VISIBLE : View.INVISIBLE);

        // A null result means no thumbnail is cached yet for this content and modification date;
        // only Thumbnail values are put under these keys.
        final Thumbnail thumbnail = (Thumbnail) mCacheManager.get(getThumbnailCacheKey(item));
        holder.thumbnail.setImageDrawable(thumbnail);

        // Drops the loader reference from this holder's previous binding, so onViewRecycled only
        // cancels a load started for the current item.
        holder.loader = null;

        if (thumbnail == null) {
            holder.loader = getLoader(item);
            // Only runs on a cache miss; the drawable stays null until the callback caches the
            // result and the row is rebound.
            mLoaderManager.submit(item.getContentKey(), holder.loader, getLoaderCallbacks(item, position));
        } else {
            // Corrupted thumbnails are centered without cropping, while normal ones are cropped to
            // fill the cell.
            holder.thumbnail.setScaleType(thumbnail.corrupted
                    ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_CROP);
        }

        // Spoken description built from the date taken, formatted as long date and time for the
        // device's locale.
        holder.thumbnail.setContentDescription(getContext().getString(
                R.string.cine_arch_accessibility_photo_content_txt,
                DateFormat.getLongDateFormat(getContext()).format(item.dateTaken),
                DateFormat.getTimeFormat(getContext()).format(item.dateTaken)));
    }

    @Override
    public void onViewRecycled(@NonNull ScreenGrabItemViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.loader != null) {
            // Stops the pending thumbnail load for a row that is no longer shown.
            holder.loader.cancelLoading(false);
            holder.loader = null;
        }
    }

    private ImageThumbnailLoader getLoader(ScreenGrabItem item) {
        return new ImageThumbnailLoader(getContext(), item.id, THUMBNAIL_SIZE);
    }

    private LazyLoaderManager.LazyLoaderCallbacks<Thumbnail> getLoaderCallbacks(
            final ScreenGrabItem item, final int position) {
        return new LazyLoaderManager.LazyLoaderCallbacks<Thumbnail>() {
            @Override
            public void onLoadCompleted(LazyLoader loader, Thumbnail result) {
                mCacheManager.put(getThumbnailCacheKey(item), result);
                // Rebinding the item's current row makes onBindViewHolder find the thumbnail just
                // cached and skip loading.
                for (int i = 0; i < getItemCount(); i++) {
                    // Looks up the row by content key instead of the captured position, since
                    // items may have moved since submission. This is a linear scan that stops at
                    // the first match; if the item was removed, nothing is rebound.
                    if (get(i).getContentKey().equals(item.getContentKey())) {
                        notifyItemChanged(i);
                        break;
                    }
                }
            }

            @Override
            public void onLoadCanceled() {
            }
        };
    }

    private String getThumbnailCacheKey(ScreenGrabItem item) {
        // Including dateModified makes an edited item miss the cache and load fresh rather than
        // show a stale thumbnail; content key "abc" with dateModified 5 gives "abc_5".
        return item.getContentKey() + "_" + item.dateModified;
    }

    /**
     * The view holder to provide a reference to the views for each data item.
     */
    protected static class ScreenGrabItemViewHolder extends RecyclerView.ViewHolder
            implements ItemClickHelper.Clickable {
        public final CheckableConstraintLayout frame;
        public final ImageView thumbnail;
        public final TextView selection_order;
        public final ImageView flag;

        /**
         * Loader fetching this holder's thumbnail, or null when it came from cache or was canceled
         * on recycle.
         */
        private LazyLoader<Thumbnail> loader;

        public ScreenGrabItemViewHolder(View container) {
            super(container);
            // The layout's root must be a CheckableConstraintLayout or this cast throws.
            frame = (CheckableConstraintLayout) container;
            thumbnail = container.findViewById(R.id.img_thumbnail);
            selection_order = container.findViewById(R.id.txt_selection_order);
            flag = container.findViewById(R.id.img_flag);
        }

        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            // False leaves attaching the row to the RecyclerView itself.
            return new ScreenGrabItemViewHolder(inflater.inflate(
                    R.layout.list_item_screen_grab, parent, false));
        }

        @Override
        public void onBindListener(View.OnTouchListener touchListener,
                View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
            // The touch listener is ignored; only click and long click are wired to the whole row.
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        @Override
        public void onUnbindListener() {
            // Cleared so a detached row stops delivering clicks to the old listeners.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);
        }
    }
}
