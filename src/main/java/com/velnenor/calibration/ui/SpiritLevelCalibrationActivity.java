/*
 * Hosts the spirit-level calibration fragment in a full-screen window and closes the task after
 * three minutes without user interaction. onCreate sets the layout, adds the fragment on a fresh
 * start, creates the auto power-off timer and registers a receiver for a critical camera-heat
 * broadcast, which onDestroy unregisters. onResume finishes the activity unless all four requested
 * permissions are granted, and otherwise hides the status bar and arms the timer. onPause disarms
 * the timer, and each user interaction restarts it. Camera and focus keys are swallowed, as are
 * all keys while the activity is finishing.
 */
package com.velnenor.calibration.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.velnenor.calibration.lib.R;
import com.velnenor.cinemapro.common.util.AccessPermissionCheckActivity;
import com.velnenor.cinemapro.common.util.ActivityExtensionsKt;
import com.velnenor.cinemapro.common.util.ViewExtensionsKt;

import java.util.Timer;
import java.util.TimerTask;

public class SpiritLevelCalibrationActivity extends AccessPermissionCheckActivity {

    private static final String ACTION_CAMERA_HEATED_OVER_CRITICAL = "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";
    private static final Handler sUiThreadHandler = new Handler(Looper.getMainLooper());

    private ThermalAlertReceiver mThermalAlertReceiver;
    private AutoPowerOffTimer mAutoPowerOffTimer;

    private SpiritLevelCalibrationFragment mSpiritLevelCalibrationFragment;
    /**
     * Filled while the instance is constructed, before onCreate, so every onResume tests the same
     * four permissions.
     */
    private final String[] REQUESTED_PERMISSIONS = getPermissionList();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_main);
        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));

        // A restored activity gets its fragment back from the fragment manager, so a new one is
        // added only on a fresh start; after a restore mSpiritLevelCalibrationFragment stays null.
        if (null == savedInstanceState) {
            mSpiritLevelCalibrationFragment = SpiritLevelCalibrationFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mSpiritLevelCalibrationFragment)
                    .commit();
        }

        // Created here but left unarmed until onResume enables it.
        mAutoPowerOffTimer = new AutoPowerOffTimer(this);

        registerThermalAlertReceiver();
        disablePreviewScreenshots();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (null != mAutoPowerOffTimer) {
            // Pushes the three-minute deadline out again; calls within one second of the last
            // start are ignored, so bursts of touches cost little.
            mAutoPowerOffTimer.restartAutoPowerOffTimer();
        }
    }

    @Override
    public final void onResume() {
        // Checked on every resume, so a permission revoked while the activity was in the
        // background also closes the screen instead of showing it.
        if (arePermissionsGranted(this, REQUESTED_PERMISSIONS)) {
            WindowInsetsController windowInsetsController = getWindow().getDecorView().getWindowInsetsController();
            if (windowInsetsController != null) {
                // The status bar stays hidden; a swipe only shows it briefly.
                windowInsetsController.hide(WindowInsets.Type.statusBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            if (null != mAutoPowerOffTimer) {
                mAutoPowerOffTimer.enableAutoPowerOffTimer();
            }
        } else {
            finish();
        }
        super.onResume();

    }

    @Override
    public final void onPause() {
        // Disarming here means an activity in the background is never closed by the timer.
        if (null != mAutoPowerOffTimer) {
            mAutoPowerOffTimer.disableAutoPowerOffTimer();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the field makes the null checks in onUserInteraction, onResume and onPause skip
        // the timer from here on.
        mAutoPowerOffTimer = null;
        unRegisterThermalAlertReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While finishing, every key is consumed so nothing reacts during teardown.
        if (isFinishing()) {
            return true;
        }
        if (isIgnoreKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isFinishing()) {
            return true;
        }
        if (isIgnoreKey(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (isFinishing()) {
            return true;
        }
        if (isIgnoreKey(keyCode)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private void registerThermalAlertReceiver() {
        // The null check keeps a second call from registering a second receiver.
        if (mThermalAlertReceiver == null) {
            mThermalAlertReceiver = new ThermalAlertReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_CAMERA_HEATED_OVER_CRITICAL);
            // Exported so that the power save manager's broadcast, from another app that holds
            // DEVICE_POWER, can be delivered.
            registerReceiver(mThermalAlertReceiver, filter, Manifest.permission.DEVICE_POWER, null,
                    Context.RECEIVER_EXPORTED);
        }
    }

    private void unRegisterThermalAlertReceiver() {
        if (null != mThermalAlertReceiver) {
            unregisterReceiver(mThermalAlertReceiver);
            mThermalAlertReceiver = null;
        }
    }

    public static final Handler getUiThreadHandler(){
        return sUiThreadHandler;
    }

    public void disablePreviewScreenshots(){
        setRecentsScreenshotEnabled(false);
    }

    public static boolean arePermissionsGranted(final Context context, String[] permissions) {
        // Returns false at the first permission not granted; an empty array yields true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private String[] getPermissionList() {
        return new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
        };
    }

    /**
     * These two hardware keys are consumed by all three key callbacks and never reach the default
     * handling.
     */
    static boolean isIgnoreKey(final int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_FOCUS;
    }

    /**
     * This broadcast receiver gets notified when the device is getting too hot
     * and shows an error dialog.
     */
    private class ThermalAlertReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // commitAllowingStateLoss lets the dialog be added even when the broadcast arrives
            // after the activity state has been saved.
            if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(intent.getAction())) {
                getSupportFragmentManager().beginTransaction()
                        .add(SpiritLevelCalibrationFragment.ErrorDialog.newInstance(getString(R.string.cinema_rec_error_dialog_high_temp_shutting_down_txt), true), "dialog")
                        .commitAllowingStateLoss();
            }
        }
    }

    private class AutoPowerOffTimer {

        /**
         * Minimum gap between a timer start and an accepted restart.
         */
        private static final long AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS = 1000;
        /**
         * Three minutes without interaction before the activity closes.
         */
        private static final int AUTO_POWER_OFF_TIME_OUT_DURATION_MILLIS = 180000;

        private Context mContext;
        private Timer mTimer;
        private long mStartTimeMillis = 0;
        private boolean mIsAutoPowerOffTimerEnabled = false;
        private final AutoPowerOffHandler mHandler = new AutoPowerOffHandler(Looper.getMainLooper());

        private class AutoPowerOffTask extends TimerTask {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so it only posts a message, and the
                // finish itself happens on the main thread in handleMessage.
                mHandler.sendAutoPowerOffMessage();
            }
        }

        private class AutoPowerOffHandler extends Handler {

            private static final int MSG_AUTO_POWER_OFF = 1;

            public AutoPowerOffHandler(Looper looper) {
                super(looper);
            }

            public void sendAutoPowerOffMessage() {
                sendEmptyMessage(MSG_AUTO_POWER_OFF);
            }

            public void removeAllMessages() {
                removeMessages(MSG_AUTO_POWER_OFF);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AUTO_POWER_OFF: {
                        stopAutoPowerOffTimer();
                        // Closes this activity and any below it in the same task that share its
                        // affinity.
                        finishAffinity();
                        break;
                    }
                }
            }
        }

        public AutoPowerOffTimer(Context context) {
            mContext = context;
        }

        /**
         * This method will be enabled to activate the AutoPowerOffTimer
         */
        public final void enableAutoPowerOffTimer() {
            // The flag must be set first, because startAutoPowerOffTimer does nothing while it is
            // false.
            mIsAutoPowerOffTimerEnabled = true;
            startAutoPowerOffTimer();
        }

        /**
         * This method will be invoked to Disable The AutoPowerOffTimer
         */
        public final void disableAutoPowerOffTimer() {
            // Removing queued messages first stops a task that has already fired from closing the
            // activity after the pause.
            mHandler.removeAllMessages();
            stopAutoPowerOffTimer();
            mIsAutoPowerOffTimerEnabled = false;
        }

        /**
         * This method will be invoked from onUserInteraction to restart the
         * AutoPowerOffTimer
         */
        public final synchronized void restartAutoPowerOffTimer() {
            // Example: with the last start at 5000 ms, a touch at 5600 ms is ignored and one at
            // 6200 ms cancels and reschedules. When the timer is disabled, the stop still runs but
            // the start returns early, so a restart never arms a paused timer.
            long now = SystemClock.uptimeMillis();
            if ((now - mStartTimeMillis) < AUTO_POWER_OFF_RESTART_INTERVAL_MILLIS) {
                return;
            }
            mHandler.removeAllMessages();
            stopAutoPowerOffTimer();
            startAutoPowerOffTimer();
        }

        /**
         * This method will be called to start AutoPowerOffTimer
         */
        private synchronized void startAutoPowerOffTimer() {
            if (!mIsAutoPowerOffTimerEnabled) {
                return;
            }
            // Records the start time that restartAutoPowerOffTimer measures its one-second gap
            // from.
            mStartTimeMillis = SystemClock.uptimeMillis();
            startAutoPowerOff(AUTO_POWER_OFF_TIME_OUT_DURATION_MILLIS);
        }

        /**
         * This method will be called to stop AutoPowerOffTimer
         */
        private synchronized void stopAutoPowerOffTimer() {
            if (null != mTimer) {
                // Cancelling drops the scheduled task and ends the timer thread; a cancelled Timer
                // cannot schedule again, so the field is cleared and the next start creates a new
                // one.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }

        /**
         * This method will internally invoked to Start the AutoPowerOffTimer
         *
         * @param duration Time in milliseconds after which AutoPowerOffTimer
         *                 will be expired
         * @return true if the timer was started, otherwise false
         */
        private boolean startAutoPowerOff(int duration) {
            synchronized (this) {
                // An existing timer is left alone, so enabling twice never schedules two tasks.
                if (null != mTimer) {
                    return false;
                }
                // A daemon thread, so the timer's thread does not keep the process alive on its
                // own.
                mTimer = new Timer(true);
                mTimer.schedule(new AutoPowerOffTask(), duration);
            }
            return true;
        }
    }
}
