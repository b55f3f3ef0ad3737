package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A helper to show a progress dialog.
 */
public class ProgressDialogHelper {

    /**
     * Every show call passes this, so the back key never cancels these dialogs.
     */
    private static final boolean CANCELABLE_WITH_BACK_KEY = false;

    private final Activity mActivity;

    private ProgressDialog mProgressDialog;

    /**
     * Creates a helper.
     */
    public ProgressDialogHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows a progress dialog.
     * @param messageId The ID of the message text for a dialog body.
     * @see android.app.ProgressDialog#STYLE_HORIZONTAL
     */
    public void showWithHorizontalBar(int messageId) {
        // A title id of 0 means no title, and with a null cancel listener no cancel button is
        // added.
        show(0, messageId, ProgressDialog.STYLE_HORIZONTAL,
                CANCELABLE_WITH_BACK_KEY, null,
                false, android.R.string.cancel, null);
    }

    /**
     * Shows a progress dialog.
     * @param messageId The ID of the message text for a dialog body.
     * @param cancelListener A listener to catch a click event of "Cancel" button.
     * @param indeterminate Sets whether or not the ProgressDialog is indeterminate or not.
     * @param cancelTextResourceId Resource ID of a cancel button text.
     * @param progressNumberFormat The format for displaying the progress number or null. 
     * @see android.app.ProgressDialog#STYLE_HORIZONTAL
     */
    public void showWithHorizontalBar(int messageId, DialogInterface.OnClickListener cancelListener,
            boolean indeterminate, int cancelTextResourceId, String progressNumberFormat) {
        show(0, messageId, ProgressDialog.STYLE_HORIZONTAL,
                CANCELABLE_WITH_BACK_KEY, cancelListener,
                indeterminate, cancelTextResourceId, progressNumberFormat);
    }

    /**
     * Sets progress value for progress dialog.
     * @param progress Progress value.
     * @param maxProgress Max progress value.
     */
    public void setProgress(int progress, int maxProgress) {
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.setMax(maxProgress);
        mProgressDialog.setProgress(progress);
        // A max of zero or less switches to an indeterminate bar; the progress value is still
        // stored.
        if (maxProgress <= 0) {
            mProgressDialog.setIndeterminate(true);
        } else {
            mProgressDialog.setIndeterminate(false);
        }
    }

    /**
     * Shows a progress dialog previously hidden.
     * Does nothing if the dialog is not previously shown or already showing.
     */
    public void show() {
        // Re-shows the same dialog instance; after release() or a cancel, mProgressDialog is null
        // and this does nothing.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    /**
     * Hides a progress dialog.
     */
    public void dismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Releases resources of the progress dialog.
     */
    public void release() {
        mProgressDialog = null;
    }

    private void show(int titleId, int messageId, int dialogStyle, boolean dialogCancelable,
            DialogInterface.OnClickListener cancelListener, boolean indeterminate,
            int cancelTextResourceId, String progressNumberFormat) {
        String title = null;
        // Ids of zero or less mean the text is not set, and it stays null.
        if (titleId > 0) {
            title = mActivity.getString(titleId);
        }
        String message = null;
        if (messageId > 0) {
            message = mActivity.getString(messageId);
        }
        String cancelText = null;
        if (cancelTextResourceId > 0) {
            cancelText = mActivity.getString(cancelTextResourceId);
        }
        show(title, message, dialogStyle, dialogCancelable, cancelListener,
                indeterminate, cancelText, progressNumberFormat);
    }

    /**
     * Answers whether the dialog is currently showing or not.
     * @return {@code true} if dialog is showing, otherwise {@code false}.
     */
    public boolean isShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    private void show(String title, String message, int dialogStyle, boolean dialogCancelable,
            DialogInterface.OnClickListener cancelListener, boolean indeterminate,
            String cancelText, String progressNumberFormat) {
        // Only one dialog is kept; the previous one is cancelled before it is replaced.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIndeterminate(indeterminate);
        mProgressDialog.setCancelable(dialogCancelable);
        if (progressNumberFormat != null) {
            // With a custom number format the percent text is hidden; without one, the number text
            // is hidden and the default percent stays.
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.setProgressNumberFormat(progressNumberFormat);
        } else {
            mProgressDialog.setProgressNumberFormat(null);
        }
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A late cancel from an earlier dialog must not clear the field that now holds a
                // newer one.
                if (mProgressDialog != dialog) {
                    return;
                }
                mProgressDialog = null;
            }
        });

        if (title != null) {
            mProgressDialog.setTitle(title);
        }
        if (message != null) {
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.setProgressStyle(dialogStyle);
        // The negative button is added only when there is a listener; cancelText may be null when
        // the id was 0.
        if (cancelListener != null) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, cancelListener);
        }
        mProgressDialog.show();
    }

}
