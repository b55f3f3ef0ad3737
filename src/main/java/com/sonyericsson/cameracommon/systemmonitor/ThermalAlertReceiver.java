package com.sonyericsson.cameracommon.systemmonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Watches how hot the device runs: the platform's thermal status, and the power save manager's
 * broadcast that the camera has to stop. Its owner hears each change of level on the main
 * thread.
 * <p>
 * The levels, from cool to hot: normal; warning extra (thermal status MODERATE); warning
 * (SEVERE); critical (CRITICAL and above, or the broadcast).
 */
public class ThermalAlertReceiver extends BroadcastReceiver {

    /**
     * Sent by the power save manager when the camera must stop because of heat; only a sender
     * that holds DEVICE_POWER is heard.
     */
    public static final String ACTION_CAMERA_HEATED_OVER_CRITICAL =
            "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";

    /**
     * Hears the changes of level. isOnCreate is true for the level found when the owner was
     * created, false for a change while it runs.
     */
    public interface ThermalAlertReceiverListener {
        void onReachCriticalTemperature(boolean isOnCreate);

        void onNotifyThermalWarning(boolean isOnCreate);

        void onNotifyThermalWarningExtra(boolean isOnCreate);

        void onNotifyThermalNormal();
    }

    private enum Level {
        NORMAL,
        WARNING_EXTRA,
        WARNING,
        CRITICAL,
    }

    private final Context mContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ThermalAlertReceiverListener mListener;
    private volatile Level mLevel = Level.NORMAL;
    /** Set by a warning and kept until the level is normal again. */
    private volatile boolean mIsThermalWarningReceived = false;
    private boolean mIsRegistered = false;

    private final PowerManager.OnThermalStatusChangedListener mThermalStatusListener =
            new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int status) {
                    updateLevel(toLevel(status), false);
                }
            };

    public ThermalAlertReceiver(Context context, ThermalAlertReceiverListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Reads the level the device starts with.
     */
    public void onCreate() {
        updateLevel(toLevel(getPowerManager().getCurrentThermalStatus()), true);
    }

    /**
     * Starts watching, and reads the level again.
     */
    public synchronized void onResume() {
        if (!mIsRegistered) {
            mContext.registerReceiver(this,
                    new IntentFilter(ACTION_CAMERA_HEATED_OVER_CRITICAL),
                    Manifest.permission.DEVICE_POWER, null, Context.RECEIVER_EXPORTED);
            getPowerManager().addThermalStatusListener(mThermalStatusListener);
            mIsRegistered = true;
        }
        updateLevel(toLevel(getPowerManager().getCurrentThermalStatus()), false);
    }

    /**
     * Stops watching.
     */
    public synchronized void onPause() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(this);
            getPowerManager().removeThermalStatusListener(mThermalStatusListener);
            mIsRegistered = false;
        }
    }

    public void onDestroy() {
        onPause();
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(intent.getAction())) {
            updateLevel(Level.CRITICAL, false);
        }
    }

    public boolean isAlreadyHighTemperature() {
        return mLevel == Level.CRITICAL;
    }

    public boolean isWarningState() {
        return mLevel == Level.WARNING;
    }

    public boolean isWarningExtraState() {
        return mLevel == Level.WARNING_EXTRA;
    }

    public boolean isThermalWarningReceived() {
        return mIsThermalWarningReceived;
    }

    private static Level toLevel(int thermalStatus) {
        if (thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL) {
            return Level.CRITICAL;
        } else if (thermalStatus == PowerManager.THERMAL_STATUS_SEVERE) {
            return Level.WARNING;
        } else if (thermalStatus == PowerManager.THERMAL_STATUS_MODERATE) {
            return Level.WARNING_EXTRA;
        }
        return Level.NORMAL;
    }

    /**
     * A new level is told to the listener on the main thread; the flags it reads there are
     * already set, except that the warning flag goes up only after onNotifyThermalWarning, so
     * that the listener sees which warning is the first.
     */
    private synchronized void updateLevel(final Level level, final boolean isOnCreate) {
        if (level == mLevel) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("Thermal level: " + mLevel + " -> " + level);
        }
        mLevel = level;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ThermalAlertReceiverListener listener = mListener;
                switch (level) {
                    case CRITICAL:
                        if (listener != null) {
                            listener.onReachCriticalTemperature(isOnCreate);
                        }
                        break;
                    case WARNING:
                        if (listener != null) {
                            listener.onNotifyThermalWarning(isOnCreate);
                        }
                        mIsThermalWarningReceived = true;
                        break;
                    case WARNING_EXTRA:
                        if (listener != null) {
                            listener.onNotifyThermalWarningExtra(isOnCreate);
                        }
                        break;
                    case NORMAL:
                    default:
                        mIsThermalWarningReceived = false;
                        if (listener != null) {
                            listener.onNotifyThermalNormal();
                        }
                        break;
                }
            }
        });
    }

    private PowerManager getPowerManager() {
        return mContext.getSystemService(PowerManager.class);
    }
}
