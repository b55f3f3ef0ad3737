/*
 * Opens the MR save and recall settings screens for a result. Saving packs snapshots of the
 * current camera settings (from UserSettings) and common settings (from the CinemaSettings
 * singleton) into the intent. Recalling sends only whether project info exists and the current FPS
 * and video size names. Each result returns to the calling activity's onActivityResult under its
 * own RequestCode constant.
 */
package com.velnenor.cinemapro.controller.launcher

import android.app.Activity
import android.content.Intent
import com.velnenor.cinemapro.MrRecallSettingsActivity
import com.velnenor.cinemapro.MrSaveSettingsActivity
import com.velnenor.cinemapro.configuration.UserSettingKey
import com.velnenor.cinemapro.configuration.parameters.Fps
import com.velnenor.cinemapro.configuration.parameters.VideoSize
import com.velnenor.cinemapro.mr.setting.MrCameraSettings
import com.velnenor.cinemapro.mr.setting.MrCommonSettings
import com.velnenor.cinemapro.setting.CinemaSettings
import com.velnenor.cinemapro.setting.UserSettings

/**
 * Util class to launch MR save/recall activities
 */
class MrActivityLauncher {
    companion object {
        @JvmStatic fun launchSaveSettingsActivity(activity: Activity, userSettings: UserSettings) {
            val cameraSettings = MrCameraSettings.createCurrentSettings(userSettings)
            val cinemaSettings = CinemaSettings.getInstance()
            val commonSettings = MrCommonSettings.createCurrentSettings(cinemaSettings)

            val intent = Intent(activity, MrSaveSettingsActivity::class.java)
            // The extra keys are plain string literals, so whatever reads this intent must use
            // exactly these names.
            intent.putExtra("camera_settings", cameraSettings)
            intent.putExtra("common_settings", commonSettings)
            activity.startActivityForResult(intent, RequestCode.REQUEST_SAVE_CURRENT_SETTINGS)
        }

        @JvmStatic fun launchRecallSettingsActivity(activity: Activity, userSettings: UserSettings, isProjectInfoExists: Boolean) {
            // These casts throw ClassCastException if the stored values are not Fps and VideoSize.
            val fps = userSettings.get(UserSettingKey.FPS) as Fps
            val videoSize = userSettings.get(UserSettingKey.VIDEO_SIZE) as VideoSize

            val intent = Intent(activity, MrRecallSettingsActivity::class.java)
            intent.putExtra("is_project_info_exists", isProjectInfoExists)
            // Only the name strings are passed, not the setting objects themselves.
            intent.putExtra("current_project_fps", fps.name)
            intent.putExtra("current_resolution", videoSize.name)
            activity.startActivityForResult(intent, RequestCode.REQUEST_MEMORY_RECALL_SETTINGS)
        }
    }
}
