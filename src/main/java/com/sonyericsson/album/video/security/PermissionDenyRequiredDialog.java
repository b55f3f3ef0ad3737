/*
 * Shows an alert saying the player needs a denied permission, with a settings button and a cancel
 * button, and reports the user's choice to a callback given at creation. PermissionManager creates
 * it through newInstance and shows it under the tag constant. The callback hears onProceeded from
 * the positive button, and onCanceled from the negative button or from a cancel of the dialog.
 */
package com.sonyericsson.album.video.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.video.R;

/**
 * Tells the user that the player needs a permission that was denied, and offers the app's
 * settings.
 */
public class PermissionDenyRequiredDialog extends DialogFragment {

    /**
     * PermissionManager shows the dialog under this tag in the activity's fragment manager.
     */
    public static final String TAG_PERMISSION_DENY_REQUIRED_DIALOG =
            "permission_deny_required_dialog";

    /**
     * Told of the user's choice.
     */
    public interface DenyRequiredDialogResultCallback {
        /** The user goes to the settings. */
        void onProceeded();

        /** The user gives up. */
        void onCanceled();
    }

    /**
     * Set only by newInstance, hence the null checks before each use.
     */
    private DenyRequiredDialogResultCallback mCallback;

    static PermissionDenyRequiredDialog newInstance(DenyRequiredDialogResultCallback callback) {
        PermissionDenyRequiredDialog dialog = new PermissionDenyRequiredDialog();
        dialog.mCallback = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.mv_dialog_body_permission_required_txt)
                .setPositiveButton(R.string.mv_dialog_button_settings_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mCallback != null) {
                                    mCallback.onProceeded();
                                }
                            }
                        })
                .setNegativeButton(R.string.option_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mCallback != null) {
                                    mCallback.onCanceled();
                                }
                            }
                        })
                .create();
    }

    /**
     * Pressing back or touching outside cancels the dialog without a button press, so the callback
     * hears onCanceled here too. A button press dismisses the dialog rather than cancelling it, so
     * onCanceled does not arrive twice for the negative button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCanceled();
        }
    }
}
