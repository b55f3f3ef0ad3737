package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.CameraCapabilityList;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;

/**
 * Describes the types of video stabilizer setting.
 */
public enum VideoStabilizer implements UserSettingBooleanValue {
    ON(-1, -1, "on"),
    OFF(-1, -1, "off");

    /** Holds the tag that identifies the class */
    public static final String TAG = "VideoStabilizer";
    private static final int TEXT_ID_VS = -1;
    private static final int TEXT_ID_SS = -1;

    private final int mIconId;

    private final int mTextId;

    private final String mValue;

    /**
     * Instantiates a new video stabilizer.
     * @param iconId the int.
     * @param textId the int.
     * @param value the string.
     */
    VideoStabilizer(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public void apply(UserSettingApplicable target) {
        target.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.VIDEO_STABILIZER;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getKeyTextId() {
        // The key title is the same for every value. It comes from a static getter so callers can
        // read it without an instance.
        return getParameterKeyTitleText();
    }

    public static int getParameterKeyTitleText() {
        return TEXT_ID_SS;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean getBooleanValue() {
        // Only ON maps to true.
        return (this == ON);
    }

    /**
    * Gets the options.
    * @return the video stabilizer[].
    * @param capturingMode the capturing mode.
    */
    public static VideoStabilizer[] getOptions(CapturingMode capturingMode) {
        return getVideoStabilizerOptions(capturingMode);
    }

    /**
     * Gets the video stabilizer options.
     *
     * @param capturingMode the capturing mode.
     * @return the options of video stabilized.
     */
    public static VideoStabilizer[] getVideoStabilizerOptions(CapturingMode capturingMode) {
        ArrayList<VideoStabilizer> values = new ArrayList<>();
        // Until PlatformCapability is prepared, no camera capabilities are read and only OFF is
        // offered.
        if (PlatformCapability.isPrepared()) {
            CameraCapabilityList cap = PlatformCapability
                    .getCameraCapability(CameraInfoUtil.getCameraId(capturingMode));
            // ON is offered when the camera reports "intelligent_active" or "on" video
            // stabilization, or "on" optical stabilization. OFF is always added after it, so the
            // list is never empty and ON always comes first.
            if (cap.VIDEO_STABILIZATION_MODE.get().contains("intelligent_active")
                    || cap.VIDEO_STABILIZATION_MODE.get().contains("on")
                    || cap.OPTICAL_STABILIZATION.get().contains("on")) {
                values.add(ON);
            }
            values.add(OFF);
        } else {
            values.add(OFF);
        }
        // The zero-length array only gives the element type; toArray sizes the result to the list.
        return values.toArray(new VideoStabilizer[0]);
    }

    @Override
    public String getName() {
        return VideoStabilizer.class.getName();
    }

    /**
    * Gets the default value.
    * @return the default value.
    * @param capturingMode the capturing mode.
    * @param videoSize the video size.
    * @param videoHdr the video hdr.
    * @param frameRate the video frame rate.
    * @param mfHdrMode the video mf hdr mode.
    */
    public static VideoStabilizer getDefaultValue(CapturingMode capturingMode, VideoSize videoSize,
            VideoHdr videoHdr,
            int frameRate,
            MfHdrMode mfHdrMode) {
        VideoStabilizer value = OFF;
        // The default is ON only when capabilities are prepared and this exact video configuration
        // supports stabilization. In every other case it is OFF.
        if (PlatformCapability.isPrepared() && isStabilizerSupported(capturingMode, videoSize,
                videoHdr, frameRate,
                mfHdrMode)) {
            value = ON;
        }
        return value;
    }

    /**
     * Checks if the video stabilizer is supported or not with the specified
     * video configuration.
     *
     * @param capturingMode the capturing mode
     * @param videoSize the video size setting
     * @param videoHdr the video HDR setting
     * @param frameRate the frame rate value
     * @param mfHdrMode the MFHDR setting
     * @return true if the specified video configuration supports video stabilizer
     *         otherwise false
     */
    public static boolean isStabilizerSupported(CapturingMode capturingMode, VideoSize videoSize,
            VideoHdr videoHdr,
            int frameRate,
            MfHdrMode mfHdrMode) {
        MfHdrMode actualMfHdrMode;
        // The requested MF HDR mode counts only where this camera supports multi-frame HDR for the
        // size, frame rate and hybrid zoom. Otherwise OFF is passed on, so an unusable HDR choice
        // cannot block stabilization.
        if (PlatformCapability
                .isMultiFrameHdrModeSupported(
                        CameraInfoUtil.getCameraId(capturingMode),
                        videoSize,
                        frameRate,
                        CameraInfoUtil.isHybridZoomSupported(capturingMode))) {
            actualMfHdrMode = mfHdrMode;
        } else {
            actualMfHdrMode = MfHdrMode.OFF;
        }

        // Optical stabilization alone is enough for any configuration. Without it, the stabilizer
        // must support the whole configuration.
        return PlatformCapability.isOpticalStabilizationSupported(
                CameraInfoUtil.getCameraId(capturingMode)) ||
                (PlatformCapability.isVideoStabilizerSupported(
                        CameraInfoUtil.getCameraId(capturingMode), videoSize, videoHdr,
                        frameRate, actualMfHdrMode));
    }

}
