package com.velnenor.album.cinema.ui;

import android.graphics.Bitmap;

/**
 * Data of one panel of the top screen: the number of items, the id and MIME type of the item
 * whose thumbnail is shown, and the thumbnail itself.
 */
class TopItem {

    private int mCount;

    private long mId;

    private Bitmap mBitmap;

    private String mMimeType;

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
}
