/*
 * Keeps a binding to a camera extension service in another package and forwards camera status
 * values to it. Binding, unbinding and each status update are queued as tasks on a background
 * executor built in the constructor, and these tasks share the latch, connection, service and
 * unbind flag. startService creates a one-shot latch and binds. getService, called from an update
 * task, waits up to the timeout on that latch until the connection callback stores the service
 * proxy and releases it. An update that finds no latch and no service is dropped, so bindService
 * should be queued before updateCameraStatus.
 */
package com.velnenor.cinemapro.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.cameracommon.ICameraExtensionService;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for camera extension service.
  */
public class CameraExtensionServiceUtil {
    /**
     * Upper bound on how long getService blocks waiting for a connection callback before it
     * returns whatever service is stored, possibly null.
     */
    private static final int CAMERA_EXTENSION_SERVICE_WAIT_TIMEOUT_MILLIS = 3000;
    private static final String CAMERA_EXTENSION_SERVICE_CLASS =
            "com.velnenor.cameracommon.CameraExtensionService";
    private static final String CAMERA_COMMON_PACKAGE = "com.velnenor.cameracommon";

    private static final CameraExtensionServiceUtil sInstance = new CameraExtensionServiceUtil();

    private ExecutorService mBackWorker = null;
    private CountDownLatch  mConnectedSignal;
    private ServiceConnectionCallback mServiceConnection;
    private ICameraExtensionService mService;
    private boolean mShouldUnbind;

    private CameraExtensionServiceUtil() {
        mBackWorker = ThreadUtil.buildExecutor(CinemaProApplication.getContext(),
                "CameraExtensionService-Thread");
    }

    /**
     * Get the instance of CameraExtensionServiceUtil.
     * @return The instance of CameraExtensionServiceUtil.
     */
    public static CameraExtensionServiceUtil getInstance() {
        return sInstance;
    }

    private void startService() {
        // The latch is created before binding so the callback always has something to count down.
        // With a count of 1, either a connect or a disconnect releases the waiter.
        mConnectedSignal = new CountDownLatch(1);
        mServiceConnection = new ServiceConnectionCallback();

        Intent intent = new Intent();
        intent.setClassName(CAMERA_COMMON_PACKAGE, CAMERA_EXTENSION_SERVICE_CLASS);
        Context context = CinemaProApplication.getContext();
        // Records whether the bind succeeded, because stopService only unbinds when this flag is
        // true.
        mShouldUnbind = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (mShouldUnbind) {
            if (CamLog.DEBUG) {
                CamLog.d("bind Camera extension service succeed");
            }
        } else {
            // On a failed bind the connection is released at once. The flag stays false, so a
            // later stopService does nothing.
            context.unbindService(mServiceConnection);
        }
    }

    private void stopService() {
        if (mShouldUnbind) {
            mShouldUnbind = false;
            Context context = CinemaProApplication.getContext();
            if (CamLog.DEBUG) {
                CamLog.d("unbindService Camera extension service");
            }
            context.unbindService(mServiceConnection);
            // Clearing the connection, service and latch makes later getService calls return null
            // without waiting until startService runs again.
            mServiceConnection = null;
            mService = null;
            mConnectedSignal = null;
        }
    }

    private ICameraExtensionService getService() {
        if (mService == null) {
            // Waits only while a bind is pending; a null latch means no bind was started or an
            // earlier wait already finished.
            if ((mConnectedSignal != null) && mConnectedSignal.getCount() > 0) {
                try {
                    mConnectedSignal.await(CAMERA_EXTENSION_SERVICE_WAIT_TIMEOUT_MILLIS,
                                TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    CamLog.e("getCameraExtensionService fail " + e);
                } finally {
                    // The latch is dropped after the first wait, even on timeout, so later calls
                    // never block. A service that connects late is still returned, because the
                    // callback sets it.
                    mConnectedSignal = null;
                }
            }
        }
        return mService;
    }

    public void updateCameraStatus(ContentValues cv) {
        // The values object is sent later on the worker thread, so changes the caller makes before
        // the task runs are seen by it.
        mBackWorker.execute(new UpdateCameraStatusTask(cv));
    }

    private class UpdateCameraStatusTask implements Runnable {
        private ContentValues mContentValues;

        public UpdateCameraStatusTask(ContentValues cv) {
            mContentValues = cv;
        }

        @Override
        public void run() {
            ICameraExtensionService cameraExtensionService = getService();

            // With no service (timeout, not bound or disconnected) the update is dropped silently.
            if (cameraExtensionService != null) {
                try {
                    cameraExtensionService.updateCameraStatus(mContentValues);
                } catch (Exception e) {
                    // Errors from the remote call are logged with the values and not rethrown, so
                    // the executor keeps running queued tasks.
                    CamLog.e("Camera extension service updateCameraStatus failed ContentValues = "
                            + mContentValues);
                }
            }
        }
    }

    public void bindService() {
        mBackWorker.execute(new Runnable() {
            @Override
            public void run() {
                startService();
            }
        });
    }

    public void unBindService() {
        mBackWorker.execute(new Runnable() {
            @Override
            public void run() {
                stopService();
            }
        });
    }

    private class ServiceConnectionCallback implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ICameraExtensionService.Stub.asInterface(service);
            if ((mConnectedSignal != null) && mConnectedSignal.getCount() > 0) {
                mConnectedSignal.countDown();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also releases the latch, so a waiting getService returns null at once
            // instead of waiting out the timeout.
            mService = null;
            if ((mConnectedSignal != null) && mConnectedSignal.getCount() > 0) {
                mConnectedSignal.countDown();
            }
        }
    }
}
