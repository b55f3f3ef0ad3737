/*
 * Maps a recording's resolution, frame rate and bitrate to an Android HEVC main-tier level
 * constant. The sizes are counted in pixels rather than macroblocks. Each entry holds frame-size,
 * pixels-per-second and bitrate ceilings. getHevcProfileLevel picks the lowest entry meeting each
 * ceiling on its own and returns the highest of those three picks, with the top entry as the
 * fallback for any limit that no entry meets.
 */
package com.velnenor.cinemapro.recorder

import android.media.MediaCodecInfo
import kotlin.math.max

@Suppress("SpellCheckingInspection", "EnumEntryName")
enum class HevcProfileLevel(
    private val maxFrameSize: Int,
    private val maxFrameSizePerSec: Long,
    private val maxBitRate: Int,
    val level: Int
) {
    /**
     * The ceilings here are in pixels: width times height per frame, and that times the frame rate
     * per second.
     */
    Level1(
        36864,
        552960,
        128 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1
    ),
    Level2(
        122880,
        3686400,
        1500 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2
    ),
    Level21(
        245760,
        7372800,
        3 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21
    ),
    Level3(
        552960,
        16588800,
        6 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3
    ),
    Level31(
        983040,
        33177600,
        10 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31
    ),
    Level4(
        2228224,
        66846720,
        12 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4
    ),
    Level41(
        2228224,
        133693440,
        20 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41
    ),
    Level5(
        8912896,
        267386880,
        25 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5
    ),
    Level51(
        8912896,
        534773760,
        40 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51
    ),
    Level52(
        8912896,
        1069547520,
        60 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52
    ),
    Level6(
        35651586,
        1069547520,
        60 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6
    ),
    Level61(
        35651586,
        2139095040,
        120 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61
    ),
    /**
     * This per-second ceiling is above Int's maximum, which is why maxFrameSizePerSec is a Long.
     */
    Level62(
        35651586,
        4278190080,
        240 * 1000 * 1000,
        MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62
    );

    companion object {
        /**
         * Returns the highest of the lowest levels satisfying frame size, frame rate and bit rate;
         * the top level is used where no level satisfies a constraint.
         */
        @JvmStatic
        fun getHevcProfileLevel(width: Int, height: Int, videoFps: Int, captureFps: Double, videoBitrate: Int): Int {
            // 1920x1080 gives 2073600 pixels, which first fits Level4's 2228224.
            val sizeAdjustedForHevc = width * height
            // At 60 fps, 1080p gives 124416000, which is over Level4's 66846720, so it lands on
            // Level41 (133693440).
            val sizePerSecondAdjustedForHevc = sizeAdjustedForHevc.toLong() * videoFps
            // Slow-motion capture lowers the effective bitrate: 10 Mbps recorded with videoFps 30
            // and captureFps 60 becomes 5 Mbps.
            val bitRate = (videoBitrate * (videoFps / captureFps)).toInt()

            // Main-tier constants rise with level, so this ordering makes firstOrNull return the
            // lowest level that fits.
            val sortedByLevel = entries.sortedBy { it.level }

            val byFrameSize: Int = sortedByLevel.firstOrNull {
                sizeAdjustedForHevc <= it.maxFrameSize
            }?.level ?: sortedByLevel.last().level

            val byFrameRate: Int = sortedByLevel.firstOrNull {
                sizePerSecondAdjustedForHevc <= it.maxFrameSizePerSec
            }?.level ?: sortedByLevel.last().level

            val byBitRate: Int = sortedByLevel.firstOrNull {
                bitRate <= it.maxBitRate
            }?.level ?: sortedByLevel.last().level

            // For 1080p60 at 15 Mbps, size gives Level4, while rate and bitrate (over the 12 Mbps
            // ceiling) both give Level41, so Level41 is returned.
            return max(byFrameSize, max(byFrameRate, byBitRate))
        }
    }
}
