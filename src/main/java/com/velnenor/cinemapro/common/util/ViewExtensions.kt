package com.velnenor.cinemapro.common.util

import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

/**
 * Keeps the view clear of the status and navigation bars: its margins follow their insets.
 */
fun reserveSystemBarMargin(view: View) {
    val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    val left = params.leftMargin
    val top = params.topMargin
    val right = params.rightMargin
    val bottom = params.bottomMargin
    view.setOnApplyWindowInsetsListener { v, insets ->
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        params.setMargins(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        v.layoutParams = params
        insets
    }
    view.requestApplyInsets()
}
