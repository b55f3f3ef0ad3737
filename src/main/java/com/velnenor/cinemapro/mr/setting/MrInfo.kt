/*
 * Pairs a slot with its settings and the time they were saved.
 */
package com.velnenor.cinemapro.mr.setting

data class MrInfo(
        val slotItem: SlotItem,
        var savedTime: Long,
        var settings: MrSettings
)
