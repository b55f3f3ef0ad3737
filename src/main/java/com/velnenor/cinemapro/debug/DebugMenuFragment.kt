/*
 * Shows the debug settings screen, backed by its own shared preferences file, and keeps its
 * switches in step with that file. onCreatePreferences points the preference manager at the debug
 * file, inflates the XML and then runs initialize, which copies stored values into the switches
 * and wires the migration item. While the fragment is resumed, a change listener re-syncs the
 * matching switch. The action bar reset item clears the values through DebugParameterUtils and
 * then re-runs initialize.
 */
package com.velnenor.cinemapro.debug

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils
import com.velnenor.cinemapro.device.CameraInfo
import com.velnenor.cinemapro.setting.SharedPreferencesAccessor
import com.velnenor.cinemapro.util.capability.PlatformCapability

/**
 * Debug menu page.
 */
class DebugMenuFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before setPreferencesFromResource so that the inflated preferences use
        // this debug file and not the default one.
        preferenceManager.sharedPreferencesName = "com.velnenor.cinemapro.shared_preferences_debug"
        setPreferencesFromResource(R.xml.debug_preferences, rootKey)
        initialize()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this call, the options menu callbacks below are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.debug_fragment_actionbar, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val context = context
        if (context != null && item.itemId == R.id.debug_fragment_actionbar_reset) {
            reset(context)
        }
        // Returns true for every item, so any selection counts as handled even when it is not the
        // reset item.
        return true
    }

    override fun onResume() {
        super.onResume()
        // This is paired with onPause, so changes made while the fragment is not resumed do not
        // reach the listener.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences, key: String?) {
        // Only these keys are re-synced, and others such as the spirit level switch are ignored
        // here. The low power switch also shows a toast asking for the process to be killed.
        when (key) {
            "KEY_DEBUG_DISABLE_LOW_POWER_MODE" -> {
                // key cannot be null here because it matched a literal, but the switch must be
                // declared in debug_preferences or this throws.
                findPreference<SwitchPreference>(key!!)!!
                    .isChecked = sharedPreferences.getBoolean(key, false)
                showKillProcessToast()
            }
            "KEY_DEBUG_DISABLE_AUTO_POWER_OFF",
            "KEY_DEBUG_ENABLE_CHANGE_PROJECT_SETTING",
            "KEY_DEBUG_DEVICE_STATE_TRANSITION_RESTRICTED",
            "KEY_DEBUG_ENABLE_EXECUTOR_EXCEPTION" -> findPreference<SwitchPreference>(key!!)!!
                .isChecked = sharedPreferences.getBoolean(key, false)
        }
    }

    private fun initialize() {
        initializeAutoPowerOff()
        initializeLowPowerMode()
        initializeForceSettingMigration()
        initializeShowSpiritLevelInDegrees()
        initializeChangeProjectSetting()
        initializeExecutorException()
    }

    private fun initializeAutoPowerOff() {
        val switchPreference =
            findPreference<SwitchPreference>("KEY_DEBUG_DISABLE_AUTO_POWER_OFF")
        // Both !! need the switch to exist in the XML and the shared preferences to be attached. A
        // key with no stored value shows as off.
        switchPreference!!.isChecked = preferenceScreen.sharedPreferences!!.getBoolean(
            "KEY_DEBUG_DISABLE_AUTO_POWER_OFF",
            false
        )
    }

    private fun initializeLowPowerMode() {
        val switchPreference =
            findPreference<SwitchPreference>("KEY_DEBUG_DISABLE_LOW_POWER_MODE")
        switchPreference!!.isChecked = preferenceScreen.sharedPreferences!!.getBoolean(
            "KEY_DEBUG_DISABLE_LOW_POWER_MODE",
            false
        )
    }

    private fun initializeForceSettingMigration() {
        // A click runs clearFingerPrint, and returning true marks the click as handled.
        findPreference<Preference>("KEY_DEBUG_FORCE_MIGRATE_SETTINGS")!!
            .onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                clearFingerPrint()
                true
            }
    }

    private fun initializeShowSpiritLevelInDegrees() {
        val switchPreference =
            findPreference<SwitchPreference>("KEY_DEBUG_SHOW_SPIRIT_LEVEL_IN_DEGREES")
        switchPreference!!.isChecked = preferenceScreen.sharedPreferences!!.getBoolean(
            "KEY_DEBUG_SHOW_SPIRIT_LEVEL_IN_DEGREES",
            false
        )
    }

    private fun initializeChangeProjectSetting() {
        val switchPreference =
            findPreference<SwitchPreference>("KEY_DEBUG_ENABLE_CHANGE_PROJECT_SETTING")
        switchPreference!!.isChecked = preferenceScreen.sharedPreferences!!.getBoolean(
            "KEY_DEBUG_ENABLE_CHANGE_PROJECT_SETTING",
            false
        )
    }

    private fun initializeExecutorException() {
        val switchPreference =
            findPreference<SwitchPreference>("KEY_DEBUG_ENABLE_EXECUTOR_EXCEPTION")
        switchPreference!!.isChecked = preferenceScreen.sharedPreferences!!.getBoolean(
            "KEY_DEBUG_ENABLE_EXECUTOR_EXCEPTION",
            false
        )
    }

    private fun reset(context: Context) {
        DebugParameterUtils.reset(context)
        // Re-reads every switch, including keys the change listener ignores, so the screen matches
        // the stored values after the reset.
        initialize()
    }

    private fun showKillProcessToast() {
        Toast.makeText(
            context,
            R.string.debug_preference_toast_kill_process,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun clearFingerPrint() {
        // For each camera ID that the platform supports, this deletes the build fingerprint entry
        // from that camera's capability file, using a synchronous commit.
        for (cameraId in CameraInfo.CameraId.values()) {
            if (PlatformCapability.isCameraIdSupported(cameraId)) {
                // If any file cannot be opened, the method returns at once and skips the remaining
                // cameras and the toast.
                val sharedPreferences: SharedPreferences =
                    SharedPreferencesAccessor.getSharedPreferences(
                        context,
                        PlatformCapability.getFileNameForCameraCapability(cameraId),
                        Context.MODE_PRIVATE
                    ) ?: return
                sharedPreferences.edit()
                    .remove("android.os.Build.FINGERPRINT").commit()
            }
        }
        Toast.makeText(
            context, R.string.debug_preference_toast_execute_settings_migration,
            Toast.LENGTH_SHORT
        )
            .show()
    }
}
