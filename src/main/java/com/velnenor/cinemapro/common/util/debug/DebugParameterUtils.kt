package com.velnenor.cinemapro.common.util.debug

import android.content.Context
import android.os.Build

/**
 * Reads the switches of the debug menu (DebugMenuFragment), which stores them in its own
 * preferences file. Each is off until set there.
 */
object DebugParameterUtils {
    private const val PREFERENCES_NAME = "com.velnenor.cinemapro.shared_preferences_debug"

    fun isUserBuild(): Boolean = Build.TYPE == "user"

    fun isChangeProjectSettingEnabled(context: Context?): Boolean =
        get(context, "KEY_DEBUG_ENABLE_CHANGE_PROJECT_SETTING")

    fun isShowSpiritLevelInDegrees(context: Context?): Boolean =
        get(context, "KEY_DEBUG_SHOW_SPIRIT_LEVEL_IN_DEGREES")

    fun isDeviceStateTransitionRestrictEnabled(context: Context?): Boolean =
        get(context, "KEY_DEBUG_DEVICE_STATE_TRANSITION_RESTRICTED")

    fun isAutoPowerOffDisabled(context: Context?): Boolean =
        get(context, "KEY_DEBUG_DISABLE_AUTO_POWER_OFF")

    /** Turns every switch off again. */
    fun reset(context: Context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun get(context: Context?, key: String): Boolean = context != null &&
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(key, false)
}
