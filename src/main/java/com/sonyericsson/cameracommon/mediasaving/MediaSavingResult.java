/*
 * Enumerates the outcomes of saving media, each carrying a success flag, a text id and a result
 * code; only SUCCESS reports success and result code -1.
 */
package com.sonyericsson.cameracommon.mediasaving;

/**
 * The result of saving media.
 */
public enum MediaSavingResult {
    SUCCESS(true, -1, -1),

    FAIL(false, -1, 0),

    FAIL_MEMORY_FULL(false, -1, 0),
    ;

    public final boolean mSuccess;
    public final int mTextId;
    public final int mResultCode;

    private MediaSavingResult(boolean success, int textId, int resultCode) {
        mSuccess = success;
        mTextId = textId;
        mResultCode = resultCode;
    }
}
