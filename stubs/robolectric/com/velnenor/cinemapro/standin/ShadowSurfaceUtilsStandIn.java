/*
 * Stand-in for the graphics buffer queries the camera framework makes of a Surface, under
 * Robolectric (the natives behind android.hardware.camera2.utils.SurfaceUtils, which read the
 * native window of the surface). Robolectric leaves them to natives that answer 0, so a surface
 * has no format, and OutputConfiguration.addSurface refuses a preview surface for a deferred
 * configuration. Here every surface has the format of a preview or encoder buffer queue
 * (IMPLEMENTATION_DEFINED, the camera's PRIVATE format), the usage of its consumer, and the size
 * its producer gave it (the viewfinder stand-in sets that size).
 */
package com.velnenor.cinemapro.standin;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "android.hardware.camera2.utils.SurfaceUtils", isInAndroidSdk = false)
public class ShadowSurfaceUtilsStandIn {

    /** HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, which the camera calls ImageFormat.PRIVATE. */
    private static final int FORMAT_IMPLEMENTATION_DEFINED = 0x22;
    private static final long USAGE_HW_TEXTURE = 0x100;
    private static final long USAGE_HW_COMPOSER = 0x800;
    private static final long USAGE_HW_VIDEO_ENCODER = 0x10000;

    private static final Map<Surface, int[]> sSizes = new WeakHashMap<>();

    /**
     * Sets the size of the buffers of a surface, as its producer configures them.
     *
     * @param surface the surface
     * @param width width in pixels
     * @param height height in pixels
     */
    public static void setSurfaceSize(Surface surface, int width, int height) {
        synchronized (sSizes) {
            sSizes.put(surface, new int[] {width, height});
        }
    }

    @Implementation
    protected static int nativeDetectSurfaceType(Surface surface) {
        return FORMAT_IMPLEMENTATION_DEFINED;
    }

    @Implementation
    protected static int nativeDetectSurfaceDataspace(Surface surface) {
        return 0;
    }

    @Implementation
    protected static long nativeDetectSurfaceUsageFlags(Surface surface) {
        if (isPersistentSurface(surface)) {
            return USAGE_HW_VIDEO_ENCODER;
        }
        return USAGE_HW_TEXTURE | USAGE_HW_COMPOSER;
    }

    @Implementation
    protected static int nativeDetectSurfaceDimens(Surface surface, int[] dimens) {
        synchronized (sSizes) {
            int[] size = sSizes.get(surface);
            if (size != null && dimens != null && dimens.length >= 2) {
                dimens[0] = size[0];
                dimens[1] = size[1];
            }
        }
        return 0;
    }

    @Implementation
    protected static long nativeGetSurfaceId(Surface surface) {
        return System.identityHashCode(surface);
    }

    private static boolean isPersistentSurface(Surface surface) {
        return surface != null
                && "android.media.MediaCodec$PersistentSurface".equals(surface.getClass().getName());
    }
}
