/*
 * Pairs a SnapHelper with a scroll listener to report which ViewHolder is the current snap target.
 * After attachToRecyclerView, every onScrolled call and every scroll-state change looks up the
 * snap view's ViewHolder and passes it to the listener along with a scroll state. Notifications
 * fire on each scroll step whether or not the snapped item changed, so a listener that only wants
 * changes must compare holders itself. detachFromRecyclerView removes the scroll listener and
 * detaches the SnapHelper.
 */
package com.velnenor.album.cinema.common.widget;

import android.view.View;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ItemSnapHelper provides notify event for change centered Item when RecyclerView is scrolled and timing is scroll stopped.
 */
public class ItemSnapHelper {

    @IntDef({RecyclerView.SCROLL_STATE_IDLE, RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScrollState {}

    public interface OnSnapItemChangedListener {
        /**
         * Called when snap item is changed.
         * @param recyclerView
         * @param viewHolder
         * @param scrollState {@link RecyclerView#SCROLL_STATE_IDLE},
         *                    {@link RecyclerView#SCROLL_STATE_DRAGGING}
         *                    or {@link RecyclerView#SCROLL_STATE_SETTLING}
         */
        void onSnapItemChanged(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, @ScrollState int scrollState);
    }

    /**
     * Supplied by the caller; its findSnapView decides which child counts as the snap target.
     */
    private final SnapHelper mSnapHelper;
    private RecyclerView mRecyclerView;
    private OnSnapItemChangedListener mListener;

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // onScrolled carries no state, so the RecyclerView's current scroll state is read and
            // passed on.
            RecyclerView.ViewHolder snapItemViewHolder = getSnapItemViewHolder();
            if (snapItemViewHolder != null) {
                notifySnapItemChanged(mRecyclerView, snapItemViewHolder, recyclerView.getScrollState());
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            RecyclerView.ViewHolder snapItemViewHolder = getSnapItemViewHolder();
            if (snapItemViewHolder != null) {
                // Here the new state itself is passed on, so an IDLE notification marks the moment
                // scrolling stops.
                notifySnapItemChanged(mRecyclerView, snapItemViewHolder, newState);
            }
        }
    };

    public ItemSnapHelper(SnapHelper snapHelper, OnSnapItemChangedListener listener) {
        mSnapHelper = snapHelper;
        mListener = listener;
    }

    public void setListener(OnSnapItemChangedListener listener) {
        mListener = listener;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    public void detachFromRecyclerView() {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
        // Passing null makes the SnapHelper detach from the RecyclerView it was attached to.
        mSnapHelper.attachToRecyclerView(null);
        mRecyclerView = null;
    }

    /**
     * Returns null when the helper is not attached, the RecyclerView has no layout manager, the
     * SnapHelper finds no snap view, or the holder has no adapter position, such as for a removed
     * item. The scroll callbacks skip the notification in all of these cases.
     */
    public RecyclerView.ViewHolder getSnapItemViewHolder() {
        if (mRecyclerView == null) {
            return null;
        }

        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) {
            return null;
        }

        View snapView = mSnapHelper.findSnapView(layoutManager);
        if (snapView == null) {
            return null;
        }

        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(snapView);
        if (viewHolder == null) {
            return null;
        }

        int pos = viewHolder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return null;
        }

        return viewHolder;
    }

    private void notifySnapItemChanged(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, @ScrollState int scrollState) {
        if (mListener != null) {
            mListener.onSnapItemChanged(recyclerView, viewHolder, scrollState);
        }
    }
}
