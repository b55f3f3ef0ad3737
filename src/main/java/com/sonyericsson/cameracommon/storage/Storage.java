package com.sonyericsson.cameracommon.storage;

import android.net.Uri;

import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * The storages pictures and videos are saved to: their state, their free space, and the saving
 * itself.
 */
public interface Storage {

    /**
     * What a storage allows.
     */
    enum StorageState {
        /** Mounted, granted, writable and with room to spare. */
        AVAILABLE(true),
        /** Not mounted, for example no card in the slot. */
        REMOVED(false),
        /** Mounted, but no folder grant lets this app write to it. */
        UNGRANTED(false),
        /** Mounted read-only. */
        READ_ONLY(false),
        /** Too little free space left to save. */
        FULL(false),
        /** Present but not mountable, for example an unknown file system. */
        CORRUPT(false),
        /** Not known yet, or could not be read. */
        UNAVAILABLE(false);

        private final boolean mIsWritable;

        StorageState(boolean isWritable) {
            mIsWritable = isWritable;
        }

        /**
         * @return true when pictures and videos can be saved to the storage.
         */
        public boolean isWritable() {
            return mIsWritable;
        }
    }

    /**
     * How far the state of a storage has been read. A storage whose state has been read is
     * readable, whatever that state is.
     */
    enum StorageReadyState {
        /** Not watched (the app is in the background); the state last read may be old. */
        SUSPENDED,
        /** Mount and grant have been read. */
        ACCESSIBLE,
        /** Free space and writability have been read too. */
        COMPLETED,
    }

    /**
     * Hears the state and the free space of the storages.
     */
    interface StorageStateListener {

        /**
         * A storage has a new state.
         *
         * @param storageType the storage
         * @param storageState its state
         * @param readyState how far its state has been read
         */
        void onStorageStateChanged(StorageType storageType, StorageState storageState,
                StorageReadyState readyState);

        /**
         * A storage has a new amount of free space.
         *
         * @param storageType the storage
         * @param availableSize the bytes left for saving
         */
        void onStorageSizeChanged(StorageType storageType, long availableSize);
    }

    /**
     * Hears how far the state of each storage has been read.
     */
    interface StorageReadyStateListener {

        void onStorageReadyStateChanged(StorageType storageType, StorageReadyState readyState);
    }

    /**
     * Hears how the store of a request ends. Called on the saving thread.
     */
    interface OnStoreCompletedListener {

        /**
         * @param uri the stored content
         * @param request the request
         * @param savedStorage the storage it was saved to
         */
        void onStoreCompleted(Uri uri, SavingRequest request, StorageType savedStorage);

        /**
         * @param uri the content as far as it was written, or null
         * @param request the request
         * @param reason one of the SavingTaskManager.STORE_ERROR_ codes
         */
        void onStoreFailed(Uri uri, SavingRequest request, int reason);
    }

    /**
     * Given to whoever writes a file onto a storage while it grows (the recorder), so that the
     * listeners hear the free space shrink.
     */
    interface StorageWriteNotifier {

        /**
         * @param writtenBytes the size of the file written so far
         */
        void notifyWrittenSize(long writtenBytes);

        /**
         * The file is closed; the free space is read again.
         */
        void notifyWriteFinished();
    }

    void addStorageStateListener(StorageStateListener listener);

    void removeStorageStateListener(StorageStateListener listener);

    void addStorageReadyStateListener(StorageReadyStateListener listener);

    void removeStorageReadyStateListener(StorageReadyStateListener listener);

    /**
     * Registers a listener that hears the end of every store.
     */
    void registerStoreCompletedListener(OnStoreCompletedListener listener);

    void unregisterStoreCompletedListener(OnStoreCompletedListener listener);

    /**
     * @return true when the state of every storage that can be mounted has been read.
     */
    boolean isStorageReadable();

    /**
     * @return true when the state of the storage has been read.
     */
    boolean isStorageReadable(StorageType storageType);

    /**
     * @return the state of the storage; UNAVAILABLE until it has been read.
     */
    StorageState getCurrentState(StorageType storageType);

    /**
     * @return the bytes left for saving on the storage, less what waiting stores will take.
     */
    long getRemainStorage(StorageType storageType);

    /**
     * @return true when a store request for the storage can be taken now.
     */
    boolean canPushStoreRequest(StorageType storageType);

    /**
     * @param storageType the storage the file is written to
     * @param notifyStepMegaBytes the listeners hear the free space each time the file has grown
     *            by this many megabytes
     * @return the notifier for the writer
     */
    StorageWriteNotifier createNotifier(StorageType storageType, int notifyStepMegaBytes);

    /**
     * Stores a picture or video in the background.
     *
     * @param request the request
     * @param storageType the storage to store it to
     * @param listener hears the end of this store, with the request's own callbacks
     */
    void requestStore(SavingRequest request, StorageType storageType,
            OnStoreCompletedListener listener);
}
