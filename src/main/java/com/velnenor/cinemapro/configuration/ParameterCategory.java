package com.velnenor.cinemapro.configuration;

/**
 * This enum provides categories to which user setting items are classified
 */

public enum ParameterCategory {
    /**
     * Settings shared by all capturing modes; LENS is the only key in this category.
     */
    COMMON,
    CAPTURING_MODE
}
