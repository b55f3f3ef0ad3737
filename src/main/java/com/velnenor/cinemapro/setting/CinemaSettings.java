/*
 * Keeps the app's typed settings in one eagerly created singleton that reads from and writes to a
 * preferences store through three static per-key tables. One table reads and validates a stored
 * value, one turns a value back into its stored form, and one lists a setting's allowed choices.
 * set() only records a value in a pending map and posts a change callback to each registered
 * listener on that listener's Handler. get() returns a pending value first and otherwise reads the
 * store, and nothing reaches the store until apply() writes every pending value and clears the
 * map. A stored value that fails validation is replaced by the key's default, which is itself
 * recorded as pending and announced to listeners.
 */
package com.velnenor.cinemapro.setting;

import android.os.Handler;
import android.text.TextUtils;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.preference.CinemaProPreferences;
import com.velnenor.cinemapro.setting.CinemaSettingKeys.Key;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CinemaSettings {
    /**
     * Reader for each key. get() returns null for any key missing from this table unless a value
     * for it is pending. Each reader casts its result to T, so an entry must return the type its
     * key declares.
     */
    private static final HashMap<Key, GetCommand> sGetCommandMap = new HashMap<>();

    static {
        // Read with a fallback of 0 when nothing is stored, and not validated.
        sGetCommandMap.put(CinemaSettingKeys.KEY_VERSION, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) Integer.valueOf(settings.mPreferences.getInt(key.getName(), 0));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // A missing entry reads as null, which matches no enum name, so the result is the
                // key's default through correctToDefault.
                return (T) settings.correctToValidRecordButtonPosition(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // Unlike the other flags, the fallback here comes from the key's own default
                // rather than a literal false.
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), (Boolean) key.getDefault()));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // The fallback of -1 lies below the accepted range of 0 to 999, so an unset
                // position resolves to the key's default. The raw Key cast lets the Integer-typed
                // helper accept the generic key.
                return (T) settings.correctToValidFocusLabelPosition((Key) key, settings.mPreferences.getInt(key.getName(), -1));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // Same range check as the first position, but the fallback uses this key's own
                // default.
                return (T) settings.correctToValidFocusLabelPosition((Key) key, settings.mPreferences.getInt(key.getName(), -1));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_LAST_PROJECT_NAME, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // Returned as stored, with no validation, and null when nothing has been saved.
                return (T) settings.mPreferences.getString(key.getName(), null);
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_LAST_STORAGE_TYPE, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // Matched against every StorageType name. An unknown or missing name becomes the
                // key's default.
                return (T) settings.correctToValidLastStorageType(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_LAST_PROJECT_STARTED, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // Plain flag reads like this one default to false when the key was never written.
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), false));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_LAST_CAPTURING_MODE, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidCapturingMode(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_REQUEST_TUTORIAL, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), false));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_FRAME_LINE, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // The stored name is checked against this key's options table, not against a
                // separate list.
                return (T) settings.correctToValidFrameLine(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_GRID_LINE, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidGridLine(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // The calibration offset defaults to 0 and, unlike the enum settings, is not
                // range-checked.
                return (T) new Float(settings.mPreferences.getFloat(key.getName(), 0));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_AUDIO_LEVEL, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // The audio level is stored as the decimal text of its numeric value rather than
                // as an enum name, so correctToValidAudioLevel parses it back.
                return (T) settings.correctToValidAudioLevel(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_DISP, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidDisp(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // Focus speed is stored as a float. The 0 fallback gives a result only if some
                // FocusSpeed has exactly that speed; otherwise the default is used.
                return (T) settings.correctToValidFocusSpeed(settings.mPreferences.getFloat(key.getName(), 0));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_SLOW_VIDEO_RESTRICTION, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), false));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_HIGH_TEMP_WARNING, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), false));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_HDR_HIGH_QUALITY, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), false));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_MIC, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidMicKey(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_CAMERA_KEY, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidCameraKey(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_VOLUME_KEY, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidVolumeKey(settings.mPreferences.getString(key.getName(), null));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_REQUEST_CTA_PERMISSION, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), false));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                // This is the only flag with a literal fallback of true when unset.
                return (T) Boolean.valueOf(settings.mPreferences.getBoolean(key.getName(), true));
            }
        });
        sGetCommandMap.put(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT, new GetCommand() {
            @Override
            public <T> T getValue(CinemaSettings settings, Key<T> key) {
                return (T) settings.correctToValidRemainingMemoryFormat(settings.mPreferences.getString(key.getName(), null));
            }
        });
    }

    /**
     * Writer for each key, used only by apply(). A pending value whose key has no entry here is
     * never stored and is dropped when apply() clears the pending map.
     */
    private static final HashMap<Key, SetCommand> sSetCommandMap = new HashMap<>();

    static {
        sSetCommandMap.put(CinemaSettingKeys.KEY_VERSION, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setInt(key.getName(), (Integer) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                // Enums are stored by name(), and the matching reader compares names with
                // TextUtils.equals. Renaming a constant therefore makes values saved earlier fall
                // back to the default.
                preferences.setString(key.getName(), ((RecordButtonPosition)value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setInt(key.getName(), (Integer) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setInt(key.getName(), (Integer) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_LAST_PROJECT_NAME, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), (String) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_LAST_STORAGE_TYPE, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((StorageType)value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_LAST_PROJECT_STARTED, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_LAST_CAPTURING_MODE, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((CapturingMode)value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_REQUEST_TUTORIAL, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_FRAME_LINE, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((FrameLine)value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_GRID_LINE, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((GridLine)value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setFloat(key.getName(), (Float)value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_AUDIO_LEVEL, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                // Written as String.valueOf(double): for example, a level whose value is 3.0 is
                // stored as "3.0". Double.valueOf gives back the same double, so the reader's
                // exact == comparison still matches.
                double audioLevelValue = ((AudioLevel)value).getAudioLevelValue();
                preferences.setString(key.getName(), String.valueOf(audioLevelValue));
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_DISP, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((Disp)value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                // Stored as the raw float speed. The reader matches it back by exact float
                // equality, so the stored number must equal one of the FocusSpeed values.
                preferences.setFloat(key.getName(), ((FocusSpeed) value).getFocusSpeedValue());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_SLOW_VIDEO_RESTRICTION, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_HIGH_TEMP_WARNING, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_HDR_HIGH_QUALITY, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_MIC, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((Mic) value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_CAMERA_KEY, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((CameraKey) value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_VOLUME_KEY, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((VolumeKey) value).name());
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_REQUEST_CTA_PERMISSION, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setBoolean(key.getName(), (Boolean) value);
            }
        });
        sSetCommandMap.put(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT, new SetCommand() {
            @Override
            public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value) {
                preferences.setString(key.getName(), ((RemainingMemoryFormat)value).name());
            }
        });
    }

    /**
     * Lists the allowed values of each choice setting, each as the full values() array of its
     * enum. Several readers also loop over these arrays to validate stored names, so a choice
     * offered here is also a name they accept.
     */
    private static final HashMap<Key, GetOptionsCommand> sGetOptionsCommandMap = new HashMap<>();

    static {
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_FRAME_LINE, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) FrameLine.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) RecordButtonPosition.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_GRID_LINE, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) GridLine.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_AUDIO_LEVEL, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) AudioLevel.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_DISP, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) Disp.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) FocusSpeed.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_MIC, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) Mic.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_CAMERA_KEY, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) CameraKey.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_VOLUME_KEY, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) VolumeKey.values();
            }
        });
        sGetOptionsCommandMap.put(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT, new GetOptionsCommand() {
            @Override
            public <T> T[] getOptions(Key<T> key) {
                return (T[]) RemainingMemoryFormat.values();
            }
        });
    }

    /**
     * Created in the static block below. Static initializers run in source order, so the three
     * tables above are already filled when the instance is built.
     */
    private static CinemaSettings sInstance;

    /**
     * A copy-on-write list lets onSettingChanged loop over a snapshot. addIfAbsent at registration
     * keeps each listener in the list only once.
     */
    private final CopyOnWriteArrayList<CinemaSettingChangedListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Maps each listener to the Handler it is called back on. Every access happens inside a
     * synchronized method, so this object's lock guards the plain HashMap.
     */
    private final Map<CinemaSettingChangedListener, Handler> mHandlersMap = new HashMap<>();

    /**
     * Backing store, shared by the readers through their settings argument and by the writers in
     * apply().
     */
    private final CinemaProPreferences mPreferences;

    // Values set but not yet written to the preferences by apply().
    private final Map<Key, Object> mSetValues = new HashMap<>();

    static {
        sInstance = new CinemaSettings();
    }

    /**
     * The instance already exists once the class is loaded. This method refuses to hand it out,
     * throwing a RuntimeException, until CinemaSettingsMigrator reports completion, so migration
     * must run before any caller asks for settings.
     */
    public static synchronized CinemaSettings getInstance() {
        if (!CinemaSettingsMigrator.isCompleted()) {
            throw new RuntimeException("Invoked when migrate has not completed.");
        }
        return sInstance;
    }

    /**
     * Pending values win over stored ones, so a value passed to set() is visible at once, before
     * apply(). A reader may call correctToDefault, which re-enters set() on the same lock; Java
     * monitors are reentrant, so this does not block. A key with no reader and no pending value
     * yields null.
     */
    public synchronized <T> T get(Key<T> key) {
        T value = null;
        GetCommand command;
        if (mSetValues.containsKey(key)) {
            value = (T) mSetValues.get(key);
        } else if ((command = sGetCommandMap.get(key)) != null) {
            value = command.getValue(this, key);
        }
        if (CamLog.DEBUG) {
            CamLog.d("key : " + key.getName() + " , value : " + value);
        }
        return value;
    }

    /**
     * A null key or value is ignored without notice, so this method cannot reset a setting to
     * unset.
     */
    public synchronized <T> void set(Key<T> key, T value) {
        if (CamLog.DEBUG) {
            CamLog.d("key : " + key.getName() + " , value : " + value);
        }
        if (key == null || value == null) {
            return;
        }
        // A second set() for the same key before apply() overwrites the first value, yet listeners
        // still get one callback for each call.
        mSetValues.put(key, value);
        onSettingChanged(key, value);
    }

    /**
     * Writes pending values in HashMap iteration order, which is unspecified, then calls the
     * store's apply once and empties the pending map. Listeners are not told again here, because
     * they were notified when set() was called.
     */
    public synchronized void apply() {
        Iterator<Key> iterator = mSetValues.keySet().iterator();
        while (iterator.hasNext()) {
            Key key = iterator.next();
            SetCommand command = sSetCommandMap.get(key);
            if (command == null) {
                continue;
            }
            command.setValue(mPreferences, key, mSetValues.get(key));
        }
        mPreferences.apply();
        // Clearing happens after the loop rather than inside it, because removing entries from the
        // map during the keySet iteration would break the iterator.
        mSetValues.clear();
    }

    /**
     * Not synchronized, because it only reads a static table that is filled during class
     * initialization. A key without a table entry gets an empty array, so callers looping over the
     * result see no choices.
     */
    public <T> T[] getOptions(Key<T> key) {
        GetOptionsCommand command = sGetOptionsCommandMap.get(key);
        if (command != null) {
            return command.getOptions(key);
        }
        return (T[]) new Object[]{};
    }

    /**
     * Registering the same listener again keeps one list entry but replaces its Handler. A null
     * handler leaves the listener registered but never called, because onSettingChanged skips
     * listeners without a handler.
     */
    public synchronized void registerCinemaSettingChangedListener(CinemaSettingChangedListener listener, Handler handler) {
        mListeners.addIfAbsent(listener);
        mHandlersMap.put(listener, handler);
    }

    /**
     * Removes both entries, so no later set() posts to this listener. Callbacks already posted to
     * its Handler are not withdrawn and may still run.
     */
    public synchronized void unregisterCinemaSettingChangedListener(CinemaSettingChangedListener listener) {
        mListeners.remove(listener);
        mHandlersMap.remove(listener);
    }

    /**
     * Runs under the lock held by set() but only posts. Each callback runs later on its listener's
     * Handler thread, with the key and value captured here. For example, two listeners on
     * different Handlers produce two posted Runnables and no call on the current thread.
     */
    private <T> void onSettingChanged(Key<T> key, T value) {
        Handler handler = null;
        for (final CinemaSettingChangedListener listener : mListeners) {
            handler = mHandlersMap.get(listener);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSettingChanged(key, value);
                    }
                });
            }
        }
    }

    /**
     * Linear search by enum name. Null or unknown input falls through to the default, which
     * correctToDefault also makes pending.
     */
    private StorageType correctToValidLastStorageType(String value) {
        for (StorageType one : StorageType.values()) {
            if (TextUtils.equals(one.name(), value)) {
                return one;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_LAST_STORAGE_TYPE);
    }

    private RecordButtonPosition correctToValidRecordButtonPosition(String value) {
        for (RecordButtonPosition one : RecordButtonPosition.values()) {
            if (TextUtils.equals(one.name(), value)) {
                return one;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION);
    }

    /**
     * Accepts 0 through 999 inclusive. For example, a stored 1000 or the unset marker -1 returns
     * the key's default, while 999 is returned unchanged.
     */
    private Integer correctToValidFocusLabelPosition(Key<Integer> key, int value) {
        if (value < 0 || value > 999) {
            return correctToDefault(key);
        }
        return value;
    }

    private CapturingMode correctToValidCapturingMode(String value) {
        for (CapturingMode one : CapturingMode.values()) {
            if (TextUtils.equals(one.name(), value)) {
                return one;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_LAST_CAPTURING_MODE);
    }

    /**
     * Validates through getOptions rather than values() directly, so the choices offered for this
     * key and the names it accepts come from the same table.
     */
    private FrameLine correctToValidFrameLine(String value) {
        for (FrameLine one : getOptions(CinemaSettingKeys.KEY_FRAME_LINE)) {
            if (TextUtils.equals(one.name(), value)) {
                return one;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_FRAME_LINE);
    }

    private GridLine correctToValidGridLine(String value) {
        for (GridLine one : getOptions(CinemaSettingKeys.KEY_GRID_LINE)) {
            if (TextUtils.equals(one.name(), value)) {
                return one;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_GRID_LINE);
    }

    /**
     * Null input skips parsing. Example: "3.0" parses to 3.0 and returns the level whose value is
     * exactly 3.0. "abc" throws NumberFormatException, which is logged, and the default is
     * returned. A number that parses but equals no level also gives the default.
     */
    private AudioLevel correctToValidAudioLevel(String value) {
        double convertedValue = 0;
        if (value != null) {
            try {
                convertedValue = Double.valueOf(value);
                for (AudioLevel one : getOptions(CinemaSettingKeys.KEY_AUDIO_LEVEL)) {
                    if (one.getAudioLevelValue() == convertedValue) {
                        return one;
                    }
                }
            } catch (NumberFormatException e) {
                CamLog.e("Invalid type for double. value : " + value);
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_AUDIO_LEVEL);
    }

    private Disp correctToValidDisp(String value) {
        for (Disp one : getOptions(CinemaSettingKeys.KEY_DISP)) {
            if (TextUtils.equals(one.name(), value)) {
                return one;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_DISP);
    }

    /**
     * Uses exact float comparison, so a stored value that is close to but not equal to any speed
     * counts as invalid and is replaced by the default.
     */
    private FocusSpeed correctToValidFocusSpeed(float value) {
        for (FocusSpeed speed : getOptions(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED)) {
            if (speed.getFocusSpeedValue() == value) {
                return speed;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED);
    }

    private Mic correctToValidMicKey(String value) {
        for (Mic mic : getOptions(CinemaSettingKeys.KEY_MIC)) {
            if (TextUtils.equals(mic.name(), value)) {
                return mic;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_MIC);
    }

    /**
     * Same name matching as the other enum helpers, drawing the candidates from this key's options
     * table.
     */
    private CameraKey correctToValidCameraKey(String value) {
        for (CameraKey cameraKey : getOptions(CinemaSettingKeys.KEY_CAMERA_KEY)) {
            if (TextUtils.equals(cameraKey.name(), value)) {
                return cameraKey;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_CAMERA_KEY);
    }

    private VolumeKey correctToValidVolumeKey(String value) {
        for (VolumeKey volumeKey : getOptions(CinemaSettingKeys.KEY_VOLUME_KEY)) {
            if (TextUtils.equals(volumeKey.name(), value)) {
                return volumeKey;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_VOLUME_KEY);
    }

    /**
     * An unknown or missing format name gives the default, which becomes pending until the next
     * apply().
     */
    private RemainingMemoryFormat correctToValidRemainingMemoryFormat(String value) {
        for (RemainingMemoryFormat format : getOptions(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT)) {
            if (TextUtils.equals(format.name(), value)) {
                return format;
            }
        }
        return correctToDefault(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT);
    }

    /**
     * Records the default through set(), so the corrected value is returned now and served from
     * the pending map on later get() calls. Each correction is announced to listeners, and the
     * value reaches the store only at the next apply(). If the key's default is null, set()
     * ignores it and null is returned.
     */
    private <T> T correctToDefault(Key<T> key) {
        T defaultValue = key.getDefault();
        set(key, defaultValue);
        return defaultValue;
    }

    /**
     * Private, so the static block is the only creator. The preferences wrapper is built from the
     * application context when the class is initialized.
     */
    private CinemaSettings() {
        mPreferences = new CinemaProPreferences(CinemaProApplication.getContext());
    }

    /**
     * Readers receive the settings object so that, from static scope, they can reach mPreferences
     * and the private correction helpers.
     */
    private interface GetCommand {
        public <T> T getValue(CinemaSettings settings, Key<T> key);
    }

    /**
     * Writers get only the store: they turn a value into its stored form and never look at the
     * pending map.
     */
    private interface SetCommand {
        public <T> void setValue(CinemaProPreferences preferences, Key<T> key, T value);
    }

    /**
     * Callback for observers, invoked on the Handler given at registration once for each set()
     * call, including the ones made by corrections.
     */
    public interface CinemaSettingChangedListener {
        public <T> void onSettingChanged(Key<T> key, T newValue);
    }

    /**
     * Each entry in the options table returns a fixed enum values() array for its key.
     */
    private interface GetOptionsCommand {
        public <T> T[] getOptions(Key<T> key);
    }
}
