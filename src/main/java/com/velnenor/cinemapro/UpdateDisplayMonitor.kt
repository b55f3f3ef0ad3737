/*
 * Defines the contract for subscribing listeners that are asked to update the display.
 */
package com.velnenor.cinemapro

interface UpdateDisplayMonitor {
    fun registerUpdateDisplayListener(listener: UpdateDisplayListener)
    fun unregisterUpdateDisplayListener(listener: UpdateDisplayListener)

    interface UpdateDisplayListener {
        fun onUpdateDisplayRequested()
    }
}
