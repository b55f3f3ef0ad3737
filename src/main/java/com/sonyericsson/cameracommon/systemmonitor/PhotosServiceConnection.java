package com.sonyericsson.cameracommon.systemmonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Keeps the Photos app's camera service bound while the camera is in front, so that the Photos
 * app is already running when the user opens what was just taken. Nothing is called on the
 * service; the binding alone is the point. Without the Photos app the bind fails quietly.
 */
public class PhotosServiceConnection implements ServiceConnection {

    /** The Photos app. */
    private static final String PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";
    /** The action its service answers for camera apps. */
    private static final String ACTION_BIND_CAMERA_SERVICE =
            "com.google.android.apps.photos.BIND_CAMERA_SERVICE";

    private final Context mContext;
    private boolean mIsBound = false;

    public PhotosServiceConnection(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void bindService() {
        if (mIsBound) {
            return;
        }
        Intent intent = new Intent(ACTION_BIND_CAMERA_SERVICE).setPackage(PHOTOS_PACKAGE_NAME);
        try {
            mIsBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!mIsBound) {
                // A failed bind still has to be released.
                mContext.unbindService(this);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            CamLog.w("Cannot bind the Photos service.", e);
            mIsBound = false;
        }
    }

    public synchronized void unbindService() {
        if (mIsBound) {
            mContext.unbindService(this);
            mIsBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (CamLog.DEBUG) {
            CamLog.d("Photos service connected: " + name);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (CamLog.DEBUG) {
            CamLog.d("Photos service disconnected: " + name);
        }
    }
}
