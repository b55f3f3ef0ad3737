/*
 * Draws an evenly spaced grid of straight lines over the view. Colour, stroke width, column count
 * and row count come from the GridLineView styleable attributes, and setters that invalidate the
 * view can change them later. onLayout records the full view bounds and also a rectangle inset by
 * the padding. onDraw spaces the lines over the full bounds but clips them to the inset rectangle,
 * so padding hides line ends rather than shrinking the grid.
 */
package com.velnenor.calibration.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.calibration.lib.R;

public class GridLineView extends View {
    private final Paint mPaint = new Paint();
    private final Rect mFrame = new Rect();
    private final Rect mClipping = new Rect();
    private float mColumns;
    private float mRows;

    public GridLineView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Defaults apply when an attribute is absent: white, 1 px, and 0 columns and rows, which
        // draws no lines at all.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GridLineView);
        mPaint.setColor(typedArray.getColor(R.styleable.GridLineView_strokeColor, Color.WHITE));
        mPaint.setStrokeWidth(typedArray.getDimensionPixelSize(R.styleable.GridLineView_strokeWidth, 1));
        mPaint.setStyle(Paint.Style.STROKE);

        mColumns = typedArray.getInteger(R.styleable.GridLineView_columns, 0);
        mRows = typedArray.getInteger(R.styleable.GridLineView_rows, 0);

        typedArray.recycle();
    }
    public GridLineView(final Context context) {
        this(context, null);
    }
    public GridLineView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mFrame.set(0, 0, right - left, bottom - top);

        // Lines are clipped to this padding-inset rectangle; with no padding it equals mFrame.
        mClipping.set(0, 0, right - left, bottom - top);
        mClipping.left += getPaddingLeft();
        mClipping.top += getPaddingTop();
        mClipping.right -= getPaddingRight();
        mClipping.bottom -= getPaddingBottom();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.clipRect(mClipping);
        // Draws columns minus one vertical dividers across the full frame width; for a 300 px wide
        // view with 3 columns they sit at x = 100 and x = 200, and a count of 0 or 1 draws none.
        for (int i = 1; i < mColumns; i++) {
            final float y = mFrame.width() * i / mColumns;
            canvas.drawLine(y, mFrame.top, y, mFrame.bottom, mPaint);
        }
        // Horizontal dividers follow the same rule over the height; a 400 px tall view with 4 rows
        // gets lines at y = 100, 200 and 300.
        for (int i = 1; i < mRows; i++) {
            final float x = mFrame.height() * i / mRows;
            canvas.drawLine(mFrame.left, x, mFrame.right, x, mPaint);
        }
        canvas.restore();
    }

    public void setStrokeColor(final int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(final int width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setFraction(final int columns, final int rows) {
        mColumns = columns;
        mRows = rows;
        invalidate();
    }
}
