package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * An expand button that opens and closes a view, with the icon and description of the action it
 * will do.
 */
public class ExpandController {

    /**
     * How the view opens.
     */
    public enum ExpandType {
        /** The view is shown or gone, and the panel around it scrolls to its new height. */
        SCROLL,
    }

    /**
     * Told when the view opens or closes.
     */
    public interface OnExpandListener {
        /**
         * @param expanded true when opened.
         * @param fromUser true when the user tapped the button.
         */
        void onExpand(boolean expanded, boolean fromUser);
    }

    private final Context mContext;
    private final ImageView mExpandButton;
    private final View mExpandView;
    private final View mPanel;
    private final View mSelector;
    private final int mLessIcon;
    private final int mLessDescription;
    private final int mMoreIcon;
    private final int mMoreDescription;
    private OnExpandListener mListener;
    private boolean mIsExpanded;
    private boolean mIsEnabled = true;

    /**
     * @param context the context.
     * @param type how the view opens.
     * @param expandButton the button's icon.
     * @param expandView the view opened and closed.
     * @param panel the panel that holds the view.
     * @param selector the touch area of the button.
     * @param lessIcon icon while opened.
     * @param lessDescription description while opened.
     * @param moreIcon icon while closed.
     * @param moreDescription description while closed.
     * @param listener told when the view opens or closes.
     * @param expanded true to start opened.
     */
    public ExpandController(Context context, ExpandType type, ImageView expandButton,
            View expandView, View panel, View selector, int lessIcon, int lessDescription,
            int moreIcon, int moreDescription, OnExpandListener listener, boolean expanded) {
        mContext = context;
        mExpandButton = expandButton;
        mExpandView = expandView;
        mPanel = panel;
        mSelector = selector;
        mLessIcon = lessIcon;
        mLessDescription = lessDescription;
        mMoreIcon = moreIcon;
        mMoreDescription = moreDescription;
        mListener = listener;
        mSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsEnabled) {
                    setExpanded(!mIsExpanded, true);
                }
            }
        });
        setExpanded(expanded, false);
    }

    /**
     * @param enable false closes the view and hides the button.
     */
    public void setEnable(boolean enable) {
        mIsEnabled = enable;
        int visibility = enable ? View.VISIBLE : View.GONE;
        mExpandButton.setVisibility(visibility);
        mSelector.setVisibility(visibility);
        mExpandView.setVisibility(enable && mIsExpanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens or closes the view, as not asked by the user.
     */
    public void expand(boolean expand) {
        setExpanded(expand, false);
    }

    private void setExpanded(boolean expanded, boolean fromUser) {
        mIsExpanded = expanded;
        mExpandView.setVisibility(expanded && mIsEnabled ? View.VISIBLE : View.GONE);
        mExpandButton.setImageResource(expanded ? mLessIcon : mMoreIcon);
        mSelector.setContentDescription(
                mContext.getString(expanded ? mLessDescription : mMoreDescription));
        mPanel.requestLayout();
        if (mListener != null) {
            mListener.onExpand(expanded, fromUser);
        }
    }

    public void destroy() {
        mSelector.setOnClickListener(null);
        mListener = null;
    }
}
