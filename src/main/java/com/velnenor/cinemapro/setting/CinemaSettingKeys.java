/*
 * Declares typed keys for persisted cinema settings, a registry of the keys the migrator keeps,
 * and per-key default values. Each Key pairs a stored name with a value type, and getDefault looks
 * the key up in the shared default map. The static initializers fill ALL_KEYS and the default map
 * in textual order, after all keys exist, when the class loads. Every declared key is registered
 * in ALL_KEYS, but only some have defaults; the others return null from getDefault.
 */
package com.velnenor.cinemapro.setting;

import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.setting.parameters.AudioLevel;
import com.velnenor.cinemapro.setting.parameters.CameraKey;
import com.velnenor.cinemapro.setting.parameters.Disp;
import com.velnenor.cinemapro.setting.parameters.FocusSpeed;
import com.velnenor.cinemapro.setting.parameters.FrameLine;
import com.velnenor.cinemapro.setting.parameters.GridLine;
import com.velnenor.cinemapro.setting.parameters.Mic;
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition;
import com.velnenor.cinemapro.setting.parameters.RemainingMemoryFormat;
import com.velnenor.cinemapro.setting.parameters.VolumeKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defines keys for cinema settings.
 */
public class CinemaSettingKeys {
    /**
     * The version of settings.
     */
     static final int CURRENT_VERSION = 1;

    /**
     * These constants reach callers only through sDefaultValuesMap, so changing one changes what
     * the matching key's getDefault returns.
     */
    private static final boolean DEFAULT_FOCUS_LABEL_ENABLED = true;
    private static final int DEFAULT_FOCUS_LABEL_POSITION_1ST = 250;
    private static final int DEFAULT_FOCUS_LABEL_POSITION_2ND = 750;
    private static final float DEFAULT_SPIRIT_LEVEL_CALIBRATION = 0f;
    /**
     * The string passed to each Key is the name stored in preferences, and it does not always
     * match the constant name; KEY_FOCUS_LABEL_POSITION_1ST is stored as "focus_label_position".
     * The migrator deletes stored entries whose name matches no key in ALL_KEYS, so a name changed
     * here without a migration step loses its stored value at the next migration.
     */
    public static final Key<Boolean> KEY_FOCUS_LABEL_ENABLED = new Key<>("focus_label_enabled");
    public static final Key<Integer> KEY_FOCUS_LABEL_POSITION_1ST = new Key<>("focus_label_position");
    public static final Key<Integer> KEY_FOCUS_LABEL_POSITION_2ND = new Key<>("focus_label_position_2nd");
    public static final Key<String> KEY_LAST_PROJECT_NAME = new Key<>("last_project_name");
    public static final Key<StorageType> KEY_LAST_STORAGE_TYPE = new Key<>("last_storage_type");
    public static final Key<Boolean> KEY_LAST_PROJECT_STARTED = new Key<>("last_project_started");
    public static final Key<CapturingMode> KEY_LAST_CAPTURING_MODE = new Key<>("last_capturing_mode");
    public static final Key<Boolean> KEY_REQUEST_TUTORIAL = new Key<>("request_tutorial");
    public static final Key<Boolean> KEY_REQUEST_CTA_PERMISSION = new Key<>("request_cta_permission");
    public static final Key<Boolean> KEY_ACCEPT_CTA_PRIVACY_POLICY = new Key<>("accept_cta_privacy_policy");
    public static final Key<FrameLine> KEY_FRAME_LINE = new Key<>("frame_line");
    public static final Key<GridLine> KEY_GRID_LINE = new Key<>("grid_line");
    public static final Key<Float> KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET =
            new Key<>("spirit_level_calibration");
    public static final Key<RecordButtonPosition> KEY_RECORD_BUTTON_POSITION =
            new Key<>("record_button_position");
    public static final Key<AudioLevel> KEY_AUDIO_LEVEL = new Key<>("audio_level");
    public static final Key<Disp> KEY_DISP = new Key<>("disp");
    public static final Key<FocusSpeed> KEY_PULL_FOCUS_SPEED = new Key<>("pull_focus_speed");
    public static final Key<Boolean> KEY_DO_NOT_SHOW_AGAIN_SLOW_VIDEO_RESTRICTION =
            new Key<>("do_not_show_audio_restrict_slow_video");
    public static final Key<Mic> KEY_MIC = new Key<>("mic");
    public static final Key<Boolean> KEY_DO_NOT_SHOW_AGAIN_HIGH_TEMP_WARNING =
            new Key<>("do_not_show_high_temp_warning");
    public static final Key<CameraKey> KEY_CAMERA_KEY = new Key<>("camera_key");
    public static final Key<VolumeKey> KEY_VOLUME_KEY = new Key<>("volume_key");
    public static final Key<RemainingMemoryFormat> KEY_REMAINING_MEMORY_FORMAT = new Key<>("remaining_memory_format");
    public static final Key<Boolean> KEY_DO_NOT_SHOW_AGAIN_HDR_HIGH_QUALITY =
            new Key<>("do_not_show_hdr_high_quality");
    /**
     * Holds the last version the migrator reached. It is package-private because only the setting
     * package reads or writes it, and the migrator treats a missing value as 0.
     */
    static final Key<Integer> KEY_VERSION = new Key<>("version");
    /**
     * This raw list is the registry that the migrator searches linearly by name. A new key must be
     * added here, or the migrator removes its stored entry.
     */
    static final List<Key> ALL_KEYS = new ArrayList<>();
    static {
        ALL_KEYS.add(KEY_VERSION);
        ALL_KEYS.add(KEY_FOCUS_LABEL_ENABLED);
        ALL_KEYS.add(KEY_FOCUS_LABEL_POSITION_1ST);
        ALL_KEYS.add(KEY_FOCUS_LABEL_POSITION_2ND);
        ALL_KEYS.add(KEY_LAST_PROJECT_NAME);
        ALL_KEYS.add(KEY_LAST_STORAGE_TYPE);
        ALL_KEYS.add(KEY_LAST_PROJECT_STARTED);
        ALL_KEYS.add(KEY_LAST_CAPTURING_MODE);
        ALL_KEYS.add(KEY_REQUEST_TUTORIAL);
        ALL_KEYS.add(KEY_FRAME_LINE);
        ALL_KEYS.add(KEY_GRID_LINE);
        ALL_KEYS.add(KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET);
        ALL_KEYS.add(KEY_RECORD_BUTTON_POSITION);
        ALL_KEYS.add(KEY_AUDIO_LEVEL);
        ALL_KEYS.add(KEY_DISP);
        ALL_KEYS.add(KEY_PULL_FOCUS_SPEED);
        ALL_KEYS.add(KEY_DO_NOT_SHOW_AGAIN_SLOW_VIDEO_RESTRICTION);
        ALL_KEYS.add(KEY_MIC);
        ALL_KEYS.add(KEY_DO_NOT_SHOW_AGAIN_HIGH_TEMP_WARNING);
        ALL_KEYS.add(KEY_CAMERA_KEY);
        ALL_KEYS.add(KEY_VOLUME_KEY);
        ALL_KEYS.add(KEY_REQUEST_CTA_PERMISSION);
        ALL_KEYS.add(KEY_REMAINING_MEMORY_FORMAT);
        ALL_KEYS.add(KEY_ACCEPT_CTA_PRIVACY_POLICY);
        ALL_KEYS.add(KEY_DO_NOT_SHOW_AGAIN_HDR_HIGH_QUALITY);
    }

    /**
     * Enum defaults for the map below; FrameLine._16_9 and GridLine.OFF are also what the migrator
     * falls back to when a legacy value is not a Boolean.
     */
    private static final StorageType DEFAULT_STORAGE_TYPE = StorageType.INTERNAL;
    private static final FrameLine DEFAULT_FRAME_LINE = FrameLine._16_9;
    private static final GridLine DEFAULT_GRID_LINE = GridLine.OFF;
    private static final RecordButtonPosition DEFAULT_RECORD_BUTTON_POSITION
            = RecordButtonPosition.LOWER;
    private static final AudioLevel DEFAULT_AUDIO_LEVEL = AudioLevel.LEVEL_5;
    private static final Disp DEFAULT_DISP = Disp.ON;
    private static final FocusSpeed DEFAULT_PULL_FOCUS_SPEED = FocusSpeed._1000;
    private static final Mic DEFAULT_MIC = Mic.LR;
    private static final CameraKey DEFAULT_CAMERA_KEY = CameraKey.RECORDING;
    private static final VolumeKey DEFAULT_VOLUME_KEY = VolumeKey.OFF;
    private static final RemainingMemoryFormat DEFAULT_REMAINING_MEMORY_FORMAT = RemainingMemoryFormat.TIME;
    /**
     * Key does not override equals or hashCode, so lookups match by identity, which works because
     * every key is a single static instance. Keys with no entry, such as KEY_REQUEST_TUTORIAL or
     * KEY_LAST_PROJECT_NAME, get null from getDefault.
     */
    private static final HashMap<Key, Object> sDefaultValuesMap = new HashMap<>();
    static {
        sDefaultValuesMap.put(KEY_LAST_STORAGE_TYPE, DEFAULT_STORAGE_TYPE);
        sDefaultValuesMap.put(KEY_FOCUS_LABEL_ENABLED, DEFAULT_FOCUS_LABEL_ENABLED);
        sDefaultValuesMap.put(KEY_FOCUS_LABEL_POSITION_1ST, DEFAULT_FOCUS_LABEL_POSITION_1ST);
        sDefaultValuesMap.put(KEY_FOCUS_LABEL_POSITION_2ND, DEFAULT_FOCUS_LABEL_POSITION_2ND);
        // This default is computed from Lens while this class is loading, so loading
        // CinemaSettingKeys also initializes Lens.
        sDefaultValuesMap.put(KEY_LAST_CAPTURING_MODE, Lens.getDefaultValue().getCapturingMode());
        sDefaultValuesMap.put(KEY_FRAME_LINE, DEFAULT_FRAME_LINE);
        sDefaultValuesMap.put(KEY_GRID_LINE, DEFAULT_GRID_LINE);
        sDefaultValuesMap.put(KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET,
                DEFAULT_SPIRIT_LEVEL_CALIBRATION);
        sDefaultValuesMap.put(KEY_RECORD_BUTTON_POSITION, DEFAULT_RECORD_BUTTON_POSITION);
        sDefaultValuesMap.put(KEY_AUDIO_LEVEL, DEFAULT_AUDIO_LEVEL);
        sDefaultValuesMap.put(KEY_DISP, DEFAULT_DISP);
        sDefaultValuesMap.put(KEY_PULL_FOCUS_SPEED, DEFAULT_PULL_FOCUS_SPEED);
        sDefaultValuesMap.put(KEY_MIC, DEFAULT_MIC);
        sDefaultValuesMap.put(KEY_CAMERA_KEY, DEFAULT_CAMERA_KEY);
        sDefaultValuesMap.put(KEY_VOLUME_KEY, DEFAULT_VOLUME_KEY);
        sDefaultValuesMap.put(KEY_REMAINING_MEMORY_FORMAT, DEFAULT_REMAINING_MEMORY_FORMAT);
    }

    /**
     * The private constructor means only this class can create keys. T exists only at compile
     * time, so nothing at runtime checks a default's type against it.
     */
    public static final class Key<T> {
        private final String mName;

        private Key(String name) {
            this.mName = name;
        }

        public T getDefault() {
            // The unchecked cast means a default of the wrong type fails with ClassCastException
            // only where the caller uses the result as T, not here.
            return (T) sDefaultValuesMap.get(this);
        }

        /**
         * Package-private, so only code in the setting package, such as the migrator, sees the raw
         * stored name.
         */
        String getName() {
            return mName;
        }
    }
}
