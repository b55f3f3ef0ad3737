package com.sonyericsson.album.video.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.album.video.R;

/**
 * The loading indicator over the video, with its text.
 */
class LoadingViewController {

    private final View mIndicator;

    private final TextView mText;

    private boolean mIsShown;

    /**
     * @param root the player's root view, which holds the indicator.
     * @param isShown true to start with the indicator shown.
     */
    LoadingViewController(ViewGroup root, boolean isShown) {
        mIndicator = root.findViewById(R.id.loading_indicator);
        mText = (TextView) root.findViewById(R.id.loading_text);
        if (isShown) {
            showLoadingIndicator();
        } else {
            hideLoadingIndicator();
        }
    }

    void showLoadingIndicator() {
        mIsShown = true;
        if (mIndicator != null) {
            mIndicator.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingIndicator() {
        mIsShown = false;
        if (mIndicator != null) {
            mIndicator.setVisibility(View.GONE);
        }
    }

    boolean isShownLoadingIndicator() {
        return mIsShown;
    }

    String getText() {
        return mText != null ? mText.getText().toString() : null;
    }

    void setText(String text) {
        if (mText != null) {
            mText.setText(text);
        }
    }
}
