/*
 * Binds screen-grab items from a sorted map keyed by string into pager pages, one
 * ScreenGrabCustomImageView per page. Every page gets the same state listener passed to the
 * constructor. From ItemClickHelper the holder takes only the click listener and applies it to the
 * image.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.ScreenGrabCustomImageView;
import com.velnenor.album.cinema.common.widget.SortedMapAdapter;

public class ScreenGrabPagerAdapter
        extends SortedMapAdapter<String, ScreenGrabItem, ScreenGrabPagerAdapter.ScreenGrabItemViewHolder> {

    private final ScreenGrabCustomImageView.OnStateChangedListener mStateChangedListener;

    public ScreenGrabPagerAdapter(ScreenGrabCustomImageView.OnStateChangedListener onStateChangedListener) {
        super(ScreenGrabItem.class);
        // The sort and identity callback must be set before any item is added to the map.
        setCallback(new ScreenGrabItemAdapterCallback());
        mStateChangedListener = onStateChangedListener;
    }

    @Override
    public ScreenGrabItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ScreenGrabItemViewHolder.inflate(LayoutInflater.from(getContext()), parent);
    }

    @Override
    public void onBindViewHolder(ScreenGrabItemViewHolder holder, int position) {
        ScreenGrabItem item = get(position);
        // Each bind loads the item's URI and sets the shared state listener again, since a
        // recycled holder may have shown another item.
        holder.thumbnail.setImageUri(item.uri);
        holder.thumbnail.setOnStateChangedListener(mStateChangedListener);
        // Resets any scroll left on the image by the previous item, so each page opens at its
        // origin.
        holder.thumbnail.scrollTo(0, 0);
    }

    public static class ScreenGrabItemViewHolder extends RecyclerView.ViewHolder implements
            ItemClickHelper.Clickable {

        public final ScreenGrabCustomImageView thumbnail;

        private ScreenGrabItemViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.img_thumbnail);
        }

        public static ScreenGrabItemViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.pager_item_screen_grab, parent, false);
            return new ScreenGrabItemViewHolder(view);
        }

        /**
         * The touch and long-click listeners are ignored; only clicks reach the image.
         */
        @Override
        public void onBindListener(View.OnTouchListener touchListener, View.OnClickListener clickListener,
                View.OnLongClickListener longClickListener) {
            thumbnail.setOnClickListener(clickListener);
        }

        @Override
        public void onUnbindListener() {
            thumbnail.setOnClickListener(null);
        }
    }

}
