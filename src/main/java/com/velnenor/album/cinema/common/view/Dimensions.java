package com.velnenor.album.cinema.common.view;

import android.content.Context;

/**
 * An utility class for density pixel (dp) conversion.
 *
 */
public class Dimensions {

    /**
     * Stays 0 until initialize() runs, and dp() returns 0 until then.
     */
    private static float sDensity;

    /**
     * Initializes with the application {@link android.content.res.Resources}.
     * @param context The application context.
     */
    public static void initialize(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
    }

    private Dimensions() {
        // Prevent instantiation.
    }

    /**
     * Rounds out a dimension value to an integer.
     *
     * Returns the smallest integer that is not less than the specified value.
     * @param value Value to be converted.
     * @return Value represented in integer.
     */
    public static int px(float value) {
        // Rounds toward positive infinity: 2.1 gives 3 and -2.1 gives -2.
        return (int) Math.ceil(value);
    }

    /**
     * Rounds in a dimension value to an integer.
     *
     * When calculating View position and its width/height is specified by size of others,
     * the width/height can be larger then the available space when the View placed on.
     * This will cause the View to be shrunk. Therefore, the position should be the largest
     * integer not greater than the value so that the View has enough space to hold itself.
     * @param value Value to be converted.
     * @return Value in integer.
     */
    public static int pxOffset(float value) {
        // Rounds toward negative infinity: 2.9 gives 2 and -0.5 gives -1.
        return (int) Math.floor(value);
    }

    /**
     * Converts density pixel to pixel dimension.
     *
     * All adjustable size except image should be represented in density size.
     * Rounds out its value to be a whole pixel size, i.e. the smallest integer
     * that is not less than the converted value.
     * @param value A value in dp unit.
     * @return Rounded out value represented in integer.
     */
    public static int dp(float value) {
        // Example: with a density of 2.625, dp(10) computes 26.25 and returns 27 px.
        return Dimensions.px(value * sDensity);
    }
}
