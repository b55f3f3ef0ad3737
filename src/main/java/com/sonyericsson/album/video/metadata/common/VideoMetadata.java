/*
 * Holds the video-specific fields of a media item on top of Metadata and carries them across
 * process boundaries as a Parcelable. writeToParcel writes the Metadata part first and then these
 * fields in a fixed order, and createFromParcel reads them back in exactly that order. A field
 * added to one must therefore be added at the same position in the other, and also in copy and
 * appendMetadata. copy assigns every field from another instance, sharing its Uri and settings
 * objects. appendMetadata adds the fields as tab-indented lines after the superclass's own lines.
 */
package com.sonyericsson.album.video.metadata.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;

/**
 * Metadata for a video item that supports parcelable.
 */
public class VideoMetadata extends Metadata implements Parcelable, Cloneable {

    /**
     * A value of -1 means the duration is unknown. ExternalDataGetCallable leaves it at -1 for
     * Uris that are not media Uris.
     */
    private int mDuration = -1;
    private String mMimeType = null;
    private String mVolumeName = null;
    private String mRelativePath = null;
    private Uri mContentUri = null;
    private Uri mMediaStoreUri = null;
    private long mDateTaken = 0;
    /**
     * A value of -1 means the track number or track count has not been set.
     */
    private int mTrackNumber = -1;
    private int mNumOfAllTracks = -1;
    private boolean mIsCameraContent;
    private boolean mIsPreloadContent;
    private boolean mIsDrmContent;
    private boolean mIsHighFrameRate;
    private boolean mIsTimeShiftVideo;
    private boolean mIsHdr;
    private boolean mCinemaFlagged;
    /**
     * This is parcelled with writeSerializable, so it travels as serialized bytes rather than as
     * parcelled fields.
     */
    private ContentRecordSettingsItem mContentRecordSettingsItem;

    /**
     * Constructor.
     */
    public VideoMetadata() {
    }

    /**
     * Constructor.
     * @param uri The Uri of the item
     * @param name The name of the item
     */
    public VideoMetadata(Uri uri, String name) {
        // The name goes to Metadata, and the Uri becomes the content Uri.
        super(name);
        mContentUri = uri;
    }

    /**
     * Parcelable requires this creator. It fills a fresh instance through the static helper, which
     * takes the instance to fill.
     */
    public static final Creator<VideoMetadata> CREATOR = new Creator<VideoMetadata>() {

        @Override
        public VideoMetadata[] newArray(int size) {
            return new VideoMetadata[size];
        }

        @Override
        public VideoMetadata createFromParcel(Parcel source) {
            return VideoMetadata.createFromParcel(new VideoMetadata(), source);
        }
    };

    static VideoMetadata createFromParcel(VideoMetadata item, Parcel source) {
        // The Metadata fields come first, matching super.writeToParcel at the start of
        // writeToParcel.
        Metadata.createFromParcel(item, source);
        item.setDuration(source.readInt());
        item.setMimeType(source.readString());
        item.setVolumeName(source.readString());
        item.setRelativePath(source.readString());
        item.setDateTaken(source.readLong());
        // Uri.CREATOR reads what the static Uri.writeToParcel wrote, and that write also accepts a
        // null Uri.
        item.setContentUri(Uri.CREATOR.createFromParcel(source));
        item.setMediaStoreUri(Uri.CREATOR.createFromParcel(source));
        item.setTrackNumber(source.readInt());
        item.setNumOfAllTracks(source.readInt());
        // Booleans travel as 1 or 0 ints, and any non-zero int reads back as true.
        item.setIsCameraContent(source.readInt() != 0);
        item.setIsPreloadContent(source.readInt() != 0);
        item.setIsDrmContent(source.readInt() != 0);
        item.setIsHighFrameRate(source.readInt() != 0);
        item.setIsTimeShiftVideo(source.readInt() != 0);
        item.setIsHdr(source.readInt() != 0);
        item.setCinemaFlagged(source.readInt() != 0);
        // This reads the object that writeSerializable wrote, and returns null when null was
        // written.
        item.setContentRecordSettingsItem(source.readSerializable(ContentRecordSettingsItem.class.getClassLoader(), ContentRecordSettingsItem.class));
        return item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order of the writes below must match the order of the reads in createFromParcel.
        dest.writeInt(mDuration);
        dest.writeString(mMimeType);
        dest.writeString(mVolumeName);
        dest.writeString(mRelativePath);
        dest.writeLong(mDateTaken);
        Uri.writeToParcel(dest, mContentUri);
        Uri.writeToParcel(dest, mMediaStoreUri);
        dest.writeInt(mTrackNumber);
        dest.writeInt(mNumOfAllTracks);
        dest.writeInt(mIsCameraContent ? 1 : 0);
        dest.writeInt(mIsPreloadContent ? 1 : 0);
        dest.writeInt(mIsDrmContent ? 1 : 0);
        dest.writeInt(mIsHighFrameRate ? 1 : 0);
        dest.writeInt(mIsTimeShiftVideo ? 1 : 0);
        dest.writeInt(mIsHdr ? 1 : 0);
        dest.writeInt(mCinemaFlagged ? 1 : 0);
        // This is the last value written, read last by createFromParcel.
        dest.writeSerializable(mContentRecordSettingsItem);
    }

    /**
     * The copy is shallow: the content Uri, MediaStore Uri and settings item become the same
     * objects as the source's. A parcel round trip, by contrast, produces new ones.
     */
    public void copy(VideoMetadata videoMetadata) {
        super.copy(videoMetadata);
        mDuration = videoMetadata.getDuration();
        mMimeType = videoMetadata.getMimeType();
        mVolumeName = videoMetadata.getVolumeName();
        mRelativePath = videoMetadata.getRelativePath();
        mDateTaken = videoMetadata.getDateTaken();
        mContentUri = videoMetadata.getContentUri();
        mMediaStoreUri = videoMetadata.getMediaStoreUri();
        mTrackNumber = videoMetadata.getTrackNumber();
        mNumOfAllTracks = videoMetadata.getNumOfAllTracks();
        mIsCameraContent = videoMetadata.isCameraContent();
        mIsPreloadContent = videoMetadata.isPreloadContent();
        mIsDrmContent = videoMetadata.isDrmContent();
        mIsHighFrameRate = videoMetadata.isHighFrameRate();
        mIsTimeShiftVideo = videoMetadata.isTimeShiftVideo();
        mIsHdr = videoMetadata.isHdr();
        mCinemaFlagged = videoMetadata.getCinemaFlagged();
        mContentRecordSettingsItem = videoMetadata.getContentRecordSettingsItem();
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public void setVolumeName(String volumeName) {
        mVolumeName = volumeName;
    }

    public String getVolumeName() {
        return mVolumeName;
    }

    public void setRelativePath(String relativePath) {
        mRelativePath = relativePath;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setContentUri(Uri contentUri) {
        mContentUri = contentUri;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public void setDateTaken(long dateTaken) {
        mDateTaken = dateTaken;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    /**
     * ExternalDataGetCallable sets this from the MediaStore row id, only when a row is found.
     */
    public void setMediaStoreUri(Uri mediaStoreUri) {
        mMediaStoreUri = mediaStoreUri;
    }

    public Uri getMediaStoreUri() {
        return mMediaStoreUri;
    }

    public void setTrackNumber(int trackNumber) {
        mTrackNumber = trackNumber;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public void setNumOfAllTracks(int numOfAllTracks) {
        mNumOfAllTracks = numOfAllTracks;
    }

    public int getNumOfAllTracks() {
        return mNumOfAllTracks;
    }

    public void setIsCameraContent(boolean isCameraContent) {
        mIsCameraContent = isCameraContent;
    }

    public boolean isCameraContent() {
        return mIsCameraContent;
    }

    public void setIsPreloadContent(boolean isPreloadContent) {
        mIsPreloadContent = isPreloadContent;
    }

    public boolean isPreloadContent() {
        return mIsPreloadContent;
    }

    public void setIsDrmContent(boolean isDrmContent) {
        mIsDrmContent = isDrmContent;
    }

    public void setIsHighFrameRate(boolean isHighFrameRate) {
        mIsHighFrameRate = isHighFrameRate;
    }

    public void setIsTimeShiftVideo(boolean isTimeShiftVideo) {
        mIsTimeShiftVideo = isTimeShiftVideo;
    }

    public void setIsHdr(boolean isHdr) {
        mIsHdr = isHdr;
    }

    public boolean isDrmContent() {
        return mIsDrmContent;
    }

    public boolean isHighFrameRate() {
        return mIsHighFrameRate;
    }

    public boolean isTimeShiftVideo() {
        return mIsTimeShiftVideo;
    }

    public boolean isHdr() {
        return mIsHdr;
    }

    /**
     * CinemaFlagUpdateTask reads this when it runs and writes it to the project store.
     */
    public void setCinemaFlagged(boolean flagged) {
        mCinemaFlagged = flagged;
    }

    public boolean getCinemaFlagged() {
        return mCinemaFlagged;
    }

    public void setContentRecordSettingsItem(ContentRecordSettingsItem recordSettingsItem) {
        mContentRecordSettingsItem = recordSettingsItem;
    }

    public ContentRecordSettingsItem getContentRecordSettingsItem() {
        return mContentRecordSettingsItem;
    }

    @Override
    protected void appendMetadata(StringBuffer data) {
        super.appendMetadata(data);
        data.append("\tContent Uri:     ").append(mContentUri).append("\n");
        data.append("\tDuration:        ").append(mDuration).append("\n");
        data.append("\tMime type:       ").append(mMimeType).append("\n");
        data.append("\tVolume name:     ").append(mVolumeName).append("\n");
        data.append("\tRelative path:   ").append(mRelativePath).append("\n");
        data.append("\tDateTaken:       ").append(mDateTaken).append("\n");
        data.append("\tMediaStore Uri:  ").append(mMediaStoreUri).append("\n");
        data.append("\tTrack number:    ").append(mTrackNumber).append("\n");
        data.append("\tAll tracks:      ").append(mNumOfAllTracks).append("\n");
        data.append("\tIsCameraContent:     ").append(mIsCameraContent).append("\n");
        data.append("\tIsPreloadContent:    ").append(mIsPreloadContent).append("\n");
        data.append("\tIsDrmContent:        ").append(mIsDrmContent).append("\n");
        data.append("\tIsHighFrameRate:     ").append(mIsHighFrameRate).append("\n");
        data.append("\tIsTimeShiftVideo:    ").append(mIsTimeShiftVideo).append("\n");
        data.append("\tIsHdr:               ").append(mIsHdr).append("\n");
        // The "UserRating" label prints the cinema flag value.
        data.append("\tUserRating:          ").append(mCinemaFlagged).append("\n");
        data.append("\tRecord Settings      ").append(mContentRecordSettingsItem).append("\n");
    }
}
