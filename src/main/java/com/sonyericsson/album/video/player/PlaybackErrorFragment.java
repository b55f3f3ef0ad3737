package com.sonyericsson.album.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.video.R;

/**
 * The dialog that tells the user that playback failed. Closing it closes the player.
 */
public class PlaybackErrorFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Told when the dialog is closed.
     */
    interface Listener {
        /** The user confirmed. */
        void onFinish();

        /** The dialog went away. */
        void onDismiss(DialogInterface dialog, String tag);
    }

    private Listener mListener;

    /**
     * @param listener told when the dialog is closed.
     * @param title the title, or null for none.
     * @param message the message.
     * @param cancelable true if back and touches outside may close it.
     */
    static PlaybackErrorFragment newInstance(Listener listener, String title, String message,
            boolean cancelable) {
        PlaybackErrorFragment fragment = new PlaybackErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(TextUtils.isEmpty(message)
                        ? getString(R.string.video_playback_error_generic_failure_txt) : message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onFinish();
                        }
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(dialog, getTag());
        }
    }
}
