package com.velnenor.cinemapro.view.tutorial;

import java.util.List;

/**
 * What a tutorial view shows: its pages and the layout of the view.
 * <p>
 * Both constructors call {@link #setupResource()}, so it runs before the fields of a subclass
 * are assigned; implementations check for that.
 */
public abstract class TutorialContent {

    /** The tutorial shown, or null for content made of several tutorials. */
    protected TutorialType mTutorialType;

    /** The layout of the view that shows this content; its root is a TutorialContentView. */
    protected int mLayoutId;

    protected TutorialContent() {
        setupResource();
    }

    protected TutorialContent(final TutorialType tutorialType) {
        mTutorialType = tutorialType;
        setupResource();
    }

    /**
     * @param pageIndex a page of this content, from 0
     * @return the tutorial and its page that it is
     */
    protected abstract TutorialPageInfo getCurrentTutorialPageInfo(int pageIndex);

    /**
     * @return the tutorial and its page that the current page is
     */
    protected abstract TutorialPageInfo getCurrentTutorialPageInfo();

    /**
     * @return the tutorials shown, in their order
     */
    protected abstract List<TutorialType> getTutorialTypes();

    /**
     * Builds the resources of the pages.
     */
    protected abstract void setupResource();

    /**
     * @return the number of pages
     */
    protected abstract int getPages();

    public int getLayoutId() {
        return mLayoutId;
    }
}
