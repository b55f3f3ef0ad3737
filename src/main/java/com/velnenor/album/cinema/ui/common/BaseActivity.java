/*
 * Base activity that sets up shared services for its subclasses. At creation it initializes
 * IddManager and binds a DialogManager whose results return to onDialogResult. It also registers a
 * storage receiver whose mount and unmount events reach the abstract onStorageMounted and
 * onStorageUnmounted; the receiver is unregistered in onDestroy. Each start re-checks storage
 * permission, and a refusal shows an explanation dialog whose positive button opens app settings
 * and whose other answers finish the activity. Lifecycle calls are forwarded to an
 * IddScreenEventDelegate, and a toolbar given to setActionModeBar hosts action modes while the app
 * bar is hidden.
 */
package com.velnenor.album.cinema.ui.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.DialogManager;
import com.velnenor.album.cinema.common.dialog.OnDialogResultListener;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.common.view.ToolbarActionMode;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.cinemapro.common.util.AccessPermissionCheckActivity;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.storage.StorageBroadcastReceiver;

public abstract class BaseActivity extends AccessPermissionCheckActivity
        implements OnDialogResultListener, IddScreenEventDelegate.Holder {

    /**
     * Dialog tag for the storage permission explanation. Before showing or requesting again, the
     * code checks it is not already showing, so the dialog is not stacked.
     */
    public static final String REQUEST_CONFIRM_PERMISSION_USAGE = "REQUEST_CONFIRM_PERMISSION_USAGE";

    public DialogManager mDialogManager;

    private Toolbar mAppBar;

    private Toolbar mActionBar;

    /**
     * Created at field initialization with this activity as its holder. It receives onCreate,
     * onStart, onResume, onSaveInstanceState, onPause and onStop from the matching lifecycle
     * methods.
     */
    private IddScreenEventDelegate mIddScreenEventDelegate = new IddScreenEventDelegate(this);

    private StorageBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IddManager.init(getApplicationContext(), "AlbumCinema[ IDD]", false);
        mDialogManager = DialogManager.from(getSupportFragmentManager());
        mDialogManager.setOnDialogResultListener(this);
        // One receiver per activity instance, unregistered in onDestroy. Its inner Listener
        // forwards mount and unmount events to the abstract storage callbacks.
        mReceiver = new StorageBroadcastReceiver(this, new BaseActivity.Listener());
        mReceiver.register();
        mIddScreenEventDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIddScreenEventDelegate.onStart();
        // Without permission, the system request is skipped while the explanation dialog is open,
        // so the prompt is not raised over it.
        if (!PermissionUtils.hasStoragePermission(BaseActivity.this)) {
            if (mDialogManager.isShowing(REQUEST_CONFIRM_PERMISSION_USAGE)) {
                return;
            }
            PermissionUtils.requestStoragePermission(BaseActivity.this, PermissionUtils.REQUEST_GRANT_STORAGE_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIddScreenEventDelegate.onResume();

        // Once permission is held, for example after returning from app settings, an explanation
        // dialog left open is closed.
        if (PermissionUtils.hasStoragePermission(this)) {
            getDialogManager().dismissDialog(REQUEST_CONFIRM_PERMISSION_USAGE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mIddScreenEventDelegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The delegate hears pause and stop before the superclass runs, the reverse of the order
        // used on the start side.
        mIddScreenEventDelegate.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mIddScreenEventDelegate.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            mReceiver.unregister();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Try to call parent activity.
                Intent intent = NavUtils.getParentActivityIntent(this);

                // finish current activity if parent intent is null.
                if (intent == null) {
                    finish();
                } else {
                    // CLEAR_TOP removes activities above an existing parent in the task before the
                    // parent is started, and finish then removes this activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.REQUEST_GRANT_STORAGE_PERMISSION:
                // An empty result array means the request was interrupted, so no dialog is shown.
                // Otherwise permission is re-checked through PermissionUtils rather than read from
                // grantResults.
                if (grantResults.length > 0) {
                    if (!PermissionUtils.hasStoragePermission(this)) {
                        if (mDialogManager.isShowing(REQUEST_CONFIRM_PERMISSION_USAGE)) {
                            return;
                        }
                        getDialogManager().showDialogForResult(
                                CinemaDialogs.newPermissionDialog(
                                        this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        R.string.cine_arch_dialog_permission_message_2_txt
                                ),
                                REQUEST_CONFIRM_PERMISSION_USAGE
                        );
                    }
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // When an action-mode toolbar is set, action modes are hosted in it through
        // ToolbarActionMode instead of the window's default bar.
        if (mActionBar != null) {
            return new ToolbarActionMode(mActionBar, callback);
        }
        return super.onWindowStartingSupportActionMode(callback);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Swaps the bars: the action toolbar is shown and the app bar is made invisible, keeping
        // its space, and the light status bar appearance is set. mAppBar is used without a null
        // check, so setSupportActionBar must have been called whenever setActionModeBar was.
        if (mActionBar != null) {
            mActionBar.setVisibility(View.VISIBLE);
            mAppBar.setVisibility(View.INVISIBLE);
            WindowInsetsController insetsController =
                    getWindow().getDecorView().getWindowInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Reverses onSupportActionModeStarted: the action toolbar becomes GONE and the app bar
        // visible again. The light status bar flag is cleared by passing 0 for that mask, and the
        // superclass runs last.
        if (mActionBar != null) {
            mActionBar.setVisibility(View.GONE);
            mAppBar.setVisibility(View.VISIBLE);
            WindowInsetsController insetsController =
                    getWindow().getDecorView().getWindowInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public void onDialogResult(String tag, int which, Intent data) {
        switch (tag) {
            case REQUEST_CONFIRM_PERMISSION_USAGE:
                // The positive button opens this app's settings page, and any other answer
                // finishes the activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AndroidIntents.startAppSettingsActivity(this, getPackageName());
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Remembers the toolbar as the app bar that action modes hide and restore.
        mAppBar = toolbar;
    }

    /**
     * Opts in to toolbar-hosted action modes. While this stays null, the default support action
     * mode is used.
     */
    public void setActionModeBar(Toolbar toolbar) {
        mActionBar = toolbar;
    }

    public DialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public IddScreenEventDelegate getIddScreenEventDelegate() {
        return mIddScreenEventDelegate;
    }

    public abstract void onStorageMounted();
    public abstract void onStorageUnmounted();

    private class Listener implements StorageBroadcastReceiver.Listener {
        @Override
        public void onUnmounted() {
            BaseActivity.this.onStorageUnmounted();
        }

        @Override
        public void onMounted() {
            BaseActivity.this.onStorageMounted();
        }
    }
}
