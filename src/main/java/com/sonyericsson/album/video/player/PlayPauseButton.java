/*
 * Sets the play or pause image and the selected state to match playback and, when asked, pulses
 * the button from 0.8 back to full size over 150 ms. The listener set through
 * setOnAnimationListener is told when a pulse ends. clearButtonAnimation cancels any pulse,
 * restores full size and drops the listener, so it is no longer told.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sonyericsson.album.video.R;

/**
 * The play button: shows play while paused and pause while playing, with a short pulse on a
 * change.
 */
public class PlayPauseButton extends ImageButton {

    private static final int ANIMATION_DURATION = 150;

    private static final float PULSE_SCALE = 0.8f;

    /**
     * Told when the pulse ends.
     */
    interface OnAnimationListener {
        void onAnimationEnd();
    }

    private OnAnimationListener mOnAnimationListener;

    public PlayPauseButton(Context context) {
        super(context);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setOnAnimationListener(OnAnimationListener listener) {
        mOnAnimationListener = listener;
    }

    /**
     * @param playing true while playing.
     * @param animate true for the pulse.
     */
    void setPlaying(boolean playing, boolean animate) {
        setImageResource(playing ? R.drawable.movie_playview_stop : R.drawable.movie_playview_play);
        setSelected(playing);
        // Without animation the scale is left as it is, so a pulse already under way still
        // finishes.
        if (!animate) {
            return;
        }
        // Cancelling first lets a quick second toggle restart the pulse from 0.8 rather than carry
        // on from where the first one was.
        animate().cancel();
        setScaleX(PULSE_SCALE);
        setScaleY(PULSE_SCALE);
        // The end action reads the listener only when the pulse ends, so a listener set or cleared
        // in the meantime is the one told, or no one.
        animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnAnimationListener != null) {
                            mOnAnimationListener.onAnimationEnd();
                        }
                    }
                }).start();
    }

    void clearButtonAnimation() {
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        mOnAnimationListener = null;
    }
}
