/*
 * Base AsyncTaskLoader that runs a subclass query on a background thread, keeps the resulting
 * cursor open and observed, and turns it into a result with readCursor. A force load closes the
 * old cursor and clears the cached result. If a load is already running, the request is remembered
 * in mIsSkipped and replayed when that load delivers or is canceled. Cursor access is guarded by
 * mCursorLock and the cancellation signal by the loader's own monitor, so cancelLoadInBackground
 * can cancel a query in flight.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;
import androidx.loader.content.AsyncTaskLoader;

import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.database.OptCursor;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

/**
 * The base class to provide methods for querying on {@link Cursor}.
 * @see AsyncTaskLoader
 * @see CancellationSignal
 */
public abstract class BaseItemLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Registered on each new cursor and unregistered before that cursor is closed. Content changes
     * reach the loader through onContentChanged.
     */
    private final ContentObserver mForceLoadContentObserver = new ForceLoadContentObserver();

    private Uri mNotificationUri;

    private OptCursor mCursor;

    private CancellationSignal mCancellationSignal;

    private StorageType mStorageType;

    private D mResult;

    /**
     * True from onForceLoad until deliverResult or onCanceled. A force load arriving in between
     * sets mIsSkipped instead of starting a second load.
     */
    private boolean mIsLoading;

    private boolean mIsSkipped;

    private final Object mCursorLock = new Object();

    /**
     * Creates a new loader for the given URI.
     * @param context The context to use.
     * @param notificationUri notification URI.
     * @param storageType the target storage type
     */
    public BaseItemLoader(Context context, Uri notificationUri, StorageType storageType) {
        super(context);
        mNotificationUri = notificationUri;
        mStorageType = storageType;
    }

    @Override
    protected void onForceLoad() {
        if (!mIsLoading) {
            mIsLoading = true;
            synchronized (mCursorLock) {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.unregisterContentObserver(mForceLoadContentObserver);
                    mCursor.close();
                }
                mCursor = null;
            }
            mResult = null;
            super.onForceLoad();
        } else {
            mIsSkipped = true;
        }
    }

    @Override
    public D loadInBackground() {
        // Without storage permission, no query runs and the result is null; deliverResult then
        // keeps it from the client.
        if (!PermissionUtils.hasStoragePermission(getContext())) {
            return null;
        }

        synchronized (mCursorLock) {
            if (mCursor == null) {
                CancellationSignal cancellationSignal;
                synchronized (this) {
                    // The cancel check and the signal creation happen under one monitor, so a
                    // cancel cannot fall between them unseen.
                    if (isLoadInBackgroundCanceled()) {
                        throw new OperationCanceledException();
                    }
                    mCancellationSignal = new CancellationSignal();
                    cancellationSignal = mCancellationSignal;
                }

                // If the storage is not mounted, mCursor stays null and readCursor receives null.
                if (StorageUtil.isStorageMounted(getContext(), mStorageType)) {
                    try {
                        mCursor = new OptCursor(query(getContext(), cancellationSignal));
                        if (mNotificationUri != null) {
                            mCursor.setNotificationUri(
                                    getContext().getContentResolver(), mNotificationUri);
                        }
                        mCursor.registerContentObserver(mForceLoadContentObserver);
                    } finally {
                        // The signal is cleared whether the query returns or throws, so a later
                        // cancelLoadInBackground has nothing to cancel.
                        synchronized (this) {
                            mCancellationSignal = null;
                        }
                    }
                }
            }
            return readCursor(mCursor);
        }
    }

    /**
     * Calls {@link CancellationSignal#cancel()}, if the task is running.
     */
    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();

        synchronized (this) {
            if (mCancellationSignal != null) {
                mCancellationSignal.cancel();
            }
            // Canceling also drops any pending replay request.
            mIsSkipped = false;
        }
    }

    @Override
    public void deliverResult(D result) {
        // Cleared before the reset check, so even a result discarded after reset ends the running
        // state.
        mIsLoading = false;

        if (isReset()) {
            return;
        }

        mResult = result;
        // A null result, or any result while permission is missing, is cached in mResult but not
        // delivered to the client.
        if (result != null && PermissionUtils.hasStoragePermission(getContext())) {
            super.deliverResult(result);
        }

        // A force load requested while this one ran is replayed now.
        if (mIsSkipped) {
            mIsSkipped = false;
            forceLoad();
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached result is redelivered unless content changed while the loader was stopped; in
        // that case, or with no cached result, a fresh load starts.
        if (!takeContentChanged()) {
            if (mResult != null) {
                deliverResult(mResult);
                return;
            }
        }
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);
        mIsLoading = false;
        if (mIsSkipped) {
            mIsSkipped = false;
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Any running load is canceled before the cursor is closed and the cached result dropped.
        onStopLoading();

        synchronized (mCursorLock) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.unregisterContentObserver(mForceLoadContentObserver);
                mCursor.close();
            }
            mCursor = null;
        }
        mResult = null;
    }

    /**
     * The method to query on the cursor and return the cursor.
     * @param context the context
     * @param cancellationSignal the signal to cancel the running task
     * @return the cursor of querying result
     */
    protected abstract Cursor query(Context context, CancellationSignal cancellationSignal);

    /**
     * Retrieves the value from the given cursor from cursor.
     * @param cursor the cursor of querying result
     * @return the retrieved value
     */
    protected abstract D readCursor(OptCursor cursor);
}
