package com.velnenor.cinemapro.view.tutorial;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Shows a tutorial video whole, at its own aspect ratio, centred in the view.
 */
public class TutorialVideoView extends TextureView {

    /** The video's height over its width; 0 until known. */
    private float mVideoAspectRatio = 0f;

    public TutorialVideoView(final Context context) {
        super(context);
    }

    public TutorialVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialVideoView(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param aspectRatio the video's height over its width, for example 0.5625 for 1920x1080
     */
    public void setVideoAspectRatio(final float aspectRatio) {
        mVideoAspectRatio = aspectRatio;
    }

    /**
     * Scales the video down in one direction so that it keeps its aspect ratio in the view.
     */
    public void updateScale() {
        final int width = getWidth();
        final int height = getHeight();
        // An unknown or broken ratio (a video of width 0 gives infinity) leaves the video as is.
        if (width == 0 || height == 0 || !(mVideoAspectRatio > 0)
                || Float.isInfinite(mVideoAspectRatio)) {
            return;
        }
        final float viewAspectRatio = (float) height / width;
        float scaleX = 1f;
        float scaleY = 1f;
        if (mVideoAspectRatio > viewAspectRatio) {
            // Taller than the view: full height, narrower.
            scaleX = viewAspectRatio / mVideoAspectRatio;
        } else {
            scaleY = mVideoAspectRatio / viewAspectRatio;
        }
        final Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, width / 2f, height / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }
}
