/*
 * Collects camera setting changes and recording context, and sends them as events through IddUtil.
 * A single shared instance records each setting value that is changed with the SET action in a
 * key-to-value map. That map is later used as the basis for the next change and is flattened into
 * a string snapshot for recording, grab and memory events. Flags and counters set by callers are
 * read, and some are reset, whenever an environment map is built. Most sends are queued as
 * Runnable tasks on mBackWorker, so init() must run before them. Several tasks read singleton
 * state when they run rather than when they are queued.
 */
package com.velnenor.cinemapro.research;

import android.util.ArrayMap;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.MeteredManual;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.research.idd.IddUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.parameters.AudioLevel;
import com.velnenor.cinemapro.setting.parameters.CameraKey;
import com.velnenor.cinemapro.setting.parameters.Disp;
import com.velnenor.cinemapro.setting.parameters.FrameLine;
import com.velnenor.cinemapro.setting.parameters.GridLine;
import com.velnenor.cinemapro.setting.parameters.Mic;
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition;
import com.velnenor.cinemapro.setting.parameters.RemainingMemoryFormat;
import com.velnenor.cinemapro.setting.parameters.VolumeKey;
import com.velnenor.cinemapro.util.AccessibilityUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ResearchUtil {

    public static final String TAG = "ResearchUtil";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the maps, flags and counters below.
     */
    private static final ResearchUtil sInstance = new ResearchUtil();
    /**
     * Holds the last value recorded per setting key, only for keys accepted by
     * setAllSettingsValue. It supplies a null basis in setSettingsValue and setFocusRange, and it
     * is copied into every settings snapshot.
     */
    private final Map<UserSettingKey, UserSettingValue> mAllSettingsVideo = new ArrayMap<>();
    /**
     * Holds the derived white balance strings written by setAdditionalSettingsValue. They are
     * appended last to each snapshot, and clearAllSettings leaves them in place.
     */
    private final Map<String, String> mAdditionalSettingsVideo = new ArrayMap<>();
    /**
     * True only between updateCreateProjectStatus(true) and the next sendCreateProjectEvent, which
     * resets it.
     */
    private boolean mCreateProjectStatus;
    /**
     * Created by init. Every queued task runs here, so init must precede any send call that
     * executes on it.
     */
    private ExecutorService mBackWorker = null;
    private boolean mAutoShutterSpeed;
    /**
     * Numeric focus position that snapshots report in place of the MF value. It starts at the MF
     * initial value until setFocusRangeIntValue is called.
     */
    private int mCurrentFocusRangeIntValue = FocusRange.MF.getInitialIntValue();
    private boolean mMark;
    private boolean mAutoPowerOffWarning;
    /**
     * Pending frame-drop strings filled by SetFramedropProfilerTask. They stay null when nothing
     * was stored and are cleared once an environment map reports them.
     */
    private String mHistogramForFramedrop;
    private String mDropInfoForFramedrop;
    private boolean mChangeAbGm;
    private String mMeteredManual;
    private String mWindNoiseReduction;
    private boolean mIsDialogShown = false;
    private boolean mIsRecording = false;
    private boolean mLock;
    /**
     * Counts since the last environment map was built; getAllEnvironmentMapString reports and then
     * zeroes this and mZoomTimes.
     */
    private int mPullFocusTimes;
    private int mZoomTimes;
    /**
     * Stays empty until setCaptureTrigger is called while not recording. It is reported unchanged
     * in every environment map.
     */
    private String mCaptureTrigger = "";
    private boolean mIsExternalMic = false;
    /**
     * Reported as 0.00 in environment maps until setZoomRatio is called.
     */
    private float mZoomRatio = 0F;

    private ResearchUtil() {
        // Snapshots report metered manual as ON until initMeteredManual or
        // sendChangeMeteredManualEvent replaces it.
        mMeteredManual = MeteredManual.ON.toString();
    }

    public static ResearchUtil getInstance() {
        return sInstance;
    }

    public void init() {
        if (CamLog.VERBOSE) {
            CamLog.d("init()");
        }

        // The null check makes repeated init calls reuse the first executor instead of building
        // another one.
        if (mBackWorker == null) {
            mBackWorker = ThreadUtil.buildExecutor(CinemaProApplication.getContext(),
                    "R-Thread", 1);
        }

        // Re-read on each init, so IddUtil enablement follows the stored
        // KEY_ACCEPT_CTA_PRIVACY_POLICY value at that moment. The stored value must be a Boolean
        // for the cast to succeed.
        IddUtil.setIddEnabled((boolean)CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY));
    }

    public void sendLaunchEvent(Event.LaunchedBy launchedBy, String gpsStatus) {
        // Calls IddUtil directly on the caller thread rather than queuing on mBackWorker.
        IddUtil.sendLaunchEvent(launchedBy.toString(), gpsStatus);
    }

    public void sendThermalEvent(Event.ThermalMitigation mitigation, boolean forceQuit) {
        // The boolean is turned into an Event.ForceQuit here; the task keeps only the string forms
        // of both values.
        Event.ForceQuit forceQuitType = Event.ForceQuit.getType(forceQuit);
        mBackWorker.execute(new SendThermalEventTask(mitigation, forceQuitType));
    }

    public void sendRecordingEvent(Event.StopOperation stopOperation, int recTime) {
        // The settings snapshot is built now on the caller thread, so it reflects settings at stop
        // time. The environment map is built later, when the task runs on mBackWorker.
        mBackWorker.execute(new SendRecordingEventTask(stopOperation, recTime,
                getAllSettingsMapString()));
    }

    public void setFocusRangeIntValue(int intValue) {
        mCurrentFocusRangeIntValue = intValue;
    }

    public void sendGrabEvent() {
        // As with recording events, settings are captured on the caller thread and the environment
        // map is built inside the task.
        mBackWorker.execute(new SendGrabEventTask(getAllSettingsMapString()));
    }

    private void sendEventChangedSetting(String setting, String before, String after,
                                         String action, String changeLocation) {
        // All setting-change senders below funnel through here. Only the five strings are
        // captured, so later state changes do not alter a queued event.
        mBackWorker.execute(new SendEventChangedSettingTask(setting, before, after, action, changeLocation));
    }

    public void sendCreateProjectEvent(Event.CreateProjectAction action, StorageType storageType) {
        // CANCEL is always reported. Any other action is reported only if
        // updateCreateProjectStatus(true) came first. The flag is cleared in every case, so a
        // click followed by two non-cancel calls sends one event, not two.
        if (action == Event.CreateProjectAction.CANCEL) {
            mBackWorker.execute(new SendCreateProjectEventTask(action.toString(), storageType.toString()));
        } else if (mCreateProjectStatus) {
            mBackWorker.execute(new SendCreateProjectEventTask(action.toString(), storageType.toString()));
        }
        updateCreateProjectStatus(false);
    }

    public void updateCreateProjectStatus(boolean isClick) {
        mCreateProjectStatus = isClick;
    }

    public void clearAllSettings() {
        // Drops only the recorded key values; additional white balance strings, flags and counters
        // stay as they are.
        mAllSettingsVideo.clear();
    }

    public void setFocusRange(UserSettingValue basis, UserSettingValue change,
                              int basisValue, int changeValue,
                              Event.ChangeSettingAction action,
                              Event.ChangeLocation location) {
        UserSettingKey key = change.getKey();
        // A null basis falls back to the last recorded value for the key, which is itself null
        // when nothing was recorded for it.
        if (basis == null) {
            basis = getCurrentSetting(key);
        }
        BasisAndChange<UserSettingValue> basisAndChange = new BasisAndChange<>(basis, change);
        // Skipped only when the value objects are the same and the numeric positions match. MF to
        // MF moving from 10 to 20 is still sent because the numbers differ.
        if (!basisAndChange.hasChange() && basisValue == changeValue) {
            if (CamLog.VERBOSE) {
                CamLog.d("setSettingsValue() : Not changed.");
            }
            return;
        }
        // For MF the numeric position replaces the name, so MF at 10 changing to MF at 20 is sent
        // as before 10 and after 20. Any other range is sent by its name.
        getInstance().sendEventChangedSetting(
                key.toString(),
                basisAndChange.mBasis == FocusRange.MF ? String.valueOf(basisValue) : basisAndChange.mBasis.toString(),
                basisAndChange.mChange == FocusRange.MF ? String.valueOf(changeValue) : basisAndChange.mChange.toString(),
                action.toString(),
                location.toString());

        // Only SET updates the recorded map; other actions are reported without changing the basis
        // used next time.
        if (action == Event.ChangeSettingAction.SET) {
            setAllSettingsValue(basisAndChange.mChange);
        }
    }

    public void setSettingsValue(UserSettingValue basis, UserSettingValue change,
                                 Event.ChangeSettingAction action,
                                 Event.ChangeLocation location) {
        UserSettingKey key = change.getKey();
        if (basis == null) {
            basis = getCurrentSetting(key);
        }
        BasisAndChange<UserSettingValue> basisAndChange = new BasisAndChange<>(basis, change);
        // Uses the reference comparison described on hasChange, so equal values held in different
        // objects still count as a change.
        if (!basisAndChange.hasChange()) {
            if (CamLog.VERBOSE) {
                CamLog.d("setSettingsValue() : Not changed.");
            }
            return;
        }

        // Keys not listed in the cases below are neither reported nor recorded.
        switch (key) {
            case LENS:
                // Lens values are reported under their converted names, while the unconverted
                // value object is what gets recorded.
                getInstance().sendEventChangedSetting(
                        key.toString(),
                        convertLens(basisAndChange.mBasis.toString()),
                        convertLens(basisAndChange.mChange.toString()),
                        action.toString(),
                        location.toString());

                if (action == Event.ChangeSettingAction.SET) {
                    setAllSettingsValue(basisAndChange.mChange);
                }
                break;
            case VIDEO_SIZE:
            case VIDEO_STABILIZER:
            case IRIS:
            case ISO:
            case WHITE_BALANCE:
            case FPS:
            case VIDEO_MFHDR:
            case LOOK:
            case WB_MODE:
            case PEAKING:
            case PEAKING_COLOR:
                getInstance().sendEventChangedSetting(
                        key.toString(),
                        basisAndChange.mBasis.toString(),
                        basisAndChange.mChange.toString(),
                        action.toString(),
                        location.toString());

                if (action == Event.ChangeSettingAction.SET) {
                    setAllSettingsValue(basisAndChange.mChange);
                }
                break;
            case SHUTTER_SPEED:
                // While auto shutter is flagged, the after value is reported and stored as AUTO
                // whatever was requested, so a later basis lookup yields ShutterSpeed.AUTO.
                if (mAutoShutterSpeed) {
                    getInstance().sendEventChangedSetting(
                            key.toString(),
                            basisAndChange.mBasis.toString(),
                            Event.SetShutterSpeedType.AUTO.toString(),
                            action.toString(),
                            location.toString());
                    if (action == Event.ChangeSettingAction.SET) {
                        setAllSettingsValue(ShutterSpeed.AUTO);
                    }
                } else {
                    getInstance().sendEventChangedSetting(
                            key.toString(),
                            basisAndChange.mBasis.toString(),
                            basisAndChange.mChange.toString(),
                            action.toString(),
                            location.toString());
                    if (action == Event.ChangeSettingAction.SET) {
                        setAllSettingsValue(basisAndChange.mChange);
                    }
                }
                break;
            case HISTOGRAM:
                // Histogram transitions are reported against a fixed ON. Leaving LUMINANCE reports
                // before as ON; any other basis X is sent as X to ON. The map always stores the
                // real change.
                if (basisAndChange.mBasis.toString().equals("LUMINANCE")) {
                    getInstance().sendEventChangedSetting(
                            key.toString(),
                            "ON",
                            basisAndChange.mChange.toString(),
                            action.toString(),
                            location.toString());
                    if (action == Event.ChangeSettingAction.SET) {
                        setAllSettingsValue(basisAndChange.mChange);
                    }
                } else {
                    getInstance().sendEventChangedSetting(
                            key.toString(),
                            basisAndChange.mBasis.toString(),
                            "ON",
                            action.toString(),
                            location.toString());
                    if (action == Event.ChangeSettingAction.SET) {
                        setAllSettingsValue(basisAndChange.mChange);
                    }
                }
                break;
            default:
                if (CamLog.VERBOSE) {
                    CamLog.d("setSettingsValue() : Not supported : " + key);
                }
                break;
        }
    }

    // Maps the internal lens identifiers to the lens names reported in events.
    private String convertLens(String value) {
        // Two-step mapping. LENS_2 gives 0 and LENS_TELE, LENS_3 gives 1 and LENS_ULTRA_WIDE, and
        // LENS_4 gives 2 and LENS_TELE_PERI. LENS_1 gives 3, which has no case in the second
        // switch, so it lands in default as LENS_WIDE. Any unknown string also ends there through
        // -1.
        int valueToInt;
        switch (value) {
            case "LENS_1":
                valueToInt = 3;
                break;
            case "LENS_2":
                valueToInt = 0;
                break;
            case "LENS_3":
                valueToInt = 1;
                break;
            case "LENS_4":
                valueToInt = 2;
                break;
            default:
                valueToInt = -1;
                break;
        }
        switch (valueToInt) {
            case 0:
                return "LENS_TELE";
            case 1:
                return "LENS_ULTRA_WIDE";
            case 2:
                return "LENS_TELE_PERI";
            default:
                return "LENS_WIDE";
        }
    }

    public void setAllSettingsValue(UserSettingValue change) {
        UserSettingKey key = change.getKey();
        // This list also admits FOCUS_RANGE, which setSettingsValue does not handle, so focus
        // range values reach the map through setFocusRange. Keys outside the list are dropped.
        switch (key) {
            case VIDEO_SIZE:
            case IRIS:
            case ISO:
            case WHITE_BALANCE:
            case FPS:
            case VIDEO_MFHDR:
            case LOOK:
            case WB_MODE:
            case SHUTTER_SPEED:
            case PEAKING:
            case PEAKING_COLOR:
            case HISTOGRAM:
            case LENS:
            case VIDEO_STABILIZER:
            case FOCUS_RANGE:
                setAllSettingsVideo(change);
                break;
            default:
                if (CamLog.VERBOSE) {
                    CamLog.d("setAllSettingsValue() : Not supported : " + key);
                }
                break;
        }
    }

    public void setAdditionalSettingsValue(UserSettingKey key, UserSettingValue value,
                                           Object extensionData) {
        // Only WHITE_BALANCE is handled, and extensionData must then be a WbExtensionData or the
        // cast throws ClassCastException. The three entries overwrite earlier ones, so the map
        // holds only the latest white balance.
        switch (key) {
            case WHITE_BALANCE:
                WbExtensionData wbData = (WbExtensionData)extensionData;

                // The returned array must have at least two elements: index 0 feeds the A/B string
                // and index 1 the G/M string.
                float[] abGmValue = wbData.getAbGmValue(value.getValue());
                String ab = convertAbValue(abGmValue);
                String gm = convertGmValue(abGmValue);
                // Rounded to a whole number with US formatting, so 5600.4 becomes 5600.
                String temperature = String.format(Locale.US, "%1$.0f",
                        wbData.getTemperature(value.getValue()));
                getAdditionalSettingsMap().put("white_balance_ab", ab);
                getAdditionalSettingsMap().put("white_balance_gm", gm);
                getAdditionalSettingsMap().put("temperature", temperature);
                break;
            default:
                if (CamLog.VERBOSE) {
                    CamLog.d("setAdditionalSettingsValue() : Not supported : " + key);
                }
                break;
        }
    }

    private void setAllSettingsVideo(UserSettingValue change) {
        UserSettingKey key = change.getKey();
        Map<UserSettingKey, UserSettingValue> allSettings = getAllSettingsMap();
        if (allSettings == null) {
            return;
        }
        // Put replaces any earlier value for the same key, so the map holds one value per key.
        allSettings.put(key, change);
    }

    private Map<UserSettingKey, UserSettingValue> getAllSettingsMap() {
        return mAllSettingsVideo;
    }

    private Map<String, String> getAdditionalSettingsMap() {
        return mAdditionalSettingsVideo;
    }

    /**
     * Returns null when no value was recorded for the key, for example right after
     * clearAllSettings.
     */
    private UserSettingValue getCurrentSetting(UserSettingKey key) {
        UserSettingValue result = null;
        Map<UserSettingKey, UserSettingValue> allSettings = getAllSettingsMap();
        if (allSettings != null) {
            result = allSettings.get(key);
        }
        return result;
    }

    private Map<String, String> getAllSettingsMapString() {
        // A fresh map on each call, so the queued task owns a snapshot that later setting changes
        // cannot alter.
        Map<String, String> lSettings = new ArrayMap<>();
        Map<UserSettingKey, UserSettingValue> allSettings = null;
        allSettings = getAllSettingsMap();
        Map<String, String> additionalSettings  = getAdditionalSettingsMap();
        if (allSettings != null) {
            for (Map.Entry<UserSettingKey, UserSettingValue> setting : allSettings.entrySet()) {
                String key = setting.getKey().toString();
                String value = setting.getValue().toString();
                // The MF entry is sent as the current numeric position, so MF with a position of
                // 42 appears as 42.
                if (setting.getValue() == FocusRange.MF) {
                    lSettings.put(key, String.valueOf(mCurrentFocusRangeIntValue));
                } else {
                    lSettings.put(key, value);
                }
            }
        }
        // These fixed extras are read live from AudioDeviceManager, CinemaSettings and
        // AccessibilityUtil at snapshot time. Each lookup must return a non-null value for
        // toString.
        lSettings.put("audio_level",
                AudioDeviceManager.getInstance().getAudioLevel().toString());
        lSettings.put("focus_marker",
                (boolean)CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED)
                        ? "On" : "Off");
        lSettings.put("frame_line",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FRAME_LINE).toString());
        lSettings.put("grid_line",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_GRID_LINE).toString());
        // While auto shutter is flagged, AUTO is also put under shutter_speed here, whatever value
        // was recorded.
        if (mAutoShutterSpeed) {
            lSettings.put("shutter_speed", Event.SetShutterSpeedType.AUTO.toString());
        }
        lSettings.put("metered_manual", mMeteredManual);
        // Included only after sendChangeWindNoiseEvent has set it.
        if (mWindNoiseReduction != null) {
            lSettings.put("wind_noise_reduction", mWindNoiseReduction);
        }
        lSettings.put("volume_key",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_VOLUME_KEY).toString());
        lSettings.put("camera_key",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_CAMERA_KEY).toString());
        lSettings.put("record_button_position",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION).toString());
        lSettings.put("destination_to_save",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_LAST_STORAGE_TYPE).toString());
        lSettings.put("remaining_memory",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT).toString());
        // An external mic overrides the stored mic setting, so EXTERNAL is reported instead.
        lSettings.put("mic",
                mIsExternalMic ? "EXTERNAL" :
                    CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_MIC).toString());
        lSettings.put("talkback",
                AccessibilityUtil.INSTANCE.isTalkBackEnabled() ? "ON" : "OFF");
        lSettings.put("disp",
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_DISP).toString());
        // Added last, so an additional entry replaces any earlier entry with the same key.
        lSettings.putAll(additionalSettings);
        return lSettings;
    }

    /**
     * Runs on mBackWorker from the recording and grab tasks and consumes one-shot state. The
     * favorite mark, pull-focus count, frame-drop strings and zoom count are reported and then
     * reset, so each event covers only what happened since the previous one. It is synchronized
     * like the counter methods, so an increment cannot slip in between the read and the reset.
     */
    private synchronized Map<String, String> getAllEnvironmentMapString(int recTime, Event.StopOperation stopOperation) {
        Map<String, String> environment = new ArrayMap<>();
        environment.put("rec_time", String.valueOf(recTime));
        environment.put("stop_factor", stopOperation.toString());

        if (mLock) {
            environment.put("awb_lock", "ON");
        } else {
            environment.put("awb_lock", "OFF");
        }
        if (mMark) {
            environment.put("is_favorite", "TRUE");
        } else {
            environment.put("is_favorite", "FALSE");
        }
        // Reset after reporting, so a mark applies to one event only.
        updateMarkInFlag(false);
        environment.put("pull_focus", Integer.toString(mPullFocusTimes));
        clearPullFocusTimes();
        // Frame-drop keys appear only when a profiler task stored data since the last map was
        // built.
        if (mHistogramForFramedrop != null) {
            environment.put("frame_statistics.histogram", mHistogramForFramedrop);
            clearHistogramForFramedrop();
        }
        if (mDropInfoForFramedrop != null) {
            environment.put("frame_statistics.long_frames", mDropInfoForFramedrop);
            clearDropInfoForFramedrop();
        }

        // The dialog flag, capture trigger and zoom ratio are reported as they stand and are not
        // reset here.
        environment.put("is_dialog_shown", String.valueOf(mIsDialogShown));
        environment.put("capture_trigger", mCaptureTrigger);
        // Two decimals in US form, so a ratio of 2.5 is sent as 2.50.
        environment.put("zoom", String.format(java.util.Locale.US, "%.2f", mZoomRatio));
        environment.put("zoom_times", String.valueOf(mZoomTimes));
        clearZoomTimes();

        return environment;
    }

    public void updateAwbLockStatus(boolean status){
        mLock = status;
    }

    public void sendAwbLockEvent(){
        // Carries only a fixed label; the lock state itself goes out as the awb_lock field of
        // environment maps.
        mBackWorker.execute(new sendAwbLockEventTask());
    }

    public synchronized void updateMarkInFlag(boolean isMark){
        mMark = isMark;
    }

    public synchronized void recordPullFocusTimes(){
        mPullFocusTimes++;
    }
    public synchronized void clearPullFocusTimes(){
        mPullFocusTimes = 0;
    }

    public synchronized void recordZoomTimes() {
        mZoomTimes++;
    }
    public synchronized void clearZoomTimes() {
        mZoomTimes = 0;
    }

    public void setAutoPowerOffWarning(boolean enable) {
        mAutoPowerOffWarning = enable;
    }

    public void sendAutoPowerOffEvent(boolean enable){
        // Sent only while setAutoPowerOffWarning(true) is in effect; otherwise the call does
        // nothing.
        if (mAutoPowerOffWarning) {
            mBackWorker.execute(new sendAutoPowerOffEventTask(enable));
        }
    }


    public void setAudioLevelChange(AudioLevel before, AudioLevel after,
                                    Event.ChangeSettingAction action, Event.ChangeLocation location) {
        // No event when the two levels are equal by equals.
        if (before.equals(after)) {
            return;
        }

        getInstance().sendEventChangedSetting("audio_level",
                before.toString(), after.toString(), action.toString(), location.toString());
    }

    public void sendFocusMarkerChangeEvent(boolean beforeEnabled, boolean afterEnabled,
                                           Event.ChangeSettingAction action, Event.ChangeLocation location) {
        if (beforeEnabled == afterEnabled) {
            return;
        }
        // Uses the same On and Off strings as the focus_marker value in snapshots.
        String before = beforeEnabled ? "On" : "Off";
        String after = afterEnabled ? "On" : "Off";

        getInstance().sendEventChangedSetting("focus_marker",
                before, after, action.toString(), location.toString());
    }

    public void sendFrameLineChangeEvent(String key, FrameLine before, FrameLine after,
                                         Event.ChangeLocation location) {
        // These typed senders always report SET, and they send even when before equals after,
        // unlike setAudioLevelChange and sendFocusMarkerChangeEvent.
        getInstance().sendEventChangedSetting(key, before.toString(), after.toString(),
                Event.ChangeSettingAction.SET.toString(), location.toString());
    }

    public void sendGridLineChangeEvent(String key, GridLine before, GridLine after,
                                        Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before.toString(), after.toString(),
                Event.ChangeSettingAction.SET.toString(), location.toString());
    }

    public void sendCameraKeyChangeEvent(String key, CameraKey before, CameraKey after,
                                         Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before.toString(), after.toString(),
                Event.ChangeSettingAction.SET.toString(), location.toString());
    }

    public void sendVolumeKeyChangeEvent(String key, VolumeKey before, VolumeKey after,
                                         Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before.toString(), after.toString(),
                Event.ChangeSettingAction.SET.toString(), location.toString());
    }

    public void sendRecordButtonPositionChangeEvent(String key, RecordButtonPosition before,
                                                    RecordButtonPosition after, Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before.toString(),
                after.toString(), Event.ChangeSettingAction.SET.toString(), location.toString());
    }

    public void sendRemainingMemoryFormatChangeEvent(String key, RemainingMemoryFormat before,
                                                     RemainingMemoryFormat after, Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before.toString(),
                after.toString(), Event.ChangeSettingAction.SET.toString(), location.toString());
    }

    public void sendMicChangeEvent(String key, String before, String after,
                                   Event.ChangeLocation location){
        getInstance().sendEventChangedSetting(key, before, after,
                Event.ChangeSettingAction.SET.toString(),location.toString());
    }

    public void sendZoomChangeEvent(String key, float before, float after,
                                    Event.ChangeLocation location) {
        // Both values use two decimals in US form, so 1.0 to 2.5 is sent as 1.00 to 2.50.
        getInstance().sendEventChangedSetting(key,
                String.format(Locale.US, "%.2f", before),
                String.format(Locale.US, "%.2f", after),
                Event.ChangeSettingAction.SET.toString(),
                location.toString());
    }

    public void sendTemperatureChangeEvent(String key, String before, String after,
                                           Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before, after,
                Event.ChangeSettingAction.SET.toString(),location.toString());
    }

    public void updateHistogramForFramedrop(String histogram) {
        // Called from SetFramedropProfilerTask on mBackWorker. The value waits there for the next
        // environment map.
        mHistogramForFramedrop = histogram;
    }

    public void updateDropInfoForFramedrop(String dropInfo) {
        mDropInfoForFramedrop = dropInfo;
    }

    public void clearHistogramForFramedrop() {
        mHistogramForFramedrop = null;
    }

    public void clearDropInfoForFramedrop() {
        mDropInfoForFramedrop = null;
    }

    public void setFramedropProfiler(long histogram[], List<Map<String, Long>> dropInfoList) {
        // The task keeps references to the array and the list and reads them later on mBackWorker.
        mBackWorker.execute(new SetFramedropProfilerTask(histogram, dropInfoList));
    }

    public void sendCalibrationFinishEvent() {
        mBackWorker.execute(new sendCalibrationFinishEventTask());
    }

    public void setAutoShutterSpeed() {
        // While set, shutter speed changes are reported and recorded as AUTO, and snapshots put
        // AUTO under shutter_speed.
        mAutoShutterSpeed = true;
    }

    public void clearAutoShutterSpeed() {
        mAutoShutterSpeed = false;
    }

    public void sendSetCwbEvent() {
        mBackWorker.execute(new sendSetCwbEventTask());
    }

    public void setChangeAbGm() {
        mChangeAbGm = true;
    }

    public boolean isAbGmChanged() {
        // Set by setChangeAbGm and cleared by sendChangeAbGmEvent.
        return mChangeAbGm;
    }

    private String convertAbValue(float[] abGmValue) {
        // The sign picks the letter, and the magnitude keeps its decimal with the point turned
        // into an underscore. So -1.5 gives B1_5 and 2.0 gives A2_0. Zero, -0.0 and NaN fail both
        // tests and come out as 0.
        if (abGmValue[0] < 0) {
            return "B" + Float.toString(Math.abs(abGmValue[0])).replace(".", "_");
        }
        if (abGmValue[0] > 0) {
            return "A" + Float.toString(Math.abs(abGmValue[0])).replace(".", "_");
        }
        return Integer.toString((int)Math.abs(abGmValue[0]));
    }

    private String convertGmValue(float[] abGmValue) {
        // Same scheme on the second element: -0.5 gives G0_5, 3.0 gives M3_0, and zero gives 0.
        if (abGmValue[1] < 0) {
            return "G" + Float.toString(Math.abs(abGmValue[1])).replace(".", "_");
        }
        if (abGmValue[1] > 0) {
            return "M" + Float.toString(Math.abs(abGmValue[1])).replace(".", "_");
        }
        return Integer.toString((int)Math.abs(abGmValue[1]));
    }

    public void sendChangeAbGmEvent(float[] abGmValue, UserSettingValue basis) {
        mBackWorker.execute(new sendChangeAbGmEventTask(abGmValue, basis));
        // Cleared right after queuing, so isAbGmChanged reports false until the next
        // setChangeAbGm.
        mChangeAbGm = false;
    }

    public void sendResetAbGmEvent() {
        mBackWorker.execute(new sendResetAbGmEventTask());
    }

    public void sendChangeWindNoiseEvent() {
        // Sends START as both before and after. It then keeps START so that later snapshots
        // include wind_noise_reduction.
        sendEventChangedSetting(
                Event.GlobalMenuSetting.WIND_NOISE_REDUCTION.toString(),
                Event.WindNoiseReduction.START.toString(),
                Event.WindNoiseReduction.START.toString(),
                Event.ChangeSettingAction.SET.toString(),
                Event.ChangeLocation.MENU.toString());
        mWindNoiseReduction = Event.WindNoiseReduction.START.toString();
    }

    public void sendDialogClosedEvent(int dialogNum) {
        mBackWorker.execute(new sendDialogClosedEventTask(dialogNum));
    }

    public void initMeteredManual(MeteredManual init) {
        mMeteredManual = init.toString();
    }

    public void sendChangeMeteredManualEvent(String key, MeteredManual before,
                                             MeteredManual after) {
        sendEventChangedSetting(key, before.toString(), after.toString(),
                Event.ChangeSettingAction.SET.toString(),
                Event.ChangeLocation.MENU.toString());
        // Updated after the event is queued, so the next snapshot reports the new value.
        mMeteredManual = after.toString();
    }

    public void sendChangeTipsEvent() {
        // Like the wind noise event, START is sent as both before and after; no state is kept.
        sendEventChangedSetting(
                Event.GlobalMenuSetting.TIPS.toString(),
                Event.Tips.START.toString(),
                Event.Tips.START.toString(),
                Event.ChangeSettingAction.SET.toString(),
                Event.ChangeLocation.MENU.toString());
    }

    public void sendFocusChangedEvent(Event.Afkey afKey) {
        mBackWorker.execute(new sendFocusChangedEventTask(afKey));
    }

    public void setIsDialogShown (boolean isShown) {
        mIsDialogShown = isShown;
    }

    public void setCaptureTrigger(String trigger) {
        // Ignored while recording, so the trigger that started a recording is the one reported
        // with it.
        if (!mIsRecording) {
            mCaptureTrigger = trigger;
        }
    }

    public void setIsRecording (boolean isRecording) {
        mIsRecording = isRecording;
    }

    public void setIsExternalMic(boolean isExternalMic) {
        // The flag is set before the event, and an event is sent on every call. True sends the
        // stored internal type to EXTERNAL; false sends EXTERNAL to the stored type.
        mIsExternalMic = isExternalMic;
        // The stored KEY_MIC value must be a Mic for this assignment to succeed.
        Mic internalMicType = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_MIC);
        if (mIsExternalMic) {
            ResearchUtil.getInstance().sendMicChangeEvent(
                    Event.Mic.MIC.toString(), internalMicType.toString(),
                    Event.Mic.EXTERNAL.toString(), Event.ChangeLocation.MENU);
        } else {
            ResearchUtil.getInstance().sendMicChangeEvent(
                    Event.Mic.MIC.toString(), Event.Mic.EXTERNAL.toString(),
                    internalMicType.toString(), Event.ChangeLocation.MENU);
        }
    }

    public void setZoomRatio(Float zoomRatio) {
        // Unboxed into the float field; the ratio is only reported through environment maps.
        mZoomRatio = zoomRatio;
    }

    public void sendMemoryEvent(String action, String memoryOrRecall) {
        // As with grab events, the settings snapshot is taken now on the caller thread before the
        // task is queued.
        mBackWorker.execute(new sendMemoryEventTask(getAllSettingsMapString(), action, memoryOrRecall));
    }

    public void sendChangeDispEvent(String key, Disp before, Disp after,
                                    Event.ChangeLocation location) {
        getInstance().sendEventChangedSetting(key, before.toString(), after.toString(),
                Event.ChangeSettingAction.SET.toString(),location.toString());
    }

    /**
     * Holds only strings, so the event content is fixed when it is queued.
     */
    private static class SendEventChangedSettingTask implements Runnable {
        private final String mSetting;
        private final String mBefore;
        private final String mAfter;
        private final String mAction;
        private final String mChangeLocation;

        private SendEventChangedSettingTask(String setting, String before, String after,
                                            String action, String changeLocation) {
            mSetting = setting;
            mBefore = before;
            mAfter = after;
            mAction = action;
            mChangeLocation = changeLocation;
        }

        @Override
        public void run() {
            IddUtil.sendEventChangedSetting(mSetting, mBefore, mAfter, mAction, mChangeLocation);
        }
    }

    private static class SendGrabEventTask implements Runnable {
        private final Map<String, String> mSettings;

        private SendGrabEventTask(Map<String, String> settings) {
            mSettings = settings;
        }

        @Override
        public void run() {
            // Grab events reuse the recording environment with time 0 and USER_STOP, which also
            // resets the one-shot counters and flags.
            Map<String, String> environment =
                    ResearchUtil.getInstance().getAllEnvironmentMapString(0, Event.StopOperation.USER_STOP);
            // A null snapshot is replaced with an empty map.
            IddUtil.sendGrabEvent(environment,
                    (mSettings == null) ? new ArrayMap<>() : mSettings);
        }
    }

    private static class SendThermalEventTask implements Runnable {
        private final String mThermalMitigation;
        private final String mForceQuit;
        private SendThermalEventTask(Event.ThermalMitigation mitigation,  Event.ForceQuit type){
            mThermalMitigation = mitigation.toString();
            mForceQuit = type.toString();
        }

        @Override
        public void run() {
            IddUtil.sendThermalEvent(mThermalMitigation, mForceQuit);
        }
    }

    private static class SendRecordingEventTask implements Runnable {
        private final Event.StopOperation mStopOperation;
        private final int mRecTimeMillis;
        private final Map<String, String> mSettings;

        private SendRecordingEventTask(Event.StopOperation stopOperation, int recTime,
                                       Map<String, String> settings) {
            mStopOperation = stopOperation;
            mRecTimeMillis = recTime;
            mSettings = settings;
        }

        @Override
        public void run() {
            // Integer division turns milliseconds into seconds, truncating toward zero: 2999 ms
            // gives 2 and -999 ms gives 0, which is still sent. Only -1000 ms or less yields a
            // negative value and skips the event, which leaves the one-shot state for the next
            // event.
            int recTime = mRecTimeMillis / 1000;
            if (recTime < 0) {
                return;
            }
            Map<String, String> environment =
                    ResearchUtil.getInstance().getAllEnvironmentMapString(recTime, mStopOperation);
            IddUtil.sendRecordingEvent(environment,
                    (mSettings == null) ? new ArrayMap<>() : mSettings);
        }
    }

    private static class SendCreateProjectEventTask implements Runnable {
        private final String mAction;
        private final String mStorageType;

        private SendCreateProjectEventTask(String action, String storageType) {
            mAction = action;
            mStorageType = storageType;
        }

        @Override
        public void run() {
            IddUtil.sendCreateProjectEvent(mAction, mStorageType);
        }
    }
    /**
     * Pairs an old and a new value; hasChange is the only comparison that setSettingsValue and
     * setFocusRange use.
     */
    private static class BasisAndChange<T> {
        private T mBasis;
        private T mChange;

        private BasisAndChange(T basis, T change) {
            mBasis = basis;
            mChange = change;
        }

        /**
         * Compares by reference, not equals(). Enum setting values compare by identity. Boxed
         * Integers compare equal by reference only within the Integer cache
         * (-128 to 127); outside that range, two equal values count as a change.
         */
        boolean hasChange() {
            return mBasis != mChange;
        }
    }

    private static class sendAwbLockEventTask implements Runnable {

        private sendAwbLockEventTask() {
        }

        @Override
        public void run() {
            IddUtil.sendAwbLockEvent("AWB_LOCK");
        }
    }

    /**
     * The enable value is captured when the task is queued and is sent as the string true or
     * false.
     */
    private class sendAutoPowerOffEventTask implements Runnable {
        private boolean mAutoPowerOff;
        private sendAutoPowerOffEventTask(boolean enable) {
            mAutoPowerOff = enable;
        }

        @Override
        public void run() {
            if (mAutoPowerOff) {
                IddUtil.sendAutoPowerOffEvent("true");
            } else {
                IddUtil.sendAutoPowerOffEvent("false");
            }
        }
    }

    /**
     * An inner class, so it can write the outer instance's pending frame-drop strings through its
     * update methods.
     */
    private class SetFramedropProfilerTask implements Runnable {
        long[] mHistogram;
        List<Map<String, Long>> mDropInfoList;

        private SetFramedropProfilerTask(long histogram[], List<Map<String, Long>> dropInfoList) {
            mHistogram = histogram;
            mDropInfoList = dropInfoList;
        }

        @Override
        public void run() {
            // Starts at index 1, so counts only in bucket 0 never store a histogram. One positive
            // later bucket stores the whole array: 5, 0, 2 is stored as [5, 0, 2].
            for (int i = 1; i < mHistogram.length; i++) {
                if (mHistogram[i] > 0) {
                    updateHistogramForFramedrop(Arrays.toString(mHistogram));
                    break;
                }
            }

            // Builds a bracketed list of braced key:value groups, appending a comma after each
            // item and trimming the last one. One map a=1, b=2 gives [{a:1,b:2}].
            StringBuilder dropInfoBuilder = new StringBuilder();
            if (!mDropInfoList.isEmpty()) {
                dropInfoBuilder.append("[");
                for (Map<String, Long> dropInfo: mDropInfoList) {
                    dropInfoBuilder.append("{");
                    for (Map.Entry<String, Long> info: dropInfo.entrySet()) {
                        dropInfoBuilder.append(info.getKey());
                        dropInfoBuilder.append(":");
                        dropInfoBuilder.append(info.getValue());
                        dropInfoBuilder.append(",");
                    }
                    dropInfoBuilder.deleteCharAt(dropInfoBuilder.length() - 1);
                    dropInfoBuilder.append("},");
                }
                dropInfoBuilder.deleteCharAt(dropInfoBuilder.length() - 1);
                dropInfoBuilder.append("]");
            }
            // An empty list leaves the builder empty, so nothing is stored and any earlier pending
            // string stays.
            if (dropInfoBuilder.length() > 0) {
                updateDropInfoForFramedrop(dropInfoBuilder.toString());
            }
        }
    }

    private class sendCalibrationFinishEventTask implements Runnable {

        private sendCalibrationFinishEventTask() {
        }

        @Override
        public void run() {
            IddUtil.sendCalibrationFinishEvent();
        }
    }

    /**
     * An inner class, so run can use the outer convertAbValue and convertGmValue. The label is
     * fixed when the task is built.
     */
    private class sendChangeAbGmEventTask implements Runnable {
        private float[] mAbGm;
        private String mTarget;

        private sendChangeAbGmEventTask(float[] abGmValue, UserSettingValue basis) {
            mAbGm = abGmValue;
            if (basis instanceof WhiteBalance) {
                // Most constants keep their own name, but CLOUDY_DAYLIGHT becomes CLOUDY and
                // CUSTOM becomes CUSTOM1. Any other constant, or a basis that is not a
                // WhiteBalance, gives an empty label.
                switch ((WhiteBalance) basis) {
                    case INCANDESCENT:
                        mTarget = "INCANDESCENT";
                        break;
                    case FLUORESCENT:
                        mTarget = "FLUORESCENT";
                        break;
                    case DAYLIGHT:
                        mTarget = "DAYLIGHT";
                        break;
                    case CLOUDY_DAYLIGHT:
                        mTarget = "CLOUDY";
                        break;
                    case SHADE:
                        mTarget = "SHADE";
                        break;
                    case AUTO:
                        mTarget = "AUTO";
                        break;
                    case CUSTOM:
                        mTarget = "CUSTOM1";
                        break;
                    case CUSTOM2:
                        mTarget = "CUSTOM2";
                        break;
                    case CUSTOM3:
                        mTarget = "CUSTOM3";
                        break;
                    case TEMPERATURE1:
                        mTarget = "TEMPERATURE1";
                        break;
                    case TEMPERATURE2:
                        mTarget = "TEMPERATURE2";
                        break;
                    case TEMPERATURE3:
                        mTarget = "TEMPERATURE3";
                        break;
                    default:
                        mTarget = "";
                        break;
                }
            } else {
                mTarget = "";
            }
        }

        @Override
        public void run() {
            // The array is held by reference and converted only when the task runs, so the values
            // sent are whatever the array holds at that time.
            IddUtil.sendChangeAbGmEvent(convertAbValue(mAbGm), convertGmValue(mAbGm), mTarget);
        }
    }

    private static class sendSetCwbEventTask implements Runnable {

        @Override
        public void run() {
            IddUtil.sendSetCwbEvent();
        }
    }

    private class sendResetAbGmEventTask implements Runnable {

        private sendResetAbGmEventTask() {
        }

        @Override
        public void run() {
            IddUtil.sendResetAbGmEvent();
        }
    }

    private class sendDialogClosedEventTask implements Runnable {
        private int mDialogNum;

        private sendDialogClosedEventTask(int dialogNum) {
            mDialogNum = dialogNum;
        }

        @Override
        public void run() {
            IddUtil.sendDialogClosedEvent(mDialogNum);
        }
    }

    private static class sendFocusChangedEventTask implements Runnable {
        private final String mAfkey;

        private sendFocusChangedEventTask(Event.Afkey afKey) {
            mAfkey = afKey.toString();
        }

        @Override
        public void run() {
            // Reads mIsRecording when the task runs, not when it was queued, so the reported
            // recording state is the one current at run time.
            IddUtil.sendFocusChangedEvent(mAfkey, ResearchUtil.getInstance().mIsRecording);
        }
    }

    private static class sendMemoryEventTask implements Runnable {
        private final Map<String, String> mSettings;
        private final String mAction;
        private final String mMemoryOrRecall;

        private sendMemoryEventTask(Map<String, String> settings, String action, String memoryOrRecall) {
            mSettings = settings;
            mAction = action;
            mMemoryOrRecall = memoryOrRecall;
        }

        @Override
        public void run() {
            // The settings snapshot comes from the caller thread in sendMemoryEvent; the action
            // and memory-or-recall strings are passed on as given.
            IddUtil.sendEventMemory(mSettings, mAction, mMemoryOrRecall);
        }
    }
}
