package com.sonyericsson.cameracommon.utility;

/**
 * Helpers for rotations in degrees.
 */
public class RotationUtil {

    private RotationUtil() {
    }

    /**
     * Rounds a rotation to the nearest right angle within 0 to 270, for example 100 to 90,
     * 350 to 0 and -90 to 270.
     *
     * @param degree a rotation in degrees
     * @return 0, 90, 180 or 270
     */
    public static int getNormalizedRotation(int degree) {
        int rounded = Math.round(degree / 90f) * 90;
        return ((rounded % 360) + 360) % 360;
    }
}
