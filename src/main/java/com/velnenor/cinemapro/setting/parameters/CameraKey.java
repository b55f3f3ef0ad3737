package com.velnenor.cinemapro.setting.parameters;

/**
 * Assign Camera Key Type.
 */
public enum CameraKey {
    /**
     * Every constant needs a case in CinemaSettingResource.getShortStringResId, or it maps to -1.
     */
    RECORDING,
    GRAB,
    OFF,
}
