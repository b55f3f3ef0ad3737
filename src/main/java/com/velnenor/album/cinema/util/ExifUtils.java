/*
 * Reads and rotates image orientation through the EXIF orientation tag, working only with the 0,
 * 90, 180 and 270 degree rotations. Both public methods open an ExifInterface on the given
 * descriptor and share one private tag-to-degree mapping. On an IOException the read returns 0 and
 * the write returns false.
 */
package com.velnenor.album.cinema.util;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public class ExifUtils {

    public static boolean setOrientationInDegree(FileDescriptor fd, int delta) {
        try {
            ExifInterface exif = new ExifInterface(fd);
            int angle = getOrientationInDegree(exif);
            // The sum is wrapped into 0 to 359. For example 270 + 180 = 450 gives 90, and 0 + -90
            // gives -90, which becomes 270.
            angle = (angle + delta) % 360;
            if (angle < 0) {
                angle += 360;
            }
            int orientation;
            switch(angle) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            // An angle of 0, or any angle that is not a multiple of 90, is written as UNDEFINED
            // and so reads back as 0.
            default:
                orientation = ExifInterface.ORIENTATION_UNDEFINED;
                break;
            }
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // Writes back through the same descriptor, so it must be open for writing as well as
            // reading.
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int getOrientationInDegree(FileDescriptor fd) {
        try {
            ExifInterface exif = new ExifInterface(fd);
            return getOrientationInDegree(exif);
        } catch (IOException e) {
            return 0;
        }
    }

    private static int getOrientationInDegree(ExifInterface exif) {
        int ret = 0;
        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (orientation != null) {
            int degree;
            // A tag that is not a number throws NumberFormatException to the caller. Mirrored and
            // transposed orientation values read as 0 degrees.
            switch (Integer.parseInt(orientation)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = 0;
                break;
            }
            ret = degree;
        }
        return ret;
    }
}
