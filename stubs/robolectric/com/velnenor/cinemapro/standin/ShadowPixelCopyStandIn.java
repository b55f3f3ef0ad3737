/*
 * Stand-in for the display compositor's pixel copy (PixelCopy) of a surface, under Robolectric.
 * Robolectric's ShadowPixelCopy copies a surface only when it is a window's own surface; the
 * surface of a SurfaceView (a camera preview) is not found, and the request throws. Here a
 * SurfaceView stand-in's surface is copied as a device copies it: the frame the surface shows
 * (ShadowSurfaceViewStandIn.frameOf), the source rectangle of it (all of it when none is given)
 * scaled into the destination bitmap, then PixelCopy.SUCCESS on the listener's handler. Other
 * surfaces go to Robolectric's shadow.
 */
package com.velnenor.cinemapro.standin;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

@Implements(PixelCopy.class)
public class ShadowPixelCopyStandIn extends ShadowPixelCopy {

    @Implementation
    protected static void request(Surface source, Rect srcRect, Bitmap dest,
            final PixelCopy.OnPixelCopyFinishedListener listener, Handler listenerThread) {
        Bitmap frame = ShadowSurfaceViewStandIn.frameOf(source);
        if (frame == null) {
            ShadowPixelCopy.request(source, srcRect, dest, listener, listenerThread);
            return;
        }
        Rect src = srcRect != null ? srcRect : new Rect(0, 0, frame.getWidth(), frame.getHeight());
        if (src.isEmpty()) {
            throw new IllegalArgumentException("sourceRect is empty");
        }
        int[] framePixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(framePixels, 0, frame.getWidth(), 0, 0, frame.getWidth(),
                frame.getHeight());
        int width = dest.getWidth();
        int height = dest.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int frameY = Math.min(frame.getHeight() - 1, src.top + y * src.height() / height);
            for (int x = 0; x < width; x++) {
                int frameX = Math.min(frame.getWidth() - 1, src.left + x * src.width() / width);
                pixels[y * width + x] = framePixels[frameY * frame.getWidth() + frameX];
            }
        }
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
        listenerThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onPixelCopyFinished(PixelCopy.SUCCESS);
            }
        });
    }
}
