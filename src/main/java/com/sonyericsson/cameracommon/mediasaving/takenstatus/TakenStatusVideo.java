package com.sonyericsson.cameracommon.mediasaving.takenstatus;

/**
 * The limits a video is recorded under.
 */
public class TakenStatusVideo {

    /** The longest the video may last, in milliseconds. */
    public final long maxDurationMills;

    /** The largest its file may grow, in bytes. */
    public final long maxFileSizeBytes;

    public TakenStatusVideo(long maxDurationMills, long maxFileSizeBytes) {
        this.maxDurationMills = maxDurationMills;
        this.maxFileSizeBytes = maxFileSizeBytes;
    }

    @Override
    public String toString() {
        return "TakenStatusVideo{maxDuration=" + maxDurationMills + " ms, maxFileSize="
                + maxFileSizeBytes + "}";
    }
}
