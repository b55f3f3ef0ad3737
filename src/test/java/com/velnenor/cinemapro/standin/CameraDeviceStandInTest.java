package com.velnenor.cinemapro.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.velnenor.camera.device.SomcCaptureRequestKeys;
import com.velnenor.camera.device.SomcCaptureResultKeys;
import com.velnenor.cinemapro.device.CaptureResultHolder;
import com.velnenor.cinemapro.device.ZoomRatioChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceStandInTest {

    @Test
    public void repeatingBurstRequestComesBackAsCaptureResults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraStandIn.addBackCamera();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executor executor = mainHandler::post;

        AtomicReference<CameraDevice> device = new AtomicReference<>();
        manager.openCamera(CameraStandIn.BACK_CAMERA_ID, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                device.set(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, mainHandler);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(device.get());

        // A session with a deferred preview output, as the app configures it.
        OutputConfiguration deferred = new OutputConfiguration(new Size(1920, 1080),
                SurfaceHolder.class);
        AtomicReference<CameraCaptureSession> session = new AtomicReference<>();
        device.get().createCaptureSession(new SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR, Collections.singletonList(deferred),
                executor, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession configured) {
                        session.set(configured);
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession failed) {
                    }
                }));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(session.get());

        Surface preview = new Surface(new SurfaceTexture(0));
        deferred.addSurface(preview);
        session.get().finalizeOutputConfigurations(Collections.singletonList(deferred));

        CaptureRequest.Builder builder =
                device.get().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(preview);
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 2.0f);
        builder.set(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_CINEMA_PROFILE, 3);
        builder.set(SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_HISTOGRAM_MODE, 1);
        CaptureRequest request = builder.build();

        List<Long> started = new ArrayList<>();
        List<TotalCaptureResult> completed = new ArrayList<>();
        session.get().setRepeatingBurstRequests(Arrays.asList(request, request), executor,
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureStarted(CameraCaptureSession s, CaptureRequest r,
                            long timestamp, long frameNumber) {
                        started.add(timestamp);
                    }

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
                            TotalCaptureResult result) {
                        completed.add(result);
                    }
                });
        // The callbacks come on the session's executor, not inside the request call.
        assertTrue(completed.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, started.size());
        assertEquals(2, completed.size());
        TotalCaptureResult result = completed.get(1);
        assertEquals(request, result.getRequest());
        assertEquals(started.get(1), result.get(CaptureResult.SENSOR_TIMESTAMP));
        assertEquals(2.0f, result.get(CaptureResult.CONTROL_ZOOM_RATIO), 0.0f);
        assertEquals(Integer.valueOf(3), result.get(new CaptureResult.Key<>(
                SomcCaptureRequestKeys.SONYMOBILE_CONTROL_CINEMA_PROFILE.getName(),
                Integer.class)));
        assertNotNull(result.get(CaptureResult.CONTROL_AF_STATE));
        assertNotNull(result.get(SomcCaptureResultKeys.SONYMOBILE_STATISTICS_HISTOGRAM));
        assertArrayEquals(new float[] {0f, 0f, 0f, 1f},
                result.get(CaptureResult.LENS_POSE_ROTATION), 0f);

        // The app's zoom checker reads the ratio the device reported.
        CaptureResultHolder holder = new CaptureResultHolder();
        holder.add(result);
        AtomicReference<Float> reportedZoom = new AtomicReference<>();
        new ZoomRatioChecker(mainHandler, reportedZoom::set).check(holder);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0f, reportedZoom.get(), 0.0f);

        // The repeating burst goes on frame by frame.
        ((ShadowCaptureSessionStandIn) Shadow.extract(session.get())).deliverRepeatingFrames(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, completed.size());

        session.get().close();
        device.get().close();
        preview.release();
    }
}
