/*
 * Makes a ConstraintLayout Checkable by adding the checked state to its drawable state, so
 * state-list backgrounds can follow setChecked and toggle.
 */
package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class CheckableConstraintLayout extends ConstraintLayout implements Checkable {

    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };
    /**
     * Starts unchecked; only setChecked changes it, and toggle goes through setChecked.
     */
    private boolean mIsChecked = false;

    public CheckableConstraintLayout(@NonNull Context context) {
        super(context);
    }

    public CheckableConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to append
        // state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Drawable states are refreshed only on a real change, so setting the same value again
        // does no work.
        if (checked != mIsChecked){
            mIsChecked = checked;
            refreshDrawableState();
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
}
