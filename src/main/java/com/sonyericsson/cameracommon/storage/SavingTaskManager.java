package com.sonyericsson.cameracommon.storage;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Runs the saving tasks one after another on its own thread. Until its task ends, a request
 * keeps the space it will take reserved.
 */
public class SavingTaskManager implements SavingTaskInquiry {

    /**
     * The kind of file a request saves.
     */
    public enum SavedFileType {
        PHOTO,
        VIDEO,
    }

    /** The file to publish is not there. */
    static final int STORE_ERROR_FILE_NOT_FOUND = 1;
    /** The picture could not be written. */
    static final int STORE_ERROR_WRITE_FAILED = 2;

    /**
     * Told after each task, whatever its result.
     */
    interface SavingTaskListener {
        void onSavingTaskFinished(StorageType storageType);
    }

    private static final String THREAD_NAME = "SavingTask";
    /** At most this many tasks wait at a time; canPushTask refuses more. */
    private static final int MAX_WAITING_TASKS = 10;

    private final SavingTaskListener mListener;
    private final ExecutorService mExecutor;
    /** The waiting requests and the bytes each will take. */
    private final Map<SavingRequest, Long> mReservedSizes = new ConcurrentHashMap<>();

    SavingTaskManager(Context context, SavingTaskListener listener) {
        mListener = listener;
        mExecutor = ThreadUtil.buildExecutor(context, THREAD_NAME);
    }

    @Override
    public long getReservedSize(StorageType storageType) {
        long size = 0;
        for (Map.Entry<SavingRequest, Long> entry : mReservedSizes.entrySet()) {
            if (entry.getKey().getStorageType() == storageType) {
                size += entry.getValue();
            }
        }
        return size;
    }

    /**
     * @return true when another task can wait.
     */
    boolean canPushTask() {
        return mReservedSizes.size() < MAX_WAITING_TASKS;
    }

    /**
     * Queues the task that saves a request.
     *
     * @param request the request
     * @param task the saving of it
     */
    void submit(final SavingRequest request, final Runnable task) {
        mReservedSizes.put(request, estimateSize(request));
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    mReservedSizes.remove(request);
                    mListener.onSavingTaskFinished(request.getStorageType());
                }
            }
        });
    }

    /**
     * Lets the waiting tasks finish, then ends the thread.
     */
    void release() {
        mExecutor.shutdown();
    }

    /**
     * A picture may take as much as its uncompressed pixels; a video is already on the storage.
     */
    private static long estimateSize(SavingRequest request) {
        Bitmap bitmap = request.getImageData();
        return bitmap != null ? bitmap.getByteCount() : 0;
    }
}
