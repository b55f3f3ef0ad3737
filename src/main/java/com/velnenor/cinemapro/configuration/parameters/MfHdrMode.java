package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines MFHDR Mode.
 *
 */
public enum MfHdrMode implements UserSettingBooleanValue {

    /** MFHDR is ON. */
    ON(-1, -1, VideoSceneMode.MULTI_FRAME_HDR),

    /** MFHDR is OFF. */
    OFF(-1, -1, "off");

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    /**
     * The scene mode value used by MFHDR ON.
     */
    private static class VideoSceneMode {
        /**
         * ON stores this scene mode string as its value, and OFF stores off.
         */
        public static final String MULTI_FRAME_HDR = "on-multi-frame-hdr";
    }

    private MfHdrMode(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public void apply(UserSettingApplicable command) {
        command.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.VIDEO_MFHDR;
    }

    @Override
    public int getKeyTextId() {
        return 0;
    }

    @Override
    public int getIconId() {
        return mIconId;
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
        return this == ON;
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Gets the options array.
     *
     * @param mode the capturing mode
     * @return the array of the MFHDR
     */
    public static MfHdrMode[] getOptions(CapturingMode mode) {
        List<MfHdrMode> valuelist = new ArrayList<MfHdrMode>();

        // ON is offered only when the camera for the mode supports multi-frame HDR.
        if (PlatformCapability.isMultiFrameHdrModeSupported(CameraInfoUtil.getCameraId(mode))) {
            valuelist.add(MfHdrMode.ON);
        }

        // OFF is always registered as the last value.
        valuelist.add(MfHdrMode.OFF);

        // The array holds one or two values and is never empty.
        return valuelist.toArray(new MfHdrMode[0]);
    }

    /**
     * Gets the default value.
     *
     * @return the default value
     */
    public static MfHdrMode getDefaultValue() {
        // OFF is the default even when ON is supported. Since OFF is always offered, the default
        // is always a valid option.
        return OFF;
    }
}
