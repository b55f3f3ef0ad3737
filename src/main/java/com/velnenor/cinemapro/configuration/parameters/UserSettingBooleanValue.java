package com.velnenor.cinemapro.configuration.parameters;

/**
 * Extends a user setting value with a boolean reading of its state.
 */
public interface UserSettingBooleanValue extends UserSettingValue {

    public boolean getBooleanValue();

}
