/*
 * Builds its four controls in code and lays them out in one row: back arrow, a stretching page
 * number, next arrow and done button. Clicks go to the controller the base class holds.
 * updateControls sets each control's visibility and text from the page count and current page that
 * the base class tracks, so on the last page the done button stands in the next arrow's slot.
 */
package com.velnenor.cinemapro.view.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

/**
 * The usual navigator: a back arrow, the page number ("2 / 4"), and a next arrow that turns
 * into the done button on the last page. It makes its own controls, so its layout is just the
 * element.
 */
public class PagingTutorialNormalNavigator extends PagingTutorialNavigator {

    /**
     * These four controls are null until init runs; updateControls checks mPageIndicator to tell
     * whether init has run.
     */
    private ImageButton mBackButton;
    private TextView mPageIndicator;
    private ImageButton mNextButton;
    private Button mDoneButton;

    public PagingTutorialNormalNavigator(final Context context) {
        super(context);
        init(context);
    }

    public PagingTutorialNormalNavigator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mBackButton = new ImageButton(context);
        mBackButton.setImageResource(android.R.drawable.ic_media_previous);
        mBackButton.setBackground(null);
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The controller may be set after the view is built, so clicks before then do
                // nothing.
                if (mController != null) {
                    mController.movePageToBack();
                }
            }
        });

        mPageIndicator = new TextView(context);
        mPageIndicator.setGravity(Gravity.CENTER);

        mNextButton = new ImageButton(context);
        mNextButton.setImageResource(android.R.drawable.ic_media_next);
        mNextButton.setBackground(null);
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mController != null) {
                    mController.movePageToNext();
                }
            }
        });

        mDoneButton = new Button(context);
        mDoneButton.setText(android.R.string.ok);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mController != null) {
                    mController.closeTutorial(view);
                }
            }
        });

        addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // A zero width with weight 1 lets the page number take all the space the buttons leave,
        // which keeps the arrows at the two ends.
        addView(mPageIndicator, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mNextButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(mDoneButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // Brings the new controls in line with the page state at once. With no page count yet,
        // both the first-page and last-page checks hold, so the back arrow is hidden, the done
        // button shows and the text is empty.
        updateControls();
    }

    @Override
    protected void updateControls() {
        if (mPageIndicator == null) {
            // Called by the base class before init has made the controls.
            return;
        }
        // INVISIBLE keeps the back arrow's space, so the page number does not shift on the first
        // page.
        mBackButton.setVisibility(isFirstPage() ? INVISIBLE : VISIBLE);
        // A single page needs no page number.
        mPageIndicator.setText(mPageSize > 1
                ? String.format(Locale.getDefault(), "%d / %d", mCurrentPage + 1, mPageSize)
                : "");
        // Next and done swap with GONE, so only one of them takes room. At index 1 of 4 pages the
        // text is "2 / 4" with next shown; at index 3 it is "4 / 4" with done shown.
        mNextButton.setVisibility(isLastPage() ? GONE : VISIBLE);
        mDoneButton.setVisibility(isLastPage() ? VISIBLE : GONE);
    }
}
