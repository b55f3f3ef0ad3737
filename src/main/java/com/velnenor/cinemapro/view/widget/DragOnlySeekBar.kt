package com.velnenor.cinemapro.view.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatSeekBar

import com.velnenor.cinemapro.R

/**
 * Extended from [AppCompatSeekBar] to respond to only press and drag on the thumb of the SeekBar.
 * Non-thumb touches are ignored (returns true and no action is performed).
 */
class DragOnlySeekBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.seekBarStyle)
    : AppCompatSeekBar(context, attrs, defStyleAttr) {

    /** Margin around thumb that triggers drag */
    var thumbMargin_y = 0
    /**
     * Margins are added on each side of the thumb bounds, in pixels. A 40 px wide thumb with
     * thumbMargin_x = 10 gives a 60 px wide drag area.
     */
    var thumbMargin_x = 0
    /** Offset from the touch point to the thumb center */
    private var offsetX = 0f
    /**
     * Set once on ACTION_DOWN and reused for every later event of the same gesture.
     */
    private var offsetY = 0f
    /** Touch event started on thumb, dragging is allowed */
    private var hitThumb = false
    /**
     * Intermediate helper object used as follows:
     * [thumb.copyBounds(tempRect)]
     * then calculate bounds
     * finally check [tempRect.contains()]
     */
    private val tmpRect = Rect()

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled) {
            // A disabled bar does not consume the touch, so it can reach other views.
            return false
        }

        /** Check whether event is at the thumb
         ** When it is: event is consumed
         ** When it isn't: event is dropped (returns true and not handled in Super) */
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                thumb.copyBounds(tmpRect)
                // The thumb is drawn shifted by the padding less the thumb offset.
                tmpRect.offset(paddingLeft - thumbOffset, paddingTop)
                /* Offset from the touch point to the thumb center */
                offsetX = tmpRect.centerX() - event.x
                offsetY = tmpRect.centerY() - event.y

                /* Update tempRect with drag area (rect around thumb) */
                tmpRect.top -= thumbMargin_y
                tmpRect.left -= thumbMargin_x
                tmpRect.right += thumbMargin_x
                tmpRect.bottom += thumbMargin_y

                /* Check whether the touch point is inside the drag area */
                hitThumb = tmpRect.contains(event.x.toInt(), event.y.toInt())
                if (hitThumb) {
                    // Shifts the event onto the thumb center so the press does not jump the
                    // progress. If the center x is 100 and the touch is at 110, then offsetX is
                    // -10 and super sees x = 100.
                    event.offsetLocation(offsetX, offsetY)
                    super.onTouchEvent(event)
                }
            }
            MotionEvent.ACTION_UP -> {
                /* Call super at UP when drag started */
                if (hitThumb) {
                    // Cleared before forwarding, so later events are dropped until a new
                    // ACTION_DOWN hits the thumb.
                    hitThumb = false
                    event.offsetLocation(offsetX, offsetY)
                    super.onTouchEvent(event)
                }
            }
            else -> {
                // Moves and any other actions are forwarded only inside a gesture that started on
                // the thumb.
                if (hitThumb) {
                    event?.offsetLocation(offsetX, offsetY)
                    super.onTouchEvent(event)
                }
            }
        }

        /* Touches outside the thumb are consumed without being handled */
        return true
    }
}
