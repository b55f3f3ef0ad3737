/*
 * Stand-in for the device's media codec service, under Robolectric: the persistent input
 * surfaces that an encoder or a MediaRecorder records from. Robolectric's ShadowMediaCodec
 * fakes the codecs but leaves MediaCodec.createPersistentInputSurface to a native call that
 * returns nothing, and setInputSurface to one that does not exist. This shadow creates a
 * persistent surface (a valid Surface of the MediaCodec.PersistentSurface class the platform
 * checks for) and lets a codec take it as its input.
 */
package com.velnenor.cinemapro.standin;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowMediaCodecStandIn extends ShadowMediaCodec {

    @Implementation
    protected static Surface createPersistentInputSurface() {
        try {
            Class<?> persistentSurface = Class.forName("android.media.MediaCodec$PersistentSurface");
            return (Surface) ReflectionHelpers.callConstructor(persistentSurface);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes a persistent surface that createPersistentInputSurface made. Its validity is not
     * asked: under Robolectric's native graphics a surface without a native buffer queue reads
     * as not valid.
     */
    @Implementation
    protected void native_setInputSurface(Surface surface) {
        if (surface == null || !"android.media.MediaCodec$PersistentSurface".equals(
                surface.getClass().getName())) {
            throw new IllegalArgumentException("Input surface is not valid");
        }
    }
}
