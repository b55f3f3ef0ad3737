package com.sonyericsson.cameracommon.mediasaving;

import android.net.Uri;

import com.sonyericsson.cameracommon.storage.SavingRequest;

/**
 * The outcome of storing one picture or video.
 */
public class StoreDataResult {

    public final MediaSavingResult mSavingResult;

    /** The stored content, or null when the store failed before there was one. */
    public final Uri mUri;

    public final SavingRequest mSavingRequest;

    public StoreDataResult(MediaSavingResult savingResult, Uri uri, SavingRequest savingRequest) {
        mSavingResult = savingResult;
        mUri = uri;
        mSavingRequest = savingRequest;
    }

    @Override
    public String toString() {
        return "StoreDataResult{" + mSavingResult + ", " + mUri + ", " + mSavingRequest + "}";
    }
}
