package com.velnenor.cinemapro.view.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * The controls under a paging tutorial that move between its pages and close it. It follows
 * the pager as one of its page change listeners and moves it through the controller it is
 * given.
 */
public abstract class PagingTutorialNavigator extends LinearLayout
        implements ViewPager.OnPageChangeListener {

    protected PagingTutorialContentView.PagingTutorialController mController;
    protected int mPageSize = 0;
    protected int mCurrentPage = 0;

    public PagingTutorialNavigator(final Context context) {
        super(context);
    }

    public PagingTutorialNavigator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewController(
            final PagingTutorialContentView.PagingTutorialController controller) {
        mController = controller;
    }

    /**
     * @param pageSize the number of pages
     */
    public void setPageSize(final int pageSize) {
        mPageSize = pageSize;
        updateControls();
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
            final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        mCurrentPage = position;
        updateControls();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    protected boolean isFirstPage() {
        return mCurrentPage <= 0;
    }

    protected boolean isLastPage() {
        return mCurrentPage >= mPageSize - 1;
    }

    /**
     * Shows the controls that fit the current page.
     */
    protected abstract void updateControls();
}
