/*
 * Shows a luminance histogram that is fed by CameraAccessor while the view is visible.
 * Registration follows visibility, both when the accessor is set and whenever the aggregated
 * visibility changes. New results are only stored and flagged; a redraw is posted on the next
 * display-update callback, and only if a result arrived since the last post. Each bucket is drawn
 * as a vertical bar whose height saturates once its count reaches VERTICAL_LIMIT_RATIO of the
 * maximum count.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.device.CaptureResultNotifier;

/**
 * A view that draws histogram.
 */
public class HistogramView extends View
        implements CameraAccessor.HistogramChangedListener,
        UpdateDisplayMonitor.UpdateDisplayListener {

    private final Paint mPaint = new Paint();

    private int mFrameThickness;
    private int mBackgroundColor;
    private int mFrameColor;
    private CaptureResultNotifier.HistogramResult mHistogramResult;

    private CameraAccessor mCameraAccessor;

    //Histogram vertical display maximum ratio.
    private static final float VERTICAL_LIMIT_RATIO = 0.0417f;
    private boolean mIsUpdated = false; //whether histogram result is updated or not after last onDraw().

    private float mWidth;
    private float mHeight;

    public HistogramView(Context context) {
        super(context);
        init(context, null);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // SCREEN mode applies to everything drawn with mPaint, including the frame.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mFrameThickness = context.getResources()
                .getDimensionPixelSize(R.dimen.histogram_line_thickness);
        mFrameColor = context.getResources()
                .getColor(R.color.histogram_frame_color);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HistogramView);
        mBackgroundColor = a.getColor(0, Color.BLACK);
        a.recycle();
    }

    public void setCameraAccessor(CameraAccessor cameraAccessor) {
        mCameraAccessor = cameraAccessor;
        // If the view is already visible when the accessor arrives, it registers at once instead
        // of waiting for a visibility change.
        updateHistogramChangedListener(getVisibility() == View.VISIBLE);
    }

    private void updateHistogramChangedListener(boolean isVisible) {
        if (mCameraAccessor == null) {
            return;
        }
        if (isVisible) {
            mCameraAccessor.registerHistogramChangedListener(this);
        } else {
            mCameraAccessor.unregisterHistogramChangedListener(this);
        }
    }

    @Override
    public void onHistogramChanged(CaptureResultNotifier.HistogramResult histogramResult) {
        mHistogramResult = histogramResult;
        mIsUpdated = true;
    }

    @Override
    public void onUpdateDisplayRequested() {
        // Clearing the flag after posting means repeated update callbacks with no new result cause
        // no extra redraws; postInvalidate can be called from any thread.
        if (mHistogramResult != null && getVisibility() == View.VISIBLE && mIsUpdated) {
            postInvalidate();
            mIsUpdated = false;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is cached as floats for the drawing arithmetic in onDraw.
        mWidth = w;
        mHeight = h;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        updateHistogramChangedListener(isVisible);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws background.
        canvas.drawColor(mBackgroundColor);

        // Draws border.
        mPaint.setColor(mFrameColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mFrameThickness);
        // Insetting by half the thickness keeps the whole stroke inside the view's bounds.
        canvas.drawRect(mFrameThickness * 0.5f, mFrameThickness * 0.5f,
                mWidth - mFrameThickness * 0.5f,
                mHeight - mFrameThickness * 0.5f, mPaint);

        // Checks histogram data.
        if (mHistogramResult == null) {
            return;
        }

        // Calculates drawing parameters.
        final int mHistogramBucketCount = mHistogramResult.getHistogramBucketCount();
        // Each bucket gets an equal share of the inner width; for example, a width of 260, a
        // thickness of 2 and 64 buckets give (260 - 4) / 64 = 4 px per bar.
        float mLineWidth = (mWidth - mFrameThickness * 2)
                / mHistogramBucketCount;
        float listLengthBase = mHeight - mFrameThickness * 2;

        // Draws luminance chart.
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setColor(ContextCompat.getColor(getContext(),
                R.color.histogram_l_chart_line_color));
        for (int i = 0; i < mHistogramResult.getHistogram().length; i++) {
            // Adding 0.5 centres each stroke in its slot, and the frame thickness is added when
            // drawing.
            float x = (i + 0.5f) * mLineWidth;

            float ratio = (float) mHistogramResult.getHistogram()[i] / mHistogramResult
                    .getMaxHistogramCount();
            // Bars stretch so that a count at 4.17% of the maximum fills the height. With a
            // maximum of 10000, a count of 200 gives 0.02 / 0.0417 ≈ 0.48 of the height, and a
            // count of 500 exceeds the limit and is drawn at full height.
            if (ratio <= VERTICAL_LIMIT_RATIO) {
                ratio /= VERTICAL_LIMIT_RATIO;
            } else {
                ratio = 1f;
            }
            float length = ratio * listLengthBase;
            // Bars grow upward from the inner bottom edge of the frame.
            canvas.drawLine(x + mFrameThickness, mHeight - mFrameThickness,
                    x + mFrameThickness, mHeight - mFrameThickness - length, mPaint);
        }
    }

}
