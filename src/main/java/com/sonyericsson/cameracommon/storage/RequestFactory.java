package com.sonyericsson.cameracommon.storage;

import android.graphics.Bitmap;

import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusCommon;
import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusVideo;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builders for the pictures and videos to store, and the factory that turns a finished builder
 * into the {@link SavingRequest} that {@link Storage#requestStore} takes.
 */
public class RequestFactory {

    /**
     * Builders are numbered from 0 in the order they are made; the number tells requests apart
     * in the log. -1 is left for the caller to mark a request (see setRequestId).
     */
    private static final AtomicInteger sNextRequestId = new AtomicInteger(0);

    private RequestFactory() {
    }

    /**
     * @param builder a picture with its image data set.
     * @return the request to store the picture.
     */
    public static SavingRequest createSavingRequest(PhotoSavingRequestBuilder builder) {
        return new SavingRequest(builder.mCommonStatus, null, builder.mImageData,
                builder.getRequestId(), builder.getDateTaken(), builder.mCallbacks);
    }

    /**
     * @param builder a video whose file has been recorded.
     * @return the request to store the video.
     */
    public static SavingRequest createSavingRequest(VideoSavingRequestBuilder builder) {
        return new SavingRequest(builder.mCommonStatus, builder.mVideoStatus, null,
                builder.getRequestId(), builder.getDateTaken(), builder.mCallbacks);
    }

    /**
     * What picture and video builders share.
     */
    public abstract static class SavingRequestBuilder {

        public final TakenStatusCommon mCommonStatus;

        final List<Storage.OnStoreCompletedListener> mCallbacks = new ArrayList<>();
        private int mRequestId;
        private long mDateTaken;

        SavingRequestBuilder(TakenStatusCommon commonStatus) {
            mCommonStatus = commonStatus;
            mRequestId = sNextRequestId.getAndIncrement();
            mDateTaken = commonStatus.dateTaken;
        }

        /**
         * Adds a listener that hears how the store of this request ends. A listener that is also
         * given to {@link Storage#requestStore} hears it once.
         */
        public void addCallback(Storage.OnStoreCompletedListener callback) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        public int getRequestId() {
            return mRequestId;
        }

        public void setRequestId(int requestId) {
            mRequestId = requestId;
        }

        /**
         * @param dateTaken the time it was taken, in milliseconds since the epoch; it replaces
         *            the time in the common status.
         */
        public void setDateTaken(long dateTaken) {
            mDateTaken = dateTaken;
        }

        public long getDateTaken() {
            return mDateTaken;
        }

        public StorageType getStorageType() {
            return mCommonStatus.storageType;
        }

        /**
         * @return the path of the file from the root of its storage, with its name.
         */
        public String getRelativeFilePath() {
            return mCommonStatus.fileName;
        }
    }

    /**
     * A picture. Its image data is written as a JPEG when it is stored.
     */
    public static class PhotoSavingRequestBuilder extends SavingRequestBuilder {

        private Bitmap mImageData;

        public PhotoSavingRequestBuilder(TakenStatusCommon commonStatus) {
            super(commonStatus);
        }

        public void setImageData(Bitmap imageData) {
            mImageData = imageData;
        }
    }

    /**
     * A video. The recorder writes its file at {@link #getRelativeFilePath()} on
     * {@link #getStorageType()}; storing it publishes that file.
     */
    public static class VideoSavingRequestBuilder extends SavingRequestBuilder {

        public final TakenStatusVideo mVideoStatus;

        public VideoSavingRequestBuilder(TakenStatusCommon commonStatus,
                TakenStatusVideo videoStatus) {
            super(commonStatus);
            mVideoStatus = videoStatus;
        }
    }
}
