/*
 * A base for picker dialogs that change the camera lens. It registers a switch listener and a
 * subclass-provided capture session listener in onStart, and removes them in onStop. A lens pick
 * is delayed by 200 ms before it is written to the user settings and the camera is asked to
 * switch. The pending request is cancelled when the dialog closes. Back and OK are ignored while
 * the preview is not ready or the OK button is disabled.
 */
package com.velnenor.cinemapro.view.settingdialog

import android.view.View
import com.velnenor.cinemapro.CameraAccessor
import com.velnenor.cinemapro.CinemaProApplication
import com.velnenor.cinemapro.R
import com.velnenor.cinemapro.configuration.UserSettingKey
import com.velnenor.cinemapro.configuration.parameters.Lens

abstract class SwitchCameraPickerSettingDialog : PickerSettingDialog() {

    protected var requestSwitchCameraRunnable: RequestSwitchCameraRunnable? = null
    /**
     * Set by switchCameraListener once a switch starts; subclasses can read it.
     */
    protected var isSwitchCameraRequested: Boolean = false

    private val switchCameraListener: CameraAccessor.SwitchCameraListener =
        object : CameraAccessor.SwitchCameraListener {
            override fun onStarted() {
                isSwitchCameraRequested = true
            }

            override fun onFinished() {
            }
        }

    /**
     * Called again in onStop to unregister, so returning one stable instance keeps registration
     * and removal matched.
     */
    protected abstract fun getCaptureSessionListener(): CameraAccessor.CaptureSessionListener

    override fun onStart() {
        super.onStart()
        mCameraAccessor?.apply {
            registerSwitchCameraListener(switchCameraListener)
            registerCaptureSessionListener(getCaptureSessionListener())
        }
    }

    override fun onStop() {
        super.onStop()
        mCameraAccessor?.apply {
            unregisterSwitchCameraListener(switchCameraListener)
            unregisterCaptureSessionListener(getCaptureSessionListener())
        }
    }

    override fun onClickBack(): Boolean {
        // Do not close the dialog when preview state is not ready.
        if (!mCameraAccessor.isPreviewStateReady) {
            return true
        }
        return super.onClickBack()
    }

    override fun onClickOk() {
        // Do not hide the dialog while the OK button is disabled.
        val rootView = view ?: return
        if (rootView.findViewById<View>(R.id.top_button).isEnabled) {
            super.onClickOk()
        }
    }

    override fun onCloseDialog() {
        super.onCloseDialog()
        // Only the most recently posted request is tracked, so only that one is cancelled; this
        // stops a lens switch from firing after close.
        requestSwitchCameraRunnable?.also {
            CinemaProApplication.getUiThreadHandler().removeCallbacks(it)
        }
    }

    protected fun requestSwitchCamera(lens: Lens) {
        // Picking the lens already stored under UserSettingKey.LENS posts nothing.
        val selectedLens = mUserSettings[UserSettingKey.LENS] as Lens
        if (selectedLens == lens) {
            return
        }

        val runnable = RequestSwitchCameraRunnable(lens)
        CinemaProApplication.getUiThreadHandler().postDelayed(
            runnable,
            REQUEST_TIME_INTERVAL_MILLIS
        )
        // Each call replaces the stored reference, so onCloseDialog can remove only the newest
        // runnable.
        requestSwitchCameraRunnable = runnable
    }

    protected inner class RequestSwitchCameraRunnable(
        val lens: Lens
    ) : Runnable {
        /**
         * Stores the lens, disables the dialog's controls with changeEnabled(false), then asks the
         * camera accessor to switch.
         */
        override fun run() {
            mUserSettings.set(lens)
            changeEnabled(false)
            mCameraAccessor?.requestSwitchCamera()
        }
    }

    companion object {
        const val REQUEST_TIME_INTERVAL_MILLIS = 200L
    }
}
