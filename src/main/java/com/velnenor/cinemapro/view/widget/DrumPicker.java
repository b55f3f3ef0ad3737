/*
 * A vertical drum-style picker built on RecyclerView that keeps the selected item in a fixed
 * center row, for either an odd or an even number of visible rows. onFinishInflate creates the
 * layout manager, an item decoration that pads the first and last items so either end can reach
 * the center, and the adapter. Attaching to a window links the snap helper to both this view and
 * the layout manager, and detaching unlinks them in reverse order. Each scroll finds the child in
 * the center band, filters out fast or barely-crossed moves, and posts a task that updates the
 * center, notifies the listener and recolors rows. setRowCount, setItems and setPosition use
 * objects created in onFinishInflate, so they work only after inflation.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sonyericsson.album.video.common.DeviceProperty;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;

import java.util.List;

/**
 * Holds the current center in mCenterItemPosition and copies it into the adapter, so rows bound
 * later know which one is centered for focus and highlighting.
 */
public class DrumPicker extends RecyclerView {

    /**
     * Default number of visible rows.
     */
    private static final int DEFAULT_ROW_COUNT = 5;

    /**
     * For centering the invalid range.
     */
    private static final float CENTERING_TOUCH_SLOP_RATE = 0.2f;

    /**
     * Per-callback vertical scroll distance in pixels; above it, onScrolled skips the center
     * update while an inner item is in the band.
     */
    private static final int RAPID_SCROLL_VELOCITY_THRESHOLD_PX = 10;

    /**
     * Colors and drawables are resolved once per instance during field initialization, before the
     * constructor body runs. setTextColor swaps them per row, and onDraw and onDrawForeground
     * paint them.
     */
    private final int mCenterItemTextColor =
            getContext().getColor(R.color.cinema_pro_text_color_activated);

    private final int mItemTextColor =
            getContext().getColor(R.color.cinema_pro_text_color_primary);

    private final Drawable mCenterBackgroundColor =
            new ColorDrawable(getContext().getColor(R.color.setting_picker_center_color));

    private final int mDisableCenterItemTextColor =
            getContext().getColor(R.color.setting_picker_center_text_color_disabling);

    private final int mDisableItemTextColor =
            getContext().getColor(R.color.setting_picker_text_color_disabling);

    private final Drawable mCenterScrollingBackgroundColor =
            new ColorDrawable(getContext().getColor(R.color.setting_picker_center_color_scrolling));

    private final Drawable mCenterDisablingBackgroundColor =
            new ColorDrawable(getContext().getColor(R.color.setting_picker_center_color_disabling));

    /**
     * Set as the view foreground while the picker is disabled, so it covers the whole picker.
     */
    private final Drawable mDisableOverlayColor =
            new ColorDrawable(getContext().getColor(R.color.setting_picker_overlay_color));

    /**
     * Drawn once over the top row and again, rotated 180 degrees, over the bottom row.
     */
    private final Drawable mGradation =
            getContext().getDrawable(R.drawable.cine_rec_setting_gradation_icn);

    /**
     * Indicator variants chosen in setTextColor: the focused one for the highlighted center row,
     * and the white or disabled one for other rows depending on the picker's enabled state.
     */
    private final Drawable mIndicatorIcon =
            getContext().getDrawable(R.drawable.cine_rec_setting_indicator_white_icn);

    private final Drawable mIndicatorIconDisabled =
            getContext().getDrawable(R.drawable.cine_rec_setting_indicator_disable_icn);

    private final Drawable mIndicatorIconFocused =
            getContext().getDrawable(R.drawable.cine_rec_setting_indicator_black_icn);

    /**
     * @see #DEFAULT_ROW_COUNT
     */
    private int mRowCount = DEFAULT_ROW_COUNT;

    private OnValueChangedListener mOnValueChangedListener;

    private OnCenterClickListener mOnCenterClickListener;

    /**
     * Set when scrollTo runs before the view has a measured height; onMeasure then scrolls to
     * mCenterItemPosition and clears the flag.
     */
    private boolean mRequestScroll;

    /**
     * Adapter position shown in the center row. It starts at 0 and changes only through
     * updateCenterItemPosition.
     */
    private int mCenterItemPosition = 0;

    private SnapScrollingLayoutManager mLayoutManager;

    private OffsetItemDecoration mItemDecoration;

    private VerticalCenterSnapHelper mSnapHelper;

    private ItemAdapter mAdapter;

    /**
     * A single reusable task. onScrolled removes any pending post before posting again, so at most
     * one update, carrying the latest position, is queued.
     */
    private final UpdateItemViewTask mUpdateItemViewTask = new UpdateItemViewTask();

    /**
     * Interface definition for a callback to be invoked when
     * center item of the picker has been changed.
     *
     * @see #setOnValueChangedListener(OnValueChangedListener)
     */
    public interface OnValueChangedListener {
        /**
         * Callback method to be invoked when center item of the picker has been changed.
         *
         * @param picker The DrumPicker associated with this listener.
         * @param oldPos Previous item position of the picker.
         * @param newPos New item position of the picker.
         */
        void onValueChanged(DrumPicker picker, int oldPos, int newPos);
    }

    /**
     * An interface for callbacks when an center item is clicked.
     *
     * @see #setOnCenterClickListener(OnCenterClickListener)
     */
    public interface OnCenterClickListener {
        /**
         * Called when the center item is clicked.
         */
        void onCenterClick();
    }

    /**
     * The constructors do not create the layout manager, decoration or adapter; onFinishInflate
     * does.
     */
    public DrumPicker(Context context) {
        super(context);
    }

    public DrumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrumPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLayoutManager =
                new SnapScrollingLayoutManager(getContext());
        setLayoutManager(mLayoutManager);

        // Created here but attached only in onAttachedToWindow.
        mSnapHelper = new VerticalCenterSnapHelper();

        mItemDecoration = new OffsetItemDecoration();
        // The decoration and the adapter both size things from parent height divided by rows, so
        // each keeps its own copy of the row count.
        mItemDecoration.setRowCount(mRowCount);
        addItemDecoration(mItemDecoration);

        // Disable change animations
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Without this, the notifyItemRangeChanged call in ItemAdapter.setEnabled would cross-fade
        // every row; rows are rebound in place instead.
        defaultItemAnimator.setSupportsChangeAnimations(false);
        setItemAnimator(defaultItemAnimator);

        mAdapter = new ItemAdapter(getContext(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row other than the center scrolls it into the center, and tapping the
                // center row fires the center-click listener. A position of -1, from a view that
                // is no longer bound, matches neither branch because the center is never negative.
                int position = getChildAdapterPosition(v);
                if (position >= 0 && position != mCenterItemPosition) {
                    smoothScrollToPosition(position);
                } else if (position == mCenterItemPosition && mOnCenterClickListener != null) {
                    mOnCenterClickListener.onCenterClick();
                }
            }
        });
        mAdapter.setRowCount(mRowCount);
        // The adapter starts with the view's current enabled state so that the first bind matches
        // it.
        mAdapter.setEnabled(isEnabled());
        setAdapter(mAdapter);

        // set listener when focused center item and pressed enter key
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key action is not checked, so Enter key-down and key-up are both consumed.
                // Either one re-allows descendant focus, undoing blockFocus, and moves focus to
                // the center row's view.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
                    requestItemFocus(mCenterItemPosition);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Losing focus lifts any FOCUS_BLOCK_DESCENDANTS left by blockFocus, so the next entry
        // into the picker can focus an item again.
        if (!gainFocus) {
            setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Smooth-scrolls the current center into place before focus enters the children, so the
        // row that takes focus is the centered one.
        setPosition(mCenterItemPosition);
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attached here so that createScroller can read mRecyclerView; the layout manager gets the
        // helper only after it is attached. Detach reverses this order, so smoothScrollToPosition
        // falls back to the stock scroller first.
        mSnapHelper.attachToRecyclerView(this);
        mLayoutManager.setSnapHelper(mSnapHelper);
    }

    @Override
    protected void onDetachedFromWindow() {
        mLayoutManager.setSnapHelper(null);
        mSnapHelper.attachToRecyclerView(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Completes a scroll that scrollTo deferred while the height was 0; the measured height
        // now gives the row offset.
        if (mRequestScroll) {
            scrollTo(mCenterItemPosition);
            mRequestScroll = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A layout pass can bind new rows, so colors are reapplied to match the current center.
        updateItemTextColor();
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // draw center column background
        int height = getHeight() / mRowCount;
        // The center band is row (rowCount - 1) / 2. For 5 rows in 500 px: height 100, top 200,
        // bottom 300. For 4 rows in 400 px: height 100 and top 100, which is the upper of the two
        // middle rows.
        int top = ((mRowCount - 1) / 2) * height;
        int bottom = top + height;

        // Band priority: a disabled picker, then any non-idle scroll, then the adapter's enabled
        // flag for the center item. A missing list or an out-of-range center falls to the disabled
        // band.
        if (!isEnabled()) {
            mCenterDisablingBackgroundColor.setBounds(0, top, getWidth(), bottom);
            mCenterDisablingBackgroundColor.draw(c);

        } else if (getScrollState() != SCROLL_STATE_IDLE) {
            mCenterScrollingBackgroundColor.setBounds(0, top, getWidth(), bottom);
            mCenterScrollingBackgroundColor.draw(c);

        } else if (mAdapter.mEnabledItemList != null
                && mAdapter.mCenterPosition < mAdapter.mEnabledItemList.size()
                && mAdapter.mEnabledItemList.get(mAdapter.mCenterPosition)) {
            mCenterBackgroundColor.setBounds(0, top, getWidth(), bottom);
            mCenterBackgroundColor.draw(c);

        } else {
            mCenterDisablingBackgroundColor.setBounds(0, top, getWidth(), bottom);
            mCenterDisablingBackgroundColor.draw(c);
        }
    }

    @Override
    public void onDrawForeground(Canvas c) {
        super.onDrawForeground(c);

        // draw top and bottom gradations
        mGradation.setBounds(0, 0, getWidth(), getHeight() / mRowCount);
        mGradation.draw(c);

        // The same drawable is drawn again with the canvas rotated 180 degrees about its center,
        // which flips it onto the bottom row. restoreToCount keeps the rotation out of any later
        // drawing.
        int checkpoint = c.save();
        c.rotate(180.0f, c.getWidth() / 2.0f, c.getHeight() / 2.0f);
        mGradation.draw(c);
        c.restoreToCount(checkpoint);
    }

    @Override
    public void onScrolled(final int dx, final int dy) {
        // Zero-distance callbacks change nothing.
        if (dx == 0 && dy == 0) {
            return;
        }

        // The child whose vertical center lies in the center-row band is the candidate new center;
        // no such child means no update.
        View v = DrumPicker.getVerticalCenterView(this, mRowCount);
        if (v == null) {
            return;
        }

        int position = getChildAdapterPosition(v);
        if (position < 0) {
            return;
        }

        // skip updating position in the middle of scrolling
        if (position > 0 &&
                position < mAdapter.getItemCount() - 1 &&
                Math.abs(dy) > RAPID_SCROLL_VELOCITY_THRESHOLD_PX) {
            // Defers the update while moving more than 10 px per callback over an inner item. The
            // first and last positions are always processed, so the ends still register during a
            // fast scroll.
            return;
        }

        // skip updating position in the invalid range
        int scrollIntPosition = Math.abs(mCenterItemPosition - position);
        // A jump of two or more rows updates at once. A one-row step must also pass the check
        // below.
        if (scrollIntPosition == 0) {
            return;

        } else if (scrollIntPosition == 1) {
            // With an even row count the target line moves up half a row, to the center of the
            // upper middle row. For 4 rows of 100 px: 200 - 50 = 150.
            int containerCenterY = getHeight() / 2;
            if (mRowCount % 2 == 0) {
                containerCenterY -= v.getHeight() / 2;
            }
            int vCenterY = DrumPicker.getCenterYCoordinate(v);
            boolean isScrollDown = mCenterItemPosition < position;
            boolean isScrollUp = mCenterItemPosition > position;

            if ((isScrollDown && containerCenterY < vCenterY) ||
                    (isScrollUp && containerCenterY > vCenterY)) {
                int difference = Math.abs(containerCenterY - vCenterY);
                // The candidate must come within 20% of its height of the target line from its own
                // side. For 100 px rows the slop is 20: a row 30 px short of the line is skipped,
                // and one 15 px short is accepted.
                int invalid_range_height = (int)(v.getHeight() * CENTERING_TOUCH_SLOP_RATE);
                if (difference > invalid_range_height) {
                    return;
                }
            }
        }

        // Posting moves the listener callback and the focus requests out of the scroll callback.
        // removeCallbacks first collapses a burst of scroll events into one update with the newest
        // position.
        CinemaProApplication.getUiThreadHandler().removeCallbacks(mUpdateItemViewTask);
        mUpdateItemViewTask.setItemPosition(position);
        CinemaProApplication.getUiThreadHandler().post(mUpdateItemViewTask);
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Starting or stopping a scroll changes both the center text highlight, which applies only
        // when idle, and the band drawn in onDraw, so both are refreshed.
        updateItemTextColor();
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Setting the same state again does nothing.
        if (enabled == isEnabled()) {
            return;
        }

        super.setEnabled(enabled);
        // Re-snaps to the current center, then freezes layout while disabled so the list cannot
        // scroll.
        scrollTo(mCenterItemPosition);
        setLayoutFrozen(!enabled);
        updateItemTextColor();

        // While isTalkBackOn reports true, the adapter keeps its previous flag, so rows stay
        // enabled as bound while the picker itself changes state.
        if (!DeviceProperty.isTalkBackOn(getContext())) {
            mAdapter.setEnabled(enabled);
        }

        setForeground(enabled ? null : mDisableOverlayColor);
    }

    /**
     * Sets the listener to be called when center item of the picker has been changed.
     *
     * @param listener The listener to be called.
     * @see DrumPicker.OnValueChangedListener
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
    }

    /**
     * Set the listener to be called when a center item is clicked.
     *
     * @param listener The listener to be called.
     * @see DrumPicker.OnCenterClickListener
     */
    public void setOnCenterClickListener(OnCenterClickListener listener) {
        mOnCenterClickListener = listener;
    }

    /**
     * Sets the number of visible rows.
     *
     * @param rowCount Number of visible rows. Must be greater than 1.
     * @throws IllegalArgumentException if the specified number of rows is 1 or less.
     * @see #DEFAULT_ROW_COUNT
     */
    public void setRowCount(int rowCount) {
        // Rejects one row or fewer. The row count divides heights in onDraw, scrollTo, the
        // decoration and the adapter.
        if (1 >= rowCount) {
            throw new IllegalArgumentException();
        }
        mRowCount = rowCount;
        mItemDecoration.setRowCount(mRowCount);
        mAdapter.setRowCount(mRowCount);
    }

    /**
     * Gets the currently selected position of the picker item.
     *
     * @return The selected position.
     */
    public int getSelectedItemPosition() {
        return mCenterItemPosition;
    }

    /**
     * @return position of the marked item
     */
    public int getMarkedPosition() {
        return ((ItemAdapter)getAdapter()).getMarkedItemPosition();
    }

    /**
     * @return true if the item is enabled
     */
    public boolean isEnabledItem(int position) {
        // Always false while the whole picker is disabled. Otherwise it reads the per-item flag,
        // so position must be within the enabled list.
        return (isEnabled()) ? ((ItemAdapter)getAdapter()).getEnabledItemList().get(position) : false;
    }

    /**
     * Set items to display on this picker.
     *
     * @param displayItemList A list of items to be displayed.
     * @param markedPosition The position of the item to be marked
     */
    public void setItems(List<String> displayItemList,
                         List<String> contentDescItemList,
                         List<Boolean> enabledItemList,
                         int markedPosition) {
        // The lists are stored as given. displayItemList alone sets the item count, and
        // enabledItemList is read by position in setTextColor, so it needs an entry for every
        // displayed item.
        mAdapter.setItems(displayItemList, contentDescItemList, enabledItemList, markedPosition);

        // A marked position outside the new list leaves the center unchanged. Otherwise the center
        // is set without a listener call, and the list jumps with no animation; for example, a
        // mark of 3 centers row 3 immediately.
        if (markedPosition >= 0 && markedPosition < mAdapter.getItemCount()) {
            // update right away instead of onScrolled()
            updateCenterItemPosition(markedPosition, false);
            scrollTo(markedPosition);
        }
    }

    /**
     * Accommodates the picker to display the position in the center.
     *
     * @param position The position to scroll to.
     */
    public void setPosition(int position) {
        // Positions outside the list are ignored. The center value itself changes later, in
        // onScrolled, once the smooth scroll brings the target into the band.
        if (position < 0 || position >= mAdapter.getItemCount()) {
            return;
        }

        smoothScrollToPosition(position);
    }

    /**
     * Update center item position. Invalidates the updated item.
     *
     * @param position The position to update.
     * @param notify Does not send notification if this is false.
     */
    private void updateCenterItemPosition(int position, boolean notify) {
        // Re-selecting the same position triggers no callback and no focus change.
        if (mCenterItemPosition == position) {
            return;
        }

        int oldPos = mCenterItemPosition;
        mCenterItemPosition = position;
        // Sets the adapter's copy first, so that onBindViewHolder runs for newly shown rows with
        // the right center.
        mAdapter.setCenterPosition(mCenterItemPosition);
        requestItemFocus(mCenterItemPosition);

        if (notify && mOnValueChangedListener != null) {
            mOnValueChangedListener.onValueChanged(this, oldPos, mCenterItemPosition);
        }

        // invalidate for centering the background.
        invalidate();
    }

    /**
     * Walks every adapter position, not only children; setTextColor skips positions with no
     * laid-out view. A row is highlighted only when it is the center and the scroll is idle.
     */
    private void updateItemTextColor() {
        if (getChildCount() > 0) {
            boolean isIdle = getScrollState() == SCROLL_STATE_IDLE;
            int count = mLayoutManager.getItemCount();

            for (int i = 0; i < count; ++i) {
                setTextColor(i, isIdle && (mCenterItemPosition == i));
            }
        }
    }

    private void setTextColor(final int position, final boolean active) {
        View child = mLayoutManager.findViewByPosition(position);
        if (child == null) {
            return;
        }

        // enabledItemList is read by position with no bounds or null check, so it must match the
        // item count.
        ItemViewHolder vh = (ItemViewHolder)getChildViewHolder(child);
        if (null == vh) {
            return;
        }

        if (mAdapter.mEnabledItemList.get(position)) {
            // set color for enabled items
            int color = active ? mCenterItemTextColor : mItemTextColor;
            // Values are compared first so identical colors and drawables are not reapplied on
            // every layout pass.
            if (color != vh.text.getCurrentTextColor()) {
                vh.text.setTextColor(color);
            }

            Drawable d;
            if (active) {
                d = mIndicatorIconFocused;
            } else {
                d = isEnabled() ? mIndicatorIcon : mIndicatorIconDisabled;
            }

            if (d != vh.indicator.getDrawable()) {
                vh.indicator.setImageDrawable(d);
            }

        } else {
            // set color for disabled items
            int color = (active) ? mDisableCenterItemTextColor : mDisableItemTextColor;
            // Disabled items change only their text color; their indicator keeps whatever drawable
            // it last had.
            if (color != vh.text.getCurrentTextColor()) {
                vh.text.setTextColor(color);
            }
        }
    }

    /**
     * Scrolls so that the position is shown in the center row.
     * Deferred until measured if the height is not known yet.
     */
    private void scrollTo(final int position) {
        // A zero height means the view is not measured yet. onMeasure then scrolls to
        // mCenterItemPosition, not to this argument, so callers set the center before calling
        // this.
        if (getMeasuredHeight() == 0) {
            mRequestScroll = true;

        } else {
            // The offset places the item's top at the center row. For 5 rows in 500 px: 100 * 2 =
            // 200. For 4 rows in 400 px: 100 * 1 = 100.
            int offset = (getMeasuredHeight() / mRowCount) * ((mRowCount - 1) / 2);
            mLayoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    /**
     * @return the view in the center of vertical
     */
    private static View getVerticalCenterView(final ViewGroup container, final int rowCount) {
        // Each child's own height is used as the row height, and the band is row (rowCount - 1) /
        // 2 from the container top, inclusive at both edges. For 100 px rows with 5 rows, the band
        // is 200 to 300, so a child with top 180 (center 230) matches. Returns the first match in
        // child order, or null.
        int count = container.getChildCount();

        for (int i = 0; i < count; ++i) {
            View v = container.getChildAt(i);
            int centerY = DrumPicker.getCenterYCoordinate(v);
            int startY = ((rowCount - 1) / 2) * v.getHeight();
            int endY = startY + v.getHeight();
            if (startY <= centerY && centerY <= endY) {
                return v;
            }
        }

        return null;
    }

    /**
     * The center is measured in the parent's coordinates from the view's top; a null view gives 0.
     */
    private static int getCenterYCoordinate(final View v) {
        // calc from top to coordinate
        return v != null ? v.getTop() + v.getHeight() / 2 : 0;
    }

    /**
     * Stops children from taking focus and pulls focus onto the picker itself. Losing focus or
     * pressing Enter lifts the block.
     */
    private void blockFocus() {
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        requestFocus();
    }

    /**
     * Measures from the row in the center band. True at position 0, or when the row is more than
     * rowCount / 2 - 1 positions above the center. With 5 rows and center 10, position 8 gives 2 >
     * 1, so it is true. With no center view it is false.
     */
    private boolean isVisibleTop(int position) {
        View topView = getVerticalCenterView(this, mRowCount);
        if (topView == null) {
            return false;
        }
        int topPosition = getChildAdapterPosition(topView);
        return 0 == position || ((topPosition - position) > (mRowCount / 2 - 1));
    }

    /**
     * Mirror of isVisibleTop: true at the last position, or when the row is more than rowCount / 2
     * - 1 positions below the center row.
     */
    private boolean isVisibleBottom(int position) {
        View bottomView = getVerticalCenterView(this, mRowCount);
        if (bottomView == null) {
            return false;
        }
        int bottomPosition = getChildAdapterPosition(bottomView);
        return position == (mAdapter.getItemCount() - 1) ||
                ((position - bottomPosition) > (mRowCount / 2 - 1));
    }

    /**
     * Only a currently bound view holder can take focus; other positions are ignored.
     * onBindViewHolder and onViewAttachedToWindow give focus to the center row when it appears.
     */
    public void requestItemFocus(int position) {
        if ((position < 0) || (position > (mAdapter.getItemCount() - 1))) {
            return;
        }

        RecyclerView.ViewHolder focusView = findViewHolderForAdapterPosition(position);
        if (focusView != null) {
            focusView.itemView.requestFocus();
        }
    }

    /**
     * A task for updating the center item and the item colors.
     */
    private class UpdateItemViewTask implements Runnable {

        private int mItemPosition;

        private void setItemPosition(int position) {
            mItemPosition = position;
        }

        @Override
        public void run() {
            // Passes notify as true, so scroll-driven changes reach the listener, unlike the
            // silent update in setItems.
            updateCenterItemPosition(mItemPosition, true);
            updateItemTextColor();
        }
    }

    /**
     * A snap helper for always snap to the center item. This supports even
     * or odd rows.
     */
    private static class VerticalCenterSnapHelper extends LinearSnapHelper {

        /**
         * Kept because findSnapView and calculateDistanceToFinalSnap need the adapter's row count,
         * which the snap callbacks do not pass in.
         */
        private RecyclerView mRecyclerView;

        /**
         * Created lazily and returned on every later call, including calls from
         * SnapScrollingLayoutManager.
         */
        private SmoothScroller mScroller;

        @Override
        public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
            mRecyclerView = recyclerView;
            super.attachToRecyclerView(recyclerView);
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager lm) {
            ItemAdapter adapter = (ItemAdapter)mRecyclerView.getAdapter();
            // Snaps to whichever child is in the center-row band, so a fling settles on the same
            // row onDraw highlights.
            return DrumPicker.getVerticalCenterView(mRecyclerView, adapter.mRowCount);
        }

        @Override
        protected SmoothScroller createScroller(RecyclerView.LayoutManager lm) {
            if (mScroller != null) {
                return mScroller;
            }

            mScroller = new LinearSmoothScroller(mRecyclerView.getContext()) {
                private static final float MILLISECONDS_PER_INCH = 100f;

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // At 480 dpi this gives 100 / 480, about 0.21 ms per pixel, before
                    // LinearSmoothScroller stretches the time for deceleration.
                    return MILLISECONDS_PER_INCH / (float)displayMetrics.densityDpi;
                }

                @Override
                protected void onTargetFound(View targetView, RecyclerView.State state,
                        Action action) {
                    // The final distance comes from the snap helper rather than
                    // LinearSmoothScroller's default alignment, so programmatic scrolls end where
                    // a fling snap would. A zero time, for no distance, leaves the action
                    // unchanged.
                    int[] snapDistances = calculateDistanceToFinalSnap(lm, targetView);
                    if (snapDistances == null) {
                        return;
                    }
                    final int dx = snapDistances[0];
                    final int dy = snapDistances[1];

                    final int time = calculateTimeForDeceleration(
                            Math.max(Math.abs(dx), Math.abs(dy)));
                    if (time > 0) {
                        action.update(dx, dy, time, mDecelerateInterpolator);
                    }
                }
            };
            return mScroller;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager lm, View targetView) {
            // LinearSnapHelper measures from the child's center to the list's center line. With an
            // even row count that line is the boundary between the two middle rows, so half a row
            // is added to target the upper one. For 4 rows of 100 px and a child centered at 150:
            // -50 + 50 = 0.
            int[] out = super.calculateDistanceToFinalSnap(lm, targetView);
            ItemAdapter adapter = (ItemAdapter)mRecyclerView.getAdapter();

            if (out[1] == 0 || adapter.mRowCount % 2 != 0) {
                return out;
            }

            // reduce gap when even
            out[1] += targetView.getHeight() / 2;
            return out;
        }
    }

    /**
     * A snapping function layout manager. This changes scrolling with setSnapHelper when the
     * snap helper is not null.
     */
    private static class SnapScrollingLayoutManager extends LinearLayoutManager {

        private VerticalCenterSnapHelper mSnapHelper;

        SnapScrollingLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(
                RecyclerView recyclerView, State state, int position) {
            // With no snap helper set, as after detaching, the stock smooth scroll is used.
            if (mSnapHelper == null) {
                super.smoothScrollToPosition(recyclerView, state, position);
                return;
            }

            // force scroller
            RecyclerView.SmoothScroller smoothScroller =
                    mSnapHelper.createScroller(SnapScrollingLayoutManager.this);
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        /**
         * Set a snap helper for using its assistance when scrolling.
         * <p/>
         * If a snap helper is set, scrolling is replaced and calculated from :
         *     {@link VerticalCenterSnapHelper#calculateDistanceToFinalSnap}
         * <p/>
         * If a snap helper is unset, smoothScrollToPosition() uses default works.
         *
         * @param snapHelper A snap helper for free scrolling.
         */
        void setSnapHelper(VerticalCenterSnapHelper snapHelper) {
            mSnapHelper = snapHelper;
        }
    }

    /**
     * Pads only the first item's top and the last item's bottom, so either end can scroll into the
     * center row. For 5 rows in 500 px, both pads are 200. For 4 rows in 400 px, the top pad is
     * 100 and the bottom pad 200. A single-item list gets only the top pad.
     */
    private static class OffsetItemDecoration extends ItemDecoration {

        private int mRowCount;

        @Override
        public void getItemOffsets(final Rect outRect,final View view,
                final RecyclerView parent, final State state) {
            int heightOffset = (parent.getHeight() / mRowCount) * ((mRowCount - 1) / 2);
            int heightSpare = (parent.getHeight() / mRowCount) * (mRowCount / 2); // for evenly

            int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.top = heightOffset;

            } else if (position == state.getItemCount() - 1) {
                outRect.bottom = heightSpare;
            }
        }

        void setRowCount(int rowCount) {
            mRowCount = rowCount;
        }
    }

    private static class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private final LayoutInflater mInflater;

        private final View.OnClickListener mOnClickListener;

        /**
         * Set only when attached to a DrumPicker; the key handling checks it for null.
         */
        private DrumPicker mDrumPicker;

        private List<String> mDisplayItems;

        private List<String> mContentDescriptionItems;

        private List<Boolean> mEnabledItemList;

        private int mMarkedPosition = 0;

        private int mCenterPosition = 0;

        private boolean mEnabled;

        private int mRowCount;

        ItemAdapter(Context context, View.OnClickListener onClickListener) {
            mInflater = LayoutInflater.from(context);
            mOnClickListener = onClickListener;
        }

        @Override
        public void onAttachedToRecyclerView(final RecyclerView rv) {
            super.onAttachedToRecyclerView(rv);
            if (rv instanceof DrumPicker) {
                mDrumPicker = (DrumPicker)rv;
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is sized to an exact share of the parent's current height, so that height
            // must be known when rows are created; 500 px over 5 rows gives 100 px rows.
            View view = mInflater.inflate(R.layout.list_item_setting_picker, parent, false);

            // set height of a row
            view.getLayoutParams().height = parent.getHeight() / mRowCount;

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // Rows take their enabled state from the adapter flag, not from the picker.
            holder.itemView.setEnabled(mEnabled);

            if (holder.itemView.isEnabled() && position == mCenterPosition) {
                holder.itemView.requestFocus();
            }

            holder.itemView.setOnClickListener(mOnClickListener);
            holder.text.setText(mDisplayItems.get(position));

            // Content descriptions are skipped when the list is null or empty; otherwise they are
            // read by position and must match the item count.
            if (mContentDescriptionItems != null && !mContentDescriptionItems.isEmpty()) {
                holder.itemView.setContentDescription(mContentDescriptionItems.get(position));
            }
            holder.indicator.setVisibility(
                    (position == mMarkedPosition) ? VISIBLE : INVISIBLE);

            // Read by onViewAttachedToWindow; it stays as set here until the row is rebound.
            holder.isSelected = (position == mCenterPosition);

            // The listener captures the position from bind time. On Up or Down key-down, a row
            // already at the visible limit hands focus to the picker and consumes the key.
            // Otherwise the picker re-centers on the current selection and the key falls through
            // to normal focus search. Left and Right are always consumed, so focus cannot leave
            // sideways.
            holder.itemView.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (event.getAction() != KeyEvent.ACTION_DOWN ||
                                    null == mDrumPicker) {
                                break;
                            }

                            if (mDrumPicker.isVisibleTop(position)) {
                                mDrumPicker.blockFocus();
                                return true;
                            }
                            mDrumPicker.setPosition(mDrumPicker.getSelectedItemPosition());
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (event.getAction() != KeyEvent.ACTION_DOWN ||
                                    null == mDrumPicker) {
                                break;
                            }

                            if (mDrumPicker.isVisibleBottom(position)) {
                                mDrumPicker.blockFocus();
                                return true;
                            }
                            mDrumPicker.setPosition(mDrumPicker.getSelectedItemPosition());
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onViewAttachedToWindow(final ItemViewHolder holder) {
            // A row scrolled back into view takes focus again if it was the center when it was
            // bound.
            if (holder.isSelected) {
                holder.itemView.requestFocus();
            }

            super.onViewAttachedToWindow(holder);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items; only the display list decides the count.
            return mDisplayItems == null ? 0 : mDisplayItems.size();
        }

        void setRowCount(int rowCount) {
            mRowCount = rowCount;
            notifyDataSetChanged();
        }

        void setEnabled(boolean enabled) {
            mEnabled = enabled;
            // Rebinding every row applies the new flag through onBindViewHolder.
            notifyItemRangeChanged(0, getItemCount());
        }

        void setItems(List<String> displayItemList,
                      List<String> contentDescItemList,
                      List<Boolean> enabledItemList,
                      int markedPosition) {
            mDisplayItems = displayItemList;
            mContentDescriptionItems = contentDescItemList;
            mMarkedPosition = markedPosition;
            mEnabledItemList = enabledItemList;
            notifyDataSetChanged();
        }

        void setCenterPosition(int position) {
            // Does not rebind anything, so bound holders keep their old isSelected until their
            // next bind.
            mCenterPosition = position;
        }

        int getMarkedItemPosition() {
            return mMarkedPosition;
        }

        List<Boolean> getEnabledItemList() {
            return mEnabledItemList;
        }
    }

    /**
     * Holds the indicator and text views found by id in the inflated row layout.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView indicator;

        final TextView text;

        boolean isSelected;

        ItemViewHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.setting_indicator);
            text = itemView.findViewById(R.id.setting_item);
        }
    }
}
