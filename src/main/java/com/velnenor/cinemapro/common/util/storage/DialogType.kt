package com.velnenor.cinemapro.common.util.storage

import com.velnenor.cinemapro.common.R

/**
 * Represent 5 types of Dialog that can be shown in CinemaPro.
 */
internal enum class DialogType(val titleId: Int, val messageIds: IntArray,
                               val positiveButtonId: Int, val negativeButtonId: Int) {
    /** Prompt to user to allow access of internal storage */
    ALLOW_ACCESS_INTERNAL(R.string.cine_common_dialog_title_allow_access_txt,
            intArrayOf(R.string.cine_common_description_allow_access_txt),
            R.string.cine_common_dialog_button_move_txt,
            R.string.cine_common_dialog_button_cancel_txt),
    /** Prompt to user because internal storage is not available */
    NOT_AVAILABLE_STORAGE_INTERNAL(R.string.cine_common_dialog_title_not_available_storage_txt,
            intArrayOf(R.string.cine_common_dialog_title_description_not_available_storage_txt),
            R.string.cine_common_dialog_button_move_txt,
            R.string.cine_common_dialog_button_cancel_txt),
    /** Prompt to user to allow access of external storage */
    ALLOW_ACCESS_SD_CARD(R.string.cine_common_dialog_title_allow_access_txt,
            intArrayOf(R.string.cine_common_description_allow_access_sd_txt),
            R.string.cine_common_dialog_button_move_txt,
            R.string.cine_common_dialog_button_cancel_txt),
    /** Prompt to user because external storage is not available */
    NOT_AVAILABLE_STORAGE_SD_CARD(R.string.cine_common_dialog_title_not_available_sd_txt,
            intArrayOf(R.string.cine_common_dialog_title_description_not_available_sd_txt),
            R.string.cine_common_dialog_button_move_txt,
            R.string.cine_common_dialog_button_cancel_txt),
    /** Recommendation shown after access to the SD card is granted */
    RECOMMEND_SD_CARD(R.string.cine_common_title_recommend_sd_card_txt,
            intArrayOf(
                    R.string.cine_common_body_recommend_sd_card_txt,
                    R.string.cine_common_body_recommend_sd_card_note_txt),
            R.string.cine_common_dialog_button_ok_txt,
            -1)
}
