/*
 * Shows a splash view over the app and reports when it ends. show() picks one of two paths: a
 * VideoView that plays to completion, or an ImageView that stays 1500 ms and then fades out over
 * 200 ms. In both paths the visible child swallows touches while shown, then on finish calls the
 * OnFinishListener and is set to GONE. isShowing, pause and resume read that visibility to tell
 * whether the splash is still active.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.velnenor.cinemapro.R;

/**
 * Inflates splash_screen_layout into itself; show() looks up children from that layout by id.
 */
public class SplashScreen extends FrameLayout {

    private static final int SPLASH_SCREEN_DISPLAY_TIME_MILLIS = 1500;
    private static final int DURATION_IMAGE_ANIMATION_MILLIS = 200;
    private ImageView mSplashScreenImageView;
    private VideoView mSplashScreenVideoView;

    private OnFinishListener mListener;

    public interface OnFinishListener {
        void onFinish();
    }

    public SplashScreen(Context context) {
        this(context, null);
    }

    public SplashScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.splash_screen_layout, this);
    }

    /**
     * Checks the video child first, since only the one chosen by show() is stored; returns false
     * before show() runs.
     */
    public boolean isShowing() {
        if (mSplashScreenVideoView != null) {
            return mSplashScreenVideoView.getVisibility() == View.VISIBLE;
        } else if (mSplashScreenImageView != null) {
            return mSplashScreenImageView.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * supportVideoCapture selects the video path when true, the fading image when false.
     */
    public void show(boolean supportVideoCapture) {
        if (supportVideoCapture) {
            mSplashScreenVideoView = (VideoView) findViewById(R.id.splash_screen_video);
            mSplashScreenVideoView.setVideoPath("android.resource://"
                    + getContext().getPackageName() + "/2131689475"
            );
            // Returning true consumes every touch on the video, so events don't reach views
            // beneath the splash until the listener is removed on completion.
            mSplashScreenVideoView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            mSplashScreenVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The listener is read at completion time, so it may be set after show(); with
                    // none set the video is just hidden.
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                    mSplashScreenVideoView.setOnTouchListener(null);
                    // GONE here is what makes isShowing return false and pause/resume no-ops
                    // afterwards.
                    mSplashScreenVideoView.setVisibility(View.GONE);
                }
            });
            mSplashScreenVideoView.setVisibility(View.VISIBLE);
            mSplashScreenVideoView.start();
        } else {
            mSplashScreenImageView = (ImageView) findViewById(R.id.splash_screen_image);
            // Blocks touches on the image for the same reason as on the video path.
            mSplashScreenImageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            final AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
            alpha.setDuration(DURATION_IMAGE_ANIMATION_MILLIS);
            // fillAfter keeps the image at alpha 0 after the animation, so it doesn't flash back
            // to opaque before it is hidden.
            alpha.setFillAfter(true);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { // Unused
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                    mSplashScreenImageView.setOnTouchListener(null);
                    mSplashScreenImageView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { // Unused
                }
            });
            mSplashScreenImageView.setVisibility(View.VISIBLE);
            // The image stays fully visible for 1500 ms, then fades for 200 ms, so onFinish fires
            // about 1700 ms after show().
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSplashScreenImageView.startAnimation(alpha);
                }
            }, SPLASH_SCREEN_DISPLAY_TIME_MILLIS);
        }
    }

    /**
     * Acts only while the video child is visible; after completion sets it GONE, a later resume
     * won't restart playback.
     */
    public void pause() {
        if (mSplashScreenVideoView != null
                && mSplashScreenVideoView.getVisibility() == View.VISIBLE) {
            mSplashScreenVideoView.pause();
        }
    }

    public void resume() {
        if (mSplashScreenVideoView != null
                && mSplashScreenVideoView.getVisibility() == View.VISIBLE) {
            mSplashScreenVideoView.start();
        }
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mListener = listener;
    }

}
