/*
 * Shows, hides and queries the support action bar of the player's activity, and keeps its
 * toolbar's side margins in step with the navigation bar. Each action bar call fetches the bar
 * afresh and does nothing when the activity is not an AppCompatActivity or has no bar. The
 * menu-visibility listener given to the constructor must be passed again to destroy so that the
 * same one is removed.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.WindowUtils;

/**
 * The player's action bar as the controllers show and hide it.
 */
class ActionBarController {

    private final Activity mActivity;

    ActionBarController(Activity activity, ActionBar.OnMenuVisibilityListener listener) {
        mActivity = activity;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.addOnMenuVisibilityListener(listener);
        }
    }

    private ActionBar getActionBar() {
        if (mActivity instanceof AppCompatActivity) {
            return ((AppCompatActivity) mActivity).getSupportActionBar();
        }
        return null;
    }

    void show() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    void hide() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    boolean isShowing() {
        ActionBar actionBar = getActionBar();
        // With no action bar this reports false, so callers see a missing bar as hidden.
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Keeps the toolbar clear of a navigation bar at the side.
     */
    void updateHorizontalPaddingForNavibar() {
        // The toolbar is looked up by id each time, and a layout without it is skipped.
        View toolbar = mActivity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            WindowUtils.adjustHorizontalMarginForNavibar(toolbar, mActivity);
        }
    }

    void destroy(ActionBar.OnMenuVisibilityListener listener) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.removeOnMenuVisibilityListener(listener);
        }
    }
}
