/*
 * Returns an activity's root layout view, the first child inside the window's standard content
 * frame.
 */
package com.velnenor.cinemapro.common.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup

fun Activity.getActivityRootView(): View {
    val contentView: ViewGroup = this.window.decorView.findViewById(android.R.id.content)
    return contentView.getChildAt(0)
}
