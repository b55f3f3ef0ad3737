/*
 * Converts and limits frame rates for the camera pipeline. It turns an fps into a drop-frame value
 * or a frame duration in nanoseconds. When not recording, it caps the preview for power saving by
 * lengthening short frame durations and lowering fps range floors. It also maps an Fps to the
 * matching CaptureFps and picks a replacement lens when the current one cannot run a requested
 * fps.
 */
package com.velnenor.cinemapro.util

import android.util.Range
import com.velnenor.cinemapro.common.util.CamLog
import com.velnenor.cinemapro.configuration.parameters.CaptureFps
import com.velnenor.cinemapro.configuration.parameters.Fps
import com.velnenor.cinemapro.configuration.parameters.Lens
import com.velnenor.cinemapro.configuration.parameters.VideoSize
import com.velnenor.cinemapro.device.CameraInfo
import com.velnenor.cinemapro.util.capability.PlatformCapability
import kotlin.jvm.JvmStatic

/**
 * FPS util for get converted FPS value for drop frame and get frame duration with high speed.
 */
object FpsUtil {

    /**
     * Preview cap when not recording, equal to a frame duration of about 33.3 million ns.
     */
    const val FPS_LIMIT_FOR_POWER_SAVING = 30
    private const val FPS_30 = 30
    private const val FPS_60 = 60

    /**
     * Gets frame duration limited for power saving while not recording.
     */
    fun getConvertedFrameDuration(frameDuration: Long, isRecording: Boolean): Long {
        var convertedFrameDuration = frameDuration
        // A shorter duration means a higher rate. When not recording, 60 fps (about 16.7 million
        // ns) is raised to the 30 fps duration, while recording keeps the input unchanged.
        if (!isRecording && convertedFrameDuration < getFrameDuration(FPS_LIMIT_FOR_POWER_SAVING.toFloat())) {
            if (CamLog.DEBUG) {
                CamLog.d("Lower the frame duration from $convertedFrameDuration to ${getFrameDuration(
                    FPS_LIMIT_FOR_POWER_SAVING.toFloat())} for reduce power consumption.")
            }
            convertedFrameDuration = getFrameDuration(FPS_LIMIT_FOR_POWER_SAVING.toFloat())
        }
        return convertedFrameDuration
    }

    fun getConvertedFpsValue(fps: Int, isDropFrame: Boolean): Float {
        return if (isDropFrame) {
            // Drop frame rate is fps * 1000 / 1001.
            fps.toFloat() * 1000.0F / 1001.0F
        } else {
            fps.toFloat()
        }
    }

    /**
     * The division is done in Float, so the result is exact only to a few nanoseconds. For
     * example, 30 fps gives about 33,333,333 ns.
     */
    fun getFrameDuration(fps: Float): Long = (1000000000 / fps).toLong()

    /**
     * Return converted fps range when not recording and the upper bound is high speed or 60fps.
     */
    fun getConvertedFpsRange(
        fpsRange: Range<Int>,
        cameraId: CameraInfo.CameraId,
        videoSize: VideoSize,
        isRecording: Boolean
    ): Range<Int> {
        // When not recording with an upper bound of 120 or more, uses the smallest floor among the
        // supported high-speed ranges, or -1 if there are none. When not recording at 60, uses 30
        // if a 30–60 preview range exists, so [60,60] becomes [30,60]. Otherwise the floor is
        // kept.
        val fpsLower = when {
            !isRecording && isHighSpeedFps(fpsRange.upper) -> {
                PlatformCapability.getSupportedHighSpeedVideoFpsRange(cameraId, videoSize)
                    .minBy { it[0] }?.get(0) ?: -1
            }
            !isRecording && fpsRange.upper == FPS_60 -> {
                if (PlatformCapability.getSupportedPreviewFpsRange(cameraId).find {
                        it[0] == FPS_30 && it[1] == FPS_60 } != null) FPS_30 else FPS_60
            }
            else -> fpsRange.lower
        }
        return Range(fpsLower, fpsRange.upper)
    }

    @JvmStatic
    fun getCaptureFpsSameAsFps(fps: Fps): CaptureFps {
        // Returns the first CaptureFps in declaration order with the same fpsValue, or the default
        // if none matches.
        CaptureFps.values().forEach {
            if (fps.fpsValue == it.fpsValue) {
                return it
            }
        }
        return CaptureFps.getDefaultValue()
    }

    /**
     * 120 fps and above counts as high speed.
     */
    fun isHighSpeedFps(fps: Int) = fps >= 120

    fun getFpsSupportedLens(lens: Lens, fps: Int): Lens? {
        val targetLenses = Lens.getFpsSupportedOptions(fps, VideoSize.getOptions(lens.capturingMode))
        // Returns null when every lens supports the fps or the current lens already does.
        // Otherwise it returns a replacement from targetLenses.
        if (targetLenses.size != Lens.getOptions().size && !targetLenses.contains(lens)) {
            // When hybrid zoom cannot sustain this fps's frame duration, prefers another
            // supporting lens on the same camera ID. If none is found, it falls through to the
            // first supporting lens.
            if (CameraInfoUtil.isHybridZoomSupported(lens.capturingMode) == true &&
                (getFrameDuration(fps.toFloat()) <
                        PlatformCapability.getHybridZoomMinFrameDuration(CameraInfoUtil.getCameraId(lens.capturingMode)))) {
                targetLenses.forEach {
                    if (CameraInfoUtil.getCameraId(lens.capturingMode) == CameraInfoUtil.getCameraId(it.capturingMode) &&
                        it != lens) {
                        return it
                    }
                }
            }
            return targetLenses[0]
        }
        return null
    }
}
