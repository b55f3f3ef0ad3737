/*
 * Hosts video playback. onCreate checks that the intent carries data, builds the transition
 * manager and fragment controller, starts the player fragment when none was restored, and begins
 * the permission flow. Runtime permissions are requested first through PermissionManager and
 * StoragePermissionListener, with a deny dialog that leads to app settings. Storage access for the
 * content's volume is requested next through StorageAccessPermissionActivity, and both results
 * return through onActivityResult. Until both are granted the service connection handler holds a
 * false permission status, and onResume only connects once they are. In multi-window mode the
 * intent is handed to MultiWindowActivity and this activity finishes.
 */
package com.sonyericsson.album.video.player;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.common.Config;
import com.sonyericsson.album.video.common.UriConverter;
import com.sonyericsson.album.video.common.VideoPerformanceReporter;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceConnectionHandler;
import com.sonyericsson.album.video.security.IPermissionListener;
import com.sonyericsson.album.video.security.PermissionDenyRequiredDialog;
import com.sonyericsson.album.video.security.PermissionManager;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.storage.StorageAccessPermissionActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

public class PlayerActivity extends AppCompatActivity implements PlayerServiceHandleable,
        PlayerTransitionManagerAccessible, ActionBarWrapper.IActionBarWrapperAccessible {

    public static final String EXTRA_LAUNCH_FROM_ALBUM = "launch_from_album";
    public static final String EXTRA_SHOW_OVER_LOCK_SCREEN = "show_over_lock_screen";
    public static final String EXTRA_LAUNCHED_FROM_MEIZU = "launched_from_meizu";

    /**
     * Compared with getCallingPackage() in onCreate to fill the launched-from extra;
     * getCallingPackage() is only non-null when the caller started this activity for a result.
     */
    private static final String MEIZU_PACKAGE_NAME = "com.fm.media.gallery.sony";

    private ShutdownBroadcastReceiver mShutdownBroadcastReceiver;
    private VideoPlayerServiceConnectionHandler mConnectionHandler;
    private final StoragePermissionListener mStoragePermissionListener = new StoragePermissionListener();
    private PlayerFragmentController mPlayerFragmentController;
    private PlayerTransitionManager mPlayerTransitionManager;
    /**
     * Makes doResume call connect() only once per activity instance, however often it resumes;
     * disconnect happens only in onDestroy.
     */
    private boolean mReqConnectConnectionHandler = false;
    private PermissionManager mPermissionManager;
    private ActionBarWrapper mActionBarWrapper;
    /**
     * True while StorageAccessPermissionActivity is open. It blocks a second launch and stops
     * onResume from reporting an error for the missing access in the meantime.
     */
    private boolean mIsAccessPermissionRequesting = false;
    /**
     * Guards launchMultiWindow, which can be reached from both doResume and
     * onMultiWindowModeChanged.
     */
    private boolean mIsMultiWindowLaunched = false;

    /**
     * Request codes told apart in onActivityResult.
     */
    public static final int REQUEST_STORAGE_ACCESS_PERMISSION = 1001;
    public static final int REQUEST_LAUNCH_SETTINGS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate, so they also happen for intents rejected just below.
        DataSenderManager.getInstance().init(this);
        VideoPerformanceReporter.startMeasure();
        VideoPerformanceReporter.printElapsedTime(VideoPerformanceReporter.Trace.ACTIVITY_ON_CREATE);
        Config.logVersionName();

        // Set before super.onCreate and setContentView so the player theme applies to the inflated
        // layout and toolbar.
        setTheme(R.style.Theme_Dark_Player);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Any intent without a data URI is rejected here, leaving the fields below null; onDestroy
        // null-checks everything it releases.
        if (isInvalidIntent(intent)) {
            showToast(R.string.video_playback_error_generic_failure_txt);
            finish();
            return;
        }

        // The privacy-policy flag only changes the IDD setting when the extra is present.
        if (intent.hasExtra("accept_cta_privacy_policy")) {
            boolean isAccepted = intent.getBooleanExtra("accept_cta_privacy_policy", true);
            DataSenderManager.getInstance().setIddEnabled(isAccepted);
        }

        mPermissionManager = new PermissionManager(this);

        mPlayerTransitionManager = new PlayerTransitionManager(R.id.main_content);
        // initPlayback reads the launch intent before the layout exists. The intent returned by
        // the controller's getIntent() is what the fragment is started with below.
        mPlayerFragmentController = new PlayerFragmentController(this, getFragmentManager(), mPlayerTransitionManager);

        mPlayerFragmentController.initPlayback(intent);
        setContentView(R.layout.video_activity);

        if (getIntent().getBooleanExtra("screen_orientation_sensor", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A player fragment restored by the fragment manager after recreation is reused. Only a
        // fresh start adds the remote-playback check and caller extras and starts the transition.
        if (getPlayerFragment() == null) {
            mPlayerFragmentController.getIntent().putExtra("key_check_remote_playback", true);
            mPlayerFragmentController.getIntent().putExtra(EXTRA_LAUNCHED_FROM_MEIZU,
                    MEIZU_PACKAGE_NAME.equals(getCallingPackage()));
            mPlayerTransitionManager.start(this, mPlayerFragmentController.getIntent());
        }

        mConnectionHandler = new VideoPlayerServiceConnectionHandler(this);
        // Storage access is checked only once runtime permissions are granted; while either is
        // missing, the handler's permission status is false.
        if (!arePermissionGranted()) {
            mConnectionHandler.setPermissionStatus(false);
            mPermissionManager.requestPermissions(PermissionManager.PERMISSIONS_VIDEO_PLAYBACK, mStoragePermissionListener);
        } else {
            StorageType type = getStorageType();
            if (!StorageUtil.isStorageAccessGranted(this, type)) {
                mConnectionHandler.setPermissionStatus(false);
                startStorageAccessPermission(type);
            }
        }

        mReqConnectConnectionHandler = false;

        mShutdownBroadcastReceiver = new ShutdownBroadcastReceiver(this);

        mActionBarWrapper = new ActionBarWrapper(this, R.id.main_content);
    }

    private boolean isInvalidIntent(Intent intent) {
        return intent == null || intent.getData() == null;
    }

    /**
     * The URI counts as invalid when UriConverter cannot turn the intent data into a content URI.
     */
    private boolean isInvalidUri() {
        return UriConverter.convertPhotosUri(this, getIntent().getData()) == null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onSaveInstanceState(outState);
        }
        if (mShutdownBroadcastReceiver != null) {
            // Fragment transactions are disallowed once state is saved, and again in onStop;
            // doResume turns them back on.
            mShutdownBroadcastReceiver.setFragmentTransactionAllowed(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume to keep playback full-screen and immersive-sticky.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // If runtime permissions are missing, nothing happens here and the permission callbacks
        // drive the flow. Otherwise both a convertible URI and storage access are needed. A
        // missing one is reported through onError unless a storage-access request is still open.
        if (arePermissionGranted()) {
            boolean hasPermission = false;
            if (!isInvalidUri() && StorageUtil.isStorageAccessGranted(this, getStorageType())) {
                hasPermission = true;
            }

            mConnectionHandler.setPermissionStatus(hasPermission);
            if (hasPermission) {
                doResume();
            } else if (!mIsAccessPermissionRequesting) {
                mPlayerFragmentController.onError();
            }
        }
    }

    private void doResume() {
        // Multi-window is handled before anything connects: the intent is forwarded and this
        // instance finishes without ever connecting the service.
        if (isInMultiWindowMode() && !mIsMultiWindowLaunched) {
            launchMultiWindow();
            return;
        }

        if (!mReqConnectConnectionHandler) {
            mConnectionHandler.connect();
            mReqConnectConnectionHandler = true;
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.setFragmentTransactionAllowed(true);
        }
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Intent intent = getIntent();
        final boolean showOverLockScreen = intent.getBooleanExtra(EXTRA_SHOW_OVER_LOCK_SCREEN, false);
        final boolean launchFromAlbum = intent.getBooleanExtra(EXTRA_LAUNCH_FROM_ALBUM, false);
        // Showing over the lock screen is honored only when the launch also came from the album.
        if (showOverLockScreen && launchFromAlbum) {
            setShowOverLockScreen(true);
        }
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onStart();
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.register();
        }

    }

    private void setShowOverLockScreen(boolean show) {
        final Window window = getWindow();
        if (show) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.onStop();
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.setFragmentTransactionAllowed(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is finished first, then the service is disconnected and the shutdown receiver
        // unregistered, each reference being nulled afterwards.
        super.onDestroy();
        if (mPlayerFragmentController != null) {
            mPlayerFragmentController.finishPlayback();
            mPlayerFragmentController = null;
        }

        if (mConnectionHandler != null) {
            mConnectionHandler.disconnect();
            mConnectionHandler = null;
        }
        if (mShutdownBroadcastReceiver != null) {
            mShutdownBroadcastReceiver.unregister();
            mShutdownBroadcastReceiver = null;
        }

        mActionBarWrapper = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mActionBarWrapper != null) {
            mActionBarWrapper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The controller gets the key first; super only sees it when there is no controller or the
        // controller does not consume it.
        if (mPlayerFragmentController == null) {
            return super.onKeyDown(keyCode, event);
        }

        return (mPlayerFragmentController != null && mPlayerFragmentController.onKeyDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back-key release reports the player-closed event before the key is passed on, whether
        // or not the controller then consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && getPlayerFragment() != null) {
            getPlayerFragment().sendPlayerClosedEvent(IddUtilCommon.ClosedBy.BACK_KEY);
        }

        if (mPlayerFragmentController == null) {
            return super.onKeyUp(keyCode, event);
        }

        return (mPlayerFragmentController != null && mPlayerFragmentController.onKeyUp(keyCode, event))
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        // The support action bar's menu is refused here instead of being passed to super; other
        // features open normally.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            return false;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public VideoPlayerServiceConnectionHandler getServiceConnectionHandler() {
        return mConnectionHandler;
    }

    private void showToast(int messageId) {
        Toast.makeText(getApplicationContext(),
                getResources().getString(messageId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-create the activity with the new intent.
        finish();
        startActivity(intent);
    }

    private PlayerFragment getPlayerFragment() {
        // Null when no fragment with this tag is attached, as on a first launch.
        return (PlayerFragment)getFragmentManager().findFragmentByTag("PlayerFragment");
    }

    @Override
    public PlayerTransitionManager getPlayerTransitionManager() {
        return mPlayerTransitionManager;
    }

    @Override
    public ActionBarWrapper getActionBarWrapper() {
        return mActionBarWrapper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnResult) {
        super.onActivityResult(requestCode, resultCode, returnResult);
        switch (requestCode) {
            case REQUEST_STORAGE_ACCESS_PERMISSION:
                // Only an explicit user cancel ends the activity. Any other result falls through
                // to onResume, which runs afterwards and re-checks storage access.
                mIsAccessPermissionRequesting = false;
                if (resultCode == StorageAccessPermissionActivity.RESULT_USER_CANCEL) {
                    finish();
                }
                break;
            case REQUEST_LAUNCH_SETTINGS:
                // Returning from app settings: if permissions are still denied the activity
                // finishes; if granted, storage access is confirmed or requested next.
                if (arePermissionGranted()) {
                    if (StorageUtil.isStorageAccessGranted(this, getStorageType())) {
                        mConnectionHandler.setPermissionStatus(true);
                    } else {
                        startStorageAccessPermission(getStorageType());
                    }
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // PermissionManager returns true when it handled the request code; only other results go
        // to super.
        if (!mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Hands off only when storage access and runtime permissions are both in place and no
        // handoff has happened yet. Otherwise doResume makes the same check on a later resume.
        if (isInMultiWindowMode
                && StorageUtil.isStorageAccessGranted(this, getStorageType())
                && arePermissionGranted()
                && !mIsMultiWindowLaunched) {
            launchMultiWindow();
        }
    }

    private boolean arePermissionGranted() {
        // True only when every permission in PERMISSIONS_VIDEO_PLAYBACK is granted.
        boolean keepOn = false;
        PermissionManager.ResultList result = mPermissionManager.checkPermissions(PermissionManager.PERMISSIONS_VIDEO_PLAYBACK);
        if (result.isAllGranted()) {
            keepOn = true;
        }
        return keepOn;
    }

    private StorageType getStorageType() {
        // Stays UNKNOWN when the intent data cannot be converted; otherwise the volume name of the
        // media item decides the type.
        StorageType type = StorageType.UNKNOWN;
        Uri contentUri = UriConverter.convertPhotosUri(this, getIntent().getData());
        if (contentUri != null) {
            String volumeName = MediaUtils.getCinemaMediaItems(this, contentUri).getVolumeName();
            type = StorageUtil.getStorageTypeFromVolumeName(volumeName);
        }
        return type;
    }

    private void startStorageAccessPermission(StorageType type) {
        // No request is made for an UNKNOWN type, so an unconvertible URI never opens the access
        // screen, and none is made while one is already open.
        if (!mIsAccessPermissionRequesting && type != StorageType.UNKNOWN) {
            startActivityForResult(StorageAccessPermissionActivity.newIntent(getPackageName(), type),
                    REQUEST_STORAGE_ACCESS_PERMISSION);
            mIsAccessPermissionRequesting = true;
        }
    }

    private void launchMultiWindow() {
        // Mirrors MultiWindowActivity's launch: the copied intent keeps data and extras,
        // FORWARD_RESULT passes the caller's result target on, and finish() drops this instance.
        mIsMultiWindowLaunched = true;

        // Create a new intent for MultiWindowActivity
        Intent intent = new Intent(getIntent());
        intent.setClass(getApplicationContext(), MultiWindowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * Deny-dialog callback: proceeding opens this app's details page in system settings, with the
     * result handled as REQUEST_LAUNCH_SETTINGS; cancelling ends the activity.
     */
    private final PermissionDenyRequiredDialog.DenyRequiredDialogResultCallback
            mDenyRequiredDialogCallback = new PermissionDenyRequiredDialog.DenyRequiredDialogResultCallback() {
        @Override
        public void onProceeded() {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_LAUNCH_SETTINGS);
        }

        @Override
        public void onCanceled() {
            finish();
        }
    };

    /**
     * Receives the runtime-permission result. A denial shows the deny dialog and a grant moves on
     * to storage access. The handler's status becomes true only when that access is also in place.
     */
    private class StoragePermissionListener implements IPermissionListener {
        @Override
        public void onPermissionResult(PermissionManager.ResultList resultList) {
            if (!resultList.isAllGranted()) {
                mPermissionManager.showDenyRequiredDialog(PermissionManager.PERMISSIONS_VIDEO_PLAYBACK, mDenyRequiredDialogCallback);
            } else {
                if (!StorageUtil.isStorageAccessGranted(getApplicationContext(), getStorageType())) {
                    startStorageAccessPermission(getStorageType());
                } else {
                    mConnectionHandler.setPermissionStatus(true);
                }
            }
        }
    }
}
