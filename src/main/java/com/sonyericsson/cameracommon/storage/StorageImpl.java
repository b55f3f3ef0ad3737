package com.sonyericsson.cameracommon.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.storage.StorageBroadcastReceiver;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The storages of the app, internal storage and SD card, each read through the DCIM folder the
 * user granted (Storage Access Framework) and the volume it is on.
 * <p>
 * The states are read on a thread of their own: when opened, on every resume, when a volume is
 * mounted or removed. While paused, the states are kept but not watched. Each store is a
 * {@link SavingTask} run by the {@link SavingTaskManager}.
 */
public class StorageImpl implements Storage, CinemaProApplication.Pausable,
        SavingTaskManager.SavingTaskListener {

    private static final String THREAD_NAME = "Storage";
    /** With less free space than this a storage is FULL. */
    private static final long FULL_THRESHOLD_BYTES = 50L * 1024 * 1024;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024;

    private Context mContext;
    private ExecutorService mExecutor;
    private DcfPathBuilder mDcfPathBuilder;
    private SavingTaskManager mSavingTaskManager;
    private StorageBroadcastReceiver mStorageBroadcastReceiver;
    private boolean mIsPaused = true;

    private final Map<StorageType, StorageState> mStates = new ConcurrentHashMap<>();
    /** The states the state listeners have heard since the last resume. */
    private final Map<StorageType, StorageState> mNotifiedStates = new ConcurrentHashMap<>();
    private final Map<StorageType, StorageReadyState> mReadyStates = new ConcurrentHashMap<>();
    /** Free bytes of each volume as last read, before the reserved sizes are taken off. */
    private final Map<StorageType, Long> mAvailableSizes = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<StorageStateListener> mStateListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StorageReadyStateListener> mReadyStateListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnStoreCompletedListener> mStoreCompletedListeners =
            new CopyOnWriteArrayList<>();

    private final StorageBroadcastReceiver.Listener mMountListener =
            new StorageBroadcastReceiver.Listener() {
                @Override
                public void onMounted() {
                    requestUpdateAll();
                }

                @Override
                public void onUnmounted() {
                    requestUpdateAll();
                }
            };

    /**
     * Starts watching the storages and reads their states once, on the calling thread, so that
     * they are readable when this returns.
     *
     * @param context any context of the app
     */
    public void open(Context context) {
        mContext = context.getApplicationContext();
        mExecutor = ThreadUtil.buildExecutor(mContext, THREAD_NAME);
        mDcfPathBuilder = new DcfPathBuilder();
        mSavingTaskManager = new SavingTaskManager(mContext, this);
        for (StorageType type : StorageUtil.getMountableStorageTypes()) {
            mStates.put(type, StorageState.UNAVAILABLE);
            mReadyStates.put(type, StorageReadyState.SUSPENDED);
        }
        mStorageBroadcastReceiver = new StorageBroadcastReceiver(mContext, mMountListener);
        for (StorageType type : StorageUtil.getMountableStorageTypes()) {
            update(type);
        }
    }

    /**
     * Stops watching; the stores already requested still finish.
     */
    public void close() {
        pause();
        mSavingTaskManager.release();
        mExecutor.shutdown();
    }

    @Override
    public synchronized void pause() {
        if (mIsPaused) {
            return;
        }
        mIsPaused = true;
        mStorageBroadcastReceiver.unregister();
        mNotifiedStates.clear();
        for (StorageType type : StorageUtil.getMountableStorageTypes()) {
            setReadyState(type, StorageReadyState.SUSPENDED);
        }
    }

    @Override
    public synchronized void resume() {
        if (!mIsPaused) {
            return;
        }
        mIsPaused = false;
        mNotifiedStates.clear();
        mStorageBroadcastReceiver.register();
        requestUpdateAll();
    }

    private void requestUpdateAll() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (StorageType type : StorageUtil.getMountableStorageTypes()) {
                    update(type);
                }
            }
        });
    }

    /**
     * Reads the state of one storage: mount and grant first (ACCESSIBLE), then free space and a
     * test write (COMPLETED). The state listeners hear a state they have not heard since the last
     * resume, and the size listeners hear the free space.
     */
    private void update(StorageType type) {
        StorageState state;
        try {
            state = readAccessState(type);
            mStates.put(type, state);
            setReadyState(type, StorageReadyState.ACCESSIBLE);
            if (state == StorageState.AVAILABLE) {
                state = readWritableState(type);
                mStates.put(type, state);
            }
        } catch (RuntimeException e) {
            CamLog.e("Reading the storage failed: " + type, e);
            state = StorageState.UNAVAILABLE;
            mStates.put(type, state);
        }
        if (CamLog.DEBUG) {
            CamLog.d("update type:" + type + ", state:" + state);
        }
        notifyState(type, state);
        setReadyState(type, StorageReadyState.COMPLETED);
        notifySize(type);
    }

    /**
     * Reads the free space again after a store or a recording. An available storage may become
     * full; a full one that has room again is read whole, test write included.
     */
    private void updateSize(StorageType type) {
        StorageState state = getCurrentState(type);
        if (state == StorageState.FULL) {
            update(type);
            return;
        }
        readAvailableSize(type);
        if (state == StorageState.AVAILABLE && getRemainStorage(type) < FULL_THRESHOLD_BYTES) {
            mStates.put(type, StorageState.FULL);
            notifyState(type, StorageState.FULL);
        }
        notifySize(type);
    }

    private void notifyState(StorageType type, StorageState state) {
        if (state == mNotifiedStates.get(type)) {
            return;
        }
        mNotifiedStates.put(type, state);
        for (StorageStateListener listener : mStateListeners) {
            listener.onStorageStateChanged(type, state, StorageReadyState.COMPLETED);
        }
    }

    private StorageState readAccessState(StorageType type) {
        String volumeState = StorageUtil.getVolumeState(mContext, type);
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(volumeState)) {
            return StorageState.READ_ONLY;
        }
        if (Environment.MEDIA_UNMOUNTABLE.equals(volumeState)
                || Environment.MEDIA_NOFS.equals(volumeState)) {
            return StorageState.CORRUPT;
        }
        if (!StorageUtil.isStorageMounted(mContext, type)) {
            mAvailableSizes.remove(type);
            return StorageState.REMOVED;
        }
        if (StorageUtil.getTreeUri(mContext, type) == null) {
            return StorageState.UNGRANTED;
        }
        return StorageState.AVAILABLE;
    }

    private StorageState readWritableState(StorageType type) {
        readAvailableSize(type);
        if (getRemainStorage(type) < FULL_THRESHOLD_BYTES) {
            return StorageState.FULL;
        }
        Uri dcimUri = FileUtils.getDocumentUri(mContext, type, "");
        if (dcimUri == null || !DcfPathBuilder.checkWritable(mContext, dcimUri)) {
            return StorageState.UNGRANTED;
        }
        mDcfPathBuilder.startScan(mContext, type);
        return StorageState.AVAILABLE;
    }

    private void readAvailableSize(StorageType type) {
        String path = StorageUtil.getPathFromType(mContext, type);
        StatFs statFs = path != null ? new StorageUtil.GetStatFsTask(path).call() : null;
        if (statFs != null) {
            mAvailableSizes.put(type, statFs.getAvailableBytes());
        } else {
            mAvailableSizes.remove(type);
        }
    }

    private void setReadyState(StorageType type, StorageReadyState readyState) {
        if (readyState == mReadyStates.put(type, readyState)) {
            return;
        }
        for (StorageReadyStateListener listener : mReadyStateListeners) {
            listener.onStorageReadyStateChanged(type, readyState);
        }
    }

    private void notifySize(StorageType type) {
        long remain = getRemainStorage(type);
        for (StorageStateListener listener : mStateListeners) {
            listener.onStorageSizeChanged(type, remain);
        }
    }

    @Override
    public void onSavingTaskFinished(final StorageType storageType) {
        // A store that ends after close() leaves the sizes unread.
        if (mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateSize(storageType);
            }
        });
    }

    @Override
    public void addStorageStateListener(StorageStateListener listener) {
        if (listener != null) {
            mStateListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeStorageStateListener(StorageStateListener listener) {
        mStateListeners.remove(listener);
    }

    /**
     * A new listener hears at once how far each storage has been read, so one added after the
     * reading ended knows it as well as one that waited for it.
     */
    @Override
    public void addStorageReadyStateListener(StorageReadyStateListener listener) {
        if (listener != null && mReadyStateListeners.addIfAbsent(listener)) {
            for (StorageType type : StorageUtil.getMountableStorageTypes()) {
                listener.onStorageReadyStateChanged(type, mReadyStates.get(type));
            }
        }
    }

    @Override
    public void removeStorageReadyStateListener(StorageReadyStateListener listener) {
        mReadyStateListeners.remove(listener);
    }

    @Override
    public void registerStoreCompletedListener(OnStoreCompletedListener listener) {
        if (listener != null) {
            mStoreCompletedListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void unregisterStoreCompletedListener(OnStoreCompletedListener listener) {
        mStoreCompletedListeners.remove(listener);
    }

    @Override
    public boolean isStorageReadable() {
        for (StorageType type : StorageUtil.getMountableStorageTypes()) {
            if (!isStorageReadable(type)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isStorageReadable(StorageType storageType) {
        StorageReadyState readyState = mReadyStates.get(storageType);
        return readyState == StorageReadyState.ACCESSIBLE
                || readyState == StorageReadyState.COMPLETED;
    }

    @Override
    public StorageState getCurrentState(StorageType storageType) {
        StorageState state = mStates.get(storageType);
        return state != null ? state : StorageState.UNAVAILABLE;
    }

    @Override
    public long getRemainStorage(StorageType storageType) {
        Long available = mAvailableSizes.get(storageType);
        if (available == null) {
            return 0;
        }
        long reserved = mSavingTaskManager.getReservedSize(storageType);
        return Math.max(0, available - reserved);
    }

    @Override
    public boolean canPushStoreRequest(StorageType storageType) {
        return getCurrentState(storageType).isWritable() && mSavingTaskManager.canPushTask();
    }

    @Override
    public StorageWriteNotifier createNotifier(final StorageType storageType,
            int notifyStepMegaBytes) {
        final long stepBytes = Math.max(1, notifyStepMegaBytes) * BYTES_PER_MEGABYTE;
        final long remainAtStart = getRemainStorage(storageType);
        return new StorageWriteNotifier() {
            private long mNotifiedBytes = 0;

            @Override
            public synchronized void notifyWrittenSize(long writtenBytes) {
                if (writtenBytes - mNotifiedBytes < stepBytes) {
                    return;
                }
                mNotifiedBytes = writtenBytes;
                long remain = Math.max(0, remainAtStart - writtenBytes);
                for (StorageStateListener listener : mStateListeners) {
                    listener.onStorageSizeChanged(storageType, remain);
                }
            }

            @Override
            public void notifyWriteFinished() {
                onSavingTaskFinished(storageType);
            }
        };
    }

    @Override
    public void requestStore(SavingRequest request, StorageType storageType,
            OnStoreCompletedListener listener) {
        if (storageType != request.getStorageType()) {
            CamLog.w("requestStore: " + storageType + " differs from " + request);
        }
        // Each listener hears the result once, even when it is named more than once.
        Set<OnStoreCompletedListener> listeners = new LinkedHashSet<>(request.getCallbacks());
        if (listener != null) {
            listeners.add(listener);
        }
        listeners.addAll(mStoreCompletedListeners);
        mSavingTaskManager.submit(request, new SavingTask(mContext, request, listeners));
    }
}
