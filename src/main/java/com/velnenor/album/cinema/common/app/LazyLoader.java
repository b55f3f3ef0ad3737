package com.velnenor.album.cinema.common.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task that performs its job in a background thread. When it's done,
 * the result is posted back in the main thread.
 */
public abstract class LazyLoader<R> implements Runnable {

    /**
     * One handler on the main looper is shared by every loader, so onComplete and onCancelled
     * always run on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by startLoading, so a loader can be started only once.
     */
    private final AtomicBoolean mExecuted = new AtomicBoolean();
    /**
     * Set by cancelLoading, or by Task.done when the task ended cancelled or interrupted. finish
     * reads it on the main thread to choose between onCancelled and onComplete.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final FutureTask<R> mTask;
    private final Context mContext;

    private String mTag;
    private Listener<R> mOnLoadCompleteListener;

    public LazyLoader(Context context) {
        // The application context is kept so a loader waiting in a queue does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mTask = new Task();
    }

    /**
     * Whatever needs to be done in a background thread goes here, just like
     * its name suggests.
     * @return whatever the loader wants to let others know when they're notified
     * of its work having completed.
     */
    protected abstract R doInBackground();

    /**
     * This method is called from {@link #startLoading(Executor)} right before
     * the loader is handed to the executor. It is meant to do anything that needs
     * to be set up before the loader starts working.
     */
    protected void onStart() {

    }

    private R onDoInBackground() {
        // A loader cancelled before a worker picks it up skips doInBackground and yields null.
        return isCancelled() ? null : doInBackground();
    }

    void setTag(String tag) {
        mTag = tag;
    }

    /**
     * @return the tag assigned to the loader. Loaders with equal tags
     *  are considered equal.
     */
    public String getTag() {
        return mTag;
    }

    void registerListener(Listener<R> listener) {
        // Only one listener at a time. A second registration throws until unregisterListener has
        // been called.
        if (mOnLoadCompleteListener != null) {
            throw new IllegalStateException();
        }
        mOnLoadCompleteListener = listener;
    }

    void unregisterListener() {
        mOnLoadCompleteListener = null;
    }

    /**
     * @return the context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * @see FutureTask#isCancelled()
     */
    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * @see FutureTask#cancel(boolean)
     */
    public final boolean cancelLoading(boolean mayInterrupt) {
        // The flag is set before the task is cancelled, so done() and the later finish() both see
        // the loader as cancelled.
        mCancelled.set(true);
        // The listener hears about the cancel right away. The manager's listener unregisters
        // itself here, so the second notification from finish reaches no one.
        notifyCanceled();
        return mTask.cancel(mayInterrupt);
    }

    /**
     * This method delegates the execution of this loader to the
     * passed executor. For classes extending this one, this method
     * makes sure the real loading logic (together with its pre- and post laps)
     * - that upon completion posts the result back in this same loader to be notified
     * from the main thread - happen.
     *
     * @param executor object that performs the loading work.
     */
    public final void startLoading(Executor executor) {
        Objects.requireNonNull(executor);

        // A loader can be started only once. Starting it again throws, even after it has finished.
        if (mExecuted.get()) {
            throw new IllegalStateException();
        }

        mExecuted.set(true);
        // Runs on the caller's thread, before the executor can run doInBackground.
        onStart();
        executor.execute(this);
    }

    /**
     * Post the result computed in the background thread to the main thread.
     * @param result data of interest.
     */
    private void postResult(final R result) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    /**
     * Runs on the main thread. A cancel that arrives after doInBackground has returned still wins
     * here, and the computed result is dropped.
     */
    private void finish(R result) {
        if (isCancelled()) {
            onCancelled();
            notifyCanceled();
        } else {
            onComplete(result);
            notifyCompleted(result);
        }
    }

    /**
     * Notify when the loader has completed with the result computed by it.
     */
    private void notifyCompleted(R result) {
        Listener<R> listener = mOnLoadCompleteListener;
        if (listener != null) {
            listener.onLoadCompleted(this, result);
        }
    }

    private void notifyCanceled() {
        Listener<R> listener = mOnLoadCompleteListener;
        if (listener != null) {
            listener.onLoadCanceled(this);
        }
    }

    /**
     * This method is invoked in the main thread to notify the loader that
     * it's completed its work.
     *
     * @param result of the loading.
     */
    protected void onComplete(R result) {

    }

    /**
     * This method is invoked in the main thread to notify the loader that
     * its work has been cancelled.
     */
    protected void onCancelled() {

    }

    @Override
    public final void run() {
        mTask.run();
    }

    /**
     * Equality and hash depend on the tag alone, and two loaders with null tags are equal. The
     * manager's queue removals rely on this to replace a waiting loader that has the same tag.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof LazyLoader && Objects.equals(mTag, ((LazyLoader) obj).mTag);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(mTag);
    }

    interface Listener<R> {

        void onLoadCompleted(LazyLoader loader, R result);

        void onLoadCanceled(LazyLoader<R> loader);
    }

    /**
     * FutureTask calls done() once the task finishes, whether it completed normally, threw, or was
     * cancelled.
     */
    private class Task extends FutureTask<R> {

        public Task() {
            super(new Callable<R>() {
                @Override
                public R call() throws Exception {
                    return onDoInBackground();
                }
            });
        }

        @Override
        protected void done() {
            // get() does not block here because the task has already finished. If doInBackground
            // threw, the error is rethrown on the worker thread and nothing is posted, so no
            // listener hears about it.
            try {
                postResult(get());
            } catch (InterruptedException | CancellationException e) {
                // An interrupted or cancelled task still posts null, so finish takes the cancel
                // path on the main thread.
                mCancelled.set(true);
                //still need to call postResult with null to make sure listeners will be notified
                postResult(null);
            } catch (ExecutionException e) {
                //doInBackground threw an exception
                throw new RuntimeException(e);
            }
        }
    }
}
