/*
 * Stand-in for the AIDL interface of the camera extension service, which another app
 * (com.velnenor.cameracommon, service com.velnenor.cameracommon.CameraExtensionService) exports.
 * It has the shape of an AIDL-generated interface: the interface, a Stub that a service returns
 * from onBind, and asInterface that wraps a remote binder in a proxy. When that app is not
 * installed, bindService fails and the app does without the service.
 */
package com.velnenor.cameracommon;

import android.content.ContentValues;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Camera extension service: receives the camera status of the app.
 */
public interface ICameraExtensionService extends IInterface {

    /**
     * Updates the camera status that the service publishes.
     *
     * @param values the status values
     */
    void updateCameraStatus(ContentValues values) throws RemoteException;

    /**
     * The service side of the interface.
     */
    abstract class Stub extends Binder implements ICameraExtensionService {
        private static final String DESCRIPTOR = "com.velnenor.cameracommon.ICameraExtensionService";
        static final int TRANSACTION_UPDATE_CAMERA_STATUS = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts a binder to the interface, wrapping a remote binder in a proxy.
         *
         * @param obj the binder of the service, may be null
         * @return the interface, or null for a null binder
         */
        public static ICameraExtensionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICameraExtensionService) {
                return (ICameraExtensionService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_UPDATE_CAMERA_STATUS) {
                data.enforceInterface(DESCRIPTOR);
                ContentValues values = data.readInt() != 0
                        ? ContentValues.CREATOR.createFromParcel(data) : null;
                updateCameraStatus(values);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICameraExtensionService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void updateCameraStatus(ContentValues values) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (values != null) {
                        data.writeInt(1);
                        values.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_UPDATE_CAMERA_STATUS, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
