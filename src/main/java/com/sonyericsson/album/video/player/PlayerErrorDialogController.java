package com.sonyericsson.album.video.player;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * Shows the player's error dialog, keeping it to show again when it cannot be shown now.
 */
class PlayerErrorDialogController {

    private DialogFragment mDialog;

    private String mTag;

    /**
     * Shows the dialog, unless the state is saved; it is then kept for
     * {@link #showErrorDialog(FragmentManager, boolean)}.
     */
    void showErrorDialogIfPossible(FragmentManager manager, DialogFragment dialog, String tag,
            boolean isSavedInstanceStateCalled) {
        mDialog = dialog;
        mTag = tag;
        if (!isSavedInstanceStateCalled && manager != null) {
            show(manager);
        }
    }

    /**
     * Shows the kept dialog when it is not showing.
     * @param isForce true to show it again even when it was shown before.
     */
    void showErrorDialog(FragmentManager manager, boolean isForce) {
        if (mDialog == null || manager == null) {
            return;
        }
        if (isForce || !mDialog.isAdded()) {
            show(manager);
        }
    }

    private void show(FragmentManager manager) {
        if (manager.findFragmentByTag(mTag) == null && !mDialog.isAdded()) {
            mDialog.show(manager, mTag);
        }
    }
}
