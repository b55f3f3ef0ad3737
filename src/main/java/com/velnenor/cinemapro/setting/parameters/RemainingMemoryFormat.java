package com.velnenor.cinemapro.setting.parameters;

/**
 * Remaining memory format type.
 */
public enum RemainingMemoryFormat {
    /**
     * Each constant needs a case in CinemaSettingResource, or it maps to -1.
     */
    CAPACITY,
    TIME,
}
