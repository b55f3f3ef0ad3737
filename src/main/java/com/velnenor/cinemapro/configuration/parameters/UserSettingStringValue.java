package com.velnenor.cinemapro.configuration.parameters;

/**
 * Interface for UserSettingValue having a string value.
 */
public interface UserSettingStringValue extends UserSettingValue {

    /**
     * Returns initial string value of the user setting value.
     *
     * @return initial string value of the user setting value.
     */
    String getInitialStringValue();

}
// vim: sw=4:sts=4:et
