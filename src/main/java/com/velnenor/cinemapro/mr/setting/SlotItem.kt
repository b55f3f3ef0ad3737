/*
 * Defines nine slots, each producing a zero-padded, one-based number and a localized default name
 * containing it.
 */
package com.velnenor.cinemapro.mr.setting

import android.content.Context
import com.velnenor.cinemapro.R

/**
 * Slot related parameters.
 */
enum class SlotItem {
    SLOT_1,
    SLOT_2,
    SLOT_3,
    SLOT_4,
    SLOT_5,
    SLOT_6,
    SLOT_7,
    SLOT_8,
    SLOT_9;

    /**
     * Calculate slot number.
     */
    fun getSlotNumber(): String {
        // The ordinal is zero-based, so SLOT_1 formats as "01" and SLOT_9 as "09".
        return String.format("%02d", ordinal + 1)
    }

    /**
     * Calculate slot name.
     */
    fun getDefaultSlotName(context: Context): String {
        return context.getString(R.string.cinema_rec_setting_slot_txt, getSlotNumber())
    }

}
