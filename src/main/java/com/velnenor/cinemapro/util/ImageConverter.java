package com.velnenor.cinemapro.util;

/**
 * Image converter.
 */
public class ImageConverter {

    static {
        // Runs once at class initialization; a missing library fails here with
        // UnsatisfiedLinkError.
        System.loadLibrary("lut3d_converter");
    }

    /**
     * Converts the original image to LUT 3D format.
     * @param arrayRgb The array of original image.
     * @param width The width of original image.
     * @param height The height of original image.
     */
    public static native void convertLut3d(int[] arrayRgb, int width, int height);
}
