package com.velnenor.cinemapro.view;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

/**
 * Sizes of the camera layout that depend on the screen. The layout is landscape, with the
 * navigation bar, when it stands at the side, at the right end.
 */
public class LayoutDependencyResolver {

    /**
     * The aspect ratio of the screen, long side to short side.
     */
    public enum ScreenAspect {
        SIXTEEN_NINE,
        EIGHTEEN_NINE,
        TWENTYONE_NINE,
        NOT_DEFINED,
    }

    private LayoutDependencyResolver() {
    }

    /**
     * @param context a context on the screen
     * @return the width the navigation bar takes at the right end, 0 when it is elsewhere
     */
    public static int getNavigationBarMargin(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (windowManager == null) {
            return 0;
        }
        WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
        Insets insets = metrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
        return insets.right;
    }

    /**
     * @param context a context on the screen
     * @return the area the viewfinder may take, at 0,0: the landscape screen without the
     *         navigation bar margin
     */
    public static Rect getViewFinderSize(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (windowManager == null) {
            return new Rect();
        }
        Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
        int longSide = Math.max(bounds.width(), bounds.height());
        int shortSide = Math.min(bounds.width(), bounds.height());
        return new Rect(0, 0, longSide - getNavigationBarMargin(context), shortSide);
    }

    /**
     * The surface of a preview of the given aspect ratio, as large as fits in the viewfinder
     * area, at 0,0. For example a 16:9 preview on a 2520x1080 screen without side navigation bar
     * gets 1920x1080, a 2.39:1 preview gets 2520x1054.
     *
     * @param context a context on the screen
     * @param aspect the preview's width over its height
     * @param screenAspect the screen's aspect ratio; the fit is the same on every screen
     * @return the surface rect
     */
    public static Rect getSurfaceViewRect(Context context, float aspect,
            ScreenAspect screenAspect) {
        Rect area = getViewFinderSize(context);
        if (aspect <= 0 || area.isEmpty()) {
            return area;
        }
        int width = area.width();
        int height = Math.round(width / aspect);
        if (height > area.height()) {
            height = area.height();
            width = Math.round(height * aspect);
        }
        return new Rect(0, 0, width, height);
    }
}
