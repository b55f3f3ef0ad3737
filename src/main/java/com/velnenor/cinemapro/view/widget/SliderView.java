/*
 * A seek bar whose drag pulls progress toward one snap point and settles on it when released
 * nearby. A touch must start on the thumb, widened by half the touch slop. While dragging, raw
 * progress is remapped through a curve sampled from a bent path and reported once to the caller's
 * listener. The caller's listener is never given to the platform: an inner listener forwards
 * ordinary progress events, and onTouchEvent detaches it during a touch. D-pad left and right move
 * the progress by one on key release.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Appearance SeekBar class with optional snap points.
 * Setup method:
 * 1. set up as normal SeekBar
 * 2. setProgress(default value)
 * 3. call setSnapProgress with snap value (optional)
 */
public class SliderView extends AppCompatSeekBar {

    /**
     * Half-width of the snap zone as a share of the range: 0..100 gives round(7) = 7, a zone of
     * 43..57 around a snap at 50.
     */
    private static final float SNAP_RANGE_RATE = 0.07f;

    /**
     * Together with SNAP_RATIO_RIGHT, it weights each bend's control point x between the zone edge
     * and the snap point. The control y is the snap value, so the curve climbs steeply from the
     * edge and flattens at the snap.
     */
    private static final float SNAP_RATIO_LEFT = 0.9f;

    private static final float SNAP_RATIO_RIGHT = 0.100000024f;

    private final RectF mBounds = new RectF();

    private final OnSeekBarChangeListener mOnSeekBarChangeListenerImpl = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        }
    };

    /**
     * Consumes both key-down and key-up for left and right, so the default seek bar key handling
     * does not also move the bar; each release makes one animated step.
     */
    private final OnKeyListener mOnSeekBarKeyListenerImpl = new OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        setProgress(getProgress() - 1, true);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        setProgress(getProgress() + 1, true);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Added on each side of the thumb bounds when checking where a touch begins.
     */
    private int mScaledTouchSlopHalf;

    private int mSnapProgress;

    /**
     * Points with x as raw progress and y as remapped progress, in path order, so x never
     * decreases.
     */
    private PointF[] mSnapInterpolationCurve;

    /**
     * Zero until setSnapProgress runs, which leaves the curve an identity line and disables
     * snapping on release.
     */
    private int mSnapRange;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaledTouchSlopHalf = ViewConfiguration.get(context).getScaledTouchSlop() / 2;
        resetProgressInterpolator();
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListenerImpl);
        super.setOnKeyListener(mOnSeekBarKeyListenerImpl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press on the widened thumb is accepted; returning false skips the platform
        // handling, so a tap on the track does not move the bar.
        if (getThumb() != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            mBounds.set(getThumb().getBounds());
            mBounds.left -= mScaledTouchSlopHalf;
            mBounds.top -= mScaledTouchSlopHalf;
            mBounds.right += mScaledTouchSlopHalf;
            mBounds.bottom += mScaledTouchSlopHalf;
            if (!mBounds.contains(event.getX(), event.getY())) {
                return false;
            }
        }
        // change flow
        super.setOnSeekBarChangeListener(null);
        // With the inner listener detached, progress changes from the platform's own touch
        // handling produce no callbacks.
        boolean isConsumed = super.onTouchEvent(event);
        if (isConsumed) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onStartTrackingTouch(this);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Replaces the raw drag position with the curve's value; the caller hears only
                    // this value.
                    super.setProgress(getInterpolatedProgress());
                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Settles on the snap point when the release lands strictly inside the zone,
                    // for example 45 with snap 50 and range 7.
                    if (Math.abs(getProgress() - mSnapProgress) < mSnapRange) {
                        super.setProgress(mSnapProgress);
                    }
                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onStopTrackingTouch(this);
                    }
                    break;

                default:
            }
        }
        // recover receiver of interaction with user
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListenerImpl);
        return isConsumed;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // A new limit may push the snap point out of range, so it is clamped and the curve
        // rebuilt; the snap range keeps the value from the last setSnapProgress call.
        mSnapProgress = constrain(mSnapProgress, getMin(), getMax());
        resetProgressInterpolator();
    }

    @Override
    public synchronized void setMin(int min) {
        super.setMin(min);
        mSnapProgress = constrain(mSnapProgress, getMin(), getMax());
        resetProgressInterpolator();
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // Stored for forwarding only; the platform keeps the inner listener.
        mOnSeekBarChangeListener = l;
    }

    /**
     * Set progress value of the snap point.
     * @param progress snap point progress
     */
    public void setSnapProgress(int progress) {
        mSnapProgress = constrain(progress, getMin(), getMax());
        // The zone is computed from the limits at this moment, so set min and max before the snap
        // point.
        mSnapRange = Math.max(Math.round(Math.abs(getMax() - getMin()) * SNAP_RANGE_RATE), 0);
        resetProgressInterpolator();
    }

    private void resetProgressInterpolator() {
        final Path path = new Path();
        // The path follows the diagonal outside the zone and bends toward the snap inside it. With
        // snap 50 and range 7 it runs straight to 43, curves to (50, 50), curves on to 57, then
        // runs straight to max.
        path.moveTo(getMin(), getMin());
        float temp = Math.max(mSnapProgress - mSnapRange, getMin());
        path.lineTo(temp, temp);
        path.quadTo(SNAP_RATIO_LEFT * temp + SNAP_RATIO_RIGHT * mSnapProgress, mSnapProgress, mSnapProgress, mSnapProgress);
        temp = Math.min(mSnapProgress + mSnapRange, getMax());
        path.quadTo(SNAP_RATIO_LEFT * temp + SNAP_RATIO_RIGHT * mSnapProgress, mSnapProgress, temp, temp);
        path.lineTo(getMax(), getMax());
        // each step size is [{position, x, y} * N]
        final float[] coordinates = path.approximate(1.0f);
        mSnapInterpolationCurve = new PointF[coordinates.length / 3];
        for (int i = 0, j = 0; i < mSnapInterpolationCurve.length; ++i, j += 3) {
            mSnapInterpolationCurve[i] = new PointF(coordinates[j + 1], coordinates[j + 2]);
        }
    }

    /**
     * Binary search finds neighbouring points with x[low] <= progress < x[high], then interpolates
     * linearly. For example, points (44, 46) and (46, 49) map progress 45 to 47.5, rounded to 48.
     */
    private int getInterpolatedProgress() {
        int progress = getProgress();
        int high = mSnapInterpolationCurve.length - 1;
        int low = 0;
        while (high - low > 1) {
            int half = (low + high) / 2;
            if (progress < mSnapInterpolationCurve[half].x) {
                high = half;
            } else {
                low = half;
            }
        }
        // Equal x values would make the division zero by zero, so the lower point's y is used.
        if (mSnapInterpolationCurve[high].x == mSnapInterpolationCurve[low].x) {
            return Math.round(mSnapInterpolationCurve[low].y);
        } else {
            float gradient = mSnapInterpolationCurve[high].y - mSnapInterpolationCurve[low].y;
            float diff = (progress - mSnapInterpolationCurve[low].x) / (mSnapInterpolationCurve[high].x - mSnapInterpolationCurve[low].x);
            return Math.round(mSnapInterpolationCurve[low].y + gradient * diff);
        }
    }

    /**
     * Clamps a into [min, max]; if min exceeds max, min wins.
     */
    private static int constrain(int a, int min, int max) {
        return Math.max(Math.min(a, max), min);
    }
}
