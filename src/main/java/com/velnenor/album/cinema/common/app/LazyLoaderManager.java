package com.velnenor.album.cinema.common.app;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class makes {@link LazyLoader}'s executions be managed in a different thread than
 * the main thread.
 */
public class LazyLoaderManager {

    /**
     * Threads are named "LazyLoaderManager #1", "#2", and so on. The counter is static, so the
     * numbering runs across all managers.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LazyLoaderManager #" + mCount.getAndIncrement());
        }
    };

    private ThreadPoolExecutor mExecutor;
    /**
     * While true, submit parks loaders in mPendingTasks instead of handing them to the executor.
     */
    private boolean mPaused;

    private final LinkedBlockingQueue<Runnable> mPendingTasks;

    private final Set<Runnable> mUnstarted =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Runnable, Boolean>()));

    public LazyLoaderManager(Config config) {
        mExecutor = newExecutor(config);
        // The pending queue has the same bound as the executor's queue.
        mPendingTasks = new LinkedBlockingQueue<>(config.capacity);
    }

    /**
     * This method makes sure the executions of the loaders and the ones intended to posts results
     * happen in different threads.
     *
     * @param tag A key that allows to remove loaders sharing the same.
     * @param loader the launched loader.
     * @param callbacks Objects notified with the results.
     * @throws IllegalStateException when the executor service is closed.
     */
    public <R> void submit(String tag, final LazyLoader<R> loader, final LazyLoaderCallbacks<R>
            callbacks) {
        if (mExecutor.isShutdown()) {
            throw new IllegalStateException();
        }

        loader.setTag(tag);
        // Throws if the loader still has a listener from an earlier submit.
        loader.registerListener(new LazyLoaderListener<R>(this, callbacks));

        if (!mPaused) {
            // A loader with the same tag that is still waiting in the executor queue is replaced.
            // One that is already running keeps running.
            mExecutor.remove(loader);
            loader.startLoading(mExecutor);
        } else {
            mPendingTasks.remove(loader);

            // When the pending queue is full, the oldest waiting loader is dropped without any
            // callback. With capacity 10, the 11th paused submit drops the first one.
            if (mPendingTasks.remainingCapacity() <= 0) {
                mPendingTasks.poll();
            }

            mPendingTasks.offer(loader);
            mUnstarted.add(loader);
        }
    }

    public void pause() {
        mPaused = true;
        // Only loaders still waiting in the queue are moved to pending. Loaders that are already
        // running carry on.
        mExecutor.getQueue().drainTo(mPendingTasks);
    }

    public void resume() {
        while (!mPendingTasks.isEmpty()) {
            // Pending loaders are handed over in FIFO order, and the paused flag clears only after
            // the pending queue is empty.
            Runnable task = mPendingTasks.poll();
            if (mUnstarted.remove(task)) {
                ((LazyLoader<?>) task).startLoading(mExecutor);
            } else {
                mExecutor.execute(task);
            }
        }
        mUnstarted.clear();
        mPaused = false;
    }

    public void shutdown() {
        mPendingTasks.clear();
        // Interrupts running workers. After this, submit throws.
        mExecutor.shutdownNow();
    }

    /**
     * This methods creates a thread pool according to the configuration passed to this class.
     *
     * @return Thread pool that executes its tasks in a separate thread from the main one.
     */
    private static ThreadPoolExecutor newExecutor(Config config) {
        // With a bounded queue, threads beyond corePoolSize are created only when the queue is
        // full. The rejection policy decides what happens when the pool is at its maximum as well.
        return new ThreadPoolExecutor(config.corePoolSize, config.maximumPoolSize, config.keepAlive,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(config.capacity),
                sThreadFactory, config.rejectionPolicy);
    }

    private static void removeSame(Queue<Runnable> queue, Object item) {
        for (Iterator<Runnable> it = queue.iterator(); it.hasNext(); ) {
            if (it.next() == item) {
                it.remove();
            }
        }
    }

    /**
     * Objects of this class are notified of the results of a lazy loader's execution.
     * @param <R> Structure holding data of interest retrieved from a loader's execution.
     */
    public interface LazyLoaderCallbacks<R> {

        void onLoadCompleted(final LazyLoader<R> loader, R result);

        void onLoadCanceled();
    }

    private static class LazyLoaderListener<R> implements LazyLoader.Listener<R> {

        private LazyLoaderManager mManager;
        private LazyLoaderCallbacks<R> mClient;

        public LazyLoaderListener(LazyLoaderManager manager, LazyLoaderCallbacks<R> client) {
            mManager = manager;
            mClient = client;
        }

        @Override
        public void onLoadCompleted(LazyLoader loader, R result) {
            // Unregistering first means the client gets at most one callback per submit.
            loader.unregisterListener();
            mClient.onLoadCompleted(loader, result);
        }

        @Override
        public void onLoadCanceled(LazyLoader<R> loader) {
            loader.unregisterListener();
            // A cancelled loader is taken out of both queues, so it never starts later.
            removeSame(mManager.mExecutor.getQueue(), loader);
            removeSame(mManager.mPendingTasks, loader);
            mClient.onLoadCanceled();
        }
    }

    public static final class Factory {

        private Factory() {

        }

        public static LazyLoaderManager newLoaderManager(int capacity, int maximumPoolSize) {
            // maximumPoolSize below 3, or a capacity below 1, makes the ThreadPoolExecutor or the
            // queue constructor throw IllegalArgumentException.
            final int keepAlive = 5000; // milliseconds
            Config config = new Config();
            config.corePoolSize = 3;
            config.maximumPoolSize = maximumPoolSize;
            config.keepAlive = keepAlive;
            config.capacity = capacity;
            // When both the queue and the pool are full, the oldest queued loader is discarded
            // silently.
            config.rejectionPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();
            return new LazyLoaderManager(config);
        }

        /**
         * Defaults: 3 threads, 10 queued loaders, and a 5 s keep-alive.
         */
        public static LazyLoaderManager newLoaderManager() {
            Config config = new Config();
            config.corePoolSize = 3;
            config.maximumPoolSize = 3;
            config.keepAlive = 5000; //milliseconds
            config.capacity = 10;
            config.rejectionPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();
            return new LazyLoaderManager(config);
        }
    }

    /**
     * Configuration that defines the features of the thread pool
     * where async operations will be executed.
     */
    public static class Config {

        public int corePoolSize;
        public int maximumPoolSize;
        public long keepAlive;
        public int capacity;
        public RejectedExecutionHandler rejectionPolicy;
    }
}
