/*
 * Stand-in for the phone's camera service as it reports camera availability, under Robolectric.
 * The camera service tells a newly registered CameraManager.AvailabilityCallback at once which
 * cameras are available; Robolectric's ShadowCameraManager only keeps the callback and reports
 * nothing until a camera is added or removed. Here each camera of the stand-in is reported
 * available on the callback's handler (or the registering thread's looper) right after the
 * registration, as on the phone. A camera device opens, as the camera service opens it, some time
 * after the app asks (OPEN_MILLIS on the phone's clock), not at once: the device's callbacks come
 * no sooner than that.
 */
package com.velnenor.cinemapro.standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

@Implements(CameraManager.class)
public class ShadowCameraManagerStandIn extends ShadowCameraManager {

    /** The time the camera service takes to open a camera device. */
    private static final long OPEN_MILLIS = 100;

    @RealObject
    private CameraManager mCameraManager;

    @Override
    @Implementation(minSdk = 35, maxSdk = 35)
    protected CameraDevice openCameraDeviceUserAsync(String cameraId,
            CameraDevice.StateCallback callback, final Executor executor, int uid,
            int oomScoreOffset, int rotationOverride) {
        final long openedAt = SystemClock.uptimeMillis() + OPEN_MILLIS;
        // The phone's clock moves on the main looper.
        final Handler clock = new Handler(Looper.getMainLooper());
        return super.openCameraDeviceUserAsync(cameraId, callback, new Executor() {
            @Override
            public void execute(final Runnable command) {
                if (SystemClock.uptimeMillis() >= openedAt) {
                    executor.execute(command);
                    return;
                }
                clock.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        executor.execute(command);
                    }
                }, openedAt);
            }
        }, uid, oomScoreOffset, rotationOverride);
    }

    @Override
    @Implementation
    protected void registerAvailabilityCallback(final CameraManager.AvailabilityCallback callback,
            Handler handler) {
        super.registerAvailabilityCallback(callback, handler);
        final Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        reportAvailable(callback, new Executor() {
            @Override
            public void execute(Runnable command) {
                target.post(command);
            }
        });
    }

    @Override
    @Implementation
    protected void registerAvailabilityCallback(Executor executor,
            CameraManager.AvailabilityCallback callback) {
        super.registerAvailabilityCallback(executor, callback);
        reportAvailable(callback, executor);
    }

    private void reportAvailable(final CameraManager.AvailabilityCallback callback,
            Executor executor) {
        final String[] cameraIds;
        try {
            cameraIds = mCameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return;
        }
        for (final String cameraId : cameraIds) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onCameraAvailable(cameraId);
                }
            });
        }
    }
}
