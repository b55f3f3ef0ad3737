/*
 * Defines the link between preview request sources and one listener. Callers ask for scale-down
 * and scale-up animations and report when the EVF is prepared or finalized. The listener, which is
 * set rather than registered, receives requests to animate, show or hide the black screen and the
 * surface, resize the EVF scope and retry the EVF preparation check.
 */
package com.velnenor.cinemapro

import android.graphics.Rect

import com.velnenor.cameracommon.evf.Evf
import com.velnenor.cinemapro.common.util.project.ProjectInfo

interface PreviewRequestable {
    fun requestScaleDownAnimation()
    fun requestScaleUpAnimation()
    fun notifyOnEvfPrepared(evf: Evf?)
    fun notifyOnEvfFinalized()
    fun setPreviewRequestListener(listener: PreviewRequestListener?)

    interface PreviewRequestListener {
        fun onScaleDownAnimationRequested()
        fun onScaleUpAnimationRequested(projectInfo: ProjectInfo?)
        fun onShowBlackScreenRequested()
        fun onHideBlackScreenRequested()
        fun onShowSurfaceRequested()
        fun onHideSurfaceRequested()
        fun onResizeEvfScopeRequested(surfaceSize: Rect?)
        fun onCheckEvfPreparationRetryingRequested()
    }
}
