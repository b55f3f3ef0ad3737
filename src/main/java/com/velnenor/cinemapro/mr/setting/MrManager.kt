/*
 * Caches one MrInfo per SlotItem, loaded from CinemaMrPreferences at construction; getters read
 * only the cache, while setters update it and write through to preferences, and apply forwards to
 * the preferences' apply.
 */
package com.velnenor.cinemapro.mr.setting

import android.content.Context

class MrManager(val context: Context) {

    private val mrPreferences = CinemaMrPreferences(context, true)
    private val mrInfoMap = mutableMapOf<SlotItem, MrInfo>()

    /**
     * Every SlotItem value gets an entry here, so the non-null assertions in the accessors below
     * find one for each slot.
     */
    init {
        SlotItem.values().forEach { slotItem ->
            mrInfoMap.put(slotItem, MrInfo(slotItem, mrPreferences.getSavedTime(slotItem), getSettingsFromShare(slotItem)))
        }
    }

    /**
     * The camera and common parts are stored through separate preference calls for the slot.
     */
    fun setMrSettings(slotItem: SlotItem, mrSettings: MrSettings) {
        val info = mrInfoMap[slotItem]!!
        info.settings = mrSettings
        mrPreferences.setMrCameraSettings(slotItem, mrSettings.cameraSettings)
        mrPreferences.setMrCommonSettings(slotItem, mrSettings.commonSettings)
    }

    fun getMrSettings(slotItem: SlotItem): MrSettings {
        val info = mrInfoMap[slotItem]!!
        return info.settings
    }

    fun setSavedTime(slotItem: SlotItem, time: Long) {
        val info = mrInfoMap[slotItem]!!
        info.savedTime = time
        mrPreferences.setSavedTime(slotItem, time)
    }

    fun getSavedTime(slotItem: SlotItem): Long {
        val info = mrInfoMap[slotItem]!!
        return info.savedTime
    }

    private fun getSettingsFromShare(slotItem: SlotItem): MrSettings {
        val mrCameraSettings: MrCameraSettings = mrPreferences.getMrCameraSettings(slotItem)
        val mrCommonSettings: MrCommonSettings = mrPreferences.getMrCommonSettings(slotItem)
        return MrSettings(mrCameraSettings, mrCommonSettings)
    }

    fun apply() {
        mrPreferences.apply()
    }

}
