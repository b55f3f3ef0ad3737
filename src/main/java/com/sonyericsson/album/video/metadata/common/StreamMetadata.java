package com.sonyericsson.album.video.metadata.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the player knows of the streams of the playing item: its title and the size of its video
 * stream as decoded, which may differ from the size the media database holds.
 */
public class StreamMetadata extends Metadata implements Parcelable {

    public static final Creator<StreamMetadata> CREATOR = new Creator<StreamMetadata>() {

        @Override
        public StreamMetadata[] newArray(int size) {
            return new StreamMetadata[size];
        }

        @Override
        public StreamMetadata createFromParcel(Parcel source) {
            StreamMetadata item = new StreamMetadata();
            Metadata.createFromParcel(item, source);
            return item;
        }
    };

    /**
     * Constructor.
     */
    public StreamMetadata() {
    }

    /**
     * Constructor.
     * @param title The title of the item
     */
    public StreamMetadata(String title) {
        super(title);
    }
}
