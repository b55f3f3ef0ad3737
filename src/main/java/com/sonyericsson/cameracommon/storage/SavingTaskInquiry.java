package com.sonyericsson.cameracommon.storage;

import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * Provides information about reserved storage size.
 */
public interface SavingTaskInquiry {

    /**
     * Return reserved size for specified of {@link StorageType}.
     *
     * @param storageType A {@link StorageType}
     * @return Reserved size.
     */
    long getReservedSize(StorageType storageType);
}
