package com.velnenor.cinemapro.util;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * The limits of one recorded clip: its file may take what remains of the storage it is recorded
 * to, and its duration is not limited.
 */
public class MaxVideoSize {

    /** Duration of a clip that is not limited, as the recorder takes it. */
    private static final long NO_DURATION_LIMIT = 0;

    private final long mMaxFileSize;
    private final long mMaxDuration;

    private MaxVideoSize(long maxFileSize, long maxDuration) {
        mMaxFileSize = maxFileSize;
        mMaxDuration = maxDuration;
    }

    /**
     * @param storage the storage
     * @param storageType the storage the clip is recorded to
     * @return the limits of a clip recorded there now
     */
    public static MaxVideoSize create(Storage storage, StorageType storageType) {
        return new MaxVideoSize(storage.getRemainStorage(storageType), NO_DURATION_LIMIT);
    }

    /**
     * @return the largest file size in bytes
     */
    public long getMaxFileSize() {
        return mMaxFileSize;
    }

    /**
     * @return the longest duration in milliseconds, 0 for no limit
     */
    public long getMaxDuration() {
        return mMaxDuration;
    }
}
