package com.velnenor.cinemapro.recorder;

import android.location.Location;

import com.sonyericsson.cameracommon.storage.RequestFactory;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * The parameters of one recording: the recording profile, the output file, its limits and the
 * metadata written with it.
 */
public class RecorderParameters {

    /**
     * The colour space of the recorded frames, as MediaFormat COLOR_* values.
     */
    public static class DataSpace {
        public final int standard;
        public final int transfer;
        public final int range;

        /**
         * @param standard MediaFormat COLOR_STANDARD_* value
         * @param transfer MediaFormat COLOR_TRANSFER_* value
         * @param range MediaFormat COLOR_RANGE_* value
         */
        public DataSpace(int standard, int transfer, int range) {
            this.standard = standard;
            this.transfer = transfer;
            this.range = range;
        }

        @Override
        public String toString() {
            return "DataSpace{standard=" + standard + ", transfer=" + transfer
                    + ", range=" + range + "}";
        }
    }

    private final RecordingProfile mProfile;
    private final String mRelativeFilePath;
    private final StorageType mStorageType;
    private final Location mLocation;
    private final int mMaxDurationMillis;
    private final long mMaxFileSizeBytes;
    private final boolean mIsMicrophoneEnabled;
    private final int mOrientationHint;
    private final boolean mIsHdr;
    private final DataSpace mDataSpace;

    private RecorderParameters(Builder builder) {
        mProfile = builder.mProfile;
        mRelativeFilePath = builder.mRequest.getRelativeFilePath();
        mStorageType = builder.mRequest.getStorageType();
        mLocation = builder.mLocation;
        mMaxDurationMillis = builder.mMaxDurationMillis;
        mMaxFileSizeBytes = builder.mMaxFileSizeBytes;
        mIsMicrophoneEnabled = builder.mIsMicrophoneEnabled;
        mOrientationHint = builder.mOrientationHint;
        mIsHdr = builder.mIsHdr;
        mDataSpace = builder.mDataSpace;
    }

    public RecordingProfile getProfile() {
        return mProfile;
    }

    /**
     * @return the path of the output file, from the DCIM folder of its volume on
     */
    public String getRelativeFilePath() {
        return mRelativeFilePath;
    }

    public StorageType getStorageType() {
        return mStorageType;
    }

    /**
     * @return where the recording is made, or null
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * @return the maximum duration in milliseconds, 0 or less for none
     */
    public int getMaxDuration() {
        return mMaxDurationMillis;
    }

    /**
     * @return the maximum file size in bytes, 0 or less for none
     */
    public long getMaxFileSize() {
        return mMaxFileSizeBytes;
    }

    public boolean isMicrophoneEnabled() {
        return mIsMicrophoneEnabled;
    }

    /**
     * @return the rotation a player applies to the frames, in degrees
     */
    public int getOrientationHint() {
        return mOrientationHint;
    }

    public boolean isHdr() {
        return mIsHdr;
    }

    public DataSpace getDataSpace() {
        return mDataSpace;
    }

    @Override
    public String toString() {
        return "RecorderParameters{path=" + mRelativeFilePath + ", storage=" + mStorageType
                + ", maxDuration=" + mMaxDurationMillis + ", maxFileSize=" + mMaxFileSizeBytes
                + ", mic=" + mIsMicrophoneEnabled + ", orientation=" + mOrientationHint
                + ", hdr=" + mIsHdr + ", " + mDataSpace + "}";
    }

    /**
     * Builds the parameters of a recording.
     */
    public static class Builder {
        private final RecordingProfile mProfile;
        private final RequestFactory.VideoSavingRequestBuilder mRequest;
        private Location mLocation = null;
        private int mMaxDurationMillis = 0;
        private long mMaxFileSizeBytes = 0;
        private boolean mIsMicrophoneEnabled = true;
        private int mOrientationHint = 0;
        private boolean mIsHdr = false;
        private DataSpace mDataSpace = null;

        /**
         * @param profile the recording profile
         * @param request the saving request of the file to record, which gives its path
         */
        public Builder(RecordingProfile profile, RequestFactory.VideoSavingRequestBuilder request) {
            mProfile = profile;
            mRequest = request;
        }

        public Builder setLocation(Location location) {
            mLocation = location;
            return this;
        }

        public Builder setMaxDuration(int maxDurationMillis) {
            mMaxDurationMillis = maxDurationMillis;
            return this;
        }

        public Builder setMaxFileSize(long maxFileSizeBytes) {
            mMaxFileSizeBytes = maxFileSizeBytes;
            return this;
        }

        public Builder setMicrophoneEnabled(boolean enabled) {
            mIsMicrophoneEnabled = enabled;
            return this;
        }

        public Builder setOrientationHint(int degrees) {
            mOrientationHint = degrees;
            return this;
        }

        public Builder setHdr(boolean isHdr) {
            mIsHdr = isHdr;
            return this;
        }

        public Builder setDataSpace(DataSpace dataSpace) {
            mDataSpace = dataSpace;
            return this;
        }

        public RecorderParameters build() {
            return new RecorderParameters(this);
        }
    }
}
