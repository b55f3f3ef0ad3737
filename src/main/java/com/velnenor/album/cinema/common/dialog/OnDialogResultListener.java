package com.velnenor.album.cinema.common.dialog;

import android.content.Intent;

/**
 * Receives the result of a dialog shown through DialogManager.
 */
public interface OnDialogResultListener {

    /**
     * @param tag the tag the dialog was shown under
     * @param resultCode the button that closed the dialog, or 0
     * @param data extra values of the dialog, may be null
     */
    void onDialogResult(String tag, int resultCode, Intent data);
}
