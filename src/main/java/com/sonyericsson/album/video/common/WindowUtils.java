package com.sonyericsson.album.video.common;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Keeps views clear of the navigation bar.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    private static Insets getNavigationBarInsets(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return Insets.NONE;
        }
        return insets.getInsets(WindowInsets.Type.navigationBars());
    }

    /**
     * Sets the view's left and right margins to the navigation bar's width on that side.
     */
    public static void adjustHorizontalMarginForNavibar(View view, Activity activity) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        Insets navigationBar = getNavigationBarInsets(activity);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params.leftMargin != navigationBar.left || params.rightMargin != navigationBar.right) {
            params.leftMargin = navigationBar.left;
            params.rightMargin = navigationBar.right;
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets the view's bottom padding to the navigation bar's height at the bottom.
     */
    public static void adjustPaddingBottomForNavibar(View view, Activity activity) {
        Insets navigationBar = getNavigationBarInsets(activity);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                navigationBar.bottom);
    }
}
