/*
 * Sends a "dialog closed" probe event through the IDD API, and maps storage error dialog types to
 * the dialog numbers that callers pass in that event. Before each send, canSendIdd checks a
 * runtime on/off switch and a support check that uses reflection and runs once per loaded class,
 * with its result kept in static fields. The launcher value kept by setLaunchedBy is static and is
 * read on every later send. It must be set before sendDialogClosedEvent for launched_by to appear
 * in that event. Every failure is logged or dropped, so no send throws to its caller.
 */
package com.velnenor.cinemapro.common.util.idd;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProCommon.LaunchedBy;
import com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProDialogClosed;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.storage.DialogType;

/**
 * Class to send probe data to IDD.
 */
public class IddUtilCommon {

    public enum ClosedBy {
        SWIPE,
        BACK_KEY
    }

    public static final int DIALOG_NUM_UNKNOWN = 9999;

    private static final String EMPTY_STRING = "";
    private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
    private static final String IDD_METHOD_NAME = "addEvent";
    /**
     * Being a constant true, the dump lines below are logged on every event that is sent, whatever
     * CamLog.DEBUG says.
     */
    private static final boolean IDD_DUMP_ENABLE = true;

    private static final String KEY_TYPE = "type";
    private static final String KEY_MODE = "mode";
    private static final String KEY_LAUNCHEDBY = "launched_by";
    private static final String KEY_DLG_NUMBER = "dlg_number";
    private static final String TYPE_DIALOG_CLOSED_EVENT = "DIALOG_CLOSED";
    private static final String VALUE_MODE = "CINEMA";

    /**
     * mIsIddSupported means something only once mIsIddSupportAlreadyChecked is true; neither flag
     * is ever reset.
     */
    private static boolean mIsIddSupported = false;
    private static boolean mIsIddSupportAlreadyChecked = false;

    /**
     * Read on every send, so setIddEnabled(false) stops later events at once.
     */
    private static boolean mEnableSendIdd = true;
    /**
     * An empty value means no launched_by field is set. It must not be null: the equals check in
     * sendDialogClosedEvent would throw, and the catch there drops the event.
     */
    private static String mLaunchedBy = EMPTY_STRING;

    private IddUtilCommon() {
        // Do nothing
    }

    /**
     * Uses reflection so that a device without the IDD classes yields false instead of failing at
     * class load or call time; LinkageError covers classes that are present but broken.
     */
    private static boolean checkIddSupported() {
        if (mIsIddSupportAlreadyChecked) {
            return mIsIddSupported;
        }
        // Check IDD SDK is implemented or not.
        mIsIddSupported = false;

        try {
            Class<?> clazz = Class.forName(IDD_CLASS_NAME);
            clazz.getMethod(IDD_METHOD_NAME, Object.class);
            mIsIddSupported = true;
            if (CamLog.VERBOSE) {
                CamLog.d("Idd.addEvent is supported");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            if (CamLog.VERBOSE) {
                CamLog.w("Idd.addEvent is not supported");
            }
        }

        // Set on both the success and the failure path, so a missing API is looked up only once
        // and not on every send.
        mIsIddSupportAlreadyChecked = true;
        return mIsIddSupported;
    }

    private static boolean canSendIdd() {
        // Short-circuits, so when sending is disabled the reflective lookup does not run.
        return mEnableSendIdd && checkIddSupported();
    }

    /**
     * Set launched by info by one of CinemaProCommon.LaunchedBy types.
     *
     * @param launchedBy of one of CinemaProCommon.LaunchedBy types.
     */
    public static void setLaunchedBy(String launchedBy) {
        mLaunchedBy = launchedBy;
    }

    /**
     * Send probe data when dismiss dialog.
     *
     * @param dlgNumber indicate which dialog is closed.
     */
    public static void sendDialogClosedEvent(int dlgNumber) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendDialogClosedEvent(): dialogNum = " + dlgNumber);
        }
        try {
            CinemaProDialogClosed.Builder dialogClosedBuilder = CinemaProDialogClosed.newBuilder();
            dialogClosedBuilder.setMode(VALUE_MODE);
            // For example, after setLaunchedBy("CINEMA_ARCHIVE") the event carries
            // LaunchedBy.CINEMA_ARCHIVE; with the default "" the field is left unset.
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                dialogClosedBuilder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            dialogClosedBuilder.setDlgNumber(dlgNumber);
            if (IDD_DUMP_ENABLE) {
                CamLog.d("IDD:start");
                CamLog.d("IDD: type: " + TYPE_DIALOG_CLOSED_EVENT);
                CamLog.d("IDD: mode: " + VALUE_MODE);
                CamLog.d("IDD: launched_by: " + mLaunchedBy);
                CamLog.d("IDD: dlg_number: " + dlgNumber);
                CamLog.d("IDD:end");
            }
            // Errors from the builder are caught by the outer catch; errors from Idd.addEvent are
            // caught inside sendProbeData.
            sendProbeData(dialogClosedBuilder.build());
        } catch (Throwable t) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + t.getMessage());
            }
        }
    }

    private static void sendProbeData(GeneratedMessageLite event) {
        try {
            // Any failure of the IDD API is only logged.
            Idd.addEvent(event);
        } catch (Throwable t) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + t.getMessage());
            }
        }
    }

    private static LaunchedBy getProbeLaunchBy(String launchedBy) {
        CamLog.d("IDD: getProbeLaunchBy launchBy = " + launchedBy);
        // Only "CINEMA_ARCHIVE" maps to its own value; "HOME" and any other string, such as
        // "WIDGET", fall back to HOME.
        LaunchedBy launchedByValue = LaunchedBy.HOME;// Default value is HOME
        switch (launchedBy) {
            case "CINEMA_ARCHIVE":
                launchedByValue = LaunchedBy.CINEMA_ARCHIVE;
                break;
            case "HOME":
                launchedByValue = LaunchedBy.HOME;
                break;
            default:
                launchedByValue = LaunchedBy.HOME;
                break;
        }
        return launchedByValue;
    }

    /**
     * Get error dialog number corresponding to IDD.
     *
     * @param dialogType Dialog type
     * @return Dialog number corresponding to IDD definition.
     */
    public static int getErrorDialogNumber(DialogType dialogType) {
        // For example, RECOMMEND_SD_CARD gives 33. Any other type gives Integer.MAX_VALUE, which
        // differs from DIALOG_NUM_UNKNOWN.
        switch (dialogType) {
            case NOT_AVAILABLE_STORAGE_INTERNAL:
                return 30;
            case NOT_AVAILABLE_STORAGE_SD_CARD:
                return 32;
            case RECOMMEND_SD_CARD:
                return 33;
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Change IDD enable/disable setting.
     *
     * @param enable {@code true} when to enable, {@code false} when to disable.
     */
    public static void setIddEnabled(boolean enable) {
        // This only gates sending; the cached support result is kept.
        mEnableSendIdd = enable;
    }
}
