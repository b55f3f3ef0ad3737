package com.sonyericsson.album.video.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The player activity's action bar, which overlays the content view.
 */
public class ActionBarWrapper {

    /**
     * An activity that has an {@link ActionBarWrapper}.
     */
    public interface IActionBarWrapperAccessible {
        ActionBarWrapper getActionBarWrapper();
    }

    private final Activity mActivity;

    private final int mContainerViewId;

    /**
     * @param activity the activity.
     * @param containerViewId the id of the content the action bar overlays.
     */
    public ActionBarWrapper(Activity activity, int containerViewId) {
        mActivity = activity;
        mContainerViewId = containerViewId;
    }

    /**
     * @return the activity's wrapper, or null when it has none.
     */
    public static ActionBarWrapper get(Activity activity) {
        if (activity instanceof IActionBarWrapperAccessible) {
            return ((IActionBarWrapperAccessible) activity).getActionBarWrapper();
        }
        return null;
    }

    private ActionBar getActionBar() {
        if (mActivity instanceof AppCompatActivity) {
            return ((AppCompatActivity) mActivity).getSupportActionBar();
        }
        return null;
    }

    public void setTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * @param visible true to show the action bar, false to hide it.
     */
    public void show(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * The action bar's height depends on the orientation; the content it overlays is laid out
     * again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        View container = mActivity.findViewById(mContainerViewId);
        if (container != null) {
            container.requestLayout();
        }
    }
}
