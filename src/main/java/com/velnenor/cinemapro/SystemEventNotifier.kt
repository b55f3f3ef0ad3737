/*
 * Defines the contract for subscribing listeners to thermal and battery changes. Battery updates
 * carry both a state and a numeric battery level.
 */
package com.velnenor.cinemapro

interface SystemEventNotifier {
    fun registerSystemEventListener(listener: SystemEventListener?)
    fun unregisterSystemEventListener(listener: SystemEventListener?)

    interface SystemEventListener {
        fun onThermalStateChanged(newState: ThermalState?)
        fun onBatteryStateChanged(newState: BatteryState?, batteryLevel: Int)
    }

    enum class ThermalState {
        NORMAL,
        WARNING,
        WARNING_EXTRA,
        CRITICAL
    }

    enum class BatteryState {
        NORMAL,
        WARNING,
        CRITICAL
    }
}
