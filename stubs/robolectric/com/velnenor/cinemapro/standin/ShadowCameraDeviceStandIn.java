/*
 * Stand-in for an open camera device, under Robolectric. Robolectric's ShadowCameraDeviceImpl
 * opens a camera and configures sessions but never connects the device behind it, so the calls
 * it does not shadow reach a remote device that is not there. A recording app asks the device to
 * keep other apps' sounds and vibration out of the microphone while it records
 * (CameraDevice.setCameraAudioRestriction); here the device takes the mode and reports it back
 * (getCameraAudioRestriction), and refuses both once closed, as the camera service does.
 */
package com.velnenor.cinemapro.standin;

import android.hardware.camera2.CameraDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowCameraDeviceStandIn extends ShadowCameraDeviceImpl {

    private int mAudioRestriction = CameraDevice.AUDIO_RESTRICTION_NONE;

    @Implementation
    protected void setCameraAudioRestriction(int mode) {
        checkIfCameraClosedOrInError();
        mAudioRestriction = mode;
    }

    @Implementation
    protected int getCameraAudioRestriction() {
        checkIfCameraClosedOrInError();
        return mAudioRestriction;
    }
}
