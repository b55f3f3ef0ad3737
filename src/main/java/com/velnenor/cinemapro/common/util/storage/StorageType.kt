package com.velnenor.cinemapro.common.util.storage

/**
 * Represent storage type for CinemaPro.
 */
enum class StorageType(val tag: String, val tabIndex: Int) {
    INTERNAL("internal", 0),
    EXTERNAL_CARD("external_sd", 1),
    /**
     * Not real storage, so the permission Activity shows no dialog for it.
     */
    UNKNOWN("", -1);
}
