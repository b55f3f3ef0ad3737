/*
 * Lets the user pick a saved slot and load its settings back into the caller. onCreate reads the
 * current project's fps, resolution and project-info flag from the intent extras. When settings
 * are loaded, a slot whose fps or resolution does not match that project returns a failure result.
 * Otherwise the slot's camera and common settings and its slot number are returned with a success
 * result. Selecting a slot opens the detail view with that slot's stored settings.
 */
package com.velnenor.cinemapro

import android.os.Bundle

import com.sonyericsson.cameracommon.utility.PermissionsUtil
import com.velnenor.cinemapro.mr.setting.SlotItem
import com.velnenor.cinemapro.util.capability.PlatformCapability

/**
 * Recall setting activity.
 */
class MrRecallSettingsActivity : MrBaseActivity() {
    private var currentProjectFps: String? = null
    private var currentResolution: String? = null
    private var isProjectInfoExists = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the platform is not ready or permissions are missing, the extras are not read, so
        // isProjectInfoExists stays false and the project check is skipped.
        if (!(PlatformCapability.isPrepared() && PermissionsUtil.arePermissionsGranted(this))) {
            return
        }
        currentProjectFps = intent.extras?.getString("current_project_fps")
        currentResolution = intent.extras?.getString("current_resolution")
        // The launching intent must carry extras; getBoolean gives false when the key itself is
        // absent.
        isProjectInfoExists = intent.extras?.getBoolean("is_project_info_exists")!!
    }

    override fun onLoadSettings() {
        super.onLoadSettings()
        val settings = mMrManager.getMrSettings(mLastSelectedSlotItem)
        val fps = settings.cameraSettings.fps
        val videoSize = settings.cameraSettings.videoSize
        // Abort loading when the slot's fps or resolution differs from the current project.
        if (isProjectInfoExists && (checkNotNull(currentProjectFps) != fps?.name
                        || checkNotNull(currentResolution) != videoSize?.name)) {
            resultIntent
                    .putExtra("mr_result", MrBaseActivity.RESULT_LOAD_SETTING_FAILED)
            // RESULT_OK is sent even on failure; the caller reads the outcome from "mr_result".
            setResult(RESULT_OK, resultIntent)
            finish()
            return
        }
        // The success payload carries the slot's camera and common settings for the caller to
        // apply.
        resultIntent.putExtra("camera_settings", settings.cameraSettings)
        resultIntent.putExtra("common_settings", settings.commonSettings)
        resultIntent.putExtra("saved_or_loaded_slot_number",
                mLastSelectedSlotItem.getSlotNumber())
        resultIntent.putExtra("mr_result", MrBaseActivity.RESULT_LOAD_SETTING_SUCCESS)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onSlotItemSelected(slotItem: SlotItem) {
        super.onSlotItemSelected(slotItem)
        launchMrSettingDetailFragment(slotItem.getDefaultSlotName(this),
                mMrManager.getMrSettings(slotItem))
    }
}
