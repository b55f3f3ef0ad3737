package com.sonyericsson.cameracommon.systemmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Watches the battery level. Its owner hears each new level, the step into low battery, and
 * the step to the limit at which the camera has to stop (BCL, battery capacity limit). While
 * the device is charging, neither low nor limit counts.
 */
public class BatteryChangedReceiver extends BroadcastReceiver {

    /** At or below this percentage the battery is low. */
    private static final int LOW_BATTERY_LEVEL = 15;
    /** At or below this percentage the camera has to stop. */
    private static final int BATTERY_LIMIT_LEVEL = 3;

    /**
     * Hears the battery. Called on the main thread, except onReachBatteryLimit(true), which is
     * called on the thread of checkStartupStatus.
     */
    public interface BatteryChangedReceiverListener {
        /**
         * @param isStartUp true when the limit was found by checkStartupStatus
         */
        void onReachBatteryLimit(boolean isStartUp);

        void onReachLowBattery();

        void onBatteryLevelChanged(int level);
    }

    private final Context mContext;
    private BatteryChangedReceiverListener mListener;
    private volatile int mLevel = -1;
    private volatile boolean mIsCharging = false;
    private boolean mIsRegistered = false;

    public BatteryChangedReceiver(Context context, BatteryChangedReceiverListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Reads the level the device starts with, without telling the listener.
     */
    public void onCreate() {
        Intent status = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status != null) {
            readStatus(status);
        }
    }

    /**
     * Starts watching. The last battery broadcast, which the system keeps, arrives at once.
     */
    public synchronized void onResume() {
        if (!mIsRegistered) {
            mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mIsRegistered = true;
        }
    }

    public synchronized void onPause() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    public void onDestroy() {
        onPause();
        mListener = null;
    }

    /**
     * Reads the battery now, and tells the listener if the camera cannot start on it.
     */
    public void checkStartupStatus() {
        onCreate();
        BatteryChangedReceiverListener listener = mListener;
        if (isAlreadyBcl() && listener != null) {
            listener.onReachBatteryLimit(true);
        }
    }

    /**
     * @return the battery level in percent, or -1 when not known yet.
     */
    public int getBatteryLevel() {
        return mLevel;
    }

    public boolean isAlreadyBcl() {
        return !mIsCharging && mLevel >= 0 && mLevel <= BATTERY_LIMIT_LEVEL;
    }

    public boolean isLowBattery() {
        return !mIsCharging && mLevel >= 0 && mLevel <= LOW_BATTERY_LEVEL;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int oldLevel = mLevel;
        boolean wasBcl = isAlreadyBcl();
        boolean wasLow = isLowBattery();
        readStatus(intent);
        BatteryChangedReceiverListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (isAlreadyBcl() && !wasBcl) {
            listener.onReachBatteryLimit(false);
        } else if (isLowBattery() && !wasLow) {
            listener.onReachLowBattery();
        }
        // The broadcast the system keeps, which comes on registering, tells the level too: the
        // screen has not heard it yet (onCreate read it without telling).
        if (mLevel != oldLevel || isInitialStickyBroadcast()) {
            listener.onBatteryLevelChanged(mLevel);
        }
    }

    private void readStatus(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        mIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        mLevel = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
        if (CamLog.VERBOSE) {
            CamLog.d("Battery level:" + mLevel + ", charging:" + mIsCharging);
        }
    }
}
