/*
 * Lets a horizontal scroll view scroll its content while still forwarding touches to its parent
 * view, so the parent can treat a tap as its own press or click. A horizontal drag past a small
 * threshold cancels the parent's gesture, and every event still goes on to normal scroll handling.
 */
package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * ClickableHorizontalScrollView can scroll HorizontalViews and click its children.
 */
public class ClickableHorizontalScrollView extends HorizontalScrollView {

    private float mDownX = 0F;
    private float mMoveX = 0F;
    private View mParentView;

    public ClickableHorizontalScrollView(Context context) {
        super(context);
    }

    public ClickableHorizontalScrollView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableHorizontalScrollView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Moves the event into the parent's coordinates by adding this view's position; super also
        // receives the shifted event.
        ev.offsetLocation(getX(), getY());

        // The parent is looked up on the first touch and cached; if it is not a View, nothing is
        // forwarded.
        if (mParentView == null && getParent() != null && getParent() instanceof View) {
            mParentView = (View) getParent();
        }

        if (mParentView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getX();
                    mParentView.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMoveX = ev.getX();
                    float distanceX = Math.abs(mMoveX - mDownX);
                    // The threshold is in pixels. With a down at x=100, a move to 108 is still a
                    // tap, but a move to 112 sends the parent a CANCEL, and the action is then set
                    // back to MOVE for scrolling.
                    if (distanceX > 10) {
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        mParentView.onTouchEvent(ev);
                        ev.setAction(MotionEvent.ACTION_MOVE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mParentView.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mParentView.onTouchEvent(ev);
                    break;
            }
        }

        return super.onTouchEvent(ev);
    }
}
