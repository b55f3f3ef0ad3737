package com.velnenor.cinemapro.mr.setting

import java.io.Serializable

/**
 * Settings manager for MR.
 *
 * @param cameraSettings parameter related to camera control.
 * @param commonSettings common parameter.
 */
data class MrSettings(
    val cameraSettings: MrCameraSettings,
    val commonSettings: MrCommonSettings
) : Serializable
