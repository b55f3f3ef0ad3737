package com.velnenor.cinemapro.controller

import com.velnenor.cinemapro.CameraAccessor
import com.velnenor.cinemapro.configuration.UserSettingKey
import com.velnenor.cinemapro.configuration.parameters.CaptureFps
import com.velnenor.cinemapro.configuration.parameters.CapturingMode
import com.velnenor.cinemapro.configuration.parameters.ZoomRatio
import com.velnenor.cinemapro.research.ResearchUtil
import com.velnenor.cinemapro.setting.UserSettings
import com.velnenor.cinemapro.util.CameraInfoUtil
import com.velnenor.cinemapro.util.ZoomRatioUtil
import com.velnenor.cinemapro.util.capability.PlatformCapability

/**
 * Controller for processing zoom.
 *
 * After initialization, there is no zooming. Once [startZoom] is called, there will be a zooming.
 * Finally, zoom will be stopped by calling [stopZoom].
 *
 * @param cameraAccessor to access camera
 */
class ZoomController(private val cameraAccessor: CameraAccessor) :
    CameraAccessor.ZoomChangedListener, CameraAccessor.RecordingEventListener {

    /**
     * Ordered by zoom step; list indices are the steps that getNextZoomRatio clamps to. stopZoom
     * empties it.
     */
    private lateinit var zoomRatioList: Array<Float>

    /**
     * List indices moved per tick: step * (120 / converted fps). For example, step 2 at 30 fps
     * moves 8 indices.
     */
    private var stepOfOneTick = 0
    /**
     * Cycles 0..3 at 120 fps and 0..1 at 60 fps. stopZoom resets it so each zoom starts on an
     * applied request.
     */
    private var zoomRequestCounter = 0
    private var stopWhenReachEnd = false

    var isZooming = false
        private set

    private val userSettings: UserSettings by lazy {
        cameraAccessor.userSettings
    }

    private var isRecording = false

    init {
        cameraAccessor.registerRecordingEventListener(this)
    }

    /**
     * Start zoom.
     *
     * Before performing zoom, if there is an ongoing zoom, it will be stopped.
     *
     * If the device does not support any optical zoom, zooming will not be performed.
     *
     * @param zoomStep zoom step of one key tick.
     * The zoom step of on key tick will be calculated as follow:
     * zoomStep * zoomStepFactor(fps)
     *
     * @see [setStepOfOneTick]
     */
    fun startZoom(zoomStep: Int, stopWhenReachEnd: Boolean) {
        if (userSettings == null) {
            return
        }

        if (isZooming) {
            // Resets the counter and listener, and rebuilds the list, before the new zoom starts.
            stopZoom()
        }

        if (prepareZoom()) {
            setStepOfOneTick(zoomStep)
            this.stopWhenReachEnd = stopWhenReachEnd
            performZoom()
            // Set only after the first request is sent. When prepareZoom fails, the controller
            // stays idle.
            isZooming = true
            if (isRecording) {
                ResearchUtil.getInstance().recordZoomTimes()
            }
        }
    }

    private fun prepareZoom(): Boolean {
        val capturing = userSettings.get(UserSettingKey.CAPTURING_MODE) as CapturingMode

        // Throws when the capturing mode has no camera id.
        val cameraId = CameraInfoUtil.getCameraId(capturing)!!
        // Replaced before the capability check, so a failed prepare still swaps the list.
        zoomRatioList = ZoomRatioUtil.createZoomRatioList(cameraId)

        return zoomRatioList.size != 0 &&
            PlatformCapability.isOpticalZoomSupported(CameraInfoUtil.getCameraId(capturing))
    }

    /**
     * Stop zoom.
     */
    fun stopZoom() {
        // Unregistered first so no callback reads the emptied list or the zero step.
        cameraAccessor.unregisterZoomChangedListener(this)
        stopWhenReachEnd = false
        stepOfOneTick = 0
        zoomRatioList = emptyArray()
        isZooming = false
        zoomRequestCounter = 0
    }

    /**
     * Set zoom step of one tick.
     *
     * Set the zoom step of on key tick will be calculated as follow:
     * zoomStep * zoomStepFactor(fps)
     *
     * @param step new zoom step, which can be 1 to 4.
     */
    fun setStepOfOneTick(step: Int) {
        if (userSettings == null) {
            return
        }
        val fps = userSettings.get(UserSettingKey.CAPTURE_FPS) as CaptureFps
        val fpsValue = getConvertedFpsForZoom(fps.captureFpsIntValue)

        // This does not clamp step to MIN_STEP_OF_ONE_TICK..MAX_STEP_OF_ONE_TICK.
        stepOfOneTick = step * zoomStepFactor(fpsValue)
    }

    private fun performZoom() {
        val zoomStep = getZoomStep(checkZoomRatioValid(userSettings.getFloat(UserSettingKey.ZOOM_RATIO)))
        val capFps = userSettings.get(UserSettingKey.CAPTURE_FPS) as CaptureFps
        val fps = getConvertedFpsForZoom(capFps.captureFpsIntValue)

        // The first burst gets larger as fps drops. At 30 fps with the current index 5 and a tick
        // of 4, it requests indices 9 and 13, clamped to the last index.
        when (fps) {
            120 -> setZoomRatio(getNextZoomRatio(zoomStep, stepOfOneTick), true)
            else -> {
                val number = when (fps) {
                    60 -> 4
                    else -> 2
                }
                val zoomRatioList = (1..number).map { multiple ->
                    getNextZoomRatio(zoomStep, stepOfOneTick * multiple)
                }.toFloatArray()
                cameraAccessor.changeZoomRatio(zoomRatioList, false)
                setZoomRatio(zoomRatioList.last(), true)
            }
        }
        // Registered after the first request, so later ticks are driven by zoom change callbacks.
        cameraAccessor.registerZoomChangedListener(this)
    }

    /**
     * Callback when zoom ratio is changed.
     */
    override fun onZoomChanged(zoomRatio: Float) {
        val currentZoomRatio = userSettings.getFloat(UserSettingKey.ZOOM_RATIO)
        val zoomStep = getZoomStep(checkZoomRatioValid(currentZoomRatio))
        val capFps = userSettings.get(UserSettingKey.CAPTURE_FPS) as CaptureFps
        val fps = getConvertedFpsForZoom(capFps.captureFpsIntValue)

        val nextZoomRatio = getNextZoomRatio(zoomStep, stepOfOneTick)
        // A clamped step returns the current ratio, which means the end of the list was reached.
        if (nextZoomRatio == currentZoomRatio && stopWhenReachEnd) {
            stopZoom()
            return
        }

        when (fps) {
            /**
             * For 120fps, the zoom ratio is applied in one of every four callbacks.
             */
            120 -> {
                // Only the first of every four callbacks applies the ratio; the others only store
                // it.
                if (zoomRequestCounter == 0) {
                    setZoomRatio(nextZoomRatio, true)
                } else {
                    setZoomRatio(nextZoomRatio, false)
                }
                /**
                 * 0 -> 1 -> 2 -> 3 -> 0 -> 1 -> 2 -> 3 -> ...
                 */
                zoomRequestCounter = (zoomRequestCounter + 1) % 4
            }
            else -> {
                val zoomRatioList = arrayListOf<Float>()
                zoomRatioList.add(nextZoomRatio)

                // For 60fps, zoomStop is sent in one of every two requests.
                if (fps == 60) {
                    if (zoomRequestCounter == 0) {
                        cameraAccessor.changeZoomRatio(zoomRatioList.toFloatArray(), false)
                    } else {
                        cameraAccessor.changeZoomRatio(zoomRatioList.toFloatArray(), true)
                    }
                    zoomRequestCounter = (zoomRequestCounter + 1) % 2
                } else {
                    /**
                     * For other frame rates, just perform zoom as normal.
                     */
                    cameraAccessor.changeZoomRatio(zoomRatioList.toFloatArray(), false)
                }
                setZoomRatio(zoomRatioList.last(), true)
            }
        }
    }

    private fun getNextZoomRatio(currentZoomStep: Int, stepOfOneTick: Int): Float {
        var nextZoomStep = currentZoomStep + stepOfOneTick
        when {
            // Clamping keeps the ratio at the first or last entry instead of going out of range.
            nextZoomStep > zoomRatioList.lastIndex -> nextZoomStep = zoomRatioList.lastIndex
            nextZoomStep < 0 -> nextZoomStep = 0
        }
        return zoomRatioList[nextZoomStep]
    }

    override fun onStartRecording() {
        isRecording = true
    }

    override fun onStopRecording() {
        isRecording = false
        // The converted fps depends on isRecording, so stepOfOneTick computed during recording
        // would be wrong afterwards.
        if (isZooming) {
            stopZoom()
        }
    }

    override fun onRecordingProgressChanged(progress: Long) {
        // do nothing
    }

    override fun onRecordingFailed() {
        // do nothing
    }

    override fun onMaxDurationReached() {
        // do nothing
    }

    override fun onMaxFileSizeReached() {
        // do nothing
    }

    companion object {
        const val MAX_STEP_OF_ONE_TICK = 4
        const val MIN_STEP_OF_ONE_TICK = 1
    }

    private fun checkZoomRatioValid(zoomRatio: Float): Float {
        val min = zoomRatioList.first()
        val max = zoomRatioList.last()
        if (zoomRatio > max || zoomRatio < min) {
            // Thrown when the stored ratio lies outside the current camera's list.
            throw IllegalArgumentException("zoom ratio out bound $zoomRatio. with bound [$min, $max]")
        }
        return zoomRatio
    }

    // Falls back to a calculated step when the ratio is not one of the listed zoom levels
    private fun getZoomStep(zoomRatio: Float): Int {
        // Exact float match; near values fall back to calcZoomStep.
        val zoomStep = zoomRatioList.indexOf(zoomRatio)
        return when {
            zoomStep == -1 -> {
                ZoomRatioUtil.calcZoomStep((zoomRatio / zoomRatioList.first()).toDouble()).toInt()
            }
            else -> {
                zoomStep
            }
        }
    }

    private fun zoomStepFactor(fps: Int): Int {
        return 120 / fps
    }

    private fun setZoomRatio(value: Float, isApply: Boolean) {
        userSettings.setFloat(UserSettingKey.ZOOM_RATIO, value)
        if (isApply) {
            // Without isApply, the value is stored but DUMMY_VALUE is not set.
            userSettings.set(ZoomRatio.DUMMY_VALUE)
        }
    }

    private fun getConvertedFpsForZoom(fps: Int): Int {
        // Outside recording, rates above 30 count as 30. So 120 fps gives factor 4 and the
        // two-ratio path.
        return if (!isRecording && fps > 30) {
            30
        } else {
            fps
        }
    }
}
