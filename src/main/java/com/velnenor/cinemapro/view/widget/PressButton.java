package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Push button view which supports press and click event.
 */
public class PressButton extends AppCompatButton {

    private OnPressButtonEventListener mOnPressButtonEventListener;

    private boolean mIsPressed = false;

    public PressButton(Context context) {
        this(context, null);
    }

    public PressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // Stored so performClick can tell whether the button is still in the pressed state.
        mIsPressed = pressed;
        if (mOnPressButtonEventListener != null) {
            mOnPressButtonEventListener.onPress(this, pressed);
        }
    }

    @Override
    public boolean performClick() {
        // The listener's onClick is called only when the button is not pressed at click time.
        // super.performClick always runs, so a regular OnClickListener still fires.
        if (!mIsPressed && mOnPressButtonEventListener != null) {
            mOnPressButtonEventListener.onClick(this);
        }
        return super.performClick();
    }

    public void setOnPressButtonEventListener(OnPressButtonEventListener listener) {
        mOnPressButtonEventListener = listener;
        // A view that is not clickable gets no pressed state from touch, so onPress would never
        // arrive. Clearing the listener makes the button non-clickable again.
        setClickable(listener != null);
    }

    public interface OnPressButtonEventListener {
        /**
         * Brief Press mode event.
         * This method is called when touch state changed to pressed or unpressed on target view.
         * @param view target view
         * @param pressed true if pressed, false if unpressed
         */
        void onPress(View view, boolean pressed);

        /**
         * Call when on click event.
         * @param view target view
         */
        void onClick(View view);
    }
}
