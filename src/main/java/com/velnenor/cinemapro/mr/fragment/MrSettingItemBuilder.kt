/*
 * Turns a saved memory-recall snapshot (MrSettings) and the list of memory slots into display rows
 * of title, value and, for some rows, an accessibility description. Each public builder asks
 * PlatformCapability and CameraInfoUtil what the camera behind the saved lens's capturing mode
 * supports, then maps each setting through one of two private getSettingItem overloads. The
 * overload taking a key handles UserSettingValue types, and the one taking Any? handles
 * common-setting types. The companion holds only a constant, so every call builds a fresh list.
 * Many reads use !!, so callers must pass fully populated settings or get a NullPointerException.
 */
package com.velnenor.cinemapro.mr.fragment

import android.content.Context

import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.configuration.UserSettingKey
import com.velnenor.cinemapro.configuration.parameters.CapturingMode
import com.velnenor.cinemapro.configuration.parameters.ExtensionData
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue
import com.velnenor.cinemapro.configuration.parameters.VideoHdr
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData
import com.velnenor.cinemapro.configuration.parameters.WbMode
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance
import com.velnenor.cinemapro.mr.setting.CinemaMrPreferences
import com.velnenor.cinemapro.mr.setting.MrManager
import com.velnenor.cinemapro.mr.setting.MrSettings
import com.velnenor.cinemapro.mr.setting.SlotItem
import com.velnenor.cinemapro.setting.parameters.AudioLevel
import com.velnenor.cinemapro.setting.parameters.CameraKey
import com.velnenor.cinemapro.setting.parameters.CinemaSettingResource
import com.velnenor.cinemapro.setting.parameters.FocusSpeed
import com.velnenor.cinemapro.setting.parameters.FrameLine
import com.velnenor.cinemapro.setting.parameters.GridLine
import com.velnenor.cinemapro.setting.parameters.Mic
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition
import com.velnenor.cinemapro.setting.parameters.RemainingMemoryFormat
import com.velnenor.cinemapro.setting.parameters.VolumeKey
import com.velnenor.cinemapro.util.CameraInfoUtil
import com.velnenor.cinemapro.util.capability.PlatformCapability

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Builds the memory recall menu items
 */
class MrSettingItemBuilder {
    companion object {
        /**
         * Uses a 24-hour clock with no zone marker; an epoch second of 0 formats as
         * "1970-01-01-00:00:00".
         */
        private const val TIME_FORMAT = "yyyy-MM-dd-HH:mm:ss"

        /**
         * Reads the saved time as epoch seconds in UTC, not the device zone, with zero
         * nanoseconds. The INVALID_SAVED_TIME sentinel shows "-" instead of a date. A new
         * formatter is built on each call.
         */
        private fun savedTimeString(time: Long): String {
            return if (time != CinemaMrPreferences.INVALID_SAVED_TIME) {
                DateTimeFormatter.ofPattern(TIME_FORMAT).format(LocalDateTime.ofEpochSecond(
                        time, 0, ZoneOffset.UTC))
            } else {
                "-"
            }
        }

        /**
         * Create memory slot items
         */
        @JvmStatic
        fun createMrSlotItems(
            context: Context,
            mrManager: MrManager
        ): List<MemoryRecallSlotItem> {
            // Adds one item per SlotItem in enum declaration order, so the slot order on screen
            // follows the enum.
            val list = mutableListOf<MemoryRecallSlotItem>()
            SlotItem.values().forEach {
                // Uses the name from getDefaultSlotName for the slot and the saved time from
                // MrManager, formatted by savedTimeString.
                list.add(MemoryRecallSlotItem(
                        it,
                        it.getDefaultSlotName(context),
                        savedTimeString(mrManager.getSavedTime(it))
                ))
            }
            return list
        }

        /**
         * Create memory recall menu items
         */
        @JvmStatic
        fun createMRMenuItems(
                context: Context,
                settings: MrSettings
        ): List<MemoryRecallSettingItem> {
            // Each capability query uses the camera id derived from the saved lens's capturing
            // mode. A null lens throws before any row is built.
            val isWbSupported = PlatformCapability.isWbTemperatureSupported(
                    CameraInfoUtil.getCameraId(settings.cameraSettings.lens!!.capturingMode)
            )

            // Checks only whether the camera supports multi-frame HDR at all. This decides whether
            // the MF HDR row appears.
            val isMfHdrSupported = PlatformCapability.isMultiFrameHdrModeSupported(
                    CameraInfoUtil.getCameraId(settings.cameraSettings.lens!!.capturingMode)
            )
            // Tests stabilizer support for the saved capturing mode, video size, capture fps and
            // MF HDR mode, with VideoHdr.HDR_ON passed as the HDR state.
            val stabilizerSupported = VideoStabilizer.isStabilizerSupported(
                settings.cameraSettings.lens!!.capturingMode,
                settings.cameraSettings.videoSize,
                VideoHdr.HDR_ON,
                settings.cameraSettings.captureFps!!.captureFpsIntValue,
                settings.cameraSettings.mfHdrMode
            )
            // Unlike isMfHdrSupported, this checks MF HDR for the saved size and fps. A null
            // hybrid-zoom answer counts as false through the == true comparison.
            val isMfHdrSettingAvailable = PlatformCapability.isMultiFrameHdrModeSupported(
                    CameraInfoUtil.getCameraId(settings.cameraSettings.lens!!.capturingMode),
                    settings.cameraSettings.videoSize,
                    settings.cameraSettings.captureFps!!.captureFpsIntValue,
                    CameraInfoUtil.isHybridZoomSupported(settings.cameraSettings.lens!!.capturingMode) == true
            )

            // Items are added in display order, so the sequence of the add calls below is the
            // order the menu shows.
            val list = mutableListOf<MemoryRecallSettingItem>()

            // If the saved stabilizer is on but the saved combination does not support it, the row
            // shows VideoStabilizer.OFF. The stored value itself is not changed here.
            val videoStabilizer = settings.cameraSettings.videoStabilizer!!
            list.add(
                if (videoStabilizer.booleanValue && !stabilizerSupported) {
                    getSettingItem(context, videoStabilizer.key, VideoStabilizer.OFF)
                } else {
                    getSettingItem(context, videoStabilizer.key, videoStabilizer)
                }
            )
            // The MF HDR row appears only when the camera supports it. Inside apply, key and
            // booleanValue refer to the saved MfHdrMode, which is downgraded to OFF the same way
            // as the stabilizer.
            if (isMfHdrSupported) {
                settings.cameraSettings.mfHdrMode!!.apply {
                    list.add(
                        if (booleanValue && !isMfHdrSettingAvailable) {
                            getSettingItem(context, key, MfHdrMode.OFF)
                        } else {
                            getSettingItem(context, key, this)
                        }
                    )
                }
            }
            // The WB mode row appears only when the camera supports white-balance temperature. It
            // passes the nullable wbMode straight to the key-based overload.
            if (isWbSupported) {
                list.add(getSettingItem(
                        context,
                        UserSettingKey.WB_MODE,
                        settings.cameraSettings.wbMode
                ))
            }
            // The histogram row depends on camera capability. The metered-manual row below is
            // always added.
            if (PlatformCapability.isHistogramSupported(
                    CameraInfoUtil.getCameraId(settings.cameraSettings.lens!!.capturingMode))) {
                settings.cameraSettings.histogram!!.apply {
                    list.add(getSettingItem(context, key, this))
                }
            }
            settings.cameraSettings.meteredManual!!.apply {
                list.add(getSettingItem(context, key, this))
            }
            // Common settings go through the Any? overload. A null or unlisted type reaches the
            // else branch of getTitleResId and throws IllegalArgumentException.
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.frameLine
            ))
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.gridLine
            ))
            // Peaking and its colour are added together or not at all, both gated on peaking
            // support.
            if (PlatformCapability.isPeakingSupported(
                    CameraInfoUtil.getCameraId(settings.cameraSettings.lens!!.capturingMode))) {
                settings.cameraSettings.peaking!!.apply {
                    list.add(getSettingItem(context, key, this))
                }
                settings.cameraSettings.peakingColor!!.apply {
                    list.add(getSettingItem(context, key, this))
                }
            }
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.remainingMemoryFormat
            ))
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.mic
            ))
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.audioLevel
            ))
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.cameraKey
            ))
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.volumeKey
            ))
            list.add(getSettingItem(
                    context,
                    settings.commonSettings.recordButtonPosition
            ))
            // The focus marker row is built inline from a Boolean, not through a setting type. A
            // null focusLabelEnabled throws.
            list.add(MemoryRecallSettingItem(
                    context.getString(R.string.cinema_rec_3rd_title_focus_marker_txt),
                    context.getString(
                            if (settings.commonSettings.focusLabelEnabled!!) {
                                R.string.cinema_rec_common_value_on_txt
                            } else {
                                R.string.cinema_rec_common_value_off_txt
                            }
                    )
            ))
            // Focus speed needs a unit suffix, so it uses focusSpeedText instead of the generic
            // mapping.
            list.add(MemoryRecallSettingItem(
                    context.getString(R.string.cinema_rec_3rd_title_focus_speed_txt),
                    focusSpeedText(context, settings.commonSettings.focusSpeed)))
            return list
        }

        /**
         * Joins the short label for the speed and the seconds-unit string with one space. A null
         * speed is passed to getShortStringResId unchanged.
         */
        private fun focusSpeedText(context: Context, speed: FocusSpeed?): String {
            return context.getString(CinemaSettingResource.getShortStringResId(speed)) + " " +
                    context.getString(R.string.cinema_rec_3rd_value_focus_speed_sec_txt)
        }

        /**
         * Create the left preview items (Movie size, Record FPS)
         */
        @JvmStatic
        fun createMRLeftPreviewItems(
                context: Context,
                mrSettings: MrSettings
        ): List<MemoryRecallSettingItem> {
            // Always returns exactly two rows, video size then fps. Either being null throws.
            return listOf(
                    mrSettings.cameraSettings.videoSize!!.let { getSettingItem(context, it.key, it) },
                    mrSettings.cameraSettings.fps!!.let { getSettingItem(context, it.key, it) }
            )
        }

        /**
         * Returns true if any capturing mode supported on the device offers more than one
         * aperture. It is not limited to the saved lens, so a device with one adjustable-aperture
         * camera gets the iris layout for every snapshot.
         */
        private fun isIrisSupported(): Boolean {
            for (capturingMode in CapturingMode.values()) {
                if (!CameraInfoUtil.isCapturingModeSupported(capturingMode)) {
                    continue
                }
                val availableApertures =
                        PlatformCapability.getSupportedApertures(CameraInfoUtil.getCameraId(capturingMode))
                // One aperture, or none reported, means the iris is fixed for that mode, so the
                // loop moves on to the next mode.
                if (!availableApertures.isNullOrEmpty() && availableApertures.size > 1) {
                    return true
                }
            }
            return false
        }

        /**
         * Create the right preview items (Look, Record FPS, Lens, Iris, White balance, ISO, Focus, Shutter speed)
         */
        @JvmStatic
        fun createMRRightPreviewItems(
                context: Context,
                mrSettings: MrSettings
        ): List<MemoryRecallSettingItem> {
            val list = mutableListOf<MemoryRecallSettingItem>()
            // The two layouts differ in more than the iris row. With iris the order is WB, ISO,
            // then focus before shutter. Without iris it is ISO, WB, then shutter before focus.
            if (isIrisSupported()) {
                list.add(getSettingItem(context, UserSettingKey.LOOK, mrSettings.cameraSettings.look))
                list.add(getSettingItem(context, UserSettingKey.CAPTURE_FPS, mrSettings.cameraSettings.captureFps))
                list.add(getSettingItem(context, UserSettingKey.LENS, mrSettings.cameraSettings.lens))
                list.add(getSettingItem(context, UserSettingKey.IRIS, mrSettings.cameraSettings.iris))
                list.add(getSettingItem(context, UserSettingKey.WHITE_BALANCE, mrSettings.cameraSettings.whiteBalance))
                list.add(getSettingItem(context, UserSettingKey.ISO, mrSettings.cameraSettings.iso))
                list.add(getSettingItem(context, UserSettingKey.FOCUS_RANGE, mrSettings.cameraSettings.focusRange))
                list.add(getSettingItem(context, UserSettingKey.SHUTTER_SPEED, mrSettings.cameraSettings.shutterSpeed))
            } else {
                list.add(getSettingItem(context, UserSettingKey.LOOK, mrSettings.cameraSettings.look))
                list.add(getSettingItem(context, UserSettingKey.CAPTURE_FPS, mrSettings.cameraSettings.captureFps))
                list.add(getSettingItem(context, UserSettingKey.LENS, mrSettings.cameraSettings.lens))
                list.add(getSettingItem(context, UserSettingKey.ISO, mrSettings.cameraSettings.iso))
                list.add(getSettingItem(context, UserSettingKey.WHITE_BALANCE, mrSettings.cameraSettings.whiteBalance))
                list.add(getSettingItem(context, UserSettingKey.SHUTTER_SPEED, mrSettings.cameraSettings.shutterSpeed))
                list.add(getSettingItem(context, UserSettingKey.FOCUS_RANGE, mrSettings.cameraSettings.focusRange))
            }
            return list
        }

        /**
         * The row title always comes from the key, so a null value still gets a title. Only the
         * value text depends on the value's type.
         */
        private fun getSettingItem(
                context: Context,
                key: UserSettingKey,
                value: UserSettingValue?
        ): MemoryRecallSettingItem {
            return when (value) {
                is ShutterSpeed -> {
                    MemoryRecallSettingItem(
                            context.getString(UserSettingResource.getKeyTitleResId(key)),
                            value.shutterSpeedValue.toString()
                    )
                }
                is WhiteBalance -> {
                    MemoryRecallSettingItem(
                            context.getString(UserSettingResource.getKeyTitleResId(key)),
                            context.getString(UserSettingResource.getShortStringResId(value)),
                            context.getString(R.string.cinema_rec_accessibility_wb_txt) + " " +
                                    context.getString(UserSettingResource.getContentDescriptionResId(value)),
                            )
                }
                is WbMode -> {
                    MemoryRecallSettingItem(
                        context.getString(UserSettingResource.getKeyTitleResId(key)),
                        context.getString(UserSettingResource.getShortStringResId(value)),
                        context.getString(R.string.cinema_rec_accessibility_wb_mode_txt) + " " +
                                context.getString(UserSettingResource.getContentDescriptionResId(value)),
                    )
                }
                else -> {
                    MemoryRecallSettingItem(
                            context.getString(UserSettingResource.getKeyTitleResId(key)),
                            context.getString(UserSettingResource.getShortStringResId(value))
                    )
                }
            }
        }

        /**
         * Title and value are resolved separately by getTitleResId and getValueString. A new
         * common-setting type must be added to both whens or it throws.
         */
        private fun getSettingItem(
                context: Context,
                value: Any?
        ): MemoryRecallSettingItem {
            return MemoryRecallSettingItem(
                    context.getString(getTitleResId(value)),
                    getValueString(context, value)
            )
        }

        /**
         * Maps each common-setting type to its menu title. Any other type, or null, throws
         * IllegalArgumentException.
         */
        @Suppress("ComplexMethod", "MaxLineLength")
        private fun getTitleResId(title: Any?): Int {
            return when (title) {
                is FrameLine -> R.string.cinema_rec_2nd_menu_frame_lines_txt
                is GridLine -> R.string.cinema_rec_2nd_menu_grid_lines_txt
                is RemainingMemoryFormat -> R.string.cinema_rec_2nd_menu_remaining_memory_txt
                is Mic -> R.string.cinema_rec_3rd_title_mic_txt
                is AudioLevel -> R.string.cinema_rec_3rd_title_audio_level_txt
                is CameraKey -> R.string.cinema_rec_2nd_menu_rec_hw_assign_camera_txt
                is VolumeKey -> R.string.cinema_rec_2nd_menu_rec_hw_assign_vol_txt
                is RecordButtonPosition -> R.string.cinema_rec_2nd_menu_rec_position_long_txt
                else -> throw IllegalArgumentException("Not support this type.")
            }
        }

        /**
         * Every listed branch makes the same call; the when narrows the type so the matching
         * getShortStringResId overload is chosen.
         */
        private fun getValueString(context: Context, value: Any?): String {
            return when (value) {
                is FrameLine -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is GridLine -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is RemainingMemoryFormat -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is Mic -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is AudioLevel -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is CameraKey -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is VolumeKey -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                is RecordButtonPosition -> context.getString(
                        CinemaSettingResource.getShortStringResId(value))
                else -> throw IllegalArgumentException("Not support this type.")
            }
        }

        /**
         * Reads the string through context.resources. The AB and GM text helpers below use it for
         * their sign labels.
         */
        private fun createMRWhiteBalanceItemGetString(
            context: Context,
            id: Int
        ): String {
            return context.resources.getString(id)
        }

        /**
         * Positive values get the gm_m label and negative values the gm_g label, each followed by
         * the absolute value. Zero shows the number alone. For example, -1.5f gives the gm_g label
         * followed by "1.5".
         */
        private fun gmValueText(context: Context, value: Float): String {
            var text = if (value > 0) {
                createMRWhiteBalanceItemGetString(
                    context, R.string.cinema_rec_white_balance_ab_gm_m_text) + abs(value)
            } else if (value < 0) {
                createMRWhiteBalanceItemGetString(
                    context, R.string.cinema_rec_white_balance_ab_gm_g_text) + abs(value)
            } else {
                "$value"
            }
            // Float text always has a decimal part, so trailing zeros are stripped first: 2.0f
            // becomes "2." and 2.50 becomes "2.5". Zero goes from "0.0" to "0.".
            text = text.replace(Regex("0+?$"), "")
            // Then a dangling dot is removed, so "2." becomes "2" and "0." becomes "0". A value
            // like 10.0 keeps its integer zero, because only zeros at the very end are matched.
            text = text.replace(Regex("[.]$"), "")
            return text
        }

        private fun abValueText(context: Context, value: Float): String {
            // Same scheme as gmValueText for the AB axis: positive values take the ab_a label and
            // negative values the ab_b label.
            var text = if (value > 0) {
                createMRWhiteBalanceItemGetString(
                    context, R.string.cinema_rec_white_balance_ab_gm_a_text) + abs(value)
            } else if (value < 0) {
                createMRWhiteBalanceItemGetString(
                    context, R.string.cinema_rec_white_balance_ab_gm_b_text) + abs(value)
            } else {
                "$value"
            }
            // Trims the number the same way as gmValueText; for example, 3.0f ends as the ab_a
            // label followed by "3".
            text = text.replace(Regex("0+?$"), "")
            text = text.replace(Regex("[.]$"), "")
            return text
        }

        /**
         * Create WB(AB/GM item)
         */
        @JvmStatic
        fun createMRWhiteBalanceItem(
            context: Context,
            mrSettings: MrSettings,
            isAB: Boolean
        ): MemoryRecallSettingItem {
            // Parses the stored extension string as WbExtensionData. A result that cannot be cast
            // to it throws, and whiteBalance may be null here, unlike in the temperature item.
            val ext = ExtensionData.deserialize(mrSettings.cameraSettings.wbExtensionData,
                                                WbExtensionData::class.java) as WbExtensionData
            // Index 0 of the pair is used as the AB shift and index 1 as the GM shift.
            val abGmValue = ext.getAbGmValue(mrSettings.cameraSettings.whiteBalance?.value)
            // The title is empty; the value string embeds the trimmed shift into a format resource
            // through its placeholder.
            return MemoryRecallSettingItem(
                    "",
                    if (isAB) {
                        context.getString(
                                R.string.cinema_rec_memory_recall_ab_value_txt,
                                abValueText(context, abGmValue[0]))
                    } else {
                        context.getString(
                                R.string.cinema_rec_memory_recall_gm_value_txt,
                                gmValueText(context, abGmValue[1]))
                    })
        }

        /**
         * Create Temperature item
         */
        @JvmStatic
        fun createMRTemperatureItem(
                context: Context,
                mrSettings: MrSettings
        ): MemoryRecallSettingItem {
            // Deserializes the same extension data as the AB/GM item, but requires a non-null
            // whiteBalance for the temperature lookup.
            val ext = ExtensionData.deserialize(mrSettings.cameraSettings.wbExtensionData, WbExtensionData::class.java) as WbExtensionData
            // The temperature is looked up for the saved white-balance value.
            val kelvin = ext.getTemperature(mrSettings.cameraSettings.whiteBalance!!.value)
            // The display text and the content description both format the same kelvin value for
            // the saved lens's camera id, using different unit resources.
            return MemoryRecallSettingItem(
                "",
                context.getString(R.string.cinema_rec_mr_temp_txt) + ": " +
                    WhiteBalance.getTemperatureDisplayText(
                                context,
                                CameraInfoUtil.getCameraId(mrSettings.cameraSettings.lens!!.capturingMode),
                                kelvin,
                                R.string.cinema_rec_temperature_kelvin_txt),
                context.getString(R.string.cinema_rec_accessibility_temperature_txt) +
                    WhiteBalance.getTemperatureContentDescriptionText(
                                context,
                                CameraInfoUtil.getCameraId(mrSettings.cameraSettings.lens!!.capturingMode),
                                kelvin,
                                R.string.cinema_rec_accessibility_temperature_kelvin_txt)
            )
        }
    }
}
