// Stand-in for the binder interface of another app's media player service
// (com.sonyericsson.mediaproxy.playerservice), which ServicePlayer binds to. That app is not part
// of this program; this interface only lets ServicePlayer compile. Stub.asInterface wraps nothing:
// no such service is installed, so ServicePlayerServiceCreator never receives a binder.
package com.sonyericsson.mediaproxy.playerservice;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPlayerService extends IInterface {

    void init() throws RemoteException;

    void setPlayerId(String playerId) throws RemoteException;

    void open(Uri uri, int mode, int position, boolean autoPlay, Bundle bundle)
            throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void release() throws RemoteException;

    int getDuration() throws RemoteException;

    int getPlaybackPosition() throws RemoteException;

    void setPlaybackPosition(int position) throws RemoteException;

    abstract class Stub extends Binder implements IPlayerService {

        /**
         * Returns the service when the binder is an in-process one, otherwise null: there is no
         * proxy for a remote one here.
         */
        public static IPlayerService asInterface(IBinder obj) {
            if (obj instanceof IPlayerService) {
                return (IPlayerService) obj;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
