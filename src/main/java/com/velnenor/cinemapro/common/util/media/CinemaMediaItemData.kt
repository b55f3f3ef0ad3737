package com.velnenor.cinemapro.common.util.media

/**
 * Holds the volume name, relative path and display name of a media item.
 */
class CinemaMediaItemData() {
    var volumeName: String? = null

    var relativePath: String? = null

    var displayName: String? = null

    /**
     * The no-argument constructor leaves all three fields null; this one sets them together.
     */
    constructor(volumeName: String?, relativePath: String?, displayName: String?) : this() {
        this.volumeName = volumeName
        this.relativePath = relativePath
        this.displayName = displayName
    }
}
