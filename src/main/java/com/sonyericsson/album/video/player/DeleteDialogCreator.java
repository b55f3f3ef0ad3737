/*
 * Builds a delete-confirmation DeleteDialogFragment for one video's content URI and hands it to
 * the caller's listener to show, instead of showing it itself. When the fragment reports it is
 * done, the creator relays that to the same listener's onFinish.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

public class DeleteDialogCreator {

    interface DeleteDialogListener {
        void onFinish();
        void onShowDialog(final DialogFragment dialog, final String tag);
    }

    private final Uri mContentUri;

    private final DeleteDialogListener mListener;

    private final Activity mActivity;

    DeleteDialogCreator(final Activity activity, final VideoMetadata metadata, final DeleteDialogListener listener) {
        // The URI is checked here as well, so create() never builds a dialog for a null URI.
        if (activity == null || metadata == null || metadata.getContentUri() == null || listener == null) {
            throw new IllegalArgumentException("Activity, uri and listener should not be null.");
        }

        mActivity = activity;
        mListener = listener;

        mContentUri = metadata.getContentUri();
    }

    final DeleteDialogFragment.Listener mDeleteDialogFragmentListener
            = new DeleteDialogFragment.Listener() {
        @Override
        public void onFinish() {
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    };

    void create() {
        showDeleteDialog(
                DeleteDialogFragment.newInstance(mContentUri, mDeleteDialogFragmentListener),
                DeleteDialogFragment.FRAGMENT_TAG);
    }

    private void showDeleteDialog(final DialogFragment dialog, final String tag) {
        // Posted through runOnUiThread so create() may be called from any thread, while
        // onShowDialog always runs on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onShowDialog(dialog, tag);
            }
        });
    }
}
