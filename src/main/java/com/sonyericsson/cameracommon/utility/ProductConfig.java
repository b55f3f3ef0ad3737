package com.sonyericsson.cameracommon.utility;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Fixed facts of the product the app runs on.
 */
public class ProductConfig {

    private ProductConfig() {
    }

    /**
     * The angle, in degrees, between the display's natural orientation and the landscape the
     * camera screen is shown in: 270 on a phone whose natural orientation is portrait, 0 on a
     * device that is landscape by nature.
     *
     * @param context a context on the display
     * @return 0 or 270
     */
    public static int getMountAngle(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int rotation = display.getRotation();
        boolean isRotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // The natural size is the current size turned back by the current rotation.
        int naturalWidth = isRotated ? size.y : size.x;
        int naturalHeight = isRotated ? size.x : size.y;
        return naturalWidth < naturalHeight ? 270 : 0;
    }
}
