package com.velnenor.cinemapro.configuration.parameters;

/**
 * Extends a user setting value with an initial int reading.
 */
public interface UserSettingIntValue extends UserSettingValue {

    public int getInitialIntValue();

}
