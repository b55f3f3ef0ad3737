package com.sonyericsson.album.video.metadata.common;

import android.os.Parcel;

/**
 * Metadata common to the media items of the player: title, size and database id. Subclasses add
 * their own fields and are Parcelable; they write these fields first.
 */
public abstract class Metadata {

    /**
     * -1 marks an unknown database id.
     */
    private long mDatabaseId = -1;
    private String mTitle;
    private int mWidth;
    private int mHeight;
    private int mOriginalWidth;
    private int mOriginalHeight;

    /**
     * Constructor.
     */
    public Metadata() {
    }

    /**
     * Constructor.
     * @param title The title of the item
     */
    public Metadata(String title) {
        mTitle = title;
    }

    /**
     * Reads the fields in the order {@link #writeToParcel(Parcel, int)} writes them.
     */
    static Metadata createFromParcel(Metadata item, Parcel source) {
        item.mDatabaseId = source.readLong();
        item.mTitle = source.readString();
        item.mWidth = source.readInt();
        item.mHeight = source.readInt();
        item.mOriginalWidth = source.readInt();
        item.mOriginalHeight = source.readInt();
        return item;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDatabaseId);
        dest.writeString(mTitle);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mOriginalWidth);
        dest.writeInt(mOriginalHeight);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Copies the common fields of another item into this one.
     */
    public void copy(Metadata metadata) {
        mDatabaseId = metadata.mDatabaseId;
        mTitle = metadata.mTitle;
        mWidth = metadata.mWidth;
        mHeight = metadata.mHeight;
        mOriginalWidth = metadata.mOriginalWidth;
        mOriginalHeight = metadata.mOriginalHeight;
    }

    /**
     * Appends one tab-indented, newline-terminated line per field.
     */
    protected void appendMetadata(StringBuffer data) {
        data.append("\tDatabase id:     ").append(mDatabaseId).append("\n");
        data.append("\tTitle:           ").append(mTitle).append("\n");
        data.append("\tSize:            ").append(mWidth).append("x").append(mHeight).append("\n");
        data.append("\tOriginal size:   ").append(mOriginalWidth).append("x")
                .append(mOriginalHeight).append("\n");
    }

    @Override
    public String toString() {
        StringBuffer data = new StringBuffer(getClass().getSimpleName()).append(":\n");
        appendMetadata(data);
        return data.toString();
    }

    public long getDatabaseId() {
        return mDatabaseId;
    }

    public void setDatabaseId(long databaseId) {
        mDatabaseId = databaseId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setOriginalWidth(int originalWidth) {
        mOriginalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        mOriginalHeight = originalHeight;
    }
}
