/*
 * A serializable snapshot of camera settings. createCurrentSettings copies each value out of
 * UserSettings by casting it to its parameter type. checkNullToDefault fills every field that is
 * still null with a default, and most of those defaults are derived from the default lens's
 * capturing mode. Both methods change fields in place on one instance. A snapshot made with the
 * no-argument constructor starts with every field null until checkNullToDefault completes it.
 */
package com.velnenor.cinemapro.mr.setting

import com.velnenor.cinemapro.configuration.UserSettingKey
import com.velnenor.cinemapro.configuration.parameters.CaptureFps
import com.velnenor.cinemapro.configuration.parameters.FocusRange
import com.velnenor.cinemapro.configuration.parameters.Fps
import com.velnenor.cinemapro.configuration.parameters.Histogram
import com.velnenor.cinemapro.configuration.parameters.Iris
import com.velnenor.cinemapro.configuration.parameters.Iso
import com.velnenor.cinemapro.configuration.parameters.Lens
import com.velnenor.cinemapro.configuration.parameters.Look
import com.velnenor.cinemapro.configuration.parameters.MeteredManual
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode
import com.velnenor.cinemapro.configuration.parameters.Peaking
import com.velnenor.cinemapro.configuration.parameters.PeakingColor
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed
import com.velnenor.cinemapro.configuration.parameters.VideoHdr
import com.velnenor.cinemapro.configuration.parameters.VideoSize
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData
import com.velnenor.cinemapro.configuration.parameters.WbMode
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance
import com.velnenor.cinemapro.setting.UserSettings
import com.velnenor.cinemapro.util.CameraInfoUtil

import java.io.Serializable

import kotlin.jvm.JvmStatic

/**
 * Every property is a nullable var, so the generated equals, hashCode and copy use all 19 current
 * values. A hash taken before a later mutation no longer matches. The white-balance extension is
 * held as a serialized String rather than as an object.
 */
data class MrCameraSettings(
        var videoSize: VideoSize? = null,
        var fps: Fps? = null,
        var look: Look? = null,
        var captureFps: CaptureFps? = null,
        var lens: Lens? = null,
        var iso: Iso? = null,
        var whiteBalance: WhiteBalance? = null,
        var shutterSpeed: ShutterSpeed? = null,
        var focusRange: FocusRange? = null,
        var focusProgress: Int? = null,
        var videoStabilizer: VideoStabilizer? = null,
        var histogram: Histogram? = null,
        var meteredManual: MeteredManual? = null,
        var iris: Iris? = null,
        var wbExtensionData: String? = null,
        var wbMode: WbMode? = null,
        var mfHdrMode: MfHdrMode? = null,
        var peaking: Peaking? = null,
        var peakingColor: PeakingColor? = null
) : Serializable {
    companion object {
        /**
         * Lets Java callers invoke this as a static method on MrCameraSettings, without going
         * through Companion.
         */
        @JvmStatic
        fun createCurrentSettings(userSettings: UserSettings): MrCameraSettings {
            return MrCameraSettings().apply {
                // Each cast targets a non-null type, so a missing value or a value of another type
                // throws here. If the method returns, every field it assigns is non-null.
                videoSize = userSettings[UserSettingKey.VIDEO_SIZE] as VideoSize
                fps = userSettings[UserSettingKey.FPS] as Fps
                look = userSettings[UserSettingKey.LOOK] as Look
                captureFps = userSettings[UserSettingKey.CAPTURE_FPS] as CaptureFps
                lens = userSettings[UserSettingKey.LENS] as Lens
                iso = userSettings[UserSettingKey.ISO] as Iso
                whiteBalance = userSettings[UserSettingKey.WHITE_BALANCE] as WhiteBalance
                shutterSpeed = userSettings[UserSettingKey.SHUTTER_SPEED] as ShutterSpeed
                focusRange = userSettings[UserSettingKey.FOCUS_RANGE] as FocusRange
                // Reads the same FOCUS_RANGE key again, this time through getInt, so the focus
                // position comes from that key's integer value rather than from a separate key.
                focusProgress = userSettings.getInt(UserSettingKey.FOCUS_RANGE)
                // The HDR mode is read from the VIDEO_MFHDR key, not from a key named after the
                // field.
                mfHdrMode = userSettings[UserSettingKey.VIDEO_MFHDR] as MfHdrMode
                videoStabilizer = userSettings[UserSettingKey.VIDEO_STABILIZER] as VideoStabilizer
                histogram = userSettings[UserSettingKey.HISTOGRAM] as Histogram
                meteredManual = userSettings[UserSettingKey.METERED_MANUAL] as MeteredManual
                iris = userSettings[UserSettingKey.IRIS] as Iris
                // The extension attached to the WHITE_BALANCE key is cast to WbExtensionData and
                // stored as its serialize() string.
                val extensionData = userSettings.getExtensionValue(UserSettingKey.WHITE_BALANCE)
                wbExtensionData = (extensionData as WbExtensionData).serialize()
                wbMode = userSettings[UserSettingKey.WB_MODE] as WbMode
                peaking = userSettings[UserSettingKey.PEAKING] as Peaking
                peakingColor = userSettings[UserSettingKey.PEAKING_COLOR] as PeakingColor
            }
        }

    }

    /**
     * Each field is checked on its own, so values that are already set are never replaced. The
     * method returns this, so it can be chained after the constructor.
     */
    fun checkNullToDefault(): MrCameraSettings {
        // The !! throws if the default lens has no capturing mode. mode and cameraId are computed
        // on every call, even when no field is null.
        val mode = Lens.getDefaultValue().capturingMode!!
        val cameraId = CameraInfoUtil.getCameraId(mode)
        if (videoSize == null) {
            videoSize = VideoSize.getDefaultValue(cameraId)
        }
        if (fps == null) {
            fps = Fps.getDefaultValue()
        }
        if (look == null) {
            look = Look.getDefaultValue(Lens.getDefaultValue().capturingMode)
        }
        if (captureFps == null) {
            captureFps = CaptureFps.getDefaultValue()
        }
        if (lens == null) {
            lens = Lens.getDefaultValue()
        }
        if (iso == null) {
            iso = Iso.getDefaultValue()
        }
        if(whiteBalance == null) {
            // The default uses WbMode's default rather than this instance's wbMode field. If
            // wbMode is set but whiteBalance is null, the result still follows the default WbMode.
            whiteBalance = WhiteBalance.getDefaultValue(mode, WbMode.getDefaultValue())
        }
        if (shutterSpeed == null) {
            shutterSpeed = ShutterSpeed.getDefaultValue()
        }
        if (focusRange == null) {
            focusRange = FocusRange.getDefaultValue()
        }
        if (focusProgress == null) {
            // The fallback is always the MF initial value, whatever focusRange holds.
            focusProgress = FocusRange.MF.initialIntValue
        }
        if (mfHdrMode == null) {
            mfHdrMode = MfHdrMode.getDefaultValue()
        }
        if (videoStabilizer == null) {
            // Built only from default size, HDR, fps and MF-HDR values, never from this instance's
            // fields. For example, if videoSize was already set to a non-default size, the
            // stabilizer default still reflects the default size.
            videoStabilizer =  VideoStabilizer.getDefaultValue(mode,
                    VideoSize.getDefaultValue(cameraId),
                    VideoHdr.getDefaultValue(mode),
                    Fps.getDefaultValue().fpsIntValue,
                    MfHdrMode.getDefaultValue())
        }
        if (histogram == null) {
            histogram = Histogram.getDefaultValue(mode)
        }
        if (meteredManual == null) {
            meteredManual = MeteredManual.getDefaultValue(mode)
        }
        if (iris == null) {
            iris = Iris.getDefaultValue(mode)
        }
        if(wbExtensionData == null) {
            // The default extension value is stored directly as the String field. Unlike
            // createCurrentSettings, nothing is serialized here.
            wbExtensionData = WhiteBalance.getDefaultExtensionValue()
        }
        if(wbMode == null) {
            wbMode = WbMode.getDefaultValue()
        }
        if (peaking == null) {
            peaking = Peaking.getDefaultValue()
        }
        if (peakingColor == null) {
            peakingColor = PeakingColor.getDefaultValue()
        }
        return this
    }
}
