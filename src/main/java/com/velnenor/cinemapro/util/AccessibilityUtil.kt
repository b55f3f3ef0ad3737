package com.velnenor.cinemapro.util

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityManager
import com.velnenor.cinemapro.CinemaProApplication

/**
 * TalkBack state of the device, and help for moving its focus.
 */
object AccessibilityUtil {
    private val accessibilityManager: AccessibilityManager
        get() = CinemaProApplication.getContext()
            .getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    /** TalkBack is on when touch exploration is. */
    fun isTalkBackEnabled(): Boolean = accessibilityManager.isTouchExplorationEnabled

    fun register(listener: AccessibilityManager.TouchExplorationStateChangeListener) {
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
    }

    fun unregister(listener: AccessibilityManager.TouchExplorationStateChangeListener) {
        accessibilityManager.removeTouchExplorationStateChangeListener(listener)
    }

    /** Runs the action once the window of the root view has focus, at once if it has it. */
    fun watchFocused(root: View, action: () -> Unit) {
        if (root.hasWindowFocus()) {
            action()
            return
        }
        root.viewTreeObserver.addOnWindowFocusChangeListener(
            object : ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    if (hasFocus) {
                        root.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                        action()
                    }
                }
            })
    }
}
