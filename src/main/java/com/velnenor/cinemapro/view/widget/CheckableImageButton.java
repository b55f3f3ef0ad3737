/*
 * An image button that keeps a checked flag and flips it on each click. It exposes the flag as the
 * Android checked drawable state and reports each change to one optional listener.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

public class CheckableImageButton extends AppCompatImageButton implements Checkable {

    public interface OnCheckedChangedListener {

        void onCheckedChanged(Checkable checkable, boolean isChecked);
    }

    private static final int[] STATE_CHECKED = {
            android.R.attr.state_checked
    };

    private OnCheckedChangedListener mOnCheckedChangedListener;

    private boolean mIsChecked = false;

    public CheckableImageButton(final Context context) {
        super(context);
    }

    public CheckableImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new checked
        // state.
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // +1 means to make space for the check flag array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // Puts state_checked into the slot reserved above, so selectors keyed on that state match.
        if (isChecked()) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }

    @Override
    public void setChecked(final boolean isChecked) {
        // Setting the same value does nothing: no redraw and no callback.
        if (isChecked != mIsChecked) {
            mIsChecked = isChecked;
            // The drawable state is rebuilt through onCreateDrawableState before the listener
            // runs.
            refreshDrawableState();
            if (mOnCheckedChangedListener != null) {
                mOnCheckedChangedListener.onCheckedChanged(this, isChecked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Only one listener is held: a new one replaces the old one, and null removes it.
     */
    public void setOnCheckedChangedListener(final OnCheckedChangedListener listener) {
        mOnCheckedChangedListener = listener;
    }
}
