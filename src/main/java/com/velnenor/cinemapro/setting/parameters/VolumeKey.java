package com.velnenor.cinemapro.setting.parameters;

/**
 * Volume Key type.
 */
public enum VolumeKey {
    /**
     * Each of the five constants has its own case in CinemaSettingResource, and any new one maps
     * to -1.
     */
    RECORDING,
    VOLUME,
    FOCUS,
    ZOOM,
    OFF,
}
