package com.velnenor.cinemapro.setting.parameters;

/**
 * Grid line info type.
 */
public enum GridLine {
    /**
     * Shown through the common on/off strings in CinemaSettingResource.
     */
    ON,
    OFF,
}
