/*
 * Enumerates the two microphone choices, LR and REAR.
 */
package com.velnenor.cinemapro.setting.parameters;

/**
 * Microphone definition.
 */
public enum Mic {
    /**
     * Declared first, so LR has ordinal 0.
     */
    LR,
    REAR,
}
