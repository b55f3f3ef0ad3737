/*
 * Captures a fixed set of common recording settings (frame and grid lines, memory display format,
 * microphone and audio level, key assignments, record button and focus label positions, pull focus
 * speed, focus label toggle) as one serializable value. createCurrentSettings copies each value
 * out of a CinemaSettings store by its key, and checkNullToDefault then fills any field still null
 * from that same key's default. Every field is nullable and starts as null, so an instance made
 * with no arguments holds nothing until one of these two methods runs on it.
 */
package com.velnenor.cinemapro.mr.setting

import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_AUDIO_LEVEL
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_CAMERA_KEY
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_FRAME_LINE
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_GRID_LINE
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_MIC
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_PULL_FOCUS_SPEED
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT
import com.velnenor.cinemapro.setting.CinemaSettingKeys.KEY_VOLUME_KEY
import com.velnenor.cinemapro.setting.CinemaSettings
import com.velnenor.cinemapro.setting.parameters.AudioLevel
import com.velnenor.cinemapro.setting.parameters.CameraKey
import com.velnenor.cinemapro.setting.parameters.FocusSpeed
import com.velnenor.cinemapro.setting.parameters.FrameLine
import com.velnenor.cinemapro.setting.parameters.GridLine
import com.velnenor.cinemapro.setting.parameters.Mic
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition
import com.velnenor.cinemapro.setting.parameters.RemainingMemoryFormat
import com.velnenor.cinemapro.setting.parameters.VolumeKey

import java.io.Serializable

import kotlin.jvm.JvmStatic

/**
 * As a data class, equals, hashCode and copy cover all twelve constructor properties, so two
 * snapshots compare equal only when every setting matches.
 */
data class MrCommonSettings(
    var frameLine: FrameLine? = null,
    var gridLine: GridLine? = null,
    var remainingMemoryFormat: RemainingMemoryFormat? = null,
    var mic: Mic? = null,
    var audioLevel: AudioLevel? = null,
    var cameraKey: CameraKey? = null,
    var volumeKey: VolumeKey? = null,
    var recordButtonPosition: RecordButtonPosition? = null,
    var focusLabelPosition: Int? = null,
    var focusLabelPosition2nd: Int?=null,
    var focusSpeed: FocusSpeed? = null,
    var focusLabelEnabled: Boolean? = null
) : Serializable {

    companion object {

        /**
         * JvmStatic lets Java call this as a static method on the class. A fresh instance gets
         * each field from the store under its matching key; no defaulting happens here, so call
         * checkNullToDefault on the result if nulls must be ruled out.
         */
        @JvmStatic
        fun createCurrentSettings(settings: CinemaSettings): MrCommonSettings = MrCommonSettings().apply {
            frameLine = settings[KEY_FRAME_LINE]
            gridLine = settings[KEY_GRID_LINE]
            remainingMemoryFormat = settings[KEY_REMAINING_MEMORY_FORMAT]
            mic = settings[KEY_MIC]
            audioLevel = settings[KEY_AUDIO_LEVEL]
            cameraKey = settings[KEY_CAMERA_KEY]
            volumeKey = settings[KEY_VOLUME_KEY]
            recordButtonPosition = settings[KEY_RECORD_BUTTON_POSITION]
            focusLabelPosition = settings[KEY_FOCUS_LABEL_POSITION_1ST]
            focusLabelPosition2nd = settings[KEY_FOCUS_LABEL_POSITION_2ND]
            focusSpeed = settings[KEY_PULL_FOCUS_SPEED]
            focusLabelEnabled = settings[KEY_FOCUS_LABEL_ENABLED]
        }
    }

    /**
     * Changes this instance in place: each field that is null takes its key's default, and every
     * non-null field is kept. For example, an instance with only mic set keeps that mic and gets
     * the other eleven values from their keys' defaults.
     */
    fun checkNullToDefault(): MrCommonSettings {
        if (frameLine == null) {
            frameLine = KEY_FRAME_LINE.default
        }
        if (gridLine == null) {
            gridLine = KEY_GRID_LINE.default
        }
        if (remainingMemoryFormat == null) {
            remainingMemoryFormat = KEY_REMAINING_MEMORY_FORMAT.default
        }
        if (mic == null) {
            mic = KEY_MIC.default
        }
        if (audioLevel == null) {
            audioLevel = KEY_AUDIO_LEVEL.default
        }
        if (cameraKey == null) {
            cameraKey = KEY_CAMERA_KEY.default
        }
        if (volumeKey == null) {
            volumeKey = KEY_VOLUME_KEY.default
        }
        if (recordButtonPosition == null) {
            recordButtonPosition = KEY_RECORD_BUTTON_POSITION.default
        }
        if (focusLabelPosition == null) {
            focusLabelPosition = KEY_FOCUS_LABEL_POSITION_1ST.default
        }
        if (focusLabelPosition2nd == null) {
            focusLabelPosition2nd = KEY_FOCUS_LABEL_POSITION_2ND.default
        }
        if (focusSpeed == null) {
            focusSpeed = KEY_PULL_FOCUS_SPEED.default
        }
        if (focusLabelEnabled == null) {
            focusLabelEnabled = KEY_FOCUS_LABEL_ENABLED.default
        }
        // Returns the same object rather than a copy, so calls can be chained and every existing
        // reference sees the filled values.
        return this
    }
}
