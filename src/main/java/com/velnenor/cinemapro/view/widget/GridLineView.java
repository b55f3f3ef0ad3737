/*
 * Draws evenly spaced interior grid lines across the whole view, clipped to the padded area:
 * columns - 1 vertical lines and rows - 1 horizontal lines, with no outer border.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.cinemapro.R;

public class GridLineView extends View {

    private final Paint mPaint = new Paint();
    private final Rect mFrame = new Rect();
    private final Rect mClipping = new Rect();

    private float mColumns;
    private float mRows;

    public GridLineView(Context context) {
        this(context, null);
    }

    public GridLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLineView);

        mPaint.setColor(a.getColor(2, 0xFFFFFFFF));
        mPaint.setStrokeWidth(a.getDimensionPixelSize(3, 1));
        mPaint.setStyle(Paint.Style.STROKE);

        // The counts are stored as floats so that the spacing division in onDraw keeps its
        // fraction.
        mColumns = a.getInteger(0, 0);
        mRows = a.getInteger(1, 0);

        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mFrame.set(0, 0, right - left, bottom - top);
        mClipping.set(0, 0, right - left, bottom - top);
        mClipping.left += getPaddingLeft();
        mClipping.top += getPaddingTop();
        mClipping.right -= getPaddingRight();
        mClipping.bottom -= getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Save current canvas state
        canvas.save();
        // Clip the drawing to the clipping region
        canvas.clipRect(mClipping);

        // With a width of 900 and 3 columns, lines fall at 300 and 600; a count of 0 or 1 draws no
        // lines in that direction.
        for (int x = 1; x < mColumns; x++) {
            float xx = x * mFrame.width() / mColumns;
            canvas.drawLine(xx, mFrame.top, xx, mFrame.bottom, mPaint);
        }
        for (int y = 1; y < mRows; y++) {
            float yy = y * mFrame.height() / mRows;
            canvas.drawLine(mFrame.left, yy, mFrame.right, yy, mPaint);
        }

        // Restore canvas state before clipping was applied
        canvas.restore();
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Line positions do not depend on stroke width, so a redraw is enough and no new layout is
     * needed.
     */
    public void setStrokeWidth(int width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setFraction(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
        invalidate();
    }
}
