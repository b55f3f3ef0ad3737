/*
 * On entry, clears the surface and capture-session data, stops the deferred-surface timeout and
 * quits the device thread, then reports the session as closed to the handler callback.
 */
package com.velnenor.cinemapro.device.state;

/**
 * Class of Finalize state.
 */
public class DeviceStateFinalize extends DeviceState {

    DeviceStateFinalize() {
        super("StateFinalize");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entry(DeviceStateContext context) {

        context.clearSurfaceInfo();
        context.stopDeferredSurfaceTimeout();
        context.clearCaptureSessionInfo();

        context.quitDeviceThread();

        context.getCameraDeviceHandlerCallback().onClosed(context.getCameraInfo().getSessionId());
    }
}
