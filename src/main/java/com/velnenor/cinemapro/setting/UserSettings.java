package com.velnenor.cinemapro.setting;

import android.content.Context;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.ExtensionData;
import com.velnenor.cinemapro.configuration.parameters.UserSettingApplicable;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.parameter.Parameters;
import com.velnenor.cinemapro.util.MaxVideoSize;

/**
 * The camera's shooting settings of the current capturing mode. Setting a value pushes it to every
 * registered {@link UserSettingApplicable}; {@link #commit()} saves the settings.
 */
public interface UserSettings {

    /**
     * Starts listening to the settings loader.
     *
     * @param context the context
     */
    void prepare(Context context);

    /**
     * Registers a target that every changed value is applied to.
     *
     * @param applicable the target
     */
    void register(UserSettingApplicable applicable);

    /**
     * Drops the cached settings and the registered targets.
     */
    void release();

    /**
     * @return the parameters of the current capturing mode
     */
    Parameters getParameters();

    /**
     * @param key the setting
     * @return the options the current capturing mode offers for the setting
     */
    UserSettingValue[] getOptions(UserSettingKey key);

    /**
     * Gets the current value of a setting, typed as the caller expects it.
     *
     * @param key the setting
     * @param <T> the value type of the setting
     * @return the value, or null before a capturing mode is set
     */
    <T extends UserSettingValue> T get(UserSettingKey key);

    /**
     * @param capturingMode a capturing mode
     * @param key the setting
     * @return the value in that capturing mode, or the current value if the mode is not loaded
     */
    UserSettingValue get(CapturingMode capturingMode, UserSettingKey key);

    int getInt(UserSettingKey key);

    float getFloat(UserSettingKey key);

    /**
     * Sets a value and applies what changed with it to the registered targets.
     *
     * @param userSetting the value
     */
    void set(UserSettingValue userSetting);

    void setInt(UserSettingKey key, int value);

    void setFloat(UserSettingKey key, float value);

    /**
     * @return whether recordings are limited in size or duration by a setting
     */
    boolean isLimitForSizeOrDuration();

    /**
     * Makes a capturing mode current, loading its settings when needed.
     *
     * @param capturingMode the capturing mode
     */
    void changeCapturingMode(CapturingMode capturingMode);

    /**
     * Applies every value of the current capturing mode to the registered targets.
     */
    void applyCapturingMode();

    /**
     * Saves the settings.
     */
    void commit();

    /**
     * Deletes the saved settings and loads them again.
     */
    void clearSavedUserSetting();

    /**
     * Drops the settings cached for every capturing mode.
     */
    void clearCachedUserSetting();

    /**
     * @param storage the storage
     * @param storageType the storage a clip is recorded to
     * @return the limits of a clip recorded to that storage
     */
    MaxVideoSize getMaxVideoSize(Storage storage, StorageType storageType);

    /**
     * Puts the settings that are not saved back to their defaults.
     */
    void resetTempParameters();

    void setExtensionValue(UserSettingKey key, ExtensionData data);

    ExtensionData getExtensionValue(UserSettingKey key);
}
