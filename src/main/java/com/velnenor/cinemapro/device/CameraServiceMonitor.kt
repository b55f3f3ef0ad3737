/*
 * Tracks whether each camera reported by CameraManager is currently available. First use of the
 * object starts a dedicated handler thread. startAvailabilityMonitoring registers the callback on
 * that thread, and each callback writes a camera's state into a map guarded by the object's lock,
 * which isCameraAvailable reads.
 */
package com.velnenor.cinemapro.device

import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import com.velnenor.cinemapro.CinemaProApplication
import com.velnenor.cinemapro.common.util.CamLog

object CameraServiceMonitor {
    private val mCameraAvailableMap = HashMap<String, Boolean>()

    private val mAvailabilityCallbackImpl: CameraManager.AvailabilityCallback =
        object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(cameraId: String) {
                super.onCameraAvailable(cameraId)
                if (CamLog.DEBUG) {
                    CamLog.d("invoked: cameraId=$cameraId")
                }
                setCameraAvailable(cameraId, true)
            }

            override fun onCameraUnavailable(cameraId: String) {
                super.onCameraUnavailable(cameraId)
                if (CamLog.DEBUG) {
                    CamLog.d("invoked: cameraId=$cameraId")
                }
                setCameraAvailable(cameraId, false)
            }
        }

    private val mHandler: Handler

    init {
        val thread = HandlerThread("CameraServiceMonitor")
        thread.start()
        mHandler = Handler(thread.looper)
    }

    fun startAvailabilityMonitoring() {
        mHandler.post {
            val cameraManager = getCameraManager()
            // Callbacks are delivered on mHandler, the same background thread that performs the
            // registration.
            cameraManager!!.registerAvailabilityCallback(mAvailabilityCallbackImpl, mHandler)
        }
    }

    @get:Synchronized
    val isCameraAvailable: Boolean
        get() {
            // This is true unless some recorded camera is unavailable, so it is also true before
            // any callback has arrived.
            for ((_, value) in mCameraAvailableMap) {
                if (!value) {
                    return false
                }
            }
            return true
        }

    private fun getCameraManager(): CameraManager? {
        return CinemaProApplication.getContext().getSystemService(CameraManager::class.java)
    }

    /**
     * Uses the same lock as the isCameraAvailable getter, because writes come from the handler
     * thread while reads may come from other threads.
     */
    @Synchronized
    private fun setCameraAvailable(cameraId: String, available: Boolean) {
        mCameraAvailableMap[cameraId] = available
    }
}
