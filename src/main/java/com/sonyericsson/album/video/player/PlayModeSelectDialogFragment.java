/*
 * Builds a single-choice dialog of the four play modes with the saved mode checked, writes the
 * chosen mode asynchronously and closes. Each dismissal, after a choice or a cancel, is reported
 * through PlayerDialogCallbackReceiver while the fragment is still attached to an activity.
 */
package com.sonyericsson.album.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;

/**
 * Lets the user choose the play mode, which UserSetting keeps.
 */
public class PlayModeSelectDialogFragment extends DialogFragment {

    public static final String TAG = "PlayModeSelectDialogFragment";

    /**
     * The modes in the order of the list.
     */
    private static final UserSetting.PlayMode[] MODES = {
            UserSetting.PlayMode.PLAY_MODE_ONE,
            UserSetting.PlayMode.PLAY_MODE_ONE_REPEAT,
            UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL,
            UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL_REPEAT,
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UserSetting setting = UserSetting.getInstance(getActivity());
        // Stays at the first mode when the setting is not loaded yet or holds a mode that MODES
        // does not list.
        int checked = 0;
        if (setting.isLoaded()) {
            for (int i = 0; i < MODES.length; i++) {
                if (MODES[i] == setting.getPlayMode()) {
                    checked = i;
                }
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mv_play_mode_title_txt)
                .setSingleChoiceItems(R.array.player_play_modes, checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped row, so
                                // R.array.player_play_modes must list its entries in the order of
                                // MODES.
                                setting.writePlayModeAsync("play_mode_prefs", MODES[which]);
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog can be dismissed after the fragment is detached, when getActivity() gives
        // null; the report is skipped then.
        if (getActivity() != null) {
            PlayerDialogCallbackReceiver.sendDialogDismissed(getActivity());
        }
    }
}
