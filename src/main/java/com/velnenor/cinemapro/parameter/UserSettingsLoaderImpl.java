package com.velnenor.cinemapro.parameter;

import android.content.Context;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.ParameterCategory;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValueHolder;
import com.velnenor.cinemapro.setting.SharedPreferencesAccessor;
import com.velnenor.cinemapro.setting.UserSettingsLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the user settings in the SharedPreferences file {@link #PREFERENCES_NAME}: the settings of
 * each capturing mode under the mode's prefix, and the settings common to all modes (the lens)
 * under the common prefix as well.
 */
public class UserSettingsLoaderImpl implements UserSettingsLoader {

    public static final String TAG = "UserSettingsLoaderImpl";

    /** Name of the SharedPreferences file of the user settings. */
    private static final String PREFERENCES_NAME = "user_settings";

    private final SharedPreferencesAccessor mAccessor;

    private final List<OnLoadCompletedListener> mListeners = new CopyOnWriteArrayList<>();

    private volatile boolean mIsLoaded;

    /**
     * Creates the loader and loads the saved settings.
     *
     * @param context the context
     */
    public UserSettingsLoaderImpl(Context context) {
        mAccessor = new SharedPreferencesAccessor(context, PREFERENCES_NAME);
        load();
    }

    @Override
    public void registerLoadCompletedListener(OnLoadCompletedListener listener) {
        mListeners.add(listener);
        if (mIsLoaded) {
            listener.onLoadCompleted();
        }
    }

    @Override
    public void unregisterLoadCompletedListener(OnLoadCompletedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Reads the saved settings of every capturing mode and the common ones (a second call keeps
     * what was read), and tells the listeners.
     */
    @Override
    public void load() {
        for (CapturingMode mode : CapturingMode.values()) {
            mAccessor.registerKey(SharedPreferencesAccessor.createPrefix(
                    ParameterCategory.CAPTURING_MODE, mode, ""));
        }
        mAccessor.registerKey(SharedPreferencesAccessor.createPrefix(
                ParameterCategory.COMMON, null, ""));
        mIsLoaded = true;
        if (CamLog.VERBOSE) {
            CamLog.d("user settings loaded");
        }
        for (OnLoadCompletedListener listener : mListeners) {
            listener.onLoadCompleted();
        }
    }

    /**
     * Builds the parameters of the mode with every holder at its saved value. On the initial load
     * the common settings are read last, so they win over the copy saved with each mode; a later
     * load leaves the shared settings (the lens) as they are and reads that copy into its own.
     */
    @Override
    public Parameters getUserSettingParameters(Context context, CapturingMode capturingMode,
            ModeIndependentParams independentParams, boolean doInitialLoad) {
        Parameters parameters = Parameters.create(context, capturingMode,
                doInitialLoad ? independentParams : new ModeIndependentParams());
        parameters.prepareHolder(mAccessor);
        parameters.readSharedPrefs(mAccessor);
        if (doInitialLoad) {
            Map<String, String> values = mAccessor.getStringMap(
                    SharedPreferencesAccessor.createPrefix(ParameterCategory.COMMON, null, ""));
            for (UserSettingValueHolder<?> holder : independentParams.values()) {
                String value = values.get(holder.get().getKey().toString());
                if (value != null) {
                    holder.parseValueString(value);
                }
            }
        }
        return parameters;
    }

    /**
     * Writes the settings of every given mode, and the common settings of the current mode.
     */
    @Override
    public void save(Map<CapturingMode, Parameters> parametersEntries,
            CapturingMode currentCapturingMode) {
        for (Parameters parameters : parametersEntries.values()) {
            parameters.writeSharedPrefs(mAccessor);
        }
        Parameters current = parametersEntries.get(currentCapturingMode);
        if (current != null) {
            for (UserSettingKey key : UserSettingKey.values()) {
                if (key.isCommon() && current.getHolder().containsKey(key)) {
                    current.writeSharedPrefs(mAccessor, key);
                }
            }
        }
        mAccessor.apply();
    }

    @Override
    public void clearMasterData() {
        mAccessor.clear();
    }

    @Override
    public void release() {
        mIsLoaded = false;
        mAccessor.release();
    }
}
