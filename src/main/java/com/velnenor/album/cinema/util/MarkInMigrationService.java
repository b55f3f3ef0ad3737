/*
 * Runs a one-time favorite-mark migration inside a bound service on its own HandlerThread. A
 * client binds with the migration action and sends a start message through the Messenger. The
 * handler thread checks the sender's uid, runs MigrateFavoriteInfo once, calls stopSelf and
 * replies with a completion message. Two flags are shared across threads: one records that the
 * attempt happened, so later binds are refused, and one records success, which onDestroy uses to
 * disable the component.
 */
package com.velnenor.album.cinema.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.velnenor.cinemapro.common.util.Constants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Moves favorite marks of Cinema Pro files from the MediaStore into the project database.
 * The migration runs at most once per service instance, and the service disables itself
 * once the migration has completed successfully.
 */
public class MarkInMigrationService extends Service {

    private MigrateFavoriteInfo mMigrateFavoriteInfo;

    private Messenger mMessenger;

    private HandlerThread mHandlerThread;

    /**
     * Set only when the single migration attempt returned true; onDestroy reads it to decide
     * whether to disable the component.
     */
    private final AtomicBoolean mIsCompleteMigration = new AtomicBoolean();

    /**
     * Set after the first attempt whether it succeeded or not, so this instance does not retry a
     * failed migration and later binds get no binder.
     */
    private final AtomicBoolean mIsMigrationDone = new AtomicBoolean();

    @Override
    public void onCreate() {
        super.onCreate();

        // The migration queries MediaStore and writes a database, so it runs on this dedicated
        // thread and not the main thread; client messages queue on its looper.
        mHandlerThread = new HandlerThread(getClass().getSimpleName());
        mHandlerThread.start();

        mMessenger = new Messenger(new RequestHandler(mHandlerThread.getLooper()));
        mMigrateFavoriteInfo = new MigrateFavoriteInfo(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null for a wrong action, or once the attempt is over, makes the client receive
        // onNullBinding, which unbinds it.
        if (MarkInMigrationServiceClient.ACTION_MIGRATE_MARK_IN.equals(intent.getAction())
                && !mIsMigrationDone.get()) {
            return mMessenger.getBinder();
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The component is disabled only after success, so a failed run leaves the service
        // reachable for a later process.
        if (mIsCompleteMigration.get()) {
            disableService();
        }

        // quit stops the looper, and the interrupt flag lets the handler and the migration loop,
        // which both check isInterrupted, stop early.
        mHandlerThread.quit();
        mHandlerThread.interrupt();
        mHandlerThread = null;
        mMessenger = null;

        super.onDestroy();
    }

    private void doMigrationIfNeeded() {
        if (!mIsMigrationDone.get()) {
            boolean isCompleted = mMigrateFavoriteInfo.registerNewFavoriteInfoTable();
            mIsCompleteMigration.set(isCompleted);
            mIsMigrationDone.set(true);
        }
    }

    private void disableService() {
        ComponentName componentName = new ComponentName(this, MarkInMigrationService.class);
        // DONT_KILL_APP keeps the hosting process alive while the component state changes.
        getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Accepts the service's own uid directly. Any other uid passes only if it maps to the fixed
     * package name below and a SHA-256 hash of that package's signing certificate is in the
     * configured fingerprint set.
     */
    private boolean isValidCallingUid(int callingUid) {
        if (callingUid == getApplicationInfo().uid) {
            return true;
        }

        String callingAppPackageName = getPackageManager().getNameForUid(callingUid);
        if ("com.velnenor.cinemapro".equals(callingAppPackageName)) {
            return PackageUtils.validateSignatures(getApplicationContext(),
                    "com.velnenor.cinemapro",
                    Constants.SOMC_CERT_FINGERPRINTS);
        }

        return false;
    }

    private class RequestHandler extends Handler {

        RequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * This override runs on the thread that puts the message into the queue, which for a
         * remote Messenger call is the binder thread, so Binder.getCallingUid reports the remote
         * process there but would not on the handler thread. Any arg1 the sender set is
         * overwritten.
         */
        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            // Record the sender's uid so it can be validated on the handler thread.
            message.arg1 = Binder.getCallingUid();
            return super.sendMessageAtTime(message, uptimeMillis);
        }

        @Override
        public void handleMessage(Message message) {
            final int callingUid = message.arg1;
            if (!isValidCallingUid(callingUid)) {
                return;
            }

            // onDestroy sets this flag through interrupt; a message dequeued after that is dropped
            // without migrating or replying.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            switch (message.what) {
                case MarkInMigrationServiceClient.MSG_START_MIGRATION:
                    doMigrationIfNeeded();
                    // Ends the started state that the client requested with startService; the
                    // service is destroyed once the client also unbinds.
                    stopSelf();
                    try {
                        Message completeMigrationMessage = Message.obtain();
                        completeMigrationMessage.what = MarkInMigrationServiceClient.MSG_COMPLETE_MIGRATION;
                        // The reply goes to the client's Messenger, and the client answers it by
                        // unbinding; a RemoteException means the client process is gone, and it is
                        // ignored.
                        message.replyTo.send(completeMigrationMessage);
                    } catch (RemoteException ignored) {
                    }
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }
}
