/*
 * Base state of the camera device state machine, in which every event handler by default reports
 * the event as invalid for the current state, so each subclass overrides only the events it
 * accepts. A handler picks the successor through setNextState, and the caller reads it back with
 * getNextState, which falls back to the current state. The shared helpers create the video preview
 * session, abort captures, stop the preview and close the camera. All of them work on the capture
 * session info, surfaces, error status and callbacks held by the DeviceStateContext passed in. A
 * few events have real defaults in every state: preview finalization releases a latch,
 * pose-rotation and histogram monitoring add or remove result checkers, and an error moves to
 * DeviceStateError.
 */
package com.velnenor.cinemapro.device.state;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.util.Size;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils;
import com.velnenor.cinemapro.device.CameraDeviceHandler;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CameraParameters;
import com.velnenor.cinemapro.device.CaptureRequestHolder;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.status.EachCameraStatusPublisher;
import com.velnenor.cinemapro.status.GlobalCameraStatusPublisher;
import com.velnenor.cinemapro.util.CameraExtensionServiceUtil;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The abstraction of the deviceState.
 */
public abstract class DeviceState implements IDeviceState {

    /** Each state name for output log*/
    private String mStateName;

    /** Next State */
    private DeviceState mNextState = null;

    /**
     * Constructor.
     * @param stateName each state name for output log
     */
    DeviceState(final String stateName) {

        // The name is what equalsState compares and what the invalid-event message reports, so
        // each subclass should pass a distinct name.
        mStateName = stateName;
    }

    /**
     * Output the log when this handle is invalid.
     * @param deviceStateContext the context of this state
     */
    protected void outputLogOfInvalidState(final DeviceStateContext deviceStateContext) {

        // When the debug restriction on state transitions is enabled, an event that is not
        // accepted throws and fails at once; otherwise it is only logged as an error and dropped,
        // and the state is left unchanged.
        final String msg = "This handle is invalid !!!" + " Current State:" + "[" + getName() + "]";
        if (DebugParameterUtils.INSTANCE.isDeviceStateTransitionRestrictEnabled(deviceStateContext
                .getApplicationContext())) {
            throw new IllegalStateException(msg);
        } else {
            CamLog.e(msg);
        }
    }

    /**
     * Set the next state when the state can be changed to other state.
     * @param nextState next state when the state can be changed to other state.
     */
    protected void setNextState(final DeviceState nextState) {
        // A later call overwrites an earlier one, so if a handler sets the successor more than
        // once, the last value wins.
        mNextState = nextState;
    }

    /**
     * Get the next state instance.
     * @return this state if the next state is not set yet.
     */
    public DeviceState getNextState() {

        // With no successor chosen, the state records itself as its own successor, so the caller
        // stays in this instance and later calls return it until setNextState replaces it.
        if (mNextState == null) {
            CamLog.d("Next state is not set.");
            mNextState = this;
        }
        return mNextState;
    }

    @Override
    public void entry(final DeviceStateContext deviceStateContext) {
        // NOP
    }

    @Override
    public void exit(final DeviceStateContext deviceStateContext) {
        // NOP
    }

    public String getName() {
        return mStateName;
    }

    /**
     * Compare own state name with specified state name.
     * @param state a state to compare.
     * @return true:same state name
     */
    public boolean equalsState(final DeviceState state) {
        // States match by name only, not by class or fields; a null argument throws
        // NullPointerException.
        return getName().equals(state.getName());
    }

    /**
     * This handler and the others that only call outputLogOfInvalidState mark events this state
     * does not accept; a subclass that accepts one overrides it.
     */
    @Override
    public void handleInitialize(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleCameraOpen(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleCameraClose(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleFinalize(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleEvfPrepared(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleCameraOpened(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleCaptureSessionReady(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleCaptureSessionConfigured(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleCreateSession(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartPreview(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopPreview(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleFinalizePreview(DeviceStateContext deviceStateContext, Object... args) {

        // Finalizing the preview is accepted in every state: args[0] is expected to be a
        // CountDownLatch, and counting it down releases a thread waiting on it even though no
        // preview work is done here. A null args array or a null first element is skipped, but a
        // non-null array must hold at least one element.
        if (null != args) {
            final Object syncObj = args[0];
            if (null != syncObj) {
                ((CountDownLatch) syncObj).countDown();
            }
        }
    }

    @Override
    public void handleOnCaptureStarted(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleOnObjectTrackingLost(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleOnObjectTracked(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleChangeSelectedFace(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartObjectTracking(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopObjectTracking(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartFaceDetection(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopFaceDetection(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartMonitorPoseRotation(DeviceStateContext deviceStateContext, Object... args) {

        // A false result from adding the checker is taken to mean monitoring is already running,
        // and it is only logged in debug builds, so repeated start events are harmless.
        if (!deviceStateContext.setPoseRotationResultChecker() && CamLog.DEBUG) {
            CamLog.d("PoseRotation is already running.");
        }
    }

    @Override
    public void handleStopMonitorPoseRotation(DeviceStateContext deviceStateContext, Object... args) {

        if (!deviceStateContext.removePoseRotationResultChecker() && CamLog.DEBUG) {
            CamLog.d("PoseRotation is already stopped.");
        }
    }

    @Override
    public void handleStartHistogramMonitoring(DeviceStateContext deviceStateContext, Object... args) {

        CameraInfo.CameraId cameraId = deviceStateContext.getCameraInfo().getCameraId();
        // On a camera without histogram support, start removes any existing checker instead of
        // adding one, so no histogram checker remains on an unsupported camera.
        if (PlatformCapability.isHistogramSupported(cameraId)) {
            if (!deviceStateContext.setHistogramResultChecker() && CamLog.DEBUG) {
                CamLog.d("Histogram monitor is already running.");
            }
        } else {
            deviceStateContext.removeHistogramResultChecker();
        }
    }

    @Override
    public void handleStopHistogramMonitoring(DeviceStateContext deviceStateContext, Object... args) {

        // Stop needs no capability check; removing a checker that was never set is left to the
        // context.
        deviceStateContext.removeHistogramResultChecker();
    }

    @Override
    public void handlePrepareRecording(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartRecording(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopAudioRecording(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopRecording(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleOnRecordingDone(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleOnRecordingStopped(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleUpdateRequest(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleError(DeviceStateContext deviceStateContext, Object... args) {

        // args[0] must be the message String and args[1] an Integer code, or the casts throw. Any
        // state that does not override this moves to a new DeviceStateError carrying them.
        String msg = (String) args[0];
        int code = (int) args[1];

        setNextState(new DeviceStateError(msg, code));
    }

    @Override
    public void handleStartWbCustom(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopWbCustom(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartMonitorZoom(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleChangeZoomRatio(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopMonitorZoom(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStartFocus(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    @Override
    public void handleStopFocus(DeviceStateContext deviceStateContext, Object... args) {

        outputLogOfInvalidState(deviceStateContext);
    }

    /**
     * Create video preview session
     *
     * @param deviceStateContext the context of this state
     * @param executedRequest the request for execute
     * @param profile the recording profile for executing
     */
    protected void createVideoPreviewSession(final DeviceStateContext deviceStateContext,
            final CameraDeviceHandler.PreviewSessionRequest executedRequest, final RecordingProfile profile) {

        if (CamLog.DEBUG) {
            CamLog.d("createCaptureSession process [IN]");
        }

        if (CamLog.DEBUG) {
            CamLog.d("executed request:" + executedRequest);
        }

        // Device, session id, session info and preview surface are read once here, so later
        // changes to the context during this call are not seen through these locals.
        final CameraDevice cameraDevice = deviceStateContext.getCameraInfo().getCameraDevice();
        final CameraDeviceHandler.CameraSessionId cameraSessionId = deviceStateContext.getCameraInfo().getSessionId();
        DeviceStateContext.CaptureSessionInfo info = deviceStateContext.getCaptureSessionInfo();
        Surface previewSurface = deviceStateContext.getSurfaceInfo().getPreviewSurface();

        final CameraDeviceHandler.CameraDeviceHandlerInquirer inquirer = deviceStateContext.getDeviceHandler();

        // Without parameters for the current session nothing can be configured, so the method
        // returns without touching the existing or past session.
        final CameraParameters params = inquirer.getParameters(cameraSessionId);
        if (params == null) {
            CamLog.w("CameraParameter is null.");
            return;
        }

        // The session info is created on first use and then read back from the context, so the
        // context and this method share the same instance.
        if (info == null) {
            deviceStateContext.createCaptureSessionInfo();
            info = deviceStateContext.getCaptureSessionInfo();
        }

        deviceStateContext.clearCaptureRequestDumper();

        // set up surfaces
        boolean isHighSpeed = FpsUtil.INSTANCE.isHighSpeedFps(params.getCaptureFps());
        // The capture fps decides both the session type and how the preview output is built; for
        // example, a capture fps that FpsUtil classes as high speed selects SESSION_HIGH_SPEED
        // below.
        Size previewSize = new Size(params.getPreviewSize().width(),
                params.getPreviewSize().height());

        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        // High-speed sessions build the preview output from the preview surface itself, while
        // regular sessions build it from the preview size only, so a regular session does not
        // depend on the surface at this point.
        if (isHighSpeed) {
            info.createOutputConfiguration(previewSurface);
        } else {
            info.createOutputConfiguration(previewSize);
        }
        // The preview output is always first in the list and the recording output second.
        outputConfigurations.add(info.outputConfiguration);

        // The recording surface comes from the recording profile and is stored per session;
        // without it a video session cannot be configured, so a null surface aborts with a
        // RuntimeException before any session is requested.
        deviceStateContext.getSurfaceInfo().setRecordingSurface(cameraSessionId, RecordingProfile.setupRecordingSurface(profile));
        Surface recordingSurface = deviceStateContext.getSurfaceInfo().getRecordingSurface();

        if (null == recordingSurface) {
            throw new RuntimeException("RecorderController does not create.");
        }
        outputConfigurations.add(new OutputConfiguration(recordingSurface));

        // A session left in pastCaptureSession by stopPreview or closeCamera has its in-flight
        // captures aborted before the new session is requested. A CameraAccessException here is
        // rethrown or only logged depending on isIgnoreCameraError.
        if (null != info.pastCaptureSession) {
            try {
                info.pastCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                CamLog.e("CreateCaptureSessionTask() : Failed by CameraAccessException", e);
                if (inquirer.isIgnoreCameraError()) {
                    throw new RuntimeException("Failed in abortCaptures by CameraAccessException. Reason:", e.getCause());
                }
                CamLog.w("Failed in abortCaptures", e.getCause());
            }
        }

        try {
            // Session callbacks run on the context's executor, and the configured or failed result
            // arrives later through the config state callback, not as a return value of this
            // method.
            SessionConfiguration sessionConfig = new SessionConfiguration(isHighSpeed ? SessionConfiguration.SESSION_HIGH_SPEED : SessionConfiguration.SESSION_REGULAR,
                    outputConfigurations,
                    deviceStateContext.getCaptureSessionCallbackExecutor(),
                    deviceStateContext.getConfigStateCallback());
            // Session parameters are attached to the configuration before the session is
            // requested, so the first request holder built by the context is applied when the
            // session is configured.
            sessionConfig.setSessionParameters(deviceStateContext.createCaptureRequestHolder(1));
            cameraDevice.createCaptureSession(sessionConfig);

            // The past session is closed and cleared only after the new session has been
            // requested, so it stays open until then.
            if (deviceStateContext.getCaptureSessionInfo().pastCaptureSession != null) {
                deviceStateContext.getCaptureSessionInfo().pastCaptureSession.close();
                deviceStateContext.getCaptureSessionInfo().pastCaptureSession = null;
            }

            // Check that the current CaptureRequest is valid.
            deviceStateContext.validateParameter(deviceStateContext.getCaptureRequestHolder());
        } catch (CameraAccessException ce) {
            // When camera errors are not ignored, or an error has already been recorded in the
            // context's error status, the failure is only logged; in the remaining case it is
            // rethrown as a RuntimeException.
            CamLog.e("CreateCaptureSessionTask() : Failed by CameraAccessException", ce);
            if (!inquirer.isIgnoreCameraError() || deviceStateContext.getCameraErrorStatus().isErrorCaused()) {
                CamLog.w("Failed in createCaptureSession", ce.getCause());
            } else {
                throw new RuntimeException("Failed in createCaptureSession by CameraAccessException. Reason:", ce.getCause());
            }
        } catch (IllegalArgumentException ie) {
            // Note: No exception is thrown if high speed with a preview surface
            if (previewSurface == null || !isHighSpeed) {
                // An IllegalArgumentException is tolerated and logged only for a high-speed
                // session that has a non-null preview surface; every other case is rethrown
                // wrapped in a RuntimeException.
                throw new RuntimeException("Failed in createCaptureSession by IllegalArgumentException. Reason:", ie.getCause());
            }
            CamLog.w("Failed in createCaptureSession, " + ie.getMessage(), ie.getCause());
        } catch (IllegalStateException ie) {
            // Note: No exception is thrown if high speed and invalid surface
            if (previewSurface == null || previewSurface.isValid() || !isHighSpeed) {
                // An IllegalStateException is tolerated only for a high-speed session whose
                // non-null preview surface is no longer valid; for example, a valid surface or a
                // regular session makes it rethrow.
                throw new RuntimeException("Failed in createCaptureSession by IllegalStateException. Reason:", ie.getCause());
            }
            CamLog.w("Failed in createCaptureSession, " + ie.getMessage(), ie.getCause());
        }

        if (CamLog.DEBUG) {
            CamLog.d("createCaptureSession process [OUT]");
        }
    }

    /**
     * Abort captures for the camera device.
     *
     * @param deviceStateContext the context of this state
     */
    protected void abortCaptures(DeviceStateContext deviceStateContext) {

        // The session info must already exist, since it is dereferenced without a null check.
        // Access and closed-camera failures are only logged, so callers continue regardless of the
        // outcome.
        DeviceStateContext.CaptureSessionInfo info = deviceStateContext.getCaptureSessionInfo();
        if (null != info.captureSession) {
            try {
                info.captureSession.abortCaptures();
            } catch (final CameraAccessException e) {
                CamLog.e("abortCaptures() : Failed to access camera", e);
            } catch (final IllegalStateException e) {
                CamLog.e("abortCaptures() : Camera is already closed", e);
            }
        }
    }

    /**
     * Close camera.
     */
    protected void closeCamera(DeviceStateContext deviceStateContext) {

        CamLog.d("closeCamera Process [IN]");

        Context context = deviceStateContext.getApplicationContext();
        CameraInfo.CameraId cameraId = deviceStateContext.getCameraInfo().getCameraId();
        CameraDevice cameraDevice = deviceStateContext.getCameraInfo().getCameraDevice();
        CameraDeviceHandler.CameraSessionId cameraSessionId = deviceStateContext.getCameraInfo().getSessionId();
        DeviceStateContext.CaptureSessionInfo info = deviceStateContext.getCaptureSessionInfo();

        // The closing callback fires before the recorder is released and the session is torn down,
        // so listeners hear about the close before any resources go away.
        deviceStateContext.getCameraDeviceHandlerCallback().onClosing(cameraSessionId);

        deviceStateContext.releaseRecorder();

        // Three cases follow: with no device, the state callback's onClosed is invoked with null
        // so the close-complete path still runs; with a device but no session info, only the
        // device is closed; otherwise the session is torn down first.
        if (cameraDevice == null) {
            deviceStateContext.getCameraStateCallback().onClosed(null);

        } else if (null == info) {
            cameraDevice.close();
            deviceStateContext.getCameraInfo().clearCameraDevice();
        } else {
            try {
                if (null != info.captureSession) {
                    if (CamLog.DEBUG) {
                        CamLog.d("captureSession.stopPreview() in closing");
                    }
                    // Repeating requests are stopped and the session is moved to
                    // pastCaptureSession, so that it can be aborted below and closed after the
                    // device.
                    info.captureSession.stopRepeating();
                    info.pastCaptureSession = info.captureSession;
                }
            } catch (final CameraAccessException e) {
                CamLog.e("CloseCameraTask() : Failed by CameraAccessException", e);
            } catch (final IllegalStateException e) {
                CamLog.e("CloseCameraTask() : Failed by IllegalStateException", e);
            } finally {
                // The finally block clears the current session, the request dumper and the encoder
                // even when stopRepeating throws.
                info.captureSession = null;
                deviceStateContext.clearCaptureRequestDumper();
                RecordingProfile.releaseEncoder();
            }

            // Pending captures of the stopped session are aborted before the device is closed;
            // errors are only logged so that closing always proceeds.
            if (info.pastCaptureSession != null) {
                try {
                    info.pastCaptureSession.abortCaptures();
                } catch (final CameraAccessException e) {
                    CamLog.e("abortCaptures() : Failed to access camera", e);
                } catch (final IllegalStateException e) {
                    CamLog.e("abortCaptures() : Camera is already closed", e);
                }
            }

            // The device is closed before the past session is closed and cleared, and the device
            // reference in CameraInfo is cleared last.
            cameraDevice.close();
            if (info.pastCaptureSession != null) {
                info.pastCaptureSession.close();
                info.pastCaptureSession = null;
            }
            deviceStateContext.getCameraInfo().clearCameraDevice();
        }

        // Reset each camera status and the global camera status to their defaults.
        new EachCameraStatusPublisher(context, cameraId).putDefaultAll().publish();
        new GlobalCameraStatusPublisher(context).putDefaultAll().publish();
        // Unbind from the camera extension service.
        CameraExtensionServiceUtil.getInstance().unBindService();

        CamLog.d("closeCamera Process [OUT]");
    }

    /**
     * Stop Preview
     *
     * @param deviceStateContext the context of this state
     * @param syncObject the lock for synchronized the stopping preview task and finalizing task.
     */
    protected void stopPreview(DeviceStateContext deviceStateContext, Object syncObject) {

        CamLog.d("stopPreview Process [IN]");
        CameraDeviceHandler.CameraSessionId cameraSessionId = deviceStateContext.getCameraInfo().getSessionId();
        DeviceStateContext.CaptureSessionInfo info = deviceStateContext.getCaptureSessionInfo();

        if (info != null) {
            try {
                if (null != info.captureSession) {
                    if (CamLog.DEBUG) {
                        CamLog.d("mCaptureSession.stopRepeating() in stopPreview");
                    }
                    // The stopped session is kept in pastCaptureSession, so the next
                    // createVideoPreviewSession aborts and closes it.
                    info.captureSession.stopRepeating();
                    info.pastCaptureSession = info.captureSession;
                }
            } catch (final CameraAccessException|IllegalStateException e) {
                CamLog.e("StopPreviewTask: Close session failed: ", e);
            } finally {
                // Clearing the output configuration, preview surface and result holder in finally
                // means the next session must rebuild its preview output and receive a new preview
                // surface, even if stopRepeating failed.
                info.captureSession = null;
                info.outputConfiguration = null;
                deviceStateContext.clearCaptureRequestDumper();
                deviceStateContext.getSurfaceInfo().setPreviewSurface(cameraSessionId, null);
                deviceStateContext.clearCaptureResultHolder();
            }
        }

        CamLog.d("stopPreview Process [OUT]");
    }

    /**
     * Get an 1x1 Rect on the active array coordinate system.
     * @param cameraId the id of the connected camera
     * @param touchX the touch x position on the up right coordinate system
     * @param touchY the touch y position on the up right coordinate system
     * @return an 1x1 Rect on the active array coordinate system.
     */
    protected Rect get1x1RectOnActiveArrayCoordinate(CameraInfo.CameraId cameraId, final int touchX, final int touchY) {

        // Rect.contains treats right and bottom as exclusive. For example, with an active array of
        // (0,0,4000,3000), a touch at (100,200) gives (100,200,101,201), a touch at (3999,100)
        // fails the first test and gives (3998,99,3999,100), and a touch outside the array falls
        // back to a 1x1 rect at the array centre, (2000,1500,2001,1501).
        final Rect sensorBound = PlatformCapability.getActiveArraySize(cameraId);

        final Rect ret;

        final Rect touchArea = new Rect(touchX, touchY, touchX + 1, touchY + 1);

        if (sensorBound.contains(touchX + 1, touchY + 1)) {
            ret = touchArea;
        } else if (sensorBound.contains(touchX, touchY)) {
            ret = new Rect(touchX - 1, touchY - 1, touchX, touchY);
        } else {
            int defaultTapX = sensorBound.centerX();
            int defaultTapY = sensorBound.centerY();
            ret = new Rect(defaultTapX, defaultTapY, defaultTapX + 1, defaultTapY + 1);
        }

        return ret;
    }

    protected void sendNotifyCaptureRequestHolderUpdated(DeviceStateContext deviceStateContext,
            CaptureRequestHolder holder, CaptureRequest.Key key, Object value) {

        // The holder is updated before the callback, so a listener reading the holder already sees
        // the new value.
        holder.set(key, value);
        // Notify the callback of the updated value.
        deviceStateContext.getCameraDeviceHandlerCallback().onUpdatedCaptureRequestHolder(key, value);
    }

    protected void sendNotifyCaptureRequestHolderUpdated(DeviceStateContext deviceStateContext,
            CaptureRequestHolder holder, Map<CaptureRequest.Key, Object> values) {

        // Each entry is set and notified one at a time in the map's iteration order, so a listener
        // gets one callback per key.
        for (CaptureRequest.Key key : values.keySet()) {
            sendNotifyCaptureRequestHolderUpdated(deviceStateContext, holder, key, values.get(key));
        }
    }

    protected void sendNotifyOtherError(DeviceStateContext deviceStateContext, CameraDeviceHandler.CameraSessionId sessionId,
            CameraDeviceHandler.ErrorCode errCode) {
        // The other-error flag is set before the callback, so code that the callback reaches
        // through isErrorCaused already sees it.
        deviceStateContext.getCameraErrorStatus().setOtherError();
        deviceStateContext.getCameraDeviceHandlerCallback().onCameraOtherErrorDetected(sessionId, errCode);
    }
}
