/*
 * Answers per-capturing-mode camera questions from a lazily built map of capturing mode to sensor
 * info. The first query walks every camera ID and combines platform capabilities with the static
 * sensor table to fill the map. Every later query reads the cached entries. Each getter returns
 * null when a mode received no entry.
 */
package com.velnenor.cinemapro.util

import android.util.Range
import androidx.annotation.StringRes
import com.velnenor.cinemapro.configuration.parameters.CapturingMode
import com.velnenor.cinemapro.device.CameraInfo
import com.velnenor.cinemapro.util.capability.CameraSensorInfo
import com.velnenor.cinemapro.util.capability.PlatformCapability
import kotlin.jvm.JvmStatic

/**
 * This class is utility about information of camera module.
 */
object CameraInfoUtil {

    @JvmStatic
    fun getCameraId(mode: CapturingMode): CameraInfo.CameraId? {
        return getCameraInfo()[mode]?.cameraId
    }

    @JvmStatic
    fun getFocalLength(mode: CapturingMode): Float? {
        return getCameraInfo()[mode]?.focalLength
    }

    @JvmStatic
    @StringRes
    fun getLensResId(mode: CapturingMode): Int? {
        return getCameraInfo()[mode]?.lensResId
    }

    @JvmStatic
    @StringRes
    fun getFocalLengthResId(mode: CapturingMode): Int? {
        return getCameraInfo()[mode]?.focalLengthResId
    }

    @JvmStatic
    fun getPriorityNum(mode: CapturingMode): Int? {
        return getCameraInfo()[mode]?.priorityNum
    }

    @JvmStatic
    fun getApertures(mode: CapturingMode): List<Float>? {
        return getCameraInfo()[mode]?.apertures
    }

    @JvmStatic
    fun getMinFocalLength(mode: CapturingMode): Int? {
        return getCameraInfo()[mode]?.minFocalLength
    }

    @JvmStatic
    fun getMaxFocalLength(mode: CapturingMode): Int? {
        return getCameraInfo()[mode]?.maxFocalLength
    }

    @JvmStatic
    fun isCapturingModeSupported(mode: CapturingMode): Boolean {
        // getCameraId is null for a mode with no entry, and the focal length check also requires
        // that an entry was built.
        return PlatformCapability.isCameraIdSupported(getCameraId(mode))
                && getFocalLength(mode) != null
    }

    @JvmStatic
    fun isHybridZoomSupported(mode: CapturingMode): Boolean? {
        return getCameraInfo()[mode]?.isHybridZoomSupported
    }

    /**
     * Filled by getCameraInfo and never cleared, so capabilities are read only once.
     */
    private val INFO_LIST = mutableMapOf<CapturingMode, SensorInfo>()

    private fun getCameraInfo(): MutableMap<CapturingMode, SensorInfo> {
        // An empty map means it has not been built. If no sensor produces an entry, the build runs
        // again on every call.
        if (INFO_LIST.size == 0) {
            // Index into CapturingMode.values(). Each built entry takes the next mode slot, and
            // each unsupported camera ID takes exactly one slot regardless of its table size. For
            // example, if the second camera ID is unsupported, the third camera's first entry
            // lands one slot later than it otherwise would.
            var supportedSensorCount = 0
            CameraInfo.CameraId.values().forEach {
                // EXTERNAL never takes a mode slot.
                if (it != CameraInfo.CameraId.EXTERNAL) {
                    if (PlatformCapability.isCameraIdSupported(it)) {
                        val focalLengthList: List<Float> =
                            PlatformCapability.getSupportedFocalLength(it)
                        val hybridZoomRatioRange: Range<Float> =
                            PlatformCapability.getHybridZoomRatioRange(it)
                        // The `!!` requires a sensor table entry for every supported camera's
                        // sensor name.
                        val infoMap =
                            CameraSensorInfo.getInfo(PlatformCapability.getSensorName(it))!!
                        for (i in infoMap.indices) {
                            val infoMapResult = infoMap[i]
                            var currentFocalLength: Float
                            // With hybrid zoom, every table entry uses the first platform focal
                            // length. Otherwise entry i uses focal length i, and entries beyond
                            // the platform list are dropped without taking slots.
                            if (PlatformCapability.isHybridZoomSupported(it)) {
                                currentFocalLength = focalLengthList[0]
                            } else {
                                if (i >= focalLengthList.size) {
                                    break
                                }
                                currentFocalLength = focalLengthList[i]
                            }
                            // Flags an entry whose min focal length equals the first entry's min
                            // times the hybrid range's lower bound, truncated. For example, 24 ×
                            // 0.5 gives 12, so an entry with min 12 is flagged.
                            val isHybridZoomSupported = infoMapResult.minFocalLength ==
                                    (infoMap[0].minFocalLength * hybridZoomRatioRange.lower)
                                .toInt()
                            val info = SensorInfo(
                                cameraId = it,
                                focalLength = currentFocalLength,
                                focalLengthResId = infoMapResult.focalLengthResId,
                                lensResId = infoMapResult.lensResId,
                                apertures = infoMapResult.apertures,
                                minFocalLength = infoMapResult.minFocalLength,
                                maxFocalLength = infoMapResult.maxFocalLength,
                                priorityNum = infoMapResult.priorityNum,
                                isHybridZoomSupported = isHybridZoomSupported
                            )
                            // Sensors are assigned to capturing modes in declaration order.
                            INFO_LIST[CapturingMode.values()[supportedSensorCount++]] = info
                        }
                    } else {
                        // Reserves the slot this camera would have used.
                        supportedSensorCount++
                    }
                }
            }
        }
        return INFO_LIST
    }

    /**
     * cameraId and focalLength come from the platform, and the other values come from the sensor
     * table entry.
     */
    class SensorInfo(
        val cameraId: CameraInfo.CameraId,
        val focalLength: Float,
        @StringRes val focalLengthResId: Int?,
        @StringRes val lensResId: Int?,
        val apertures: List<Float>?,
        val minFocalLength: Int?,
        val maxFocalLength: Int?,
        val priorityNum: Int?,
        val isHybridZoomSupported: Boolean
    )
}
