package com.velnenor.cinemapro.util

import com.velnenor.cinemapro.configuration.parameters.CapturingMode
import com.velnenor.cinemapro.device.CameraInfo
import com.velnenor.cinemapro.util.capability.PlatformCapability
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Zoom ratio util for calculating the values related to zoom ratio.
 */
object ZoomRatioUtil {

    const val INVALID_FOCAL_LENGTH = Int.MAX_VALUE

    /**
     * 400 steps per doubling, so step n gives the ratio 2^(n/400).
     */
    private val ZOOM_MAGNIFICATION_COEFFICIENT = log10(2.0).toFloat() / 400

    /**
     * Create zoom ratio list that will be used as zoom button options and slider steps.
     * The list contains the optical zoom ratio range values and the ratios
     * 10^(step * [ZOOM_MAGNIFICATION_COEFFICIENT]) for every step below the magnification
     * between the max and the min optical zoom ratio.
     */
    @JvmStatic
    fun createZoomRatioList(cameraId: CameraInfo.CameraId): Array<Float> {
        // If device not support OpticalZoom, return empty array.
        if (!PlatformCapability.isOpticalZoomSupported(cameraId)) {
            return arrayOf<Float>()
        }
        // Non-null is required whenever optical zoom is supported.
        val zoomRatio = PlatformCapability.getOpticalZoomRatioRange(cameraId)!!

        val magnification = zoomRatio.max().toFloat() / zoomRatio.min().toFloat()
        // For example, a range of 1 to 4 gives a magnification of 4 and about 800 steps.
        val steps = floor(calcZoomStep(magnification.toDouble())).toInt()

        // Create ratio list according to computed information.
        val ratioList = HashSet<Float>(zoomRatio)
        for (i in 0 until steps) {
            // Step 0 gives the minimum ratio. Ratios run from the minimum up to just below the
            // maximum ratio.
            ratioList.add((zoomRatio.min() * calcRatio(i)).toFloat())
        }
        return ratioList.sorted().toTypedArray()
    }

    /**
     * Calculate focal length from zoom ratio.
     */
    @JvmStatic
    fun calcFocalLength(capturingMode: CapturingMode, currentZoomRatio: Float): Int {
        // If device not support optical zoom, return invalid value.
        val cameraId = CameraInfoUtil.getCameraId(capturingMode)
        if (!PlatformCapability.isOpticalZoomSupported(cameraId)) {
            // Sentinel value, so callers compare against INVALID_FOCAL_LENGTH instead of null.
            return INVALID_FOCAL_LENGTH
        }

        val minFocalLength = CameraInfoUtil.getMinFocalLength(capturingMode)!!
        val focalLengthDiff = CameraInfoUtil.getMaxFocalLength(capturingMode)!! - minFocalLength
        val zoomRatio = PlatformCapability.getOpticalZoomRatioRange(cameraId)!!
        // Linear mapping of ratio to focal length. For example, range 1 to 2, focal 24 to 48,
        // ratio 1.5 gives 0.5 and then 36.
        val currentRatio = (currentZoomRatio - zoomRatio.min()) /
            (zoomRatio.max() - zoomRatio.min())
        return (minFocalLength + focalLengthDiff * currentRatio).roundToInt()
    }

    /**
     * Calculate step value of ZOOM_MAGNIFICATION_COEFFICIENT from zoom magnification.
     */
    fun calcZoomStep(magnification: Double) =
        log10(magnification) / ZOOM_MAGNIFICATION_COEFFICIENT

    /**
     * Calculate zoom ratio from step value of ZOOM_MAGNIFICATION_COEFFICIENT.
     */
    private fun calcRatio(step: Int) =
        10.0.pow((step * ZOOM_MAGNIFICATION_COEFFICIENT).toDouble())
}
