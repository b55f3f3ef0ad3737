/*
 * Asks the user to confirm deleting one item. On confirmation it deletes the item on a background
 * thread, then returns to the UI thread to show a toast on failure and notify the listener. The
 * URI travels in the fragment arguments, but the listener is held only in a field and may be null,
 * in which case no one is notified.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.DeleteUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeleteDialogFragment extends DialogFragment {

    public interface Listener {
        void onFinish();
    }

    private static final String KEY_URI = "args_uri";
    private static final String KEY_CONTENT_URI = "args_content_uri";

    public static final String FRAGMENT_TAG = "DeleteDialogFragment";

    private Listener mListener;

    /**
     * Use this factory rather than the constructor: onCreateDialog reads the URI back from the
     * arguments set here under KEY_CONTENT_URI.
     */
    public static DialogFragment newInstance(final Uri contentUri, final Listener listener) {
        final DeleteDialogFragment instance = new DeleteDialogFragment();

        instance.setListener(listener);
        final Bundle args = new Bundle();
        args.putParcelable(KEY_CONTENT_URI, contentUri);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(final Bundle saveInstanceState) {
        final Activity activity = getActivity();
        // Back presses and outside touches cannot dismiss the dialog; only the two buttons close
        // it.
        setCancelable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false).setMessage(activity.getString(R.string.mv_dialog_body_delete_video_txt))
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Each click creates a fresh single-thread executor so the delete stays off the UI
                // thread. The shutdown() below lets the queued task finish and then ends the
                // thread.
                final ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bundle args = getArguments();
                        final Uri contentUri = args.getParcelable(KEY_CONTENT_URI);
                        // A missing URI ends the task silently, with no toast and no onFinish.
                        if (contentUri == null) {
                            return;
                        }
                        final boolean success = DeleteUtils.deleteItem(activity, null, contentUri);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onFinish is called on both success and failure; the toast is the
                                // only difference between them.
                                if (!success) {
                                    Toast.makeText(activity,
                                            R.string.delete_failed_one, Toast.LENGTH_SHORT).show();
                                }
                                if (mListener != null) {
                                    mListener.onFinish();
                                }
                            }
                        });
                    }
                });
                executorService.shutdown();
            }
        }).setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // cancel() routes to onCancel, which is empty, so cancelling only dismisses the
                // dialog and never calls the listener.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
    }

    void setListener(final Listener listener) {
        mListener = listener;
    }

}
