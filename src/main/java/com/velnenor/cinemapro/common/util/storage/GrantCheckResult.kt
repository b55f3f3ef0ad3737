package com.velnenor.cinemapro.common.util.storage

/**
 * Represent 3 grant status checking results for storage.
 */
internal enum class GrantCheckResult {
    /** Access is granted */
    GRANTED,
    /** Access is not granted */
    UNGRANTED,
    /** Storage is read only */
    READ_ONLY
}
