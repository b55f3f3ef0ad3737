/*
 * Sets the space around each item of a RecyclerView that scrolls in one direction. Items are
 * separated by a gap on one side along the scroll axis and get equal margins on the cross axis.
 * Adapter position 0 gets a header offset on its leading edge and the last position gets a footer
 * offset on its trailing edge. In horizontal mode the left and right sides are swapped for
 * right-to-left layouts. The offsets are plain fields, so setters called after construction take
 * effect on the next layout pass.
 */
package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.common.view.Dimensions;

/**
 * A RecyclerView.ItemDecoration that sets the offset of items.
 */
public class OffsetItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * getItemOffset and getItemOffsets treat any value other than VERTICAL as horizontal;
     * makeDefault gives nonzero defaults only for these two values.
     */
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 0;
    public static final float DEFAULT_OFFSET_DP = 2f;

    protected int mOrientation;

    /**
     * Both start at 0 and replace the gap on the outer edge of the first and last adapter
     * positions.
     */
    protected int mHeaderItemOffset;
    protected int mFooterItemOffset;
    protected int mItemVerticalOffset;
    protected int mItemHorizontalOffset;

    /**
     * Leaves mOrientation at 0, which equals HORIZONTAL, and every offset at 0.
     */
    public OffsetItemDecoration(Context context) {
    }

    public OffsetItemDecoration(Context context, int orientation) {
        this(context);
        setOrientation(orientation);
        // makeDefault reads mOrientation, so it has to run after setOrientation.
        makeDefault();
    }

    /**
     * With VERTICAL the side margins are 0 and a gap of DEFAULT_OFFSET_DP, converted by
     * Dimensions.dp, sits below each item; with HORIZONTAL that gap sits beside each item; any
     * other orientation leaves all offsets 0.
     */
    private void makeDefault() {
        int offset = Dimensions.dp(DEFAULT_OFFSET_DP);
        if (mOrientation == VERTICAL) {
            setItemOffset(0, offset);
        } else if (mOrientation == HORIZONTAL) {
            setItemOffset(offset, 0);
        }
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setHeaderOffset(int offset) {
        mHeaderItemOffset = offset;
    }

    public void setFooterOffset(int offset) {
        mFooterItemOffset = offset;
    }

    /**
     * The horizontal offset goes left and right of an item, the vertical one above and below it.
     * Along the scroll axis the offset is the gap between items, on one side only.
     */
    public void setItemOffset(int horizontal, int vertical) {
        mItemHorizontalOffset = horizontal;
        mItemVerticalOffset = vertical;
    }

    public int getItemOffset() {
        // Returns the gap along the scroll axis.
        return mOrientation == VERTICAL ? mItemVerticalOffset : mItemHorizontalOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // Needs an attached adapter; with 5 items lastPosition is 4.
        final int lastPosition = parent.getAdapter().getItemCount() - 1;
        if (mOrientation == VERTICAL) {
            // A one-item list has position 0 equal to lastPosition; this branch is tested first,
            // so that item gets the header offset and the gap, never the footer.
            if (position == 0) {
                outRect.set(
                        mItemHorizontalOffset,
                        mHeaderItemOffset,
                        mItemHorizontalOffset,
                        mItemVerticalOffset);
            } else if (position != lastPosition) {
                outRect.set(
                        mItemHorizontalOffset,
                        0,
                        mItemHorizontalOffset,
                        mItemVerticalOffset);
            } else {
                outRect.set(
                        mItemHorizontalOffset,
                        0,
                        mItemHorizontalOffset,
                        mFooterItemOffset);
            }
        } else {
            // In right-to-left layouts position 0 sits at the right edge, so the header goes in
            // the right slot, each gap goes on the left, and the last item's footer goes on its
            // left.
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                if (position == 0) {
                    outRect.set(
                            mItemHorizontalOffset,
                            mItemVerticalOffset,
                            mHeaderItemOffset,
                            mItemVerticalOffset);
                } else if (position != lastPosition) {
                    outRect.set(
                            mItemHorizontalOffset,
                            mItemVerticalOffset,
                            0,
                            mItemVerticalOffset);
                } else {
                    outRect.set(
                            mFooterItemOffset,
                            mItemVerticalOffset,
                            0,
                            mItemVerticalOffset);
                }
            } else {
                if (position == 0) {
                    // Left-to-right: header on the left of the first item, gap on the right of
                    // each item, footer on the right of the last.
                    outRect.set(
                            mHeaderItemOffset,
                            mItemVerticalOffset,
                            mItemHorizontalOffset,
                            mItemVerticalOffset);
                } else if (position != lastPosition) {
                    outRect.set(
                            0,
                            mItemVerticalOffset,
                            mItemHorizontalOffset,
                            mItemVerticalOffset);
                } else {
                    outRect.set(
                            0,
                            mItemVerticalOffset,
                            mFooterItemOffset,
                            mItemVerticalOffset);
                }
            }
        }
    }
}
