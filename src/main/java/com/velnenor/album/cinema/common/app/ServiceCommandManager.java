/*
 * Runs service start commands one at a time on a single background thread and stops the service
 * for each command only after the caller signals that the command is finished. newCommand queues a
 * command at once and returns it; the caller can then attach a listener and must call done().
 * Until done() is called, the worker thread stays blocked on that command and every later command
 * waits behind it. Once released, the command notifies its listener and then calls stopSelf with
 * its own start id.
 */
package com.velnenor.album.cinema.common.app;

import android.app.Service;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@code ServiceCommandManager} delegates the executions of service commands to
 * a queue.
 */
public class ServiceCommandManager {

    private final Service mService;
    private final ExecutorService mSignalQueue;

    /**
     * Commands will be stored in a queue and executed in order.
     */
    public ServiceCommandManager(Service service) {
        mService = service;
        // A single thread means each command's wait holds back the next one, so commands finish in
        // the order they were submitted.
        mSignalQueue = Executors.newSingleThreadExecutor();
    }

    /**
     * Create a new command instance that can be put in a signal queue.
     */
    public Command newCommand(Intent i, int flags, int startId) {
        CommandImpl command = new CommandImpl(mService, i, flags, startId);
        mSignalQueue.submit(command);
        return command;
    }

    /**
     * shutdownNow interrupts the command that is currently waiting, and that command still stops
     * the service in its finally block; commands still in the queue are handed back by shutdownNow
     * without being run.
     */
    public void destroy() {
        mSignalQueue.shutdownNow();
    }

    /**
     * Command interface
     */
    public interface Command {
        void setCommandListener(CommandListener listener);
        void done();
    }

    /**
     * Callback of the command.
     */
    public interface CommandListener {
        void onStopCommand(Intent intent, int flags, int startId);
    }

    private static class CommandImpl implements Command, Runnable {

        /**
         * The count starts at one, so the first done() call releases the waiting worker and any
         * later calls have no effect.
         */
        private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
        /**
         * Weak references let the service and the listener be garbage-collected while a command
         * waits; a cleared reference just skips that step.
         */
        private final WeakReference<Service> mService;
        private final Intent mIntent;
        private final int mFlags;
        private final int mStartId;
        private volatile WeakReference<CommandListener> mListener;

        CommandImpl(Service service, Intent i, int flags, int startId) {
            mService = new WeakReference<Service>(service);
            mIntent = i;
            mFlags = flags;
            mStartId = startId;
        }

        @Override
        public void setCommandListener(CommandListener listener) {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void done() {
            mCountDownLatch.countDown();
        }

        @Override
        public void run() {
            try {
                mCountDownLatch.await();
                CommandListener listener = mListener.get();
                if (listener != null) {
                    listener.onStopCommand(mIntent, mFlags, mStartId);
                }
            } catch (InterruptedException e) {
                // interrupted while waiting; the service is still stopped below
            } finally {
                final Service service = mService.get();
                if (service != null) {
                    service.stopSelf(mStartId);
                }
            }
        }
    }
}
