/*
 * Stand-in for the hardware renderer behind a TextureView, under Robolectric, so a camera preview
 * has a surface texture to draw into. On the phone the TextureView makes its SurfaceTexture when
 * it is first drawn by the hardware renderer and then calls onSurfaceTextureAvailable; Robolectric
 * never draws with hardware, so the view stays unavailable. Here, once the view is attached to a
 * window and laid out, it gets a SurfaceTexture and its listener is told, with the view's size.
 */
package com.velnenor.cinemapro.standin;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowTextureViewStandIn extends ShadowTextureView {

    @RealObject
    private TextureView mTextureView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mTextureView).onAttachedToWindow();
        // The texture comes after the view's first layout, not inside the attach call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mTextureView.isAttachedToWindow() || mTextureView.isAvailable()) {
                    return;
                }
                SurfaceTexture texture = new SurfaceTexture(false);
                mTextureView.setSurfaceTexture(texture);
                TextureView.SurfaceTextureListener listener =
                        mTextureView.getSurfaceTextureListener();
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(texture, mTextureView.getWidth(),
                            mTextureView.getHeight());
                }
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
