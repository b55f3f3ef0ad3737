/*
 * Makes sure only one player service connection exists at a time, using a one-slot queue that
 * holds a single permission token. create waits up to 30 000 ms for that token, then starts and
 * binds the service. It then waits up to 30 000 ms more for the binder that onServiceConnected
 * drops into a second one-slot queue. Finally it calls init and setPlayerId on the binder and
 * records it as the current service. Any failure after the token is taken unbinds and hands the
 * token back. A successful create keeps the token until release is called for that same service.
 */
package com.sonyericsson.mediaproxy.player.serviceplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.mediaproxy.playerservice.IPlayerService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class ServicePlayerServiceCreator {

    private static final int TIMEOUT = 30000;

    private static final String PLAYER_PERMISSION = "PLAYER_PERMISSION";

    private static final boolean DOLOGGING = false;

    /**
     * Carries the binder from the connection callback to the thread blocked in create; the
     * constructor's true asks for fair ordering of waiting threads.
     */
    private static BlockingQueue<IPlayerService> mPlayerServiceQueue = new ArrayBlockingQueue<IPlayerService>(1, true);

    /**
     * Holds at most one token; taking it grants the right to create a service, and
     * returnPermission puts it back.
     */
    private static BlockingQueue<String> mPermissionQueue = new ArrayBlockingQueue<String>(1, true);

    private static ServicePlayerServiceListener mListener;

    /**
     * True only after the last bindService call succeeded, so unbindService skips the unbind when
     * nothing is bound and repeated calls do nothing.
     */
    private static boolean mBinded;

    /**
     * The service handed out by the latest successful create; release uses it to ignore stale
     * handles.
     */
    private static IPlayerService mCurrentService;

    static {

        // init a permission "byton"
        mPermissionQueue.add(PLAYER_PERMISSION);
    }

    // holds one instance of the ServiceConnection.
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IPlayerService playerService = IPlayerService.Stub.asInterface(service);
            // The capacity is one, so a binder still queued from an earlier connection is dropped
            // and only the latest one is kept.
            mPlayerServiceQueue.clear();
            mPlayerServiceQueue.offer(playerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mListener != null) {
                // The listener is told with a null argument, since this callback has no player to
                // name.
                mListener.onPlayerDisconnected(null);
            }
        }
    };

    private static boolean startService(Context context, Intent intent) {
        ComponentName component = context.getApplicationContext().startService(intent);
        // startService gives a null component when no matching service could be started.
        if (component != null) {
            return true;
        } else {
            Log.e("MediaProxyPlayer", "Failed to start ServicePlayer service!");
            return false;
        }
    }

    private static synchronized void bindService(Context context, Intent intent) {
        mBinded = context.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private static synchronized void unbindService(Context context) {
        if (mBinded) {
            context.getApplicationContext().unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    /**
     * Returns true only when the token was taken within the timeout; on interrupt the flag is set
     * again and no token is held.
     */
    private static boolean waitForPermission(int timeout) {
        boolean ret = false;
        String msg = null;
        try {
            msg = mPermissionQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return ret;
        }

        if (msg != null) {
            ret = true;
        }
        return ret;
    }

    // back a permission "byton"
    private static void returnPermission() {
        // A token is already back, and add on the full one-slot queue would throw
        // IllegalStateException, so a second return does nothing.
        if (mPermissionQueue.size() > 0) {
            return;
        }
        mPermissionQueue.add(PLAYER_PERMISSION);
    }

    static IPlayerService create(
            Context context, String playerId, ServicePlayerServiceListener listener, Intent intent) {
        boolean error = false;
        IPlayerService service = null;

        // In the worst case create blocks about 60 seconds: 30 000 ms here plus 30 000 ms waiting
        // for the binder.
        if (!waitForPermission(TIMEOUT)) {
            Log.e("MediaProxyPlayer", "create Service player timeout");
            return service;
        }

        if (!startService(context, intent)) {
            // Nothing was bound yet, so only the token needs returning.
            returnPermission();
            return service;
        }

        // Drop any binder left from an earlier connection, then setup service connection
        mPlayerServiceQueue.clear();
        bindService(context, intent);

        try {
            // Returns null if onServiceConnected has not delivered a binder within the timeout.
            service = mPlayerServiceQueue.poll(TIMEOUT, TimeUnit.MILLISECONDS);

            if (service != null) {
                service.init();
                service.setPlayerId(playerId);
                error = false;
            } else {
                error = true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = true;
        } catch (RemoteException ex) {
            error = true;
        } catch (RuntimeException ex) {
            error = true;
        }

        if (error) {
            // Undo the bind and the token so a later create can proceed instead of waiting out its
            // timeout.
            unbindService(context);
            returnPermission();
            return null;
        }

        mListener = listener;
        synchronized (ServicePlayerServiceCreator.class) {
            mCurrentService = service;
        }
        return service;
    }

    static void release(Context context, IPlayerService service) {
        synchronized (ServicePlayerServiceCreator.class) {
            // A handle from an earlier session must not free the token now owned by a newer one; a
            // null argument releases whatever is current.
            if (service != null && service != mCurrentService) {
                return;
            }
            mCurrentService = null;
            unbindService(context);
            returnPermission();
        }
    }
}
