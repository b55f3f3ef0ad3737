package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.common.view.Dimensions;

/**
 * GridOffsetItemDecoration can set item offset.
 */
public class GridOffsetItemDecoration extends OffsetItemDecoration {
    private static final float DEFAULT_OFFSET_DP = 2F;
    private int mSpanCount;

    /**
     * Create GridOffsetItemDecoration instance.
     *
     * @param context {@link Context}
     * @param spanCount {@link #mSpanCount}
     */
    public GridOffsetItemDecoration(Context context, int spanCount) {
        super(context);
        mSpanCount = spanCount;
        super.setOrientation(LinearLayoutManager.VERTICAL);
        makeDefault(context);
    }

    private void makeDefault(Context context) {
        Dimensions.initialize(context);
        int offset = Dimensions.dp(DEFAULT_OFFSET_DP);
        setItemOffset(offset, offset);
    }

    /**
     * Sets first column offset of the grid.
     *
     * @param firstColumnOffset {@link android.graphics.Rect#top}
     * @see #getItemOffsets
     */
    public void setFirstColumnOffset(int firstColumnOffset) {
        super.setHeaderOffset(firstColumnOffset);
    }

    /**
     * Sets last column offset of the grid.
     *
     * @param lastColumnOffset {@link android.graphics.Rect#bottom}
     * @see #getItemOffsets
     */
    public void setLastColumnOffset(int lastColumnOffset) {
        super.setFooterOffset(lastColumnOffset);
    }

    /**
     * setOrientation is unused methods in GridOffsetItemDecoration.
     *
     * @param orientation unused.
     * @throws UnsupportedOperationException unused method.
     */
    @Override
    public void setOrientation(int orientation) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * <p>Note: left and right offsets are swapped for RTL layout direction.</p>
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        int position = itemPosition % mSpanCount;
        int spanStart = mItemHorizontalOffset * position / mSpanCount;
        int spanEnd = mItemHorizontalOffset -
                mItemHorizontalOffset * (position + 1) / mSpanCount;

        if (parent.getLayoutDirection() == RecyclerView.LAYOUT_DIRECTION_RTL) {
            outRect.left = spanEnd;
            outRect.right = spanStart;
        } else {
            outRect.left = spanStart;
            outRect.right = spanEnd;
        }

        if (itemPosition < mSpanCount) {
            outRect.top = mHeaderItemOffset;
        } else {
            outRect.top = mItemVerticalOffset;
            if (itemPosition >= state.getItemCount() - mSpanCount) {
                outRect.bottom = mFooterItemOffset;
            }
        }
    }
}
