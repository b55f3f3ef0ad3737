package com.velnenor.cinemapro.setting.parameters

/**
 * Enum class about record button position.
 */
enum class RecordButtonPosition {
    /**
     * Position of the record button on screen. These are the only two options.
     */
    LOWER,
    UPPER
}
