package com.velnenor.cinemapro.recorder;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.view.Surface;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.io.IOException;

/**
 * Video Recording Profile
 */
public class RecordingProfile {
    /**
     * A single encoder is shared by all profiles and replaced on every surface setup.
     */
    private static MediaCodec sEncoder;

    /**
     * 55,000,000 bps, compared strictly against the capture bit rate.
     */
    public static final int HIGH_BIT_RATE_THRESHOLD_FOR_SD = 55 * 1000 * 1000;

    public static final int VIDEO_BIT_RATE_2520_1080_HDR_24FPS = 23 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_2520_1080_HDR_25FPS = 24 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_2520_1080_HDR_30FPS = 29 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_2520_1080_HDR_60FPS = 45 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_2520_1080_HDR_120FPS = 140 * 1000 * 1000;

    public static final int VIDEO_BIT_RATE_3840_1644_HDR_24FPS = 55 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_3840_1644_HDR_25FPS = 55 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_3840_1644_HDR_30FPS = 55 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_3840_1644_HDR_60FPS = 90 * 1000 * 1000;
    public static final int VIDEO_BIT_RATE_3840_1644_HDR_120FPS = 140 * 1000 * 1000;

    // bit-rate for 4K30
    public static final int VIDEO_BIT_RATE_3840_2160_30FPS = 35 * 1000 * 1000;

    // bit-rate for 1920x1080 30fps
    public static final int VIDEO_BIT_RATE_1920_1080_30FPS = 17 * 1000 * 1000 + 500 * 1000;

    /**
     * A key frame is requested once per second.
     */
    public static final int I_FRAME_INTERVAL_SECONDS = 1;

    public static final int VIDEO_AUDIO_BIT_RATE_AAC = 156 * 1000;

    public static final int VIDEO_AUDIO_SAMPLE_RATE = 48000;

    public static final int MIN_RECORDING_DURATION = 1;

    /**
     * Holds all profile settings for a video recorder.
     * @param fileFormat      The file format holds the information of the media
     *                        container.
     * @param videoFrameRate  The video frame rate.
     * @param videoCaptureRate The video frame rate which user selects
     * @param videoFrameWidth  The video frame width.
     * @param videoFrameHeight The video frame height.
     * @param videoBitRate    The video bit rate.
     * @param videoBitRateMode The video bit rate mode.
     * @param videoCodec      The video coding.
     * @param audioBitRate    The audio bit rate.
     * @param audioChannels   The number of audio channels.
     * @param audioSampleRate The audio sample rate.
     * @param audioCodec      The audio coding format.
     * @param operatingRate   The encoder operating rate, 0 if not used.
     * @param extension       The media file extensions.
     * @param mimeType        The media file mime type.
     * @param minFileSize     Minimum file size.
     * @param progressInterval Interval of progress notify.
     * @param dataSpace contains the data space of the image in the buffers.
     * @param isHdr flag of HDR
     */
    private RecordingProfile(int fileFormat, int videoFrameRate,
            double videoCaptureRate, int videoFrameWidth, int videoFrameHeight,
            int videoBitRate, int videoBitRateMode, int videoCodec,
            int audioBitRate, int audioChannels, int audioSampleRate,
            int audioCodec, int operatingRate, String extension, String mimeType, long minFileSize,
            int progressInterval, RecorderParameters.DataSpace dataSpace, boolean isHdr) {
        this.fileFormat = fileFormat;
        this.videoFrameRate = videoFrameRate;
        this.videoCaptureRate = videoCaptureRate;
        this.videoFrameWidth = videoFrameWidth;
        this.videoFrameHeight = videoFrameHeight;
        this.videoBitRate = videoBitRate;
        this.videoBitRateMode = videoBitRateMode;
        this.videoCodec = videoCodec;
        this.audioBitRate = audioBitRate;
        this.audioChannels = audioChannels;
        this.audioSampleRate = audioSampleRate;
        this.audioCodec = audioCodec;
        this.operatingRate = operatingRate;
        this.extension = extension;
        this.mimeType = mimeType;
        this.minFileSize = minFileSize;
        this.progressInterval = progressInterval;
        this.dataSpace = dataSpace;
        this.isHdr = isHdr;
    }

    private final int fileFormat;
    private final int videoFrameRate;
    private final double videoCaptureRate;
    private final int videoFrameWidth;
    private final int videoFrameHeight;
    private final int videoBitRate;
    private final int videoBitRateMode;
    private final int videoCodec;
    private final int audioBitRate;
    private final int audioChannels;
    private final int audioSampleRate;
    private final int audioCodec;
    private final int operatingRate;
    private final String extension;
    private final String mimeType;
    private final long minFileSize;
    private final int progressInterval;
    private final RecorderParameters.DataSpace dataSpace;
    private final boolean isHdr;

    /**
     * Gets the default file extension based on the file format.
     *
     * @return file extension used for this.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Gets the mime type.
     *
     * @return mime type used for this.
     */
    public String getMime() {
        return mimeType;
    }

    /**
     * Gets the callback interval used to update progress.
     * @return interval expressed in milliseconds.
     */
    public int getProgressInterval() {
        return progressInterval;
    }

    /**
     * Gets the estimated file size in kilobytes based on length.
     * @param audioRate   Audio bit rate.
     * @param videoRate   Video bit rate.
     * @param durationSec  The video length in seconds.
     * @return file size in kilobytes.
     */
    private static long computeSize(long audioRate, long videoRate, long durationSec) {
        // Convert bits to bytes, then bytes to kilobytes.
        return ((audioRate + videoRate) * durationSec / 8) / 1000;
    }

    /**
     * Gets the file format.
     *
     * @return file format value used for this.
     */
    public int getFileFormat() {
        return fileFormat;
    }

    /**
     * Gets the number of frames per second which video is played.
     * @return video frame rate.
     */
    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    /**
     * Gets the number of frames per second which video is captured.
     * @return video capture rate.
     */
    public double getVideoCaptureRate() {
        return videoCaptureRate;
    }

    /**
     * Gets the flag of high speed recording
     * @return true if it's high speed recording
     */
    public boolean isHighSpeedRecording() {
        // The capture rate is truncated to int before the high speed check.
        return FpsUtil.INSTANCE.isHighSpeedFps((int)videoCaptureRate);
    }

    /**
     * Gets the video width.
     * @return video width.
     */
    public int getVideoFrameWidth() {
        return videoFrameWidth;
    }

    /**
     * Gets the video height.
     * @return video height.
     */
    public int getVideoFrameHeight() {
        return videoFrameHeight;
    }

    /**
     * Gets the video bit rate in bits per second.
     * @return bit rate.
     */
    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getVideoBitRateMode() {
        return videoBitRateMode;
    }

    /**
     * Gets the video codec.
     * @return video codec value used for this.
     */
    public int getVideoCodec() {
        return videoCodec;
    }

    /**
     * Gets the audio encoding bit rate in bits per second.
     * @return value of audio encoding bit rate.
     */
    public int getAudioBitRate() {
        return audioBitRate;
    }

    /**
     * Gets the number of audio channels.
     * @return number of audio channels used for this.
     */
    public int getAudioChannels() {
        return audioChannels;
    }

    /**
     * Gets the audio encoding sample rate.
     * @return value of audio encoding sample rate.
     */
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    /**
     * Gets the audio codec.
     *
     * @return Audio codec used for this.
     */
    public int getAudioCodec() {
        return audioCodec;
    }

    /**
     * Gets the flag if HDR or not.
     * @return true if HDR is used.
     */
    public boolean getIsHdr() {
        return isHdr;
    }

    public RecorderParameters.DataSpace getDataSpace() {
        return dataSpace;
    }

    public int getOperatingRate() {
        return operatingRate;
    }

    public long getMinFileSize() {
        return minFileSize;
    }

    /**
     * Gets the video encoding profile.
     * This method returns profiles defined in the android platform.
     * The numeric value corresponds to the definition in Android platform.
     * @return value corresponds to a profile definition in platform.
     */
    public int getVideoEncodingProfile() {
        // With HDR on, the platform profile is used whatever the codec. Otherwise H264 gets AVC
        // High and every other codec gets HEVC Main.
        if (isHdr) {
            return PlatformCapability.getVideoHdrRecordingProfile();
        } else {
            return  getVideoCodec() == MediaRecorder.VideoEncoder.H264
                    ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    : MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        }
    }

    /**
     * Gets the video encoding profile level.
     * This method returns a profile level defined in the android platform.
     * The numeric value corresponds to the definition in Android platform.
     * @return value corresponds to a profile level definition in platform.
     */
    public int getVideoEncodingProfileLevel() {
        // Any codec other than HEVC is given an AVC level.
        if (videoCodec == MediaRecorder.VideoEncoder.HEVC) {
            return HevcProfileLevel.getHevcProfileLevel(videoFrameWidth,
                    videoFrameHeight, videoFrameRate, videoCaptureRate, videoBitRate);
        } else {
            return AvcProfileLevel.getAvcProfileLevel(videoFrameWidth,
                    videoFrameHeight, videoFrameRate, videoCaptureRate, videoBitRate);
        }
    }

    /**
     * @param other the recording profile
     * @return true if it has the equivalent information.
     * This method is provided to compare profile.
     */
    public boolean compare(RecordingProfile other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        // Only the other data space is checked for null. Profiles from build() always have a data
        // space, extension and mime type, so the reads below don't throw for them.
        if (other.dataSpace == null) {
            return false;
        }
        // Data space is compared component by component. Capture rates are compared as exact
        // doubles.
        if ((isHdr != other.isHdr)
            || (minFileSize != other.minFileSize)
            || (dataSpace.range != other.dataSpace.range)
            || (dataSpace.standard != other.dataSpace.standard)
            || (dataSpace.transfer != other.dataSpace.transfer)
            || (!extension.equals(other.extension))
            || (!mimeType.equals(other.mimeType))
            || (progressInterval != other.progressInterval)
            || (fileFormat != other.fileFormat)
            || (videoFrameRate != other.videoFrameRate)
            || (videoCaptureRate != other.videoCaptureRate)
            || (videoFrameWidth != other.videoFrameWidth)
            || (videoFrameHeight != other.videoFrameHeight)
            || (videoBitRate != other.videoBitRate)
            || (videoBitRateMode != other.videoBitRateMode)
            || (videoCodec != other.videoCodec)
            || (audioBitRate != other.audioBitRate)
            || (audioChannels != other.audioChannels)
            || (audioSampleRate != other.audioSampleRate)
            || (audioCodec != other.audioCodec)
            || (operatingRate != other.operatingRate)) {
            return false;
        }
        return true;
    }

    /**
     * Builder of RecordingProfile
     */
    public static class Builder {
        private int mFileFormat;
        private int mVideoFrameRate;
        private double mVideoCaptureRate;
        private int mVideoFrameWidth;
        private int mVideoFrameHeight;
        private int mVideoBitRate;
        private int mVideoBitRateMode;
        private int mVideoCodec;
        private int mAudioBitRate;
        private int mAudioChannels;
        private int mAudioSampleRate;
        private int mAudioCodec;
        /**
         * Bit rate at the capture fps before scaling to playback fps. Only minFileSize uses it.
         */
        private int mVideoCaptureBitRate;
        private int mOperatingRate;
        private VideoSize mVideoSize;
        private VideoHdr mVideoHdr;
        private Fps mFps;
        private CaptureFps mCaptureFps;
        private boolean mIsIntelligentActive;

        public Builder() {
        }

        /**
         * Sets video size
         * @param size The size of video
         * @return This builder
         */
        public Builder videoSize(VideoSize size) {
            mVideoSize = size;
            return this;
        }

        /**
         * Sets video HDR
         * @param videoHdr The value of video HDR
         * @return This builder
         */
        public Builder videoHdr(VideoHdr videoHdr) {
            mVideoHdr = videoHdr;
            return this;
        }

        /**
         * Sets video fps
         * @param fps The value of fps
         * @return This builder
         */
        public Builder fps(Fps fps) {
            mFps = fps;
            return this;
        }

        /**
         * Sets capture fps
         * @param captureFps The value of capture fps
         * @return This builder
         */
        public Builder captureFps(CaptureFps captureFps) {
            mCaptureFps = captureFps;
            return this;
        }

        /**
         * Sets the data whether intelligent slow motion is active or not
         * @param isIntelligentActive
         *   true if the recording is Intelligent slow motion
         * @return This builder
         */
        public Builder intelligentActive(boolean isIntelligentActive) {
            mIsIntelligentActive = isIntelligentActive;
            return this;
        }

        /**
         * Sets recording profiles values.
         * @return The built recording profile
         */
        public RecordingProfile build() {
            setupRecordingProfile();
            // setupRecordingProfile() must run first because it fills the bit rates, rates and
            // frame size read below. Min file size is one second at the capture bit rate, not the
            // scaled one. For example, (156,000 + 35,000,000) / 8 / 1000 = 4394 KB.
            final long fileSize = computeSize(mAudioBitRate, mVideoCaptureBitRate, 1);

            final int standard;
            final int transfer;
            // A null mVideoHdr is treated as non-HDR.
            if (mVideoHdr == VideoHdr.HDR_ON) {
                standard = MediaFormat.COLOR_STANDARD_BT2020;
                transfer = MediaFormat.COLOR_TRANSFER_HLG;
            } else {
                // Non-HDR color standard depends on the final frame height, so it must be read
                // after setupRecordingProfile(). Heights of 720 and up use BT.709, lower heights
                // BT.601 NTSC.
                standard = mVideoFrameHeight >= 720 ? MediaFormat.COLOR_STANDARD_BT709
                                                    : MediaFormat.COLOR_STANDARD_BT601_NTSC;
                transfer = MediaFormat.COLOR_TRANSFER_SDR_VIDEO;
            }
            RecorderParameters.DataSpace dataSpace = new RecorderParameters.DataSpace(standard,
                                                                   transfer,
                                                                   MediaFormat.COLOR_RANGE_LIMITED);

            // Extension, mime type and the 50 ms progress interval are the same for every built
            // profile.
            return new RecordingProfile(
                    mFileFormat,
                    mVideoFrameRate,
                    mVideoCaptureRate,
                    mVideoFrameWidth,
                    mVideoFrameHeight,
                    mVideoBitRate,
                    mVideoBitRateMode,
                    mVideoCodec,
                    mAudioBitRate,
                    mAudioChannels,
                    mAudioSampleRate,
                    mAudioCodec,
                    mOperatingRate,
                    ".mp4",
                    "video/mp4",
                    fileSize,
                    50,
                    dataSpace,
                    mVideoHdr == VideoHdr.HDR_ON);
        }

        private void setupRecordingProfile() {
            // Builder profiles are always MPEG-4, HEVC and VBR, so the bit-rate mode key is always
            // set for them.
            mFileFormat = MediaRecorder.OutputFormat.MPEG_4;
            mVideoCodec = MediaRecorder.VideoEncoder.HEVC;
            mVideoBitRateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
            // mFps, mCaptureFps and mVideoSize must be set before build(), or these calls throw
            // NullPointerException.
            mVideoFrameRate = mFps.getFpsIntValue();
            mVideoCaptureRate = mCaptureFps.getCaptureFpsIntValue();
            mAudioCodec = MediaRecorder.AudioEncoder.AAC;
            mAudioBitRate = VIDEO_AUDIO_BIT_RATE_AAC;
            mAudioSampleRate = VIDEO_AUDIO_SAMPLE_RATE;
            // The channel count comes from the current audio device at build time, so rebuilding
            // can change it.
            mAudioChannels = AudioDeviceManager.getInstance().getAudioChannelsCount();
            // No operating rate key means encoding in normal speed
            // If the frame rate of video playback and recording are different,
            // SuperSlowMotion, or Intelligent slow motion is selected
            // then it's need to set operating rate
            // so as to encode in normal super slow speed .
            final boolean isHfrRecorded =
                    mVideoFrameRate != mVideoCaptureRate ||
                            mIsIntelligentActive ||
                            FpsUtil.INSTANCE.isHighSpeedFps(mVideoFrameRate);
            if (isHfrRecorded) {
                // A fixed operating rate of 120 is used whenever frames are not encoded at
                // playback speed.
                mOperatingRate = 120;
            } else {
                mOperatingRate = 0;
            }

            mVideoCaptureBitRate = getVideoBitrate(
                    mVideoSize, mCaptureFps);
            // Playback bit rate is the capture bit rate scaled by playback/capture fps, in double
            // math. For example, 3840x1644 captured at 120 fps and played at 30 fps gives
            // 140,000,000 * (30 / 120.0) = 35,000,000. The capture rate must be nonzero, or the
            // int cast of the infinite quotient gives Integer.MAX_VALUE.
            mVideoBitRate = (int)(mVideoCaptureBitRate * (mVideoFrameRate / mVideoCaptureRate));

            // The frame size always ends up equal to the video rect of the chosen size.
            Rect videoRect = mVideoSize.getVideoRect();
            if (videoRect.width() != mVideoFrameWidth
                    || videoRect.height() != mVideoFrameHeight) {
                mVideoFrameWidth = videoRect.width();
                mVideoFrameHeight = videoRect.height();
            }
        }
    }

    /**
     * Creates a persistent recording surface and sets up the encoder for it
     * with information from this profile.
     * @param profile contains all media information to be applied to the recording surface
     * of the setup.
     * @return surface to use for record.
     */
    public static Surface setupRecordingSurface(RecordingProfile profile) {
        // The surface is created before the encoder that binds to it. The encoder stays in
        // sEncoder until releaseEncoder().
        Surface surface = MediaCodec.createPersistentInputSurface();
        MediaFormat mediaFormat = createMediaFormat(profile);
        setupEncoder(mediaFormat, surface);
        return surface;
    }

    /**
     * Releases the media encoder instance and all its resources.
     */
    public static void releaseEncoder() {
        if (null == sEncoder) {
            return;
        }

        if (CamLog.DEBUG) CamLog.d("releaseEncoder");

        // This class configures the encoder but never starts it, so it is started and stopped here
        // before release. Nulling the field makes repeated calls return early.
        sEncoder.start();
        sEncoder.stop();

        sEncoder.release();
        sEncoder = null;
    }
    public static boolean isHighBitrateForSDcard(VideoSize videoSize, Fps videoFps) {
        // Playback fps is turned into the matching capture fps so both overloads share one table.
        return isHighBitrateForSDcard(videoSize, FpsUtil.getCaptureFpsSameAsFps(videoFps));
    }

    public static boolean isHighBitrateForSDcard(VideoSize videoSize, CaptureFps videoFps) {
        if (PlatformCapability.isNagaraBoard() || PlatformCapability.isSagamiBoard()) {
            // The comparison is strict and uses the capture bit rate. 3840x1644 at 24 to 30 fps
            // (exactly 55,000,000) is not high, but 60 fps (90,000,000) and 120 fps are. For
            // 2520x1080, only 120 fps (140,000,000) is high. Other boards always get false.
            return getVideoBitrate(videoSize, videoFps) > HIGH_BIT_RATE_THRESHOLD_FOR_SD;
        }
        return false;
    }

    private static void setupEncoder(MediaFormat format, Surface surface) {
        // Only one encoder is kept, so the previous one is released before a new one is created.
        releaseEncoder();

        if (CamLog.DEBUG) CamLog.d("setupEncoder");
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String codecName = mcl.findEncoderForFormat(format);

        try {
            sEncoder = MediaCodec.createByCodecName(codecName);
            sEncoder.configure(format, null, null,
                               MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The surface comes from createPersistentInputSurface(), which setInputSurface
            // requires, and it is attached after configure as MediaCodec expects.
            sEncoder.setInputSurface(surface);

            if (CamLog.VERBOSE) {RecordingProfile.dumpMediaFormatParameters(format);}

        } catch (IOException e) {
            if (CamLog.VERBOSE) {RecordingProfile.dumpMediaFormatParameters(format);}
            // The IOException is wrapped unchecked, so callers get no checked failure. The format
            // is dumped first when verbose logging is on.
            throw new RuntimeException("unknown codec e : " + e);
        } catch (RuntimeException e) {
            if (sEncoder != null) {
                sEncoder.release();
                sEncoder = null;
            }
            throw e;
        }
    }

    private static MediaFormat createMediaFormat(RecordingProfile profile) {
        String mimeType = (profile.getVideoCodec() == MediaRecorder.VideoEncoder.HEVC)
                ? MediaFormat.MIMETYPE_VIDEO_HEVC
                : MediaFormat.MIMETYPE_VIDEO_AVC;

        MediaFormat format = MediaFormat.createVideoFormat(mimeType,
                                       profile.getVideoFrameWidth(),
                                       profile.getVideoFrameHeight());

        // Surface color format is needed because input arrives through a surface, not buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // These string keys are the same as MediaFormat.KEY_BIT_RATE and KEY_FRAME_RATE.
        format.setInteger("bitrate", profile.getVideoBitRate());
        format.setInteger("frame-rate", profile.getVideoFrameRate());
        // Priority 0 requests realtime encoding.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        // No capture rate key means encoding in normal speed
        // If the frame rate of video playback and recording are different,
        // then it's need to set capture rate
        // so as to encode in normal super slow speed .
        if (profile.getVideoFrameRate() != profile.getVideoCaptureRate()) {
            // The capture rate is added only when it differs from playback. It is truncated to
            // int.
            format.setInteger("capture-rate", (int)profile.getVideoCaptureRate());
        }
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);

        if (profile.getOperatingRate() > 0) {
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, profile.getOperatingRate());
            format.setString("ts-schema", "none");
        }

        // Profile and level come from the profile itself, so HDR and HEVC choices here must match
        // its fields.
        format.setInteger(MediaFormat.KEY_PROFILE, profile.getVideoEncodingProfile());
        format.setInteger(MediaFormat.KEY_LEVEL, profile.getVideoEncodingProfileLevel());
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, profile.getDataSpace().standard);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, profile.getDataSpace().transfer);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, profile.getDataSpace().range);

        // A negative bit-rate mode leaves the mode unset.
        if (profile.getVideoBitRateMode() >= 0) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, profile.getVideoBitRateMode());
        }
        return format;
    }

    /**
     * This function will dump all mediaformat parameters
     * Please make sure that you don't need this log when release.
     */
    public static void dumpMediaFormatParameters(MediaFormat format) {
        CamLog.d("##### ##### dumpSetMediaFormatParameters ##### #####");
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_COLOR_FORMAT, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_BIT_RATE, format);
        RecordingProfile.dumpMediaFormatIntParameter(
                MediaFormat.KEY_BITRATE_MODE, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_FRAME_RATE, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_I_FRAME_INTERVAL, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_PRIORITY, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_OPERATING_RATE, format);
        RecordingProfile.dumpMediaFormatStringParameter("ts-schema", format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_PROFILE, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_LEVEL, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_COLOR_STANDARD, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_COLOR_TRANSFER, format);
        RecordingProfile.dumpMediaFormatIntParameter(MediaFormat.KEY_COLOR_RANGE, format);
    }

    private static void dumpMediaFormatIntParameter(String key, MediaFormat format) {
        try {
            // getInteger throws NullPointerException for an absent key, such as the operating rate
            // at normal speed, so absent keys are logged as null.
            CamLog.d("##### " + key + " , value = " + format.getInteger(key));
        } catch (NullPointerException e) {
            CamLog.d("##### " + key + " , value = null");
        }
    }

    private static void dumpMediaFormatStringParameter(String key, MediaFormat format) {
        try {
            CamLog.d("##### " + key + " , value = " + format.getString(key));
        } catch (NullPointerException e) {
            CamLog.d("##### " + key + " , value = null");
        }
    }

    private static int getVideoBitrate(VideoSize videoSize, CaptureFps captureFps) {
        switch (videoSize) {
            // 3840x2160 ignores the capture fps and always gets 35,000,000.
            case _3840_2160:
                return VIDEO_BIT_RATE_3840_2160_30FPS;
            // UHD shares the 3840x1644 table, and 119.88 fps shares the 120 fps rate. Any capture
            // fps not listed, such as 24, falls to the 24 fps rate.
            case UHD:
            case _3840_1644:
                switch (captureFps) {
                    case CAPTURE_FPS_120:
                    case CAPTURE_FPS_119_88:
                        return VIDEO_BIT_RATE_3840_1644_HDR_120FPS;
                    case CAPTURE_FPS_60:
                        return VIDEO_BIT_RATE_3840_1644_HDR_60FPS;
                    case CAPTURE_FPS_30:
                        return VIDEO_BIT_RATE_3840_1644_HDR_30FPS;
                    case CAPTURE_FPS_25:
                        return VIDEO_BIT_RATE_3840_1644_HDR_25FPS;
                    default:
                        return VIDEO_BIT_RATE_3840_1644_HDR_24FPS;
                }
            // QUHD shares the 2520x1080 table with the same fallback to the 24 fps rate.
            case QUHD:
            case _2520_1080:
                switch (captureFps) {
                    case CAPTURE_FPS_120:
                    case CAPTURE_FPS_119_88:
                        return VIDEO_BIT_RATE_2520_1080_HDR_120FPS;
                    case CAPTURE_FPS_60:
                        return VIDEO_BIT_RATE_2520_1080_HDR_60FPS;
                    case CAPTURE_FPS_30:
                        return VIDEO_BIT_RATE_2520_1080_HDR_30FPS;
                    case CAPTURE_FPS_25:
                        return VIDEO_BIT_RATE_2520_1080_HDR_25FPS;
                    default:
                        return VIDEO_BIT_RATE_2520_1080_HDR_24FPS;
                }
            default:
                // Every other size gets 17,500,000 regardless of fps.
                return VIDEO_BIT_RATE_1920_1080_30FPS;
        }
    }
}
