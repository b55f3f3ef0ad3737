/*
 * Runs an appcompat ActionMode on an existing Toolbar rather than a separate bar: the title,
 * subtitle and menu are the toolbar's own, menu item clicks go to the callback, and the navigation
 * button ends the mode. The callback is driven in the order create, prepare, destroy, and
 * invalidate repeats prepare.
 */
package com.velnenor.album.cinema.common.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

public class ToolbarActionMode extends ActionMode implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private boolean mFinished;

    private final Toolbar mToolbar;
    private final Callback mCallback;

    /**
     * Both listeners are wired before create and then prepare are called, so the callback fills
     * the toolbar's current menu and any clicks that follow already reach this mode.
     */
    public ToolbarActionMode(Toolbar toolbar, Callback callback) {
        mToolbar = toolbar;
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(this);

        mCallback = callback;
        mCallback.onCreateActionMode(this, getMenu());
        mCallback.onPrepareActionMode(this, getMenu());
    }

    @Override
    public void setCustomView(View view) {
        // not supported
    }

    @Override
    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mToolbar.setSubtitle(subtitle);
    }

    /**
     * Re-call onPrepareActionMode for refreshing custom ToolbarActionMode
     */
    @Override
    public void invalidate() {
        mCallback.onPrepareActionMode(this, getMenu());
    }

    /**
     * mFinished lets finish run only once, so a second navigation tap or an explicit finish after
     * it does not call onDestroyActionMode again; the menu is closed before it is cleared.
     */
    @Override
    public void finish() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        setTitle(null);
        setSubtitle(null);
        getMenu().close();
        getMenu().clear();
        mCallback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu() {
        return mToolbar.getMenu();
    }

    @Override
    public CharSequence getTitle() {
        return mToolbar.getTitle();
    }

    @Override
    public void setTitle(int resId) {
        mToolbar.setTitle(resId);
    }

    @Override
    public CharSequence getSubtitle() {
        return mToolbar.getSubtitle();
    }

    @Override
    public void setSubtitle(int resId) {
        mToolbar.setSubtitle(resId);
    }

    /**
     * With no custom view support, callers get null here and from getMenuInflater; inflateMenu
     * fills the menu instead.
     */
    @Override
    public View getCustomView() {
        // not supported
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // not supported
        return null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return mCallback.onActionItemClicked(this, item);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    public void inflateMenu(int menu) {
        mToolbar.inflateMenu(menu);
    }

}
