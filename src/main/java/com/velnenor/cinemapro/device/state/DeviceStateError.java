/*
 * Holds a failure message and integer code, logs both on entry, and on close either reports the
 * close at once or runs the closing state. Finalization is accepted only for the session currently
 * held by the context.
 */
package com.velnenor.cinemapro.device.state;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;

/**
 * Class of error state.
 */
public class DeviceStateError extends DeviceState {

    /** Error message */
    private String mMessage;

    /** Error Code */
    private int mErrorCode;

    /**
     * The code is an int that is compared with ErrorCode ordinals, so callers pass ordinal()
     * values.
     */
    DeviceStateError(String message, int errCode) {
        super("StateError");

        this.mMessage = message;
        this.mErrorCode = errCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(DeviceStateContext context) {
        CamLog.e("Error occurred.");
        CamLog.e("Error Message :" + mMessage + " Error Code :" + mErrorCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleCameraClose(DeviceStateContext context, Object... args) {
        // If opening itself failed, there is no device to close, so the close is reported to the
        // state callback with null instead of entering the closing state.
        if (CameraDeviceHandler.ErrorCode.ERROR_ON_CAMERA_OPEN.ordinal() == mErrorCode) {
            if (CamLog.DEBUG) {
                CamLog.d("Camera device is not opened.");
            }
            context.getCameraStateCallback().onClosed(null);
        } else {
            setNextState(new DeviceStateCameraClosing());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleFinalize(DeviceStateContext context, Object... args) {
        CameraDeviceHandler.CameraSessionId id = (CameraDeviceHandler.CameraSessionId)args[0];
        DeviceStateContext.CameraDeviceInfo info = context.getCameraInfo();
        // This is a reference comparison, so only the exact session object held by the context
        // finalizes; any other id leaves the state unchanged.
        if (id == info.getSessionId()) {
            setNextState(new DeviceStateFinalize());
        }
    }

}
