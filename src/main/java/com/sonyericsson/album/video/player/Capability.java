package com.sonyericsson.album.video.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the player offers for the items it plays, decided once per launch by
 * {@link CapabilityFactory}.
 */
public class Capability implements Parcelable {

    private final boolean mIsEnableSecFlash;

    private final boolean mIsEnableEditMovie;

    private final boolean mIsSharable;

    private final boolean mIsDeletable;

    /**
     * @param isEnableSecFlash the flash skip buttons and their feedback.
     * @param isEnableEditMovie the movie editors.
     * @param isSharable sharing the item.
     * @param isDeletable deleting the item.
     */
    Capability(boolean isEnableSecFlash, boolean isEnableEditMovie, boolean isSharable,
            boolean isDeletable) {
        mIsEnableSecFlash = isEnableSecFlash;
        mIsEnableEditMovie = isEnableEditMovie;
        mIsSharable = isSharable;
        mIsDeletable = isDeletable;
    }

    public static final Creator<Capability> CREATOR = new Creator<Capability>() {
        @Override
        public Capability createFromParcel(Parcel source) {
            return new Capability(source.readInt() != 0, source.readInt() != 0,
                    source.readInt() != 0, source.readInt() != 0);
        }

        @Override
        public Capability[] newArray(int size) {
            return new Capability[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsEnableSecFlash ? 1 : 0);
        dest.writeInt(mIsEnableEditMovie ? 1 : 0);
        dest.writeInt(mIsSharable ? 1 : 0);
        dest.writeInt(mIsDeletable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isEnableSecFlash() {
        return mIsEnableSecFlash;
    }

    public boolean isEnableEditMovie() {
        return mIsEnableEditMovie;
    }

    public boolean isSharable() {
        return mIsSharable;
    }

    public boolean isDeletable() {
        return mIsDeletable;
    }
}
