package com.velnenor.cinemapro.setting.parameters;

/**
 * Values of spirit level.
 */
public enum SpiritLevel {
    /**
     * Enable to display spirit level.
     */
    ON,
    /**
     * Disable to display spirit level.
     */
    OFF
}
