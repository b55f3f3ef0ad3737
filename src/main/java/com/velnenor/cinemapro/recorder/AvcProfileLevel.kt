/*
 * Maps a recording's resolution, frame rate and bitrate to the Android AVC codec level constant it
 * needs. Each entry pairs three ceilings (frame size in macroblocks, macroblocks per second and
 * bits per second) with a MediaCodecInfo level constant. getAvcProfileLevel sorts the entries by
 * that constant and finds, for each ceiling separately, the first entry that meets it. It returns
 * the largest of the three, so the level meets every limit unless some input exceeds the top
 * entry.
 */
package com.velnenor.cinemapro.recorder

import android.media.MediaCodecInfo
import kotlin.math.max

@Suppress("SpellCheckingInspection", "EnumEntryName")
enum class AvcProfileLevel(
    private val maxFrameSize: Int,
    private val maxFrameSizePerSec: Long,
    private val maxBitRate: Int,
    val level: Int
) {
    /**
     * Arguments are the frame-size ceiling, the per-second ceiling, the bitrate ceiling and then
     * the level constant; Level1 and Level1b differ only in bitrate.
     */
    Level1(
        99,
        1485,
        64 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel1
    ),
    Level1b(
        99,
        1485,
        128 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel1b
    ),
    Level11(
        396,
        3000,
        192 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel11
    ),
    Level12(
        396,
        6000,
        384 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel12
    ),
    Level13(
        396,
        11880,
        768 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel13
    ),
    Level2(
        396,
        11880,
        2000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel2
    ),
    Level21(
        792,
        19800,
        4000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel21
    ),
    Level22(
        1620,
        20250,
        4000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel22
    ),
    Level3(
        1620,
        40500,
        10000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel3
    ),
    Level31(
        3600,
        108000,
        14000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel31
    ),
    Level32(
        5120,
        216000,
        20000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel32
    ),
    Level4(
        8192,
        245760,
        20000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel4
    ),
    Level41(
        8192,
        245760,
        50000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel41
    ),
    Level42(
        8704,
        522240,
        50000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel42
    ),
    Level5(
        22080,
        589824,
        135000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel5
    ),
    Level51(
        36864,
        983040,
        240000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel51
    ),
    Level52(
        36864,
        2073600,
        240000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel52
    ),
    Level6(
        139264,
        4177920,
        240000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel6
    ),
    Level61(
        139264,
        8355840,
        480000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel61
    ),
    Level62(
        139264,
        16711680,
        800000 * 1000,
        MediaCodecInfo.CodecProfileLevel.AVCLevel62
    );

    companion object {
        /**
         * Returns the highest of the lowest levels satisfying frame size, frame rate and bit rate;
         * the top level is used where no level satisfies a constraint.
         */
        @JvmStatic
        fun getAvcProfileLevel(width: Int, height: Int, videoFps: Int, captureFps: Double, videoBitrate: Int): Int {
            // Frame size in 16x16 macroblocks.
            val sizeAdjustedForAvc = width * height / 256
            // The Long product keeps large sizes times frame rate from overflowing Int; 1920x1080
            // gives 8100 macroblocks, and at 30 fps that is 243000, just within Level4's 245760.
            val sizePerSecondAdjustedForAvc = sizeAdjustedForAvc.toLong() * videoFps
            // Scales the bitrate by the ratio of playback to capture frame rate, kept fractional
            // because the division is done in Double; 10 Mbps with videoFps 30 and captureFps 120
            // becomes 2.5 Mbps.
            val bitRate = (videoBitrate * (videoFps / captureFps)).toInt()

            // Ascending constants make firstOrNull find the lowest qualifying level and last() the
            // highest.
            val sortedByLevel = entries.sortedBy { it.level }

            // For 1080p, 8100 macroblocks skips Level32 (5120) and first fits Level4 (8192); a
            // null result falls back to the top level.
            val byFrameSize: Int = sortedByLevel.firstOrNull {
                sizeAdjustedForAvc <= it.maxFrameSize
            }?.level ?: sortedByLevel.last().level

            val byFrameRate: Int = sortedByLevel.firstOrNull {
                sizePerSecondAdjustedForAvc <= it.maxFrameSizePerSec
            }?.level ?: sortedByLevel.last().level

            val byBitRate: Int = sortedByLevel.firstOrNull {
                bitRate <= it.maxBitRate
            }?.level ?: sortedByLevel.last().level

            // For 1080p30 at 16 Mbps, size and rate each give Level4 while bitrate gives Level32,
            // so Level4 is returned.
            return max(byFrameSize, max(byFrameRate, byBitRate))
        }
    }
}
