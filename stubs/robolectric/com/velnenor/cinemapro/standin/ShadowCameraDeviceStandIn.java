/*
 * Stand-in for an open camera device, under Robolectric. Robolectric's ShadowCameraDeviceImpl
 * opens a camera and configures sessions but never connects the device behind it, so the calls
 * it does not shadow reach a remote device that is not there. A recording app asks the device to
 * keep other apps' sounds and vibration out of the microphone while it records
 * (CameraDevice.setCameraAudioRestriction); here the device takes the mode and reports it back
 * (getCameraAudioRestriction), and refuses both once closed, as the camera service does.
 * A high speed session (SessionConfiguration.SESSION_HIGH_SPEED) comes, as from the framework,
 * as a constrained high speed session around the session that takes the requests.
 */
package com.velnenor.cinemapro.standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.ConditionVariable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowCameraDeviceStandIn extends ShadowCameraDeviceImpl {

    @RealObject
    private CameraDeviceImpl mDevice;

    private int mAudioRestriction = CameraDevice.AUDIO_RESTRICTION_NONE;

    @Override
    @Implementation
    protected void createCaptureSession(SessionConfiguration config)
            throws CameraAccessException {
        if (config.getSessionType() != SessionConfiguration.SESSION_HIGH_SPEED) {
            super.createCaptureSession(config);
            return;
        }
        checkIfCameraClosedOrInError();
        CameraCharacteristics characteristics = RuntimeEnvironment.getApplication()
                .getSystemService(CameraManager.class).getCameraCharacteristics(mDevice.getId());
        CameraConstrainedHighSpeedCaptureSessionImpl highSpeed =
                Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback",
                config.getStateCallback());
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl",
                mDevice);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, highSpeed,
                "mSessionImpl", session);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, highSpeed,
                "mCharacteristics", characteristics);
        ConditionVariable initialized = new ConditionVariable(true);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, highSpeed,
                "mInitialized", initialized);
        CameraCaptureSession.StateCallback callback = config.getStateCallback();
        config.getExecutor().execute(() -> callback.onConfigured(highSpeed));
    }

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
