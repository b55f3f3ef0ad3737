/*
 * Turns taps on the preview into focus rectangles. A finger-up inside the view computes a
 * rectangle around the point, shows an icon there as a padded ImageView child, and passes the
 * rectangle to PreviewTouchListener. In AF mode, set from the styled attribute, a tap inside the
 * current rectangle clears it and reports null. setLockFocusImage swaps in a locked icon and posts
 * its removal one second later; any new icon cancels that pending removal. setPreviewSize must be
 * called for AF mode, where rectangles are clamped to the preview.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.cinemapro.R;

public class TouchAutoFocusView extends FrameLayout {

    private static final int FOCUS_LOCK_TIME_MILLIS = 1000;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private Rect mPosition;
    /**
     * Read from index 0 of the TouchAutoFocusView styleable; false when the attribute is absent.
     */
    private boolean mIsAf;
    private PreviewTouchListener mListener;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public interface PreviewTouchListener {
        void onTouch(Rect position);
    }

    public TouchAutoFocusView(Context context) {
        this(context, null);
    }

    public TouchAutoFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchAutoFocusView);
        mIsAf = a.getBoolean(0, false);
        a.recycle();
    }

    public void setCallback(PreviewTouchListener listener) {
        mListener = listener;
    }

    /**
     * If no rectangle is set, setFocusImage returns without adding an image, but the removal is
     * still posted.
     */
    public void setLockFocusImage(boolean showLockedImage) {
        if (showLockedImage) {
            setFocusImage(R.drawable.cine_rec_touch_focus_locked_icn);
            Handler mainThreadHandler = mMainThreadHandler;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeChild();
                }
            };
            mainThreadHandler.postDelayed(runnable, FOCUS_LOCK_TIME_MILLIS);
        } else {
            removeChild();
        }
    }

    public void removeChild() {
        for (int i = 0; i < getChildCount(); i++) {
            removeViewAt(i);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true below on every event keeps the whole gesture arriving here, so the up
        // event is received after the down.
        if (mListener != null && (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_UP)) {
            // Checked against getDrawingRect, which covers the view's area in its own scrolled
            // coordinates.
            if (contains((int) event.getX(), (int) event.getY())) {
                if (mIsAf && mPosition != null && mPosition.contains(
                        (int) event.getX(), (int) event.getY())) {
                    // Tapping the current AF rectangle clears it and reports null, so a second tap
                    // on the same spot cancels the area.
                    mPosition = null;
                    removeChild();
                    mListener.onTouch(null);
                } else {
                    // mPosition must be set before setFocusImage, which does nothing while it is
                    // null.
                    mPosition = getPosition(event);
                    setFocusImage(mIsAf ? R.drawable.cine_rec_focus_area_icn
                            : R.drawable.cine_rec_touch_focus_icn);
                    mListener.onTouch(mPosition);
                }
            }
        }
        return true;
    }

    private Rect getPosition(MotionEvent event) {
        Point point = new Point((int) event.getX(), (int) event.getY());
        int margin;
        if (mIsAf) {
            // AF half-size is a twelfth of the preview width (integer division). Example: width
            // 1920 gives 160, so a tap at (50, 500) is clamped to x = 160, giving Rect(0, 340,
            // 320, 660). With the preview size still 0, every tap clamps to an empty rect at the
            // origin.
            margin = (mPreviewWidth / 6) / 2;
            if (point.x - margin < 0) {
                point.x = margin;
            }
            if (point.y - margin < 0) {
                point.y = margin;
            }
            if (point.x > mPreviewWidth - margin) {
                point.x = mPreviewWidth - margin;
            }
            if (point.y > mPreviewHeight - margin) {
                point.y = mPreviewHeight - margin;
            }
        } else {
            // Outside AF mode the rectangle has a fixed size from a dimension resource and is not
            // clamped to the preview.
            margin = getContext().getResources().getDimensionPixelSize(R.dimen.focus_rect_single_width) / 2;
        }
        return new Rect(point.x - margin, point.y - margin, point.x + margin, point.y + margin);
    }

    private void setFocusImage(int resId) {
        // Cancels any pending delayed removal so it can't remove the icon added below.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        if (mPosition == null) {
            return;
        }

        removeChild();

        Context context = getContext();
        if (context == null) {
            return;
        }

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(context.getDrawable(resId));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The child fills the whole view, and this padding squeezes the FIT_XY image into exactly
        // mPosition.
        imageView.setPadding(mPosition.left, mPosition.top,
                getWidth() - mPosition.right, getHeight() - mPosition.bottom);
        addView(imageView);
    }

    private boolean contains(int x, int y) {
        Rect drawingArea = new Rect();
        getDrawingRect(drawingArea);
        return drawingArea.contains(x, y);
    }

    /**
     * Used only by getPosition in AF mode, for clamping.
     */
    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

}
