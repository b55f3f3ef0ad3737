/*
 * Draws outlined text by painting the text twice in onDraw: first a stroke pass in the outline
 * color, then the normal fill pass on top. The outline width and color come from the
 * OutlineTextView styleable attributes. Their defaults are a width of 0 and transparent, and
 * either one skips the stroke pass entirely. While the stroke pass swaps the paint and text color,
 * isDrawing makes invalidate a no-op, so the color changes made inside onDraw don't schedule
 * another redraw.
 */
package com.velnenor.cinemapro.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.velnenor.cinemapro.R

class OutlineTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    private val strokeWidth: Float
    private val strokeColor: Int
    /**
     * True only while onDraw is between the outline pass and the restore of the fill settings.
     */
    private var isDrawing: Boolean = false

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView)
        strokeWidth = array.getDimension(R.styleable.OutlineTextView_strokeWidth,
                                     DEFAULT_STROKE_WIDTH)
        strokeColor = array.getColor(R.styleable.OutlineTextView_strokeColor, DEFAULT_STROKE_COLOR)
        array.recycle()
    }

    /**
     * setTextColor can request a redraw. Suppressing it while isDrawing is set keeps the two color
     * swaps in onDraw from queuing redraw after redraw.
     */
    override fun invalidate() {
        if (!isDrawing) {
            super.invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        var defaultStyle: Paint.Style? = null
        var defaultStrokeWidth = 0.0f
        var defaultJoin: Paint.Join? = null
        // The outline is drawn only when it would be visible, meaning a positive width and a
        // non-transparent color.
        if (strokeWidth > 0 && strokeColor != Color.TRANSPARENT) {
            isDrawing = true
            // The paint is shared with the normal text drawing, so its style, width and join are
            // saved here and restored after the stroke pass.
            defaultStyle = paint.style
            defaultStrokeWidth = paint.strokeWidth
            defaultJoin = paint.strokeJoin
            val defaultColors = textColors

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.strokeJoin = JOIN_STYLE
            setTextColor(strokeColor)
            super.onDraw(canvas)

            paint.style = defaultStyle
            paint.strokeWidth = defaultStrokeWidth
            paint.strokeJoin = defaultJoin
            setTextColor(defaultColors)
        }
        // The flag is cleared only after the original colors are restored, so that restore also
        // stays silent. The fill pass below then runs in both branches.
        isDrawing = false
        super.onDraw(canvas)
    }

    companion object {
        private val JOIN_STYLE = Paint.Join.ROUND
        private const val DEFAULT_STROKE_WIDTH = 0.0f
        private const val DEFAULT_STROKE_COLOR = Color.TRANSPARENT
    }
}
