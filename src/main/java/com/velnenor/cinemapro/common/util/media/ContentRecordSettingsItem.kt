package com.velnenor.cinemapro.common.util.media

import java.io.Serializable

/**
 * Record settings of a content item.
 */
data class ContentRecordSettingsItem(
    val resolution: String?,
    var projectFps: String?,
    var fps: String?,
    var look: String?,
    var lens: String?,
    var stabilizer: String?,
    var whiteBalance: String?,
    var temperature: String?,
    var ab: Float,
    var gm: Float,
    var iso: Int,
    var shutterAngle: Float,
    var focus: String?,
    var audioLevel: String?,
) : Serializable
