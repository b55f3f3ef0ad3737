package com.velnenor.cinemapro.view.tutorial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.velnenor.cinemapro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens tutorials as pages in a container view, and closes them.
 * <p>
 * The tutorials opened together are shown as one run of pages: each tutorial's pages, in the
 * order given. The listener hears when the user is done on the last page.
 */
public class TutorialController {

    /** How long the tutorial takes to fade in when opened with animation. */
    private static final long FADE_IN_DURATION_MILLIS = 300;

    /**
     * Hears the buttons of the tutorial.
     */
    public interface OnClickButtonListener {
        /**
         * The user is done with the tutorial.
         *
         * @param tutorialTypes the tutorials that were shown
         */
        void onClose(List<TutorialType> tutorialTypes);
    }

    /**
     * What to open.
     */
    public static class OpenType {
        private final List<TutorialType> mTutorialTypes;
        private final boolean mIsAnimated;

        /**
         * @param tutorialTypes the tutorials, in the order of their pages
         * @param isAnimated true to fade the tutorial in
         */
        public OpenType(final List<TutorialType> tutorialTypes, final boolean isAnimated) {
            mTutorialTypes = Collections.unmodifiableList(new ArrayList<>(tutorialTypes));
            mIsAnimated = isAnimated;
        }

        public List<TutorialType> getTutorialTypes() {
            return mTutorialTypes;
        }

        public boolean isAnimated() {
            return mIsAnimated;
        }
    }

    private final ViewGroup mRootView;
    private OnClickButtonListener mOnClickButtonListener;
    private TutorialContentView mContentView;
    private PagingTutorialContentView.PagingTutorialContent mContent;

    /**
     * @param rootView the container the tutorial is shown in
     */
    public TutorialController(final ViewGroup rootView) {
        mRootView = rootView;
    }

    public void setOnClickTutorialButtonListener(final OnClickButtonListener listener) {
        mOnClickButtonListener = listener;
    }

    /**
     * Opens the tutorials, replacing one already open.
     *
     * @param openType the tutorials
     * @param startPage the page to open at, or null for the first page
     */
    public void open(final OpenType openType, final TutorialPageInfo startPage) {
        close();
        final List<TutorialType> types = openType.getTutorialTypes();
        if (types.isEmpty()) {
            return;
        }
        final List<TutorialContent> contents = new ArrayList<>();
        for (TutorialType type : types) {
            contents.add(new PagingTutorialContentView.CommonTutorialContent(type));
        }
        final PagingTutorialContentView.CustomTutorialContent content =
                new PagingTutorialContentView.CustomTutorialContent(types, contents);
        content.mPageIndex = getPageIndex(types, contents, startPage);

        final TutorialContentView view = (TutorialContentView) LayoutInflater
                .from(mRootView.getContext()).inflate(content.getLayoutId(), mRootView, false);
        view.setOnDoneClickedListener(new TutorialContentView.OnDoneClickedListener() {
            @Override
            public void onDoneClicked(final View clicked) {
                if (mOnClickButtonListener != null) {
                    mOnClickButtonListener.onClose(types);
                }
            }
        });
        mRootView.addView(view);
        view.setContent(content);
        if (openType.isAnimated()) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(FADE_IN_DURATION_MILLIS);
        }
        mContentView = view;
        mContent = content;
    }

    /**
     * Closes the tutorial, if one is open.
     */
    public void close() {
        if (mContentView != null) {
            mContentView.animate().cancel();
            mRootView.removeView(mContentView);
            mContentView = null;
            mContent = null;
        }
    }

    /**
     * Goes one page back.
     *
     * @return false when no tutorial is open or it is at its first page
     */
    public boolean backToPreviousPage() {
        if (mContentView == null || mContent == null || mContent.mPageIndex <= 0) {
            return false;
        }
        final ViewPager pager = mContentView.findViewById(R.id.tutorial_view_pager);
        if (pager == null) {
            return false;
        }
        pager.setCurrentItem(mContent.mPageIndex - 1);
        return true;
    }

    /**
     * The page of all pages that the start page is: the pages of the tutorials before its
     * tutorial, plus its index. An unknown tutorial gives the first page.
     */
    private static int getPageIndex(final List<TutorialType> types,
            final List<TutorialContent> contents, final TutorialPageInfo startPage) {
        if (startPage == null) {
            return 0;
        }
        int pages = 0;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == startPage.type) {
                return pages + Math.max(0,
                        Math.min(startPage.index, contents.get(i).getPages() - 1));
            }
            pages += contents.get(i).getPages();
        }
        return 0;
    }
}
