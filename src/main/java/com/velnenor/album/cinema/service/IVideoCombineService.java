package com.velnenor.album.cinema.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of VideoCombineService. The service runs in the app's own process, so its
 * binder is the Stub itself and callers cast the IBinder they are given.
 */
public interface IVideoCombineService extends IInterface {

    /**
     * Registers a listener; the current progress is reported to it at once.
     */
    void addListener(VideoCombineChangeListener listener) throws RemoteException;

    void removeListener(VideoCombineChangeListener listener) throws RemoteException;

    /**
     * Cancels the running combine.
     */
    void cancel() throws RemoteException;

    /**
     * @return true while a combine is queued or running
     */
    boolean isCombining() throws RemoteException;

    /**
     * Local implementation; it is its own binder.
     */
    abstract class Stub extends Binder implements IVideoCombineService {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
