/*
 * Drives camera zoom from a spring-back slider, tele/wide buttons, the D-pad and translated zoom
 * keys, all through a ZoomController. It also shows the focal length whenever the camera reports a
 * new zoom ratio. init must supply the controller, camera accessor and key notifier before
 * setEnabled(true), because enabling only registers listeners on objects that are already set.
 * Slider progress is quantised into signed steps from -4 to 4 by progressToZoomStep. Releasing the
 * slider or moving focus off it stops zooming and recentres the slider. Each zoom gesture records
 * the ratio at its start and reports the start and end ratios through ResearchUtil.
 */
package com.velnenor.cinemapro.view.widget

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView

import com.velnenor.cinemapro.CameraAccessor
import com.velnenor.cinemapro.KeyEventNotifier
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.configuration.UserSettingKey
import com.velnenor.cinemapro.configuration.parameters.CapturingMode
import com.velnenor.cinemapro.configuration.parameters.Lens
import com.velnenor.cinemapro.controller.ZoomController
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator.TranslatedKeyCode
import com.velnenor.cinemapro.research.ResearchUtil
import com.velnenor.cinemapro.research.parameters.Event
import com.velnenor.cinemapro.setting.UserSettings
import com.velnenor.cinemapro.util.CameraInfoUtil
import com.velnenor.cinemapro.util.ZoomRatioUtil
import com.velnenor.cinemapro.util.capability.PlatformCapability

class ZoomView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), CameraAccessor.ZoomChangedListener,
        KeyEventNotifier.KeyEventListener {

    /**
     * Resolved once, on first read, from cameraAccessor, so init must have run before anything
     * reads it.
     */
    private val userSettings: UserSettings? by lazy {
        cameraAccessor?.userSettings
    }

    private var cameraAccessor: CameraAccessor? = null
    private var zoomController: ZoomController? = null
    private var keyEventNotifier: KeyEventNotifier? = null
    /**
     * The zoom ratio captured when a slider drag or zoom key press begins, reported as the start
     * ratio once the gesture ends.
     */
    private var zoomRatioWhenStartZoom: Float = 0.toFloat()
    /**
     * A single reusable Runnable, so pending focal length updates collapse into one.
     */
    private var updateFocalLengthTask: UpdateFocalLengthTask = UpdateFocalLengthTask()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // on/off the listeners
        if (enabled) {
            // Registering here, rather than in init, ties listener lifetime to the enabled state.
            // Disabling the view stops it from reacting to zoom changes and key events.
            cameraAccessor?.registerZoomChangedListener(this)
            keyEventNotifier?.registerKeyEventListener(this)
        } else {
            cameraAccessor?.unregisterZoomChangedListener(this)
            keyEventNotifier?.unregisterKeyEventListener(this)
        }
    }

    init {
        inflate(context, R.layout.view_zoom_slider, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Shifts the panel up only when the current density is at or below the device's stable
        // density.
        if (resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_DEVICE_STABLE) {
            translationY = -1 * resources.getDimension(R.dimen.cinema_pro_zoom_translation_y_default_size)
        }

        // Keep the tele (T) and wide (W) buttons drawn above the slider

        findViewById<View>(R.id.zm_slider_tele).bringToFront()
        findViewById<View>(R.id.zm_slider_wide).bringToFront()

        // Accessibility content description
        findViewById<View>(R.id.zoom_slider_container).contentDescription =
                context.getString(R.string.cinema_rec_accessibility_zoom_slider_txt) + ", " +
                        context.getString(R.string.cinema_rec_accessibility_zoom_slider_description_txt)
        findViewById<View>(R.id.zm_slider_tele).contentDescription =
                context.getString(R.string.cinema_rec_accessibility_zoom_slider_t_txt) + ", " +
                        context.getString(R.string.cinema_rec_accessibility_zoom_slider_t_description_txt)
        findViewById<View>(R.id.zm_slider_wide).contentDescription =
                context.getString(R.string.cinema_rec_accessibility_zoom_slider_w_txt) + ", " +
                        context.getString(R.string.cinema_rec_accessibility_zoom_slider_w_description_txt)

        // Runs after inflation because the listeners are attached to child views that must already
        // exist.
        bindListeners()
    }

    fun init(controller: ZoomController, cameraAccessor: CameraAccessor,
             keyEventNotifier: KeyEventNotifier) {
        this.zoomController = controller
        this.cameraAccessor = cameraAccessor
        this.keyEventNotifier = keyEventNotifier
    }

    /**
     * Called on each zoom ratio change and turns the ratio into a focal length for the label.
     */
    override fun onZoomChanged(currentZoomRatio: Float) {
        if (userSettings == null) {
            return
        }
        val capturingMode = userSettings?.get(UserSettingKey.CAPTURING_MODE) as CapturingMode
        val focalLength = ZoomRatioUtil.calcFocalLength(capturingMode, currentZoomRatio)
        // Skips the update when calcFocalLength returns Integer.MAX_VALUE or the value already
        // held by the task. The task starts at 0, so the first nonzero focal length always posts.
        if (focalLength == Integer.MAX_VALUE || focalLength == updateFocalLengthTask.focalLength) {
            return
        }
        // Removing the pending run before posting leaves at most one queued. It shows the latest
        // value, because the shared focalLength field is overwritten.
        removeCallbacks(updateFocalLengthTask)
        updateFocalLengthTask.focalLength = focalLength
        post(updateFocalLengthTask)
    }

    /**
     * Binds the slider, T/W button, D-pad and focus listeners.

     * SeekBar progress below the middle zooms out (-)
     * SeekBar progress around the middle is neutral
     * SeekBar progress above the middle zooms in (+)
     */
    private fun bindListeners() {
        val zoomSlider = findViewById<SeekBar>(R.id.zoom_slider)
        zoomSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int,
                                           fromUser: Boolean) {
                // Programmatic setProgress calls, including the recentring on release and focus
                // loss, arrive with fromUser false and stop here.
                if (!fromUser) {
                    return // Silently ignore all non-user commands
                }
                val zoomController = this@ZoomView.zoomController
                if (zoomController != null) {
                    /* Ignore the neutral range if not already zooming */
                    if (!zoomController.isZooming && 41 <= progress && progress < 51) {
                        return
                    }
                    // For example, progress 65 falls in the 61 to 70 band and gives step 2. That
                    // step starts a new zoom, or changes the speed of the current one.
                    val stepOfOneTick = progressToZoomStep(progress)
                    if (!zoomController.isZooming) {
                        zoomRatioWhenStartZoom = currentZoomRatio
                        zoomController.startZoom(stepOfOneTick, false)
                    } else {
                        zoomController.setStepOfOneTick(stepOfOneTick)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val zoomController = this@ZoomView.zoomController
                if (zoomController != null) {
                    zoomController.stopZoom()
                }
                // Springs the slider back to its middle, so every drag starts from neutral. The
                // report pairs the ratio from the drag's start with the ratio after stopping.
                seekBar.setProgress(seekBar.max / 2, true)
                ResearchUtil.getInstance().sendZoomChangeEvent(Event.Zoom.ZOOM.toString(),
                        zoomRatioWhenStartZoom, currentZoomRatio, Event.ChangeLocation.ZOOM_SLIDER)
            }
        })

        // T/W buttons zoom in/out with the largest step
        findViewById<View>(R.id.zm_slider_tele).setOnClickListener {
            val zoomController = this@ZoomView.zoomController
            if (zoomController != null) {
                // The T button asks for the largest positive step. The report uses the top of the
                // optical zoom range as the end ratio rather than the ratio actually reached.
                zoomController.startZoom(4, true)
            }
            ResearchUtil.getInstance().sendZoomChangeEvent(Event.Zoom.ZOOM.toString(),
                    currentZoomRatio, zoomRatioRange.max(), Event.ChangeLocation.T_W_BUTTON)
        }

        findViewById<View>(R.id.zm_slider_wide).setOnClickListener {
            val zoomController = this@ZoomView.zoomController
            if (zoomController != null) {
                // The W button mirrors the T button with the largest negative step and the bottom
                // of the range.
                zoomController.startZoom(-4, true)
            }
            ResearchUtil.getInstance().sendZoomChangeEvent(Event.Zoom.ZOOM.toString(),
                    currentZoomRatio, zoomRatioRange.min(), Event.ChangeLocation.T_W_BUTTON)
        }

        // D-pad up and down on the slider step the zoom in and out.
        // D-pad left and right move focus to the T and W buttons.
        val seekbar = findViewById<SeekBar>(R.id.zoom_slider)
        seekbar.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                // The handler acts only when the event's source view is a DragOnlySeekBar.
                if (v !is DragOnlySeekBar) {
                    return false // Not for me
                }
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Steps through the quantised bands. For example, progress 45 is step
                            // 0, and step 1 maps to progress 56. At the top, progress 90 is step
                            // 4, step 5 maps back to 90, and nothing changes, but the key is still
                            // consumed.
                            val currentStep = progressToZoomStep(seekbar.progress)
                            val newProgress = zoomStepToProgress(currentStep + 1)
                            if (seekbar.progress != newProgress) {
                                seekbar.setProgress(newProgress, true)
                                // The pressed state stays on while D-pad stepping is active and is
                                // cleared when focus moves to a button or leaves the slider.
                                seekbar.isPressed = true
                                // Only the step changes here. The zoom itself is started with step
                                // 0 when the slider gains focus.
                                zoomController?.setStepOfOneTick(progressToZoomStep(newProgress))
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            val currentStep = progressToZoomStep(seekbar.progress)
                            val newProgress = zoomStepToProgress(currentStep - 1)
                            if (seekbar.progress != newProgress) {
                                seekbar.setProgress(newProgress, true)
                                seekbar.isPressed = true
                                zoomController?.setStepOfOneTick(progressToZoomStep(newProgress))
                            }
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            findViewById<View>(R.id.zm_slider_tele).requestFocus()
                            seekbar.isPressed = false
                            return true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            findViewById<View>(R.id.zm_slider_wide).requestFocus()
                            seekbar.isPressed = false
                            return true
                        }
                    }
                }
                return false
            }
        })

        // Start zooming with a neutral step when the slider gains focus.
        // Stop zooming and reset the slider to the middle when it loses focus.
        seekbar.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // A neutral step 0 opens a zoom session that does not move until D-pad presses
                // change its step.
                zoomController?.startZoom(0, false)
            } else {
                zoomController?.stopZoom()
                if (v is SeekBar) {
                    // Recentring also resets the step that D-pad stepping works from.
                    v.setProgress(v.max / 2, true)
                    v.isPressed = false
                }
            }
        }
    }

    private val currentZoomRatio: Float
        get() {
            // Falls back to 0 when no settings are available, so reports can carry 0 as a ratio.
            return userSettings?.getFloat(UserSettingKey.ZOOM_RATIO) ?: 0.0f
        }

    private val zoomRatioRange: List<Float>
        get() {
            // The optical zoom range comes from the camera chosen for the current lens's capturing
            // mode.
            val lens = userSettings?.get(UserSettingKey.LENS) as Lens
            val capturingMode = lens.capturingMode
            val cameraId = CameraInfoUtil.getCameraId(capturingMode)
            return PlatformCapability.getOpticalZoomRatioRange(cameraId)
        }

    inner class UpdateFocalLengthTask : Runnable {

        var focalLength: Int = 0

        override fun run() {
            // Runs from post on the view's message queue, so the text and content description are
            // updated on the UI thread.
            findViewById<TextView>(R.id.focal_length_text_value).text = focalLength.toString()

            (context.getString(R.string.cinema_rec_accessibility_focal_length_txt,
                    focalLength)).also {
                findViewById<View>(R.id.focal_length_indicator).contentDescription = it
            }
        }
    }

    /**
     * Zoom keys are handled only while the camera preview is ready and both the key code and event
     * are present. Otherwise they are left unconsumed for other listeners.
     */
    override fun onKeyEvent(translatedKeyCode: TranslatedKeyCode?, event: KeyEvent?): Boolean {
        val accessor = cameraAccessor
        if (accessor != null && accessor.isPreviewStateReady
                && translatedKeyCode != null && event != null) {
            return notifyKeyEvent(translatedKeyCode, event)
        }
        return false
    }

    private fun notifyKeyEvent(keyCode: TranslatedKeyCode, event: KeyEvent): Boolean =
            when (keyCode) {
                TranslatedKeyCode.ZOOM_DOWN,
                TranslatedKeyCode.ZOOM_UP -> consumeZoomEvent(keyCode, event)
                else -> false
            }

    private fun consumeZoomEvent(keyCode: TranslatedKeyCode, event: KeyEvent): Boolean {
        // Without a controller the key is not consumed.
        val zoomController = zoomController ?: return false

        if (event.action == KeyEvent.ACTION_DOWN) {
            // Only the first press starts a zoom at step 1 in either direction. Auto-repeat events
            // are consumed without restarting it.
            if (event.repeatCount == 0) {
                when (keyCode) {
                    TranslatedKeyCode.ZOOM_DOWN -> {
                        zoomRatioWhenStartZoom = currentZoomRatio
                        zoomController.startZoom(-1, false)
                    }
                    TranslatedKeyCode.ZOOM_UP -> {
                        zoomRatioWhenStartZoom = currentZoomRatio
                        zoomController.startZoom(+1, false)
                    }
                    else -> {
                    }
                }
            }
        } else {
            // Any action other than a press, in practice the key release, stops the zoom and
            // reports the gesture's start and end ratios.
            zoomController.stopZoom()
            ResearchUtil.getInstance().sendZoomChangeEvent(
                    Event.Zoom.ZOOM.toString(),
                    zoomRatioWhenStartZoom, currentZoomRatio,
                    Event.ChangeLocation.VOLUME_KEY)
        }
        return true
    }

    /** Normalize progress to predefined steps */
    private fun progressToZoomStep(progress: Int): Int {
        // The bands are 10 wide. 81 to 90 gives 4 and 51 to 60 gives 1, down to 11 to 20, which
        // gives -3. Everything else gives -4, including 0 to 10 and any value above 90; for
        // example, progress 56 gives 1.
        return if (81 <= progress && progress < 91) {
            4
        } else if (71 <= progress && progress < 81) {
            3
        } else if (61 <= progress && progress < 71) {
            2
        } else if (51 <= progress && progress < 61) {
            1
        } else if (41 <= progress && progress < 51) {
            0
        } else if (31 <= progress && progress < 41) {
            -1
        } else if (21 <= progress && progress < 31) {
            -2
        } else if (11 <= progress && progress < 21) {
            -3
        } else {
            -4
        }
    }

    /** Denormalize predefined step to progress */
    private fun zoomStepToProgress(step: Int): Int {
        // Each step maps to a value inside its own band in progressToZoomStep: 90, 78, 67, 56, 45,
        // 34, 23, 12 and 0 for steps 4 down to -4. This keeps the round trip stable. Steps above 4
        // clamp to 90, and steps below -3 give 0.
        return if (step >= 4) {
            80 + 10
        } else if (step == 3) {
            68 + 10
        } else if (step == 2) {
            57 + 10
        } else if (step == 1) {
            46 + 10
        } else if (step == 0) {
            35 + 10
        } else if (step == -1) {
            24 + 10
        } else if (step == -2) {
            13 + 10
        } else if (step == -3) {
            2 + 10
        } else {
            0
        }
    }
}
