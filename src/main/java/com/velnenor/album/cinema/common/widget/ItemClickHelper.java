/*
 * Routes click, long-click and touch events from RecyclerView items to one OnItemClickListener.
 * Once attached, it watches child views attach and detach. Each attaching ViewHolder that
 * implements Clickable gets a fresh ClickListener tied to that holder, and each detaching one is
 * told to unbind. The ClickListener reads the helper's current listener and RecyclerView when an
 * event fires, so setListener also affects views that are already bound. attachToRecyclerView must
 * come first, because the attach callbacks and detachFromRecyclerView use the stored RecyclerView.
 */
package com.velnenor.album.cinema.common.widget;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

/**
 * ItemClickHelper manages ItemClick and ItemLongClick.
 */
public class ItemClickHelper implements RecyclerView.OnChildAttachStateChangeListener {

    public interface OnItemClickListener {
        boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view);
        boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view);
        boolean onItemTouch(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view, MotionEvent event);
    }

    public interface Clickable {
        void onBindListener(View.OnTouchListener touchListener, View.OnClickListener clickListener, View.OnLongClickListener longClickListener);
        void onUnbindListener();
    }

    /**
     * Returns false from every callback, so a subclass overrides only the events it handles and
     * leaves the rest unconsumed.
     */
    public static class SimpleOnItemClickListener implements OnItemClickListener {
        @Override
        public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view) {
            return false;
        }

        @Override
        public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view) {
            return false;
        }

        @Override
        public boolean onItemTouch(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view, MotionEvent event) {
            return false;
        }
    }

    /**
     * One object serves as all three View listeners for a single ViewHolder, so each callback can
     * pass that holder along with the view that fired.
     */
    private class ClickListener implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        private RecyclerView.ViewHolder mViewHolder;

        public ClickListener(RecyclerView.ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            // The result of onItemClick is dropped, because View.OnClickListener returns nothing.
            if (mListener != null) {
                mListener.onItemClick(mRecyclerView, mViewHolder, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // This method and onTouch report false when no listener is set, which leaves the event
            // unconsumed; otherwise the listener's result decides.
            return mListener != null && mListener.onItemLongClick(mRecyclerView, mViewHolder, v);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mListener != null && mListener.onItemTouch(mRecyclerView, mViewHolder, v, event);
        }
    }

    private OnItemClickListener mListener;
    private RecyclerView mRecyclerView;

    public ItemClickHelper(OnItemClickListener listener) {
        // The constructor rejects null, but setListener accepts it, so ClickListener checks for
        // null on each event.
        mListener = Objects.requireNonNull(listener);
    }

    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(view);
        // ViewHolders that do not implement Clickable get no listeners and are never unbound.
        if (viewHolder instanceof Clickable) {
            ClickListener listener = new ClickListener(viewHolder);
            ((Clickable) viewHolder).onBindListener(listener, listener, listener);
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(view);
        if (viewHolder instanceof Clickable) {
            ((Clickable) viewHolder).onUnbindListener();
        }
    }

    /**
     * Attach this instance to RecyclerView. This instance observes the child views attached to it.
     *
     * @param recyclerView The RecyclerView that observed by this instance.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(this);
    }

    /**
     * Detach this instance from the RecyclerView
     */
    public void detachFromRecyclerView() {
        mRecyclerView.removeOnChildAttachStateChangeListener(this);
        mRecyclerView = null;
    }
}
