package com.velnenor.cinemapro.configuration.parameters;

/**
 * Extends a user setting value with an initial float reading.
 */
public interface UserSettingFloatValue extends UserSettingValue {

    public float getInitialFloatValue();
}
