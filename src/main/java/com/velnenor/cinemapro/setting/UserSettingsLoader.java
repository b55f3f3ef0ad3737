package com.velnenor.cinemapro.setting;

import android.content.Context;

import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.parameter.ModeIndependentParams;
import com.velnenor.cinemapro.parameter.Parameters;

import java.util.Map;

/**
 * Loads and saves the user settings of each capturing mode.
 */
public interface UserSettingsLoader {

    /**
     * Told when the saved settings have been loaded.
     */
    interface OnLoadCompletedListener {
        void onLoadCompleted();
    }

    /**
     * Registers a listener. It is told at once if the settings are already loaded.
     *
     * @param listener the listener
     */
    void registerLoadCompletedListener(OnLoadCompletedListener listener);

    void unregisterLoadCompletedListener(OnLoadCompletedListener listener);

    /**
     * Loads the saved settings and tells the listeners.
     */
    void load();

    /**
     * Builds the parameters of a capturing mode from the saved settings.
     *
     * @param context the context
     * @param capturingMode the capturing mode
     * @param independentParams the parameters shared by all capturing modes
     * @param doInitialLoad true on the first load, which also reads the shared settings
     * @return the parameters
     */
    Parameters getUserSettingParameters(Context context, CapturingMode capturingMode,
            ModeIndependentParams independentParams, boolean doInitialLoad);

    /**
     * Saves the parameters of every capturing mode given.
     *
     * @param parametersEntries the parameters by capturing mode
     * @param currentCapturingMode the current capturing mode, whose shared settings are saved
     */
    void save(Map<CapturingMode, Parameters> parametersEntries, CapturingMode currentCapturingMode);

    /**
     * Deletes the saved settings.
     */
    void clearMasterData();

    /**
     * Drops the loaded settings.
     */
    void release();
}
