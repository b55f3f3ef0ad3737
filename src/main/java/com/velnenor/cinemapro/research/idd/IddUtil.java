/*
 * Turns camera-app events into protobuf probe messages and hands them to Idd.addEvent. Idd's
 * presence is confirmed once by reflection and then cached. Each event method first passes
 * canSendIdd, which combines the switch set through setIddEnabled with that cached check. Except
 * sendDialogClosedEvent, which delegates to IddUtilCommon, each one fills a message builder with
 * the fixed mode value and the launch source stored by sendLaunchEvent. It converts string
 * arguments through exact-match helpers that fall back to a default enum value, then sends the
 * result through sendProbeData. Settings and environment maps are translated key by key by
 * getProbeSetting and getProbeEnvironment; any failure there yields an empty sub-message. Errors
 * while building or sending are caught and at most logged.
 */
package com.velnenor.cinemapro.research.idd;

import android.util.ArrayMap;
import android.util.JsonWriter;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.api.Idd;
import com.sonyericsson.idd.probe.android.camera.CinemaPro;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.view.messagedialog.DialogId;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to send the Idd event.
 */
public class IddUtil {
    /** The logging tag. */
    public static final String TAG = "IddUtil";

    /** The setting key in Idd. */
    private static final String KEY_SETTING = "setting";
    /** The environment key in Idd. */
    private static final String KEY_ENVIRONMENT = "environment";
    /** The launched by key in Idd. */
    private static final String KEY_LAUNCHEDBY = "launched_by";
    /** The value before key in Idd. */
    private static final String KEY_VALUE_BEFORE = "before";
    /** The value after key in Idd. */
    private static final String KEY_VALUE_AFTER = "after";
    /** The action key in Idd. */
    private static final String KEY_ACTION = "action";
    /** The change location key in Idd. */
    private static final String KEY_CHANGELOCATION = "change_location";
    /** The destination to save key in Idd. */
    private static final String KEY_DESTINATIONTO_SAVE = "destination_to_save";
    /** The ab key in Idd. */
    private static final String KEY_ABGM_AB = "AB";
    /** The gm key in Idd. */
    private static final String KEY_ABGM_GM = "GM";
    /** The target key in Idd. */
    private static final String KEY_TARGET = "target";
    /** The label key in Idd. */
    private static final String KEY_LABEL = "label";
    /** The is recording key in Idd. */
    private static final String KEY_IS_RECORDING = "is_recording";
    /** The afkey key in Idd. */
    private static final String KEY_AFKEY = "afkey";
    /** The talkback key in Idd. */
    private static final String KEY_TALKBACK = "talkback";
    /** The type key in Idd. */
    private static final String KEY_TYPE = "type";
    /** The mode key in Idd. */
    private static final String KEY_MODE = "mode";
    /** The memory or recall key in Idd. */
    private static final String KEY_MEMORYORRECALL = "memory_or_recall";
    /** The is resumed key in Idd. */
    private static final String KEY_IS_RESUMED = "is_resumed";

    /** The mode value in Idd. */
    private static final String VALUE_MODE = "CINEMA";
    /** The Idd class name. */
    private static final String IDD_CLASS_NAME = "com.sonyericsson.idd.api.Idd";
    /** The Idd method name used to add an event. */
    private static final String IDD_METHOD_NAME = "addEvent";
    /** The histogram value that is reported as on. */
    private static final String IDD_LUMINANCE = "LUMINANCE";
    /** The true value in Idd. */
    private static final String IDD_TRUE = "true";
    /** The on value in Idd. */
    private static final String IDD_ON = "ON";
    /** The empty string. */
    private static final String EMPTY_STRING = "";

    /** The launched event type. */
    private static final String TYPE_LAUNCH_EVENT = "LAUNCH_EVENT";
    /** The memory event type. */
    private static final String TYPE_MEMORY_EVENT = "MEMORY_EVENT";
    /** The thermal error event type. */
    private static final String TYPE_THERMAL_ERROR_EVENT = "THERMAL_ERROR";
    /** The video event type. */
    private static final String TYPE_VIDEO_EVENT = "VIDEO_EVENT";
    /** The grab event type. */
    private static final String TYPE_GRAB_EVENT = "GRAB_EVENT";
    /** The change setting event type. */
    private static final String TYPE_CHANGE_SETTING_EVENT = "CHANGE_SETTING_EVENT";
    /** The create project event type. */
    private static final String TYPE_CREATE_PROJECT_EVENT = "CREATE_PROJECT_EVENT";
    /** The awb lock event type. */
    private static final String TYPE_AWB_LOCK_EVENT = "AWB_LOCK";
    /** The auto power off event type. */
    private static final String TYPE_AUTO_POWER_OFF_EVENT = "AUTO_POWER_OFF_NOTIFICATION";
    /** The calibration finish event type. */
    private static final String TYPE_CALIBRATION_FINISH_EVENT = "CALIBRATION_FINISH";
    /** The set cwb event type. */
    private static final String TYPE_SET_CWB_EVENT = "SET_CWB";
    /** The change abgm event type. */
    private static final String TYPE_CHANGE_ABGM_EVENT = "CHANGE_ABGM";
    /** The reset abgm event type. */
    private static final String TYPE_RESET_ABGM_EVENT = "RESET_ABGM";
    /** The focus changed event type. */
    private static final String TYPE_FOCUS_CHANGED_EVENT = "FOCUS_CHANGED_EVENT";

    /** Whether the Idd dump is enabled. */
    private static final boolean IDD_DUMP_ENABLE = false;

    /** Error dialog numbers reported to Idd. */
    private static final int DIALOG_ERROR_RECORDING_EXTERNAL_APP = 1;
    /**
     * Each of these constants is returned by getErrorDialogNumber as the number reported for a
     * dialog. They are fixed codes rather than indexes, so the gaps in the series carry no meaning
     * inside this class, and changing a value changes what is reported for that dialog.
     */
    private static final int DIALOG_MAX_CLIP_NUMBER_REACHED = 2;
    private static final int DIALOG_MEMORY_FULL = 3;
    private static final int DIALOG_MEMORY_UNAVAILABLE = 4;
    private static final int DIALOG_THERMAL_CRITICAL_ON_LAUNCH = 5;
    private static final int DIALOG_THERMAL_CRITICAL = 6;
    private static final int DIALOG_LOW_BATTERY_CRITICAL_ON_IDLE = 7;
    private static final int DIALOG_LOW_BATTERY_CRITICAL_ON_RECORDING = 8;
    private static final int DIALOG_ERROR_USE_OF_CAMERA_RESTRICTED = 9;
    private static final int DIALOG_ERROR_UNKNOWN = 10;
    private static final int DIALOG_MAX_DURATION_REACHED = 12;
    private static final int DIALOG_MAX_FILESIZE_REACHED = 13;
    private static final int DIALOG_MAX_CLIP_NUMBER_REACHED_FOR_CAPTURE = 15;
    private static final int DIALOG_PROJECT_LOAD_FAILED = 17;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING = 18;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING_AFTER_REC =
            19;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING = 20;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING = 21;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING_AFTER_REC =
            22;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_AFTER_REC = 23;
    private static final int DIALOG_SLOW_VIDEO_RESTRICTION = 24;
    private static final int DIALOG_UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED = 34;
    private static final int DIALOG_UNABLE_TO_SELECT_FPS_DUE_TO_RECORDING_SD_CARD = 35;
    private static final int DIALOG_UNAVAILABLE_CHANGE_SETTINGS_DUE_TO_UNMOUNTED_SD = 37;
    private static final int DIALOG_MEMORY_FULL_SD = 38;
    private static final int DIALOG_UNMOUNTED_SD = 39;
    private static final int DIALOG_UNABLE_TO_SELECT_FPS_DUE_TO_PROJECT_FPS_120 = 40;
    private static final int DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_EXTERNAL_MIC = 41;
    private static final int DIALOG_UNABLE_STABILIZER = 42;
    private static final int DIALOG_RECALL_SETTING_LOAD_FAILED = 45;
    private static final int DIALOG_UNABLE_TO_CHANGE_HDR_QUALITY = 47;
    private static final int DIALOG_UNABLE_TO_TAKE_GRAB_DUE_TO_PEAKING = 49;
    private static final int DIALOG_ERROR_IN_USE_BY_SD_CARD = 50;
    /**
     * Returned only for the UNABLE_TO_RECORDING_DUE_TO_4K_60FPS dialog id; it stands far above the
     * rest of the series.
     */
    private static final int DIALOG_UNABLE_TO_RECORDING_DUE_TO_4K_60FPS = 9999;
    /**
     * Fallback returned by getErrorDialogNumber for any DialogId without its own case. A dialog
     * added to the enum but not to the switch is therefore reported with this value instead of
     * causing an error.
     */
    private static final int DIALOG_UNKNOWN_ERROR = Integer.MAX_VALUE;

    /// Launched by
    private static String mLaunchedBy = "";
    private static String mPackageName = "";
    private static int mVersionCode = 0;
    private static String mVersionName = "";
    /**
     * Switch written by setIddEnabled. canSendIdd tests it before the support probe, so while it
     * is false no event is built and the reflection lookup is not run. It starts true, so events
     * are sent until something turns it off.
     */
    private static boolean mEnableSendIdd = true;

    /**
     * Cached answer of checkIddSupported; it is only meaningful once mIsIddSupportAlreadyChecked
     * is true.
     */
    private static boolean mIsIddSupported = false;
    /**
     * Set after the first probe whatever its outcome, so later calls reuse the cached answer
     * instead of repeating the reflection lookup.
     */
    private static boolean mIsIddSupportAlreadyChecked = false;

    /** Use static method only. */
    private IddUtil() {
    }

    /**
     * Reports whether the Idd class can be loaded and exposes a public addEvent(Object) method.
     * Reflection is used so that a device without the library gives false instead of failing with
     * an error when a send method runs. The two static fields above cache the answer.
     */
    private static boolean checkIddSupported() {
        if (mIsIddSupportAlreadyChecked) {
            return mIsIddSupported;
        }
        // Start from false so that any of the caught failures below leaves the cached answer
        // false.
        mIsIddSupported = false;
        try {
            Class<?> clazz = Class.forName(IDD_CLASS_NAME);
            // getMethod looks only for a public addEvent taking exactly one Object parameter. A
            // method with a different parameter type makes this throw NoSuchMethodException, which
            // counts as unsupported.
            clazz.getMethod(IDD_METHOD_NAME, Object.class);
            mIsIddSupported = true;
            if (CamLog.VERBOSE) {
                CamLog.d("Idd." + IDD_METHOD_NAME + " is supported");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            if (CamLog.VERBOSE) {
                CamLog.w("Idd." + IDD_METHOD_NAME + " is not supported");
            }
        }
        // Recorded for both outcomes, so a failed lookup is cached just like a successful one.
        mIsIddSupportAlreadyChecked = true;
        return mIsIddSupported;
    }

    /**
     * Gate used by every public send method. The short-circuit && means the reflection probe is
     * never triggered while sending is switched off.
     */
    private static boolean canSendIdd() {
        return mEnableSendIdd && checkIddSupported();
    }

    /**
     * To send Launched by event to Idd.
     *
     * @param launchedBy
     *            string that indicate where the activity launched by
     * @param talkback
     *            string that indicate talkback on/off
     */
    public static void sendLaunchEvent(String launchedBy, String talkback) {
        // Returning here also skips storing launchedBy below. While sending is off, the launch
        // source recorded earlier stays in place for later events.
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendLaunchEvent(): launchedBy = " + launchedBy + "," + "TalkBack = "
                    + talkback);
        }
        // Stored before the try so it survives a failed send, because every later event reads
        // mLaunchedBy and this is the only method in the class that writes it. A null value here
        // makes the mLaunchedBy.equals checks in later sends throw inside their try blocks, so
        // those events are dropped until a non-null source is stored.
        mLaunchedBy = launchedBy;
        // Passes the same value to IddUtilCommon, so both classes receive the launch source at the
        // same moment.
        IddUtilCommon.setLaunchedBy(launchedBy);
        try {
            CinemaPro.CinemaProLaunched.Builder builder = CinemaPro.CinemaProLaunched.newBuilder();
            builder.setMode(VALUE_MODE);
            // An empty source leaves launched_by unset, rather than letting getProbeLaunchBy turn
            // it into its default of HOME.
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            // Case-insensitive on the input: "on", "On" and "ON" all give ON, and any other string
            // gives OFF. A null talkback throws here, and the catch below turns that into a
            // dropped event with a warning.
            builder.setTalkback(talkback.toUpperCase().equals(IDD_ON)
                    ? CinemaPro.CinemaProCommon.OnOff.ON : CinemaPro.CinemaProCommon.OnOff.OFF);
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Thermal Error event to Idd.
     *
     * @param action
     *            string that indicate corresponding action in thermal error case
     * @param label
     *            string that indicate when the thermal error
     */
    public static void sendThermalEvent(String action, String label) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendEvent(): " + "action = " + action + ", " + "label = " + label);
        }
        try {
            CinemaPro.CinemaProThermalError.Builder builder = CinemaPro.CinemaProThermalError
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            // Unlike the other event methods, this one sets launched_by even when no launch source
            // was recorded. An empty mLaunchedBy then reaches getProbeLaunchBy's default case and
            // is reported as HOME.
            builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            // A null action or label leaves that field unset. Any other unknown string is mapped
            // to the helper's default: FORCE_QUIT for the action and DURING_PREVIEW for the label.
            if (action != null) {
                builder.setAction(getProbeThermalErrorAction(action));
            }
            if (label != null) {
                builder.setLabel(getProbeThermalErrorLabel(label));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Recording event to Idd.
     *
     * @param environment
     *            A map that contains all the environment status when to do
     *            recording action.
     * @param settings
     *            A map that indicates the setting information user-defined when
     *            to do recording action
     */
    public static void sendRecordingEvent(Map<String, String> environment,
            Map<String, String> settings) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendRecordingEvent(): " + "env = " + environment + ", settings = "
                    + settings);
        }
        try {
            CinemaPro.CinemaProVideoRecorded.Builder builder = CinemaPro.CinemaProVideoRecorded
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            // Same convention as most events here: launched_by is filled in only after
            // sendLaunchEvent has stored a non-empty source.
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            // Each map is translated on its own. A failure inside one yields an empty setting or
            // environment message, but the event is still sent with the other part intact.
            if (settings != null) {
                builder.setSetting(getProbeSetting(settings));
            }
            if (environment != null) {
                builder.setEnvironment(getProbeEnvironment(environment));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Grab event to Idd.
     *
     * @param env
     *            A map that contains all the environment status when to do
     *            Grab action.
     * @param setting
     *            A map that indicates the setting information user-defined when
     *            to do Grab action
     */
    public static void sendGrabEvent(Map<String, String> env, Map<String, String> setting) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendGrabEvent(): " + "env = " + env + ", settings = "
                    + setting);
        }
        // Builds the same setting and environment pair as sendRecordingEvent, but into the
        // photo-grabbed message type; apart from the message type the two methods behave alike.
        try {
            CinemaPro.CinemaProPhotoGrabbed.Builder builder = CinemaPro.CinemaProPhotoGrabbed
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            if (setting != null) {
                builder.setSetting(getProbeSetting(setting));
            }
            if (env != null) {
                builder.setEnvironment(getProbeEnvironment(env));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send ChangeSetting event to Idd.
     *
     * @param setting
     *            string that indicates the changed setting type
     * @param before
     *            string that indicates the value before changing
     * @param after
     *            string that indicates the value after changing
     * @param action
     *            string that indicates the corresponding action for change
     *            settings
     * @param changeLocation
     *            string that indicates if the setting is changed on preview or
     *            menu page
     */
    public static void sendEventChangedSetting(String setting, String before, String after,
            String action, String changeLocation) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendEventChangedSetting(): " + "setting = " + setting + ", "
                    + "before = " + before + ", " + "after = " + after + ", " + "action = "
                    + action + ", " + "changeLocation = " + changeLocation);
        }
        try {
            CinemaPro.CinemaProSettingChanged.Builder builder = CinemaPro.CinemaProSettingChanged
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            // setting, before and after are free text copied unchanged. Null is replaced by the
            // empty string because protobuf-lite string setters throw on null.
            builder.setSetting(setting == null ? EMPTY_STRING : setting);
            builder.setBefore(before == null ? EMPTY_STRING : before);
            builder.setAfter(after == null ? EMPTY_STRING : after);

            // Only action and changeLocation go through enum mapping. An unrecognised action
            // becomes SET and an unrecognised location becomes MENU.
            if (action != null) {
                builder.setAction(getProbeChangeSettingAction(action));
            }
            if (changeLocation != null) {
                builder.setChangeLocation(getProbeChangeLocation(changeLocation));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send CreateProject event to Idd.
     *
     * @param action
     *            string that indicate user operation in dialog
     * @param destinationToSave
     *            string to indicate destination to save after finishing
     *            recording
     */
    public static void sendCreateProjectEvent(String action, String destinationToSave) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendEventChangedSetting(): " + "action = " + action);
        }
        try {
            CinemaPro.CinemaProProjectCreated.Builder builder = CinemaPro.CinemaProProjectCreated
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            // A null argument leaves its field out. An unknown action is reported as CREATE.
            if (action != null) {
                builder.setAction(getProbeCreateProjectAction(action));
            }
            if (destinationToSave != null) {
                // Uses the same mapping as the destination_to_save key in settings maps:
                // "INTERNAL" is reported as EMMC, "EXTERNAL_CARD" as SDCARD, and anything else as
                // EMMC.
                builder.setDestinationToSave(getProbeDestinationToSave(destinationToSave));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send AwbLock event to Idd.
     *
     * @param logMessage
     *            string that is only logged.
     */
    public static void sendAwbLockEvent(String logMessage) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            // logMessage is only logged. The event itself carries only mode and launched_by.
            CamLog.d("sendEventChangedSetting(): " + logMessage);
        }
        try {
            CinemaPro.CinemaProAwbLocked.Builder builder = CinemaPro.CinemaProAwbLocked
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Auto Power Off event to Idd.
     *
     * @param isResumed
     *            string that indicate if the app is resumed after auto power
     *            off.
     */
    public static void sendAutoPowerOffEvent(String isResumed) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendAutoPowerOffEvent(): " + isResumed);
        }
        try {
            CinemaPro.CinemaProAutoPowerOffNotification.Builder builder =
                    CinemaPro.CinemaProAutoPowerOffNotification.newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            // Case-insensitive comparison with "true": "TRUE" and "True" give true, while "yes",
            // "1" or null give false. The null test comes first, so a null argument is reported as
            // false instead of throwing.
            if (isResumed != null && isResumed.toLowerCase().equals(IDD_TRUE)) {
                builder.setIsResumed(true);
            } else {
                builder.setIsResumed(false);
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Calibration finish event to Idd.
     */
    public static void sendCalibrationFinishEvent() {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendCalibrationFinishEvent()");
        }
        try {
            // Like sendSetCwbEvent and sendResetAbGmEvent, this message carries only mode and
            // launch source, so the message type alone records that the step happened.
            CinemaPro.CinemaProCalibrationFinished.Builder builder =
                    CinemaPro.CinemaProCalibrationFinished.newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Set Cwb event to Idd.
     */
    public static void sendSetCwbEvent() {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendSetCwbEvent()");
        }
        try {
            CinemaPro.CinemaProCwbSet.Builder builder =
                    CinemaPro.CinemaProCwbSet.newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send AbGm event to Idd.
     *
     * @param ab
     *            String that indicate the enhanced value by user when change
     *            abgm correspondingly
     * @param gm
     *            String that indicate the enhanced value by user when change
     *            abgm correspondingly
     * @param target
     *            string that indicate the adjust value by user when change abgm
     */
    public static void sendChangeAbGmEvent(String ab, String gm, String target) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendChangeAbGmEvent(): " + "AB = " + ab + ", GB = " + gm + ", "
                    + "target = " + target);
        }
        try {
            CinemaPro.CinemaProAbgmChanged.Builder builder = CinemaPro.CinemaProAbgmChanged
                    .newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            // ab and gm are sent as the caller's raw strings, for example "3" or "-2", with no
            // range check. Null becomes the empty string because the string setters reject null.
            builder.setAb(ab == null ? EMPTY_STRING : ab);
            builder.setGm(gm == null ? EMPTY_STRING : gm);
            // A null target leaves the field unset. Any other string is mapped through
            // getProbeChangeAbGmTarget, and unknown values become WHITEBALANCE_AUTO.
            if (target != null) {
                builder.setTarget(getProbeChangeAbGmTarget(target));
            }

            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send ResetAbGm event to Idd.
     */
    public static void sendResetAbGmEvent() {
        // Unlike its siblings, this method writes no debug line before sending, so only failures
        // show up in the log.
        if (!canSendIdd()) {
            return;
        }
        try {
            CinemaPro.CinemaProAbgmReset.Builder builder =
                    CinemaPro.CinemaProAbgmReset.newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * To send Dialog Closed event to Idd.
     *
     * @param dialogNum
     *            Number that indicate the dialog we closed.
     */
    public static void sendDialogClosedEvent(int dialogNum) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendDialogClosedEvent(): dialogNum = " + dialogNum);
        }
        // The message itself is built and sent by IddUtilCommon. Because the gate above runs
        // first, a disabled or unsupported Idd stops the event before IddUtilCommon is reached.
        IddUtilCommon.sendDialogClosedEvent(dialogNum);
    }

    /**
     * To send Focus Changed event to Idd.
     *
     * @param afkey
     *            String that indicate what type af such as VOL_PLUS, VOL_MINUS
     * @param isRecording
     *            Bool that indicates recording is started.
     */
    public static void sendFocusChangedEvent(String afkey, boolean isRecording) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendFocusChangedEvent(): afkey = " + afkey +
                    ", isRecording = " + isRecording);
        }
        try {
            CinemaPro.CinemaProFocusChanged.Builder builder =
                    CinemaPro.CinemaProFocusChanged.newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            if (afkey != null) {
                // Matching is case-sensitive, so a lowercase key such as "vol_plus" falls to the
                // default and is reported as CENTER. A null afkey leaves the field unset.
                builder.setAfKey(getProbeAfkey(afkey));
            }
            // isRecording is a primitive, so unlike the optional string fields it is set on every
            // event.
            builder.setIsRecording(isRecording);
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * Final step for every message built in this class. The direct call compiles against Idd,
     * while checkIddSupported, through canSendIdd, has already confirmed at run time that addEvent
     * exists before any caller gets this far.
     */
    private static void sendProbeData(GeneratedMessageLite message) {
        try {
            Idd.addEvent(message);
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }

    /**
     * Maps the stored launch source to its enum value. Only "HOME" and "CINEMA_ARCHIVE" are
     * recognised, and any other string, including the empty string, becomes HOME.
     */
    private static CinemaPro.CinemaProCommon.LaunchedBy getProbeLaunchBy(String launchBy) {

        CamLog.d("IDD: getProbeLaunchBy launchBy = " + launchBy);
        switch (launchBy) {
        case "HOME":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProCommon.LaunchedBy
                    .HOME;
        case "CINEMA_ARCHIVE":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProCommon.LaunchedBy
                    .CINEMA_ARCHIVE;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProCommon.LaunchedBy
                    .HOME;
        }
    }

    /**
     * Recognises six exact action strings; any other string is logged and reported as FORCE_QUIT.
     * sendThermalEvent checks for null before calling, so a null action never reaches the switch.
     */
    private static CinemaPro.CinemaProThermalError.ThermalErrorAction
            getProbeThermalErrorAction(String action) {
        switch (action) {
        case "HEATED_OVER_COOLING_LOW_ON_STARTUP":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.HEATED_OVER_COOLING_LOW_ON_STARTUP;
        case "HEATED_OVER_COOLING_ULTRA_LOW":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.HEATED_OVER_COOLING_ULTRA_LOW;
        case "HEATED_OVER_COOLING_LOW":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.HEATED_OVER_COOLING_LOW;
        case "HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.HEATED_OVER_COOLING_ULTRA_LOW_ON_STARTUP;
        case "FAIL_TO_START":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.FAIL_TO_START;
        case "FORCE_QUIT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.FORCE_QUIT;
        default:
            CamLog.d("IDD: getProbeThermalErrorAction return  default");
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorAction.FORCE_QUIT;
        }
    }

    /**
     * Only the exact string "DURING_RECORDING" yields that label. Everything else, including
     * "during_recording", is reported as DURING_PREVIEW.
     */
    private static CinemaPro.CinemaProThermalError.ThermalErrorLabel
            getProbeThermalErrorLabel(String label) {
        switch (label) {
        case "DURING_PREVIEW":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorLabel.DURING_PREVIEW;
        case "DURING_RECORDING":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorLabel.DURING_RECORDING;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProThermalError
                    .ThermalErrorLabel.DURING_PREVIEW;
        }
    }

    /**
     * Returns CANCEL only for the exact string "CANCEL"; every other action, known or not, counts
     * as SET.
     */
    private static CinemaPro.CinemaProSettingChanged.ChangeSettingAction
            getProbeChangeSettingAction(String action) {
        switch (action) {
        case "SET":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeSettingAction.SET;
        case "CANCEL":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeSettingAction.CANCEL;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeSettingAction.SET;
        }
    }

    /**
     * Seven recognised locations, each mapped to the constant of the same name. Unknown strings
     * are attributed to MENU.
     */
    private static CinemaPro.CinemaProSettingChanged.ChangeLocation
            getProbeChangeLocation(String changeLocation) {
        switch (changeLocation) {
        case "VOLUME_KEY":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.VOLUME_KEY;
        case "T_W_BUTTON":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.T_W_BUTTON;
        case "ZOOM_SLIDER":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.ZOOM_SLIDER;
        case "AUTO_BUTTON":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.AUTO_BUTTON;
        case "PREVIEW_FOOTER":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.PREVIEW_FOOTER;
        case "PREVIEW_TAB":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.PREVIEW_TAB;
        case "MENU":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.MENU;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSettingChanged
                    .ChangeLocation.MENU;
        }
    }

    /**
     * Maps "CANCEL", "LOAD" and "CREATE" to their enum values; any other string becomes CREATE.
     */
    private static CinemaPro.CinemaProProjectCreated.CreateProjectAction
            getProbeCreateProjectAction(String action) {
        switch (action) {
        case "CANCEL":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProProjectCreated
                    .CreateProjectAction.CANCEL;
        case "LOAD":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProProjectCreated
                    .CreateProjectAction.LOAD;
        case "CREATE":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProProjectCreated
                    .CreateProjectAction.CREATE;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProProjectCreated
                    .CreateProjectAction.CREATE;
        }
    }

    /**
     * Translates the app's storage names into the probe's: "INTERNAL" becomes EMMC,
     * "EXTERNAL_CARD" becomes SDCARD, and anything else counts as EMMC. Both
     * sendCreateProjectEvent and getProbeSetting use it.
     */
    private static CinemaPro.CinemaProSetting.DestinationToSave
            getProbeDestinationToSave(String dest) {
        switch (dest) {
        case "INTERNAL":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .DestinationToSave.EMMC;
        case "EXTERNAL_CARD":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .DestinationToSave.SDCARD;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .DestinationToSave.EMMC;
        }
    }

    /**
     * The names change on the way through: "TIME" becomes REMAIN_TIME and "CAPACITY" becomes
     * FILE_SIZE. Unknown strings default to REMAIN_TIME.
     */
    private static CinemaPro.CinemaProSetting.RemainingMemory
            getProbeRemainingMemory(String remainMem) {
        switch (remainMem) {
        case "TIME":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .RemainingMemory.REMAIN_TIME;
        case "CAPACITY":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .RemainingMemory.FILE_SIZE;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .RemainingMemory.REMAIN_TIME;
        }
    }

    /**
     * "EXTERNAL" keeps its name, while "LR" and "REAR" become INTERNAL_LR and INTERNAL_REAR.
     * Unknown values count as INTERNAL_LR.
     */
    private static CinemaPro.CinemaProSetting.Mic getProbeMic(String menuMicValue) {
        switch (menuMicValue) {
        case "EXTERNAL":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Mic.EXTERNAL;
        case "LR":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Mic.INTERNAL_LR;
        case "REAR":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Mic.INTERNAL_REAR;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Mic.INTERNAL_LR;
        }
    }

    /**
     * Twelve recognised strings, each mapped to the constant of the same name; for example "F_2_8"
     * gives F_2_8. Any other string is reported as F_2_0.
     */
    private static CinemaPro.CinemaProSetting.Iris getProbeIris(String menuIrisValue) {
        switch (menuIrisValue) {
        case "F_1_6":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_1_6;
        case "F_1_7":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_1_7;
        case "F_1_9":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_1_9;
        case "F_2_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_0;
        case "F_2_2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_2;
        case "F_2_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_3;
        case "F_2_4":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_4;
        case "F_2_5":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_5;
        case "F_2_6":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_6;
        case "F_2_7":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_7;
        case "F_2_8":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_8;
        case "F_4_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_4_0;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro
                    .CinemaProSetting.Iris.F_2_0;
        }
    }

    /**
     * Used only for the AB/GM target. It accepts "CLOUDY" and "TEMP_1" to "TEMP_3", whereas
     * getProbeWhiteBalance expects "CLOUDY_DAYLIGHT" and "TEMPERATURE1" to "TEMPERATURE3" for the
     * same enum values. An unmatched string falls back to WHITEBALANCE_AUTO.
     */
    private static CinemaPro.CinemaProSetting.WhiteBalance getProbeChangeAbGmTarget(String target) {
        switch (target) {
        case "AUTO":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.WHITEBALANCE_AUTO;
        case "INCANDESCENT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.INCANDESCENT;
        case "FLUORESCENT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.FLUORESCENT;
        case "DAYLIGHT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.DAYLIGHT;
        case "CLOUDY":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.CLOUDY_DAYLIGHT;
        case "SHADE":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.SHADE;
        case "TEMP_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.TEMP_1;
        case "TEMP_2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.TEMP_2;
        case "TEMP_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.TEMP_3;
        case "CUSTOM":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.CUSTOM;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.
                    CinemaProSetting.WhiteBalance.WHITEBALANCE_AUTO;
        }
    }

    /**
     * Translates a loosely keyed settings map into the setting probe message. Keys are lowercased
     * before matching, so "FPS" and "fps" reach the same case, but most values go to
     * case-sensitive helpers. If any entry throws, for example because its value is null or a
     * temperature is not numeric, the whole map is abandoned.
     */
    private static CinemaPro.CinemaProSetting getProbeSetting(Map<String, String> setting) {
        try {
            CinemaPro.CinemaProSetting.Builder settingBuilder = CinemaPro.CinemaProSetting
                    .newBuilder();
            // Each caller checks the map for null before calling; a null map would in any case be
            // caught below and give an empty message.
            for (Map.Entry<String, String> e : setting.entrySet()) {
                // When two keys differ only in case, both reach the same case and the one iterated
                // last wins, because each setter overwrites the field.
                switch (e.getKey().toLowerCase()) {
                case "white_balance":
                    settingBuilder.setWhiteBalance(getProbeWhiteBalance(e.getValue()));
                    break;
                case "white_balance_ab":
                    // The AB and GM offsets are stored as the raw strings from the map, for
                    // example "-3", with no range check.
                    settingBuilder.setWhiteBalanceAb(e.getValue());
                    break;
                case "white_balance_gm":
                    settingBuilder.setWhiteBalanceGm(e.getValue());
                    break;
                case "frame_line":
                    settingBuilder.setFrameLine(getProbeFrameLine(e.getValue()));
                    break;
                case "fps":
                    // Example: {"FPS": "FPS_119_88"} is lowercased to "fps" and reported as
                    // FPS_120; an unrecognised rate string becomes FPS_24.
                    settingBuilder.setFps(getProbeFps(e.getValue()));
                    break;
                case "iso":
                    settingBuilder.setIso(getProbeIso(e.getValue()));
                    break;
                case "shutter_speed":
                    settingBuilder.setShutterSpeed(getProbeShutterSpeed(e.getValue()));
                    break;
                case "look":
                    settingBuilder.setLook(getProbeLook(e.getValue()));
                    break;
                case "video_size":
                    settingBuilder.setVideoSize(getProbeVideoSize(e.getValue()));
                    break;
                case "focus_marker":
                    // Each on/off flag compares the uppercased value with "ON". "on" counts as ON,
                    // and any other string such as "off" or "1" counts as OFF. A null value throws
                    // and empties the whole setting message.
                    settingBuilder.setFocusMarker(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "wind_noise_reduction":
                    // Wind noise reduction and focus range are copied unchanged as strings instead
                    // of being mapped to enums.
                    settingBuilder.setWindNoiseReduction(e.getValue());
                    break;
                case "focus_range":
                    settingBuilder.setFocusRange(e.getValue());
                    break;
                case "mic":
                    settingBuilder.setMic(getProbeMic(e.getValue()));
                    break;
                case "audio_level":
                    settingBuilder.setAudioLevel(getProbeAudioLevel(e.getValue()));
                    break;
                case "grid_line":
                    settingBuilder.setGridLine(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "horizontal_level_meter":
                    settingBuilder.setHorizontalLevelMeter(
                            e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "lens":
                    settingBuilder.setLens(getProbeLens(e.getValue()));
                    break;
                case "metered_manual":
                    settingBuilder.setMeteredManual(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "video_stabilizer":
                    settingBuilder.setVideoStabilizer(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "camera_key":
                    settingBuilder.setCameraKey(getProbeCameraKey(e.getValue()));
                    break;
                case "volume_key":
                    settingBuilder.setVolumeKey(getProbeVolumeKey(e.getValue()));
                    break;
                case "destination_to_save":
                    settingBuilder.setDestinationToSave(getProbeDestinationToSave(e.getValue()));
                    break;
                case "record_button_position":
                    settingBuilder.setRecordButtonPosition(getProbeRecordButtonPosition(
                            e.getValue()));
                    break;
                case "remaining_memory":
                    settingBuilder.setRemainingMemory(getProbeRemainingMemory(e.getValue()));
                    break;
                case "video_mfhdr":
                    // The video_mfhdr key fills the HDR quality field: "ON" becomes HIGH, and
                    // everything else becomes STANDARD.
                    settingBuilder.setHdrQuality(getProbeHdrQuality(e.getValue()));
                    break;
                case "iris":
                    settingBuilder.setIris(getProbeIris(e.getValue()));
                    break;
                case "peaking_color":
                    settingBuilder.setPeakingColor(getProbePeakingColor(e.getValue()));
                    break;
                case "wb_mode":
                    settingBuilder.setWhiteBalanceMode(getProbeWhiteBalanceMode(e.getValue()));
                    break;
                case "temperature":
                    // parseInt accepts only a plain base-10 integer such as "5600". A value like
                    // "5600K" or an empty string throws NumberFormatException, which the catch
                    // below turns into an empty setting message.
                    settingBuilder.setTemperature(Integer.parseInt(e.getValue()));
                    break;
                case "talkback":
                    settingBuilder.setTalkback(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "peaking":
                    settingBuilder.setPeaking(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "histogram":
                    // The luminance histogram is reported as on, anything else as off.
                    settingBuilder.setHistogram(e.getValue().toUpperCase().equals(IDD_LUMINANCE)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "disp":
                    settingBuilder.setDisp(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                // Keys without a case, such as an unrelated "foo", are skipped without logging, so
                // a new setting needs its own case here before it is reported.
                default:
                    break;
                }
            }
            return settingBuilder.build();
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("getProbeSetting() found exception: " + e.getMessage());
            }
            return CinemaPro.CinemaProSetting.newBuilder().build();
        }
    }

    /**
     * The eleven strings "LEVEL_0" to "LEVEL_10" map one-to-one. An unknown string is reported as
     * the middle level, LEVEL_5.
     */
    private static CinemaPro.CinemaProSetting.AudioLevel getProbeAudioLevel(String menuAudioLevel) {
        switch (menuAudioLevel) {
        case "LEVEL_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_0;
        case "LEVEL_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_1;
        case "LEVEL_2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_2;
        case "LEVEL_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_3;
        case "LEVEL_4":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_4;
        case "LEVEL_5":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_5;
        case "LEVEL_6":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_6;
        case "LEVEL_7":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_7;
        case "LEVEL_8":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_8;
        case "LEVEL_9":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_9;
        case "LEVEL_10":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_10;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .AudioLevel.LEVEL_5;
        }
    }

    /**
     * "OFF" becomes FRAMELINE_OFF, and the four aspect strings keep their names. Unknown values
     * count as _16_9.
     */
    private static CinemaPro.CinemaProSetting.FrameLine getProbeFrameLine(String liveviewGudeLine) {
        switch (liveviewGudeLine) {
        case "_2_39_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .FrameLine._2_39_1;
        case "_2_00_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .FrameLine._2_00_1;
        case "_4_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .FrameLine._4_3;
        case "_16_9":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .FrameLine._16_9;
        case "OFF":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .FrameLine.FRAMELINE_OFF;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .FrameLine._16_9;
        }
    }

    /**
     * "FPS_119_88" is the only input whose name changes, becoming FPS_120. The other three rates
     * keep their names, and unknown rates are reported as FPS_24.
     */
    private static CinemaPro.CinemaProSetting.Fps getProbeFps(String videoFrameRate) {
        switch (videoFrameRate) {
        case "FPS_24":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Fps.FPS_24;
        case "FPS_25":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Fps.FPS_25;
        case "FPS_30":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Fps.FPS_30;
        case "FPS_60":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Fps.FPS_60;
        case "FPS_119_88":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Fps.FPS_120;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Fps.FPS_24;
        }
    }

    /**
     * Twenty-two strings from "ISO_25" to "ISO_3200" plus "ISO_AUTO" map to the constants of the
     * same name. Anything else is reported as ISO_25, not as ISO_AUTO.
     */
    private static CinemaPro.CinemaProSetting.Iso getProbeIso(String iso) {
        switch (iso) {
        case "ISO_25":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_25;
        case "ISO_32":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_32;
        case "ISO_40":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_40;
        case "ISO_50":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_50;
        case "ISO_64":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_64;
        case "ISO_80":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_80;
        case "ISO_100":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_100;
        case "ISO_125":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_125;
        case "ISO_160":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_160;
        case "ISO_200":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_200;
        case "ISO_250":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_250;
        case "ISO_320":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_320;
        case "ISO_400":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_400;
        case "ISO_500":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_500;
        case "ISO_640":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_640;
        case "ISO_800":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_800;
        case "ISO_1000":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_1000;
        case "ISO_1250":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_1250;
        case "ISO_1600":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_1600;
        case "ISO_2000":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_2000;
        case "ISO_2500":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_2500;
        case "ISO_3200":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_3200;
        case "ISO_AUTO":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_AUTO;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Iso.ISO_25;
        }
    }

    /**
     * Numbered lens ids become named probe lenses: "LENS_1" gives LENS_WIDE, "LENS_2" LENS_TELE,
     * "LENS_3" LENS_ULTRA_WIDE and "LENS_4" LENS_TELE_PERI. Unknown ids count as LENS_WIDE.
     */
    private static CinemaPro.CinemaProSetting.Lens getProbeLens(String menuLens) {
        switch (menuLens) {
        case "LENS_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Lens.LENS_WIDE;
        case "LENS_2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Lens.LENS_TELE;
        case "LENS_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Lens.LENS_ULTRA_WIDE;
        case "LENS_4":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Lens.LENS_TELE_PERI;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Lens.LENS_WIDE;
        }
    }

    /**
     * "OFF" becomes LOOK_OFF, and "LOOK_01" to "LOOK_08" keep their names. Unknown looks also fall
     * back to LOOK_OFF.
     */
    private static CinemaPro.CinemaProSetting.Look getProbeLook(String menuPrfValue) {
        switch (menuPrfValue) {
        case "OFF":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_OFF;
        case "LOOK_01":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_01;
        case "LOOK_02":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_02;
        case "LOOK_03":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_03;
        case "LOOK_04":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_04;
        case "LOOK_05":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_05;
        case "LOOK_06":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_06;
        case "LOOK_07":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_07;
        case "LOOK_08":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_08;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .Look.LOOK_OFF;
        }
    }

    /**
     * Only two sizes are recognised; any other format string is reported as _3840_1644.
     */
    private static CinemaPro.CinemaProSetting.VideoSize getProbeVideoSize(String videoFormat) {
        switch (videoFormat) {
        case "_3840_1644":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VideoSize._3840_1644;
        case "_2520_1080":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VideoSize._2520_1080;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VideoSize._3840_1644;
        }
    }

    /**
     * Twenty-seven D-prefixed strings map to the constants of the same name, and "AUTO" becomes
     * SHUTTERSPEED_AUTO. An unknown string is reported as D180_0, not as auto.
     */
    private static CinemaPro.CinemaProSetting.ShutterSpeed getProbeShutterSpeed(String exposureMode) {
        switch (exposureMode) {
        case "D180_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D180_0;
        case "D360_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D360_0;
        case "D300_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D300_0;
        case "D225_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D225_0;
        case "D172_8":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D172_8;
        case "D150_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D150_0;
        case "D144_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D144_0;
        case "D112_5":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D112_5;
        case "D90_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D90_0;
        case "D72_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D72_0;
        case "D56_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D56_3;
        case "D45_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D45_0;
        case "D36_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D36_0;
        case "D28_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D28_1;
        case "D22_5":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D22_5;
        case "D18_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D18_0;
        case "D14_1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D14_1;
        case "D11_2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D11_2;
        case "D9_0":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D9_0;
        case "D7_2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D7_2;
        case "D5_6":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D5_6;
        case "D4_5":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D4_5;
        case "D3_6":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D3_6;
        case "D2_8":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D2_8;
        case "D2_3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D2_3;
        case "D1_8":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D1_8;
        case "D1_4":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D1_4;
        case "AUTO":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.SHUTTERSPEED_AUTO;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .ShutterSpeed.D180_0;
        }
    }

    /**
     * White balance from the settings map: "CLOUDY_DAYLIGHT" keeps its name, while "TEMPERATURE1"
     * to "TEMPERATURE3" become TEMP_1 to TEMP_3. Unknown modes count as WHITEBALANCE_AUTO.
     */
    private static CinemaPro.CinemaProSetting.WhiteBalance getProbeWhiteBalance(String mode) {
        switch (mode) {
        case "AUTO":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.WHITEBALANCE_AUTO;
        case "INCANDESCENT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.INCANDESCENT;
        case "FLUORESCENT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.FLUORESCENT;
        case "DAYLIGHT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.DAYLIGHT;
        case "CLOUDY_DAYLIGHT":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.CLOUDY_DAYLIGHT;
        case "SHADE":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.SHADE;
        case "TEMPERATURE1":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.TEMP_1;
        case "TEMPERATURE2":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.TEMP_2;
        case "TEMPERATURE3":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.TEMP_3;
        case "CUSTOM":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.CUSTOM;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .WhiteBalance.WHITEBALANCE_AUTO;
        }
    }

    /**
     * Four recognised volume-key assignments, each mapped to the VOLUMEKEY_-prefixed constant.
     * Unknown values count as VOLUMEKEY_OFF.
     */
    private static CinemaPro.CinemaProSetting.VolumeKey getProbeVolumeKey(String parameter) {
        switch (parameter) {
        case "RECORDING":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VolumeKey.VOLUMEKEY_RECORDING;
        case "VOLUME":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VolumeKey.VOLUMEKEY_VOLUME;
        case "FOCUS":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VolumeKey.VOLUMEKEY_FOCUS;
        case "OFF":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VolumeKey.VOLUMEKEY_OFF;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .VolumeKey.VOLUMEKEY_OFF;
        }
    }

    /**
     * Unknown camera-key assignments default to CAMERAKEY_RECORDING rather than CAMERAKEY_OFF,
     * unlike the volume-key helper above, which defaults to off.
     */
    private static CinemaPro.CinemaProSetting.CameraKey getProbeCameraKey(String parameter) {
        switch (parameter) {
        case "RECORDING":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .CameraKey.CAMERAKEY_RECORDING;
        case "GRAB":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .CameraKey.CAMERAKEY_GRAB;
        case "OFF":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .CameraKey.CAMERAKEY_OFF;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .CameraKey.CAMERAKEY_RECORDING;
        }
    }

    /**
     * Only "UPPER" yields UPPER; every other string, recognised or not, gives LOWER.
     */
    private static CinemaPro.CinemaProSetting.RecordButtonPosition
            getProbeRecordButtonPosition(String parameter) {
        switch (parameter) {
        case "UPPER":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .RecordButtonPosition.UPPER;
        case "LOWER":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .RecordButtonPosition.LOWER;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                    .RecordButtonPosition.LOWER;
        }
    }

    /**
     * Turns an on/off HDR flag into a quality level: "ON" gives HIGH, while "OFF" and anything
     * else give STANDARD. Matching is case-sensitive, so "on" also gives STANDARD.
     */
    private static CinemaPro.CinemaProSetting.HdrQuality getProbeHdrQuality(String parameter) {
        switch (parameter) {
            case "OFF":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .HdrQuality.STANDARD;
            case "ON":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .HdrQuality.HIGH;
            default:
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .HdrQuality.STANDARD;
        }
    }

    private static CinemaPro.CinemaProSetting.PeakingColor getProbePeakingColor(String parameter) {
        // The only mapping helper here that uppercases its input, so "red" and "Red" both give
        // RED, and unknown colours become BLUE. A null value throws before the switch and empties
        // the setting message.
        switch (parameter.toUpperCase()) {
            case "WHITE":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .PeakingColor.WHITE;
            case "RED":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .PeakingColor.RED;
            case "YELLOW":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .PeakingColor.YELLOW;
            case "BLUE":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .PeakingColor.BLUE;
            default:
                return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProSetting
                        .PeakingColor.BLUE;
        }
    }

    /**
     * "TEMPERATURE" gives TEMPERATURE; "PRESET" and any other string give PRESET.
     */
    private static CinemaPro.CinemaProSetting.WhiteBalanceMode
            getProbeWhiteBalanceMode(String parameter) {
        switch (parameter) {
            case "PRESET":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro
                        .CinemaProSetting.WhiteBalanceMode.PRESET;
            case "TEMPERATURE":
                return com.sonyericsson.idd.probe.android.camera.CinemaPro
                        .CinemaProSetting.WhiteBalanceMode.TEMPERATURE;
            default:
                return com.sonyericsson.idd.probe.android.camera.CinemaPro
                        .CinemaProSetting.WhiteBalanceMode.PRESET;
        }
    }

    /**
     * Translates an environment map with the same pattern as getProbeSetting: keys are lowercased,
     * unknown keys are skipped, and any exception replaces the whole result with an empty message.
     * Callers check the map for null before calling.
     */
    private static CinemaPro.CinemaProEnvironment
            getProbeEnvironment(Map<String, String> environment) {
        try {
            CinemaPro.CinemaProEnvironment.Builder envBuilder = CinemaPro.CinemaProEnvironment
                    .newBuilder();
            for (Map.Entry<String, String> e : environment.entrySet()) {
                switch (e.getKey().toLowerCase()) {
                case "awb_lock":
                    envBuilder.setAwbLock(e.getValue().toUpperCase().equals(IDD_ON)
                            ? CinemaPro.CinemaProCommon.OnOff.ON
                            : CinemaPro.CinemaProCommon.OnOff.OFF);
                    break;
                case "stop_factor":
                    envBuilder.setStopFactor(getProbeStopFactor(e.getValue()));
                    break;
                case "rec_time":
                    // rec_time, zoom_times and pull_focus must be plain decimal integers. A value
                    // like "12.5" throws NumberFormatException and empties the whole environment
                    // message.
                    envBuilder.setRecTime(Integer.parseInt(e.getValue()));
                    break;
                case "capture_trigger":
                    envBuilder.setCaptureTrigger(getProbeCaptureTrigger(e.getValue()));
                    break;
                case "zoom_times":
                    envBuilder.setZoomTimes(Integer.parseInt(e.getValue()));
                    break;
                // Keys containing a dot are matched as literal strings; for example
                // "FRAME_STATISTICS.LONG_FRAMES" matches after lowercasing. The map is flat and no
                // nesting is parsed.
                case "frame_statistics.long_frames":
                    envBuilder.setLongFrames(e.getValue());
                    break;
                case "frame_statistics.histogram":
                    envBuilder.setHistogram(e.getValue());
                    break;
                case "is_dialog_shown":
                    // Only a case-insensitive "true" sets the flag; null or any other string gives
                    // false. Unlike the on/off keys, a null value does not throw here.
                    if (e.getValue() != null && e.getValue().toLowerCase().equals(IDD_TRUE)) {
                        envBuilder.setIsDialogShown(true);
                    } else {
                        envBuilder.setIsDialogShown(false);
                    }
                    break;
                case "is_favorite":
                    if (e.getValue() != null && e.getValue().toLowerCase().equals(IDD_TRUE)) {
                        envBuilder.setIsFavorite(true);
                    } else {
                        envBuilder.setIsFavorite(false);
                    }
                    break;
                case "zoom":
                    // zoom is copied as a free-form string, while zoom_times is parsed as an
                    // integer.
                    envBuilder.setZoom(e.getValue());
                    break;
                case "pull_focus":
                    envBuilder.setPullFocus(Integer.parseInt(e.getValue()));
                    break;
                default:
                    break;
                }
            }
            return envBuilder.build();
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("getProbeEnvironment() found exception: " + e.getMessage());
            }
            return CinemaPro.CinemaProEnvironment.newBuilder().build();
        }
    }

    /**
     * "THERMAL_STOP" is the only value reported as a thermal stop; everything else counts as
     * USER_STOP.
     */
    private static CinemaPro.CinemaProEnvironment.StopOperation
            getProbeStopFactor(String stopFactor) {
        switch (stopFactor) {
        case "USER_STOP":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .StopOperation.USER_STOP;
        case "THERMAL_STOP":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .StopOperation.THERMAL_STOP;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .StopOperation.USER_STOP;
        }
    }

    /**
     * Three recognised triggers; unknown ones are attributed to SW_BUTTON.
     */
    private static CinemaPro.CinemaProEnvironment.CaptureTrigger
            getProbeCaptureTrigger(String captureTrigger) {
        switch (captureTrigger) {
        case "CAMERA_KEY":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .CaptureTrigger.CAMERA_KEY;
        case "VOLUME_KEY":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .CaptureTrigger.VOLUME_KEY;
        case "SW_BUTTON":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .CaptureTrigger.SW_BUTTON;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProEnvironment
                    .CaptureTrigger.SW_BUTTON;
        }
    }

    /**
     * This method converts Error dialog id to probe dialog number.
     *
     * @param dialogId
     *            Dialogid that will show.
     * @return Number that the idd needed.
     */
    public static int getErrorDialogNumber(DialogId dialogId) {
        // dialogId must not be null: a switch on a null enum throws NullPointerException, and this
        // method does not catch it.
        switch (dialogId) {
        case ERROR_RECORDING_EXTERNAL_APP:
            return DIALOG_ERROR_RECORDING_EXTERNAL_APP;
        case MAX_CLIP_NUMBER_REACHED_FOR_RECORDING:
            return DIALOG_MAX_CLIP_NUMBER_REACHED;
        case MEMORY_FULL:
            return DIALOG_MEMORY_FULL;
        // Both ids share number 4, so the fatal and non-fatal unavailable-memory dialogs cannot be
        // told apart in the reported number.
        case MEMORY_UNAVAILABLE_FATAL:
        case MEMORY_UNAVAILABLE:
            return DIALOG_MEMORY_UNAVAILABLE;
        case THERMAL_CRITICAL_ON_LAUNCH:
            return DIALOG_THERMAL_CRITICAL_ON_LAUNCH;
        case THERMAL_CRITICAL:
            return DIALOG_THERMAL_CRITICAL;
        case LOW_BATTERY_CRITICAL_ON_IDLE:
            return DIALOG_LOW_BATTERY_CRITICAL_ON_IDLE;
        case LOW_BATTERY_CRITICAL_ON_RECORDING:
            return DIALOG_LOW_BATTERY_CRITICAL_ON_RECORDING;
        case ERROR_USE_OF_CAMERA_RESTRICTED:
            return DIALOG_ERROR_USE_OF_CAMERA_RESTRICTED;
        // Errors for the camera being in use by another application are folded into the
        // unknown-error number 10.
        case ERROR_IN_USE_BY_ANOTHER_APPLICATION:
        case ERROR_UNKNOWN:
            return DIALOG_ERROR_UNKNOWN;
        case MAX_DURATION_REACHED:
            return DIALOG_MAX_DURATION_REACHED;
        case MAX_FILESIZE_REACHED:
            return DIALOG_MAX_FILESIZE_REACHED;
        case MAX_CLIP_NUMBER_REACHED_FOR_CAPTURE:
            return DIALOG_MAX_CLIP_NUMBER_REACHED_FOR_CAPTURE;
        case PROJECT_LOAD_FAILED:
            return DIALOG_PROJECT_LOAD_FAILED;
        case UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING;
        case UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING_AFTER_REC:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING_AFTER_REC;
        case UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING;
        case UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING;
        case UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING_AFTER_REC:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING_AFTER_REC;
        // The names differ here: the PROJECT_SETTING dialog id maps to the
        // DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_AFTER_REC constant, number 23.
        case UNABLE_TO_SELECT_PROJECT_SETTING_DUE_TO_AFTER_REC:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_AFTER_REC;
        case SLOW_VIDEO_RESTRICTION:
            return DIALOG_SLOW_VIDEO_RESTRICTION;
        case UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED:
            return DIALOG_UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED;
        case UNABLE_TO_SELECT_FPS_DUE_TO_RECORDING_SD_CARD:
            return DIALOG_UNABLE_TO_SELECT_FPS_DUE_TO_RECORDING_SD_CARD;
        case UNAVAILABLE_CHANGE_SETTINGS_DUE_TO_UNMOUNTED_SD:
            return DIALOG_UNAVAILABLE_CHANGE_SETTINGS_DUE_TO_UNMOUNTED_SD;
        case MEMORY_FULL_SD:
            return DIALOG_MEMORY_FULL_SD;
        case UNMOUNTED_SD:
            return DIALOG_UNMOUNTED_SD;
        case UNABLE_TO_SELECT_FPS_DUE_TO_PROJECT_FPS_120:
            return DIALOG_UNABLE_TO_SELECT_FPS_DUE_TO_PROJECT_FPS_120;
        case UNABLE_TO_SELECT_SETTING_DUE_TO_EXTERNAL_MIC:
            return DIALOG_UNABLE_TO_SELECT_SETTING_DUE_TO_EXTERNAL_MIC;
        case UNABLE_TO_CHANGE_STABILIZER:
            return DIALOG_UNABLE_STABILIZER;
        case MEMORY_RECALL_SETTING_LOAD_FAILED:
            return DIALOG_RECALL_SETTING_LOAD_FAILED;
        case UNABLE_TO_CHANGE_HDR_QUALITY:
            return DIALOG_UNABLE_TO_CHANGE_HDR_QUALITY;
        case UNABLE_TO_TAKE_GRAB_DUE_TO_PEAKING:
            return DIALOG_UNABLE_TO_TAKE_GRAB_DUE_TO_PEAKING;
        case ERROR_IN_USE_BY_SD_CARD:
            return DIALOG_ERROR_IN_USE_BY_SD_CARD;
        case UNABLE_TO_RECORDING_DUE_TO_4K_60FPS:
            return DIALOG_UNABLE_TO_RECORDING_DUE_TO_4K_60FPS;
        default:
            return DIALOG_UNKNOWN_ERROR;
        }
    }

    /**
     * Seven recognised keys, each mapped to the constant of the same name. Unknown keys are
     * reported as CENTER.
     */
    private static CinemaPro.CinemaProFocusChanged.AfKey getProbeAfkey(String afkey) {
        switch (afkey) {
        case "POS_A":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.POS_A;
        case "POS_B":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.POS_B;
        case "VOL_PLUS":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.VOL_PLUS;
        case "VOL_MINUS":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.VOL_MINUS;
        case "UP":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.UP;
        case "DOWN":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.DOWN;
        case "CENTER":
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.CENTER;
        default:
            return com.sonyericsson.idd.probe.android.camera.CinemaPro.CinemaProFocusChanged.
                    AfKey.CENTER;
        }
    }

    /**
     * A value that is either a single string or a map of nested values.
     */
    private static class ValueMap {
        /**
         * Exactly one of mValue and mMap is non-null: the string constructor sets the value and
         * the map constructor sets the map. JsonStringBuilder.write treats a null value as the
         * sign that the entry is a nested object.
         */
        private final String mValue;
        private final Map<String, ValueMap> mMap;

        private ValueMap(String value) {
            mMap = null;
            mValue = value;
        }

        /**
         * Wraps each string of the input map in a leaf ValueMap, so nesting is at most one level
         * deep. The entries are put into a new ArrayMap, so later changes to the caller's map are
         * not reflected.
         */
        private ValueMap(Map<String, String> map) {
            mMap = new ArrayMap<String, ValueMap>();
            mValue = null;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                mMap.put(entry.getKey(), new ValueMap(entry.getValue()));
            }
        }

        public String getValue() {
            return mValue;
        }

        public Map<String, ValueMap> getMap() {
            return mMap;
        }
    }

    /**
     * Collects key/value pairs and renders them as an indented JSON object with
     * android.util.JsonWriter. Each instance starts with type, mode and launched_by entries.
     */
    private static class JsonStringBuilder {
        private final Map<String, ValueMap> mMap;

        private JsonStringBuilder(String type) {
            mMap = new ArrayMap<String, ValueMap>();
            mMap.put(KEY_TYPE, new ValueMap(type));
            mMap.put(KEY_MODE, new ValueMap(VALUE_MODE));
            // Reads mLaunchedBy at construction time, so a builder created before a later
            // sendLaunchEvent keeps the older launch source.
            mMap.put(KEY_LAUNCHEDBY, new ValueMap(mLaunchedBy));
        }

        /**
         * Putting an existing key replaces its entry, so set(KEY_TYPE, ...) would overwrite the
         * type given to the constructor.
         */
        public JsonStringBuilder set(String key, String value) {
            mMap.put(key, new ValueMap(value));
            return this;
        }

        /**
         * Stores the map as a nested object. For example, set("setting", {"ISO": "ISO_100"})
         * renders as "setting": {"iso": "ISO_100"}, because keys are lowercased on output but
         * values are not.
         */
        public JsonStringBuilder set(String key, Map<String, String> map) {
            mMap.put(key, new ValueMap(map));
            return this;
        }

        public String build() {
            final StringWriter stringWriter = new StringWriter();
            final JsonWriter writer = new JsonWriter(stringWriter);
            try {
                // A one-space indent makes JsonWriter emit line breaks and indented nesting;
                // without setIndent the output would be one compact line.
                writer.setIndent(" ");
                write(writer, mMap);
                // The text is read before the finally block closes the writer; closing a
                // StringWriter does not clear its contents.
                return stringWriter.toString();
            } catch (IOException e) {
                CamLog.e("failed to write", e);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
            // Reached only after an IOException, so callers get an empty string instead of partial
            // JSON.
            return "";
        }

        /**
         * Entries are written in the ArrayMap's iteration order, which is not necessarily the
         * order in which they were set.
         */
        private void write(JsonWriter writer, Map<String, ValueMap> map) throws IOException {
            writer.beginObject();
            for (Map.Entry<String, ValueMap> entry : map.entrySet()) {
                write(writer, entry.getKey(), entry.getValue());
            }
            writer.endObject();
        }

        /**
         * A null string value marks a nested map, written as a JSON object under the lowercased
         * key; otherwise the pair is written as a string. Locale.ROOT keeps the lowercasing
         * independent of the device language, so "AB" becomes "ab" on every device.
         */
        private void write(JsonWriter writer, String key, ValueMap valueMap) throws IOException {
            String value = valueMap.getValue();
            if (value == null) {
                writer.name(key.toLowerCase(Locale.ROOT));
                write(writer, valueMap.getMap());
            } else {
                writer.name(key.toLowerCase(Locale.ROOT)).value(value);
            }
        }
    }

    /**
     * Enables or disables sending Idd events.
     *
     * @param enable
     *            true to send Idd events
     */
    public static void setIddEnabled(boolean enable) {
        // Updates this class and IddUtilCommon together, so events sent through either follow the
        // same switch. The change applies from the next send, and the cached support check is left
        // as it is.
        mEnableSendIdd = enable;
        IddUtilCommon.setIddEnabled(enable);
    }

    /**
     * Reports a memory or recall event. The settings map goes through getProbeSetting, while
     * action and memOrRecall are copied as raw strings without enum mapping. A null argument
     * leaves its field unset, and failures are caught and logged like in the other event methods.
     */
    public static void sendEventMemory(Map<String, String> settings,
            String action, String memOrRecall) {
        if (!canSendIdd()) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("sendEventMemory(): "
                    + "settings = " + settings + ", "
                    + "action = " + action + ", "
                    + "memoryOrRecall = " + memOrRecall);
        }
        try {
            CinemaPro.CinemaProMemory.Builder builder =
                    CinemaPro.CinemaProMemory.newBuilder();
            builder.setMode(VALUE_MODE);
            if (!mLaunchedBy.equals(EMPTY_STRING)) {
                builder.setLaunchedBy(getProbeLaunchBy(mLaunchedBy));
            }
            if (settings != null) {
                builder.setSetting(getProbeSetting(settings));
            }
            if (action != null) {
                builder.setAction(action);
            }
            if (memOrRecall != null) {
                builder.setMemoryOrRecall(memOrRecall);
            }
            sendProbeData(builder.build());
        } catch (Throwable e) {
            if (CamLog.DEBUG) {
                CamLog.w("sendProbeData(): Could not send event: " + e.getMessage());
            }
        }
    }
}
