/*
 * Runs a clip combine job in VideoCombineService, shows its progress and reports the outcome as
 * this activity's result. onCreate binds to the service. onServiceConnected then either starts a
 * new combine or, for the show-progress action, reattaches to one already running, registering
 * mChangeListener in both cases. Listener callbacks are moved to the UI thread, where they drive
 * the progress or canceling dialog and, on completion or error, set the result and finish.
 * mIsCancelled is shared between the cancel button and the progress callback, and it survives
 * recreation through the saved instance state.
 */
package com.velnenor.album.cinema.ui.project;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
import com.velnenor.album.cinema.service.IVideoCombineService;
import com.velnenor.album.cinema.service.VideoCombineChangeListener;
import com.velnenor.album.cinema.service.VideoCombineService;
import com.velnenor.cinemapro.common.util.AccessPermissionCheckActivity;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ClipCombineActivity extends AccessPermissionCheckActivity implements ServiceConnection {

    /**
     * Lets onServiceConnected choose between starting a new combine and only watching one already
     * running.
     */
    private static final String ACTION_COMBINE_CLIPS =
            "com.velnenor.album.cinema.intent.action.COMBINE_CLIPS";
    private static final String ACTION_SHOW_PROGRESS =
            "com.velnenor.album.cinema.intent.action.SHOW_PROGRESS";

    public static final String EXTRA_PROJECT_KEY =
            "com.velnenor.album.cinema.intent.extra.PROJECT_KEY";
    public static final String EXTRA_FORMAT =
            "com.velnenor.album.cinema.intent.extra.FORMAT";
    private static final String EXTRA_VIDEO_URIS =
            "com.velnenor.album.cinema.intent.extra.VIDEO_URIS";
    private static final String EXTRA_STORAGE_TYPE =
            "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE";

    private static final String EXTRA_PARENT_INTENT =
            "com.velnenor.album.cinema.intent.extra.PARENT_INTENT";

    private static final String EXTRA_IS_TASK_CANCELLED = "IS_TASK_CANCELLED";

    /**
     * RESULT_FIRST_USER is 1, so callers see 1 for a general error and 2 for a full storage.
     */
    public static final int RESULT_ERROR = RESULT_FIRST_USER;
    public static final int RESULT_ERROR_STORAGE_FULL = RESULT_FIRST_USER + 1;

    /**
     * Passed in the button text slot of the canceling dialog, where the combine dialog passes a
     * string resource.
     */
    private static final int CANCEL_BUTTON_NONE = 0;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; the listener,
     * query and cancel helpers assume it is non-null.
     */
    private IVideoCombineService mService;

    /**
     * Builds the intent for a new combine; startCombine forwards the pending intent and storage
     * type to the service. CLEAR_TOP with SINGLE_TOP reuses an instance already at the top of the
     * task instead of stacking another.
     */
    public static Intent getCombineClipsActionIntent(Context context, String projectKey,
            Bundle format, ArrayList<Uri> videoUris, PendingIntent pendingIntent,
            StorageType storageType) {
        Intent intent = new Intent(context, ClipCombineActivity.class);
        intent.setAction(ACTION_COMBINE_CLIPS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_PROJECT_KEY, projectKey);
        intent.putExtra(EXTRA_FORMAT, format);
        intent.putParcelableArrayListExtra(EXTRA_VIDEO_URIS, videoUris);
        intent.putExtra(EXTRA_PARENT_INTENT, pendingIntent);
        intent.putExtra(EXTRA_STORAGE_TYPE, storageType);
        return intent;
    }

    /**
     * Carries no clip data, so onServiceConnected can only reattach to a running combine from this
     * intent, never start one.
     */
    public static Intent getShowProgressActionIntent(Context context, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, ClipCombineActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(ACTION_SHOW_PROGRESS);
        intent.putExtra(EXTRA_PARENT_INTENT, pendingIntent);
        return intent;
    }

    private final ProgressDialogHelper mProgressDialogHelper = new ProgressDialogHelper(this);

    /**
     * Service events may arrive off the UI thread, so each callback posts its work with
     * runOnUiThread before touching dialogs or the result.
     */
    private final VideoCombineChangeListener mChangeListener = new VideoCombineChangeListener() {
        @Override
        public void onProgress(final String tag, final int progress, final int total) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once the user has cancelled, later progress events keep the canceling dialog
                    // up instead of reopening the progress bar.
                    if (mIsCancelled) {
                        showCancelingDialog();
                    } else {
                        // showCombineDialog does nothing while a dialog is already up, so repeated
                        // events only advance the bar.
                        showCombineDialog();
                        mProgressDialogHelper.setProgress(progress, total);
                    }
                }
            });
        }

        @Override
        public void onCompleted(final String tag, final Uri resultUri) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    // A null uri is reported as RESULT_CANCELED, carrying just the project key.
                    if (resultUri != null) {
                        setResult(RESULT_OK, tag, resultUri);
                    } else {
                        setResult(RESULT_CANCELED, tag, null);
                    }
                    finish();
                }
            });
        }

        @Override
        public void onError(final String tag, final int errorType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    // -2 is reported by the service when the storage is full
                    if (errorType == VideoCombineService.ERROR_STORAGE_FULL) {
                        setResult(RESULT_ERROR_STORAGE_FULL, tag, null);
                    } else {
                        setResult(RESULT_ERROR, tag, null);
                    }
                    finish();
                }
            });
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Set to true by the cancel button and restored in onCreate, so a recreated activity keeps
     * showing the canceling dialog.
     */
    private boolean mIsCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mIsCancelled = savedInstanceState.getBoolean(EXTRA_IS_TASK_CANCELLED, false);
        }
        connect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_IS_TASK_CANCELLED, mIsCancelled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // mService is null if the bind never completed or the service disconnected. The listener
        // is removed before unbinding so the service stops calling back into a destroyed activity.
        if (mService != null) {
            removeListenerCombineService();
            unbindService(this);
            mService = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = (IVideoCombineService) service;
        // The listener is registered before the combine is started. If a combine is already
        // running, as when the activity is recreated with the same intent, it is only watched and
        // no second one is started.
        if (ACTION_COMBINE_CLIPS.equals(getIntent().getAction())) {
            addListenerCombineService();
            if (!isCombiningCombineService()) {
                startCombine();
            }
        } else if (ACTION_SHOW_PROGRESS.equals(getIntent().getAction())) {
            // With the service idle there is nothing to watch, so the activity closes with the
            // default result.
            if (isCombiningCombineService()) {
                addListenerCombineService();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Without a service no further callbacks arrive, so the activity cannot report a result
        // and closes.
        mService = null;
        finish();
    }

    private void connect() {
        Intent intent = new Intent(this, VideoCombineService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; BIND_ADJUST_WITH_ACTIVITY
        // ties the service process importance to this activity's visibility.
        bindService(intent, this, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
    }

    private void addListenerCombineService() {
        try {
            mService.addListener(mChangeListener);
        } catch (RemoteException remoteException) {
            // the process of VideoCombineService is crashed
        }
    }

    private void removeListenerCombineService() {
        try {
            mService.removeListener(mChangeListener);
        } catch (RemoteException remoteException) {
            // the process of VideoCombineService is crashed
        }
    }

    /**
     * A RemoteException counts as not combining, which makes onServiceConnected start a new
     * combine or finish.
     */
    private boolean isCombiningCombineService() {
        try {
            return mService.isCombining();
        } catch (RemoteException remoteException) {
            // the process of VideoCombineService is crashed
            return false;
        }
    }

    private void startCombine() {
        String projectKey = getIntent().getStringExtra(EXTRA_PROJECT_KEY);
        Bundle format = getIntent().getBundleExtra(EXTRA_FORMAT);
        ArrayList<Uri> inputUris = getIntent().getParcelableArrayListExtra(
                EXTRA_VIDEO_URIS, Uri.class);
        PendingIntent pendingIntent =
                getIntent().getParcelableExtra(EXTRA_PARENT_INTENT, PendingIntent.class);
        StorageType storageType =
                getIntent().getSerializableExtra(
                        EXTRA_STORAGE_TYPE, StorageType.class);

        // A missing storage type, project key or clip list, or an empty clip list, ends the
        // activity without starting anything.
        if (storageType == null || projectKey == null || TextUtils.isEmpty(projectKey)
                || inputUris == null || inputUris.size() <= 0) {
            finish();
            return;
        }

        // Locale.US keeps the 14-digit timestamp in ASCII digits on any device locale. For project
        // key "p1" the name is MOV_CINEMA_FINAL_FILMS_p1_ followed by those 14 digits and .mp4.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis()));
        String videoFileName = "MOV_CINEMA_FINAL_FILMS_" + projectKey + "_" + timestamp + ".mp4";

        // The output video entry is created under the project relative path before the service
        // starts, and its uri is handed to the service as the target.
        Uri outputUri = MediaUtils.insertVideoMedia(this, storageType,
                ProjectPathUtils.getProjectRelativePath(""), videoFileName);

        // Start combine
        VideoCombineService.start(getApplicationContext(), projectKey, format, outputUri,
                inputUris, pendingIntent, storageType);
    }

    private void cancelCombineService() {
        try {
            mService.cancel();
        } catch (RemoteException remoteException) {
            // the process of VideoCombineService is crashed
        }
    }

    /**
     * Shown only when no dialog is up, so later calls during the same combine fall through.
     */
    private void showCombineDialog() {
        if (!mProgressDialogHelper.isShowing()) {
            mProgressDialogHelper.showWithHorizontalBar(
                    R.string.cine_arch_dialog_create_txt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before asking the service to cancel, so progress
                            // events that still arrive show the canceling dialog. The progress
                            // dialog is dismissed first because showCancelingDialog does nothing
                            // while a dialog is showing.
                            mIsCancelled = true;
                            cancelCombineService();
                            dismissProgressDialog();
                            showCancelingDialog();
                        }
                    },
                    false,
                    R.string.cine_arch_dialog_button_cancel_txt,
                    null);
        }
    }

    /**
     * Passes no click listener, so this dialog offers no way to cancel again.
     */
    private void showCancelingDialog() {
        if (!mProgressDialogHelper.isShowing()) {
            mProgressDialogHelper.showWithHorizontalBar(
                    R.string.cine_arch_dialog_create_txt,
                    null,
                    true,
                    CANCEL_BUTTON_NONE,
                    getString(R.string.cine_arch_dialog_delete_progress_txt));
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialogHelper.isShowing()) {
            mProgressDialogHelper.dismiss();
        }
    }

    /**
     * Puts the output uri and the project key reported by the service, under EXTRA_PROJECT_KEY,
     * into the result intent. It then calls MediaUtils.releasePending on the same uri, which is
     * null on the error and cancel paths.
     */
    private void setResult(int resultCode, String projectWorkKey, Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        data.putExtra(ClipCombineActivity.EXTRA_PROJECT_KEY, projectWorkKey);
        setResult(resultCode, data);
        MediaUtils.releasePending(this, uri);
    }
}
