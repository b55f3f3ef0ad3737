/*
 * Draws a framing guide: a stroked rectangle of a fixed height-to-width ratio centred in the view,
 * plus a centre cross that shows only in the ring between an inner and an outer circle. All
 * geometry is computed in onLayout and only read in onDraw. Setters that change geometry call
 * requestLayout, while a colour change only needs invalidate.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.cinemapro.R;

public class FrameLineView extends View {
    private final Paint mPaint = new Paint();
    private final Rect mFrame = new Rect();
    private final Rect mClipping = new Rect();
    private final Path mInnerCircle = new Path();
    private final Path mOuterCircle = new Path();

    private int mStrokeWidth;
    private float mAspectRatio;
    private int mInnerRadius;
    private int mOuterRadius;

    public FrameLineView(Context context) {
        super(context);
        init(context, null);
    }

    public FrameLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FrameLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes are read by index, with defaults of opaque white, a 1 px stroke, a ratio of 1
        // and both radii 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameLineView);

        mPaint.setColor(a.getColor(3, 0xFFFFFFFF));
        mStrokeWidth = a.getDimensionPixelSize(4, 1);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mAspectRatio = a.getFloat(0, 1);
        mInnerRadius = a.getDimensionPixelSize(1, 0);
        mOuterRadius = a.getDimensionPixelSize(2, 0);

        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mFrame.set(0, 0, right - left, bottom - top);

        // mAspectRatio is height over width. For a 1000x400 view and a ratio of 0.5625, 0.4 <=
        // 0.5625, so width = 400 / 0.5625 = 711 and each side is inset by 144. For a 400x1000
        // view, 2.5 > 0.5625, so height = 225 and the top and bottom are inset by 387.
        if ((float) mFrame.height() / (float) mFrame.width() <= this.mAspectRatio) {
            int width = (int) ((float) mFrame.height() / this.mAspectRatio);
            int adj = (mFrame.width() - width) / 2;
            mFrame.left += adj;
            mFrame.right -= adj;
        } else {
            int height = (int) ((float) mFrame.width() * this.mAspectRatio);
            int adj = (mFrame.height() - height) / 2;
            mFrame.top += adj;
            mFrame.bottom -= adj;
        }

        // Adjust for the visual size of the line stroke
        int adj = (int) Math.ceil((float) mStrokeWidth / 2f);
        // The stroke is centred on the rectangle's edge, so growing the frame by half the stroke
        // keeps the stroke's inner edge on the computed frame; a width of 3 gives ceil(1.5) = 2.
        mFrame.left -= adj;
        mFrame.top -= adj;
        mFrame.right += adj;
        mFrame.bottom += adj;

        // Clipping area
        mClipping.set(0, 0, right - left, bottom - top);
        // The border is clipped to the padded area, so any part of the frame that reaches into the
        // padding is not drawn.
        mClipping.left += getPaddingLeft();
        mClipping.top += getPaddingTop();
        mClipping.right -= getPaddingRight();
        mClipping.bottom -= getPaddingBottom();

        // Inner circle
        mInnerCircle.reset();
        // Both circles are centred on the frame; the stroke expansion above is symmetric, so that
        // centre stays at the centre of the letterbox.
        mInnerCircle.addCircle(mFrame.centerX(), mFrame.centerY(), mInnerRadius, Path.Direction.CW);
        // Outer circle
        mOuterCircle.reset();
        mOuterCircle.addCircle(mFrame.centerX(), mFrame.centerY(), mOuterRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw border rectangle
        {
            // Save current canvas state
            canvas.save();

            // Clip the drawing to the clipping region
            canvas.clipRect(mClipping);

            // Draw the rectangle into the clipping regions
            canvas.drawRect(mFrame, mPaint);

            // Restore canvas state before clipping was applied
            canvas.restore();
        }

        // Draw center cross lines
        {
            // Save current canvas state
            canvas.save();

            // Clip the drawing to the hole, i.e. outside the inner circle but inside the outer
            canvas.clipOutPath(mInnerCircle);
            // Intersecting the two clips leaves only the ring. With the default outer radius of 0,
            // or any outer radius not larger than the inner one, no part of the cross is drawn.
            canvas.clipPath(mOuterCircle);

            // Draw the horizontal line into the clipping regions
            canvas.drawLine(
                    mFrame.left,
                    mFrame.centerY(),
                    mFrame.right,
                    mFrame.centerY(),
                    mPaint);
            // Draw the vertical line into the clipping regions
            canvas.drawLine(
                    mFrame.centerX(),
                    mFrame.top,
                    mFrame.centerX(),
                    mFrame.bottom,
                    mPaint);
            // Restore canvas state before clipping was applied
            canvas.restore();
        }
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * The stroke width feeds the frame expansion in onLayout, so a new layout is requested rather
     * than a simple redraw.
     */
    public void setStrokeWidth(int width) {
        mStrokeWidth = width;
        mPaint.setStrokeWidth(width);
        requestLayout();
    }

    public void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    public void setInnerRadius(int radius) {
        mInnerRadius = radius;
        requestLayout();
    }

    public void setOuterRadius(int radius) {
        mOuterRadius = radius;
        requestLayout();
    }
}
