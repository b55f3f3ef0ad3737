package com.velnenor.cinemapro.setting.parameters;

/**
 * Disp info type.
 */
public enum Disp {
    /**
     * No getShortStringResId overload in CinemaSettingResource takes this type.
     */
    ON,
    OFF,
}
