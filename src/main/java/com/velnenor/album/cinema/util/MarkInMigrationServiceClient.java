/*
 * Drives the client side of the migration. startMigration binds to the service in the fixed
 * package, and onServiceConnected sends the start message with a reply Messenger and also starts
 * the service. The completion reply, a null binding and a disconnect all lead to unbindInternal.
 * mIsServiceBound keeps bind and unbind paired, and the Context is held weakly, so once it is
 * collected every step does nothing.
 */
package com.velnenor.album.cinema.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Client that binds to {@link MarkInMigrationService}, requests the migration of
 * favorite marks and unbinds once the service reports completion.
 */
public class MarkInMigrationServiceClient implements ServiceConnection, Handler.Callback {

    public static final String ACTION_MIGRATE_MARK_IN =
            "com.velnenor.album.cinema.intent.action.MIGRATION_SERVICE";

    /**
     * Setting the package makes the intent match only a service in that package that declares the
     * migration action.
     */
    private static final Intent SERVICE_INTENT = new Intent(ACTION_MIGRATE_MARK_IN)
            .setPackage("com.velnenor.cinemapro");

    static final int MSG_START_MIGRATION = 1300;

    static final int MSG_COMPLETE_MIGRATION = 1301;

    private final WeakReference<Context> mContext;

    private final Handler mReplyMessageHandler;

    /**
     * Taken from bindService's return value, so a failed bind leaves it false; cleared only after
     * unbindService returns without throwing.
     */
    private boolean mIsServiceBound;

    public MarkInMigrationServiceClient(Context context) {
        mContext = new WeakReference<>(context);
        mReplyMessageHandler = new Handler(Looper.getMainLooper(), this);
    }

    public void startMigration() {
        bindInternal();
    }

    public void stopMigration() {
        unbindInternal();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        try {
            Message message = Message.obtain();
            message.what = MSG_START_MIGRATION;
            // The reply Messenger wraps a main-looper handler whose callback is this object, so
            // the completion message arrives in handleMessage on the main thread.
            message.replyTo = new Messenger(mReplyMessageHandler);
            new Messenger(iBinder).send(message);
            // Started after the message is sent so that the service's stopSelf has a started state
            // to end. Any failure here, such as a dead binder, is swallowed, and the binding then
            // stays until a disconnect or stopMigration.
            context.startService(SERVICE_INTENT);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Released and cleared so that a later startMigration can bind again.
        unbindInternal();
    }

    @Override
    public void onNullBinding(ComponentName componentName) {
        // Called when the service's onBind returned null, as it does once a migration attempt is
        // over; unbinding releases the unused connection.
        unbindInternal();
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (message.what) {
            case MSG_COMPLETE_MIGRATION:
                unbindInternal();
                return true;
            default:
                // Returning false lets the Handler pass other messages on to its own
                // handleMessage.
                return false;
        }
    }

    private void bindInternal() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        if (mIsServiceBound) {
            return;
        }
        mIsServiceBound = context.bindService(SERVICE_INTENT, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindInternal() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        if (!mIsServiceBound) {
            return;
        }
        try {
            context.unbindService(this);
            mIsServiceBound = false;
        } catch (Exception ignored) {
        }
    }
}
