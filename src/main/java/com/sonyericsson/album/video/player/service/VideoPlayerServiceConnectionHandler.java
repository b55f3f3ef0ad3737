package com.sonyericsson.album.video.player.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds an activity to {@link VideoPlayerService}, once it asked to connect and has the
 * permissions the player needs, and tells its listeners of the service.
 */
public class VideoPlayerServiceConnectionHandler {

    /**
     * Told of the service on the main thread.
     */
    public interface Listener {
        void onServiceConnected(IVideoPlayerService service);

        void onServiceDisconnected(ComponentName name);
    }

    private final Activity mActivity;

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    private IVideoPlayerService mService;

    private boolean mIsConnectRequested;

    private boolean mHasPermission = true;

    private boolean mIsBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IVideoPlayerService.Stub.asInterface(binder);
            if (mService == null) {
                return;
            }
            for (Listener listener : mListeners) {
                listener.onServiceConnected(mService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            for (Listener listener : mListeners) {
                listener.onServiceDisconnected(name);
            }
        }
    };

    public VideoPlayerServiceConnectionHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * Binds the service now, or as soon as the permissions are granted.
     */
    public void connect() {
        mIsConnectRequested = true;
        bindIfPossible();
    }

    public void disconnect() {
        mIsConnectRequested = false;
        if (mIsBound) {
            mActivity.unbindService(mServiceConnection);
            mIsBound = false;
        }
        mService = null;
    }

    /**
     * @param hasPermission false holds the binding back until true is set.
     */
    public void setPermissionStatus(boolean hasPermission) {
        mHasPermission = hasPermission;
        bindIfPossible();
    }

    private void bindIfPossible() {
        if (mIsConnectRequested && mHasPermission && !mIsBound) {
            mIsBound = mActivity.bindService(new Intent(mActivity, VideoPlayerService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return the service, or null while not connected.
     */
    public IVideoPlayerService getService() {
        return mService;
    }
}
