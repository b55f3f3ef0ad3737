/*
 * Saves the settings passed in by the caller into a slot the user picks. onCreate rebuilds an
 * MrSettings object from the serialized camera and common settings in the intent extras. On
 * overwrite, those settings and the current time are written to the selected slot, and the slot
 * number is returned with a success result. Selecting a slot shows the detail view for the
 * settings about to be saved.
 */
package com.velnenor.cinemapro

import android.os.Bundle

import com.sonyericsson.cameracommon.utility.PermissionsUtil
import com.velnenor.cinemapro.mr.setting.MrCameraSettings
import com.velnenor.cinemapro.mr.setting.MrCommonSettings
import com.velnenor.cinemapro.mr.setting.MrSettings
import com.velnenor.cinemapro.mr.setting.SlotItem
import com.velnenor.cinemapro.util.capability.PlatformCapability

import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Save setting activity.
 */
class MrSaveSettingsActivity : MrBaseActivity() {
    private var mrSettingsToSave: MrSettings? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!(PlatformCapability.isPrepared() && PermissionsUtil.arePermissionsGranted(this))) {
            return
        }
        // The extras must hold both keys with these types, or the casts throw.
        mrSettingsToSave = MrSettings(
                intent.extras?.getSerializable("camera_settings") as MrCameraSettings,
                intent.extras?.getSerializable("common_settings") as MrCommonSettings
        )
    }

    override fun onOverWriteSettings() {
        // checkNotNull throws if onCreate returned early before building the settings.
        mMrManager.setMrSettings(mLastSelectedSlotItem, checkNotNull(mrSettingsToSave))
        // The saved time is stored in seconds, not milliseconds.
        mMrManager.setSavedTime(mLastSelectedSlotItem, LocalDateTime.now().toEpochSecond(ZoneOffset.UTC))
        resultIntent.putExtra("saved_or_loaded_slot_number", mLastSelectedSlotItem.getSlotNumber())
        resultIntent.putExtra("mr_result", MrBaseActivity.RESULT_OVERWRITE_SUCCESS)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onSlotItemSelected(slotItem: SlotItem) {
        super.onSlotItemSelected(slotItem)
        launchMrSettingDetailFragment(slotItem.getDefaultSlotName(this), mrSettingsToSave)
    }
}
