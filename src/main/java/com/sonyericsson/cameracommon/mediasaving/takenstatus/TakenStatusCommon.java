package com.sonyericsson.cameracommon.mediasaving.takenstatus;

import android.location.Location;

import com.sonyericsson.cameracommon.storage.SavingTaskManager.SavedFileType;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * What every taken picture or video carries to its saving: when and how it was taken and where
 * its file goes.
 */
public class TakenStatusCommon {

    /** The time it was taken, in milliseconds since the epoch. */
    public final long dateTaken;

    /** The rotation, in degrees, that makes the content upright. */
    public final int orientation;

    /** Where it was taken, or null when unknown. */
    public final Location location;

    public final int width;

    public final int height;

    /** For example "image/jpeg" or "video/mp4". */
    public final String mimeType;

    /** The file extension with its dot, for example ".JPG". */
    public final String extension;

    public final SavedFileType savedFileType;

    /** The storage the file is written to. */
    public final StorageType storageType;

    /**
     * The path of the file from the root of its storage, with its name, for example
     * "DCIM/XPERIA/CINEMA_PRO/PROJECTS/P/MOV_CINEMA_CLIP_001_20200101120000000.mp4".
     */
    public final String fileName;

    /** A title for the media entry, or empty to leave it to the media scanner. */
    public final String title;

    /** Whether the saved file is entered in MediaStore. */
    public final boolean addToMediaStore;

    public TakenStatusCommon(long dateTaken, int orientation, Location location, int width,
            int height, String mimeType, String extension, SavedFileType savedFileType,
            StorageType storageType, String fileName, String title, boolean addToMediaStore) {
        this.dateTaken = dateTaken;
        this.orientation = orientation;
        this.location = location;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.extension = extension;
        this.savedFileType = savedFileType;
        this.storageType = storageType;
        this.fileName = fileName;
        this.title = title;
        this.addToMediaStore = addToMediaStore;
    }

    @Override
    public String toString() {
        return "TakenStatusCommon{" + savedFileType + ", " + storageType + ", " + fileName
                + ", " + width + "x" + height + ", orientation=" + orientation + "}";
    }
}
