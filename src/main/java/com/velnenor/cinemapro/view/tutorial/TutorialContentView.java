package com.velnenor.cinemapro.view.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view of a tutorial, inflated from the layout its content names. It shows what
 * {@link #setContent} gives it and tells when the user is done.
 */
public abstract class TutorialContentView extends FrameLayout {

    /**
     * Hears that the user is done with the tutorial.
     */
    public interface OnDoneClickedListener {
        void onDoneClicked(View view);
    }

    protected TutorialContent mContent;
    private OnDoneClickedListener mOnDoneClickedListener;

    public TutorialContentView(final Context context) {
        super(context);
    }

    public TutorialContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialContentView(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the content.
     */
    public void setContent(final TutorialContent content) {
        mContent = content;
        onUpdateViewContent();
    }

    public void setOnDoneClickedListener(final OnDoneClickedListener listener) {
        mOnDoneClickedListener = listener;
    }

    /**
     * Builds the view for {@link #mContent}.
     */
    protected abstract void onUpdateViewContent();

    /**
     * Tells the listener that the user is done.
     *
     * @param view the clicked view
     */
    protected void notifyOnDoneClicked(final View view) {
        if (mOnDoneClickedListener != null) {
            mOnDoneClickedListener.onDoneClicked(view);
        }
    }
}
