package com.velnenor.cinemapro.view.tutorial;

/**
 * A page of a tutorial: which tutorial, and which of its pages.
 */
public class TutorialPageInfo {

    public final TutorialType type;

    /** The page within that tutorial, from 0. */
    public final int index;

    public TutorialPageInfo(TutorialType type, int index) {
        this.type = type;
        this.index = index;
    }

    @Override
    public String toString() {
        return "TutorialPageInfo{" + type + ", " + index + "}";
    }
}
