package com.sonyericsson.cameracommon.storage;

import android.graphics.Bitmap;

import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusCommon;
import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusVideo;
import com.sonyericsson.cameracommon.storage.SavingTaskManager.SavedFileType;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One picture or video handed to {@link Storage#requestStore}. It is built by
 * {@link RequestFactory} from a saving request builder and does not change afterwards.
 */
public class SavingRequest {

    private final TakenStatusCommon mCommonStatus;
    /** Null for a picture. */
    private final TakenStatusVideo mVideoStatus;
    /** The picture to write; null for a video, whose file the recorder has written. */
    private final Bitmap mImageData;
    private final int mRequestId;
    private final long mDateTaken;
    private final List<Storage.OnStoreCompletedListener> mCallbacks;

    SavingRequest(TakenStatusCommon commonStatus, TakenStatusVideo videoStatus, Bitmap imageData,
            int requestId, long dateTaken, List<Storage.OnStoreCompletedListener> callbacks) {
        mCommonStatus = commonStatus;
        mVideoStatus = videoStatus;
        mImageData = imageData;
        mRequestId = requestId;
        mDateTaken = dateTaken;
        mCallbacks = Collections.unmodifiableList(new ArrayList<>(callbacks));
    }

    /**
     * @return the storage the file is written to.
     */
    public StorageType getStorageType() {
        return mCommonStatus.storageType;
    }

    /**
     * @return the path of the file from the root of its storage, with its name.
     */
    public String getRelativeFilePath() {
        return mCommonStatus.fileName;
    }

    SavedFileType getSavedFileType() {
        return mCommonStatus.savedFileType;
    }

    TakenStatusCommon getCommonStatus() {
        return mCommonStatus;
    }

    TakenStatusVideo getVideoStatus() {
        return mVideoStatus;
    }

    Bitmap getImageData() {
        return mImageData;
    }

    int getRequestId() {
        return mRequestId;
    }

    long getDateTaken() {
        return mDateTaken;
    }

    List<Storage.OnStoreCompletedListener> getCallbacks() {
        return mCallbacks;
    }

    @Override
    public String toString() {
        return "SavingRequest{id=" + mRequestId + ", " + mCommonStatus.savedFileType + ", "
                + mCommonStatus.storageType + ", " + mCommonStatus.fileName + "}";
    }
}
