package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;

import java.util.HashMap;

/**
 * Describes the types of wb mode setting.
 */
public enum WbMode implements UserSettingStringValue {
    TEMPERATURE,
    PRESET;

    /** Holds the tag that identifies the class */
    public static final String TAG = "WbMode";

    @Override
    public void apply(UserSettingApplicable target) {
        target.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.WB_MODE;
    }

    @Override
    public String getName() {
        return WbMode.class.getName();
    }

    @Override
    public int getKeyTextId() {
        // -1 means this setting has no title, icon or text resource.
        return -1;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    @Override
    public String getValue() {
        // The stored value is the constant's name, so renaming a constant changes what is saved.
        return toString();
    }

    /**
     * Gets the options.
     * @return white balance mode options.
     */
    public static WbMode[] getOptions() {
        return values();
    }

    /**
     * Gets the default value.
     * @return the default value.
     */
    public static WbMode getDefaultValue() {
        return PRESET;
    }

    /**
     * Gets the initial white balance mode extension string value.
     *
     * @return The white balance mode extension string
     */
    public static String getDefaultWbModeExtensionValue() {
        // The initial extension pairs each mode with its default WhiteBalance for the default
        // lens's capturing mode, and is serialized to a string. This string is the setting's
        // initial value.
        HashMap<WbMode, WhiteBalance> extensionList = new HashMap<>();
        CapturingMode mode = Lens.getDefaultValue().getCapturingMode();
        extensionList.put(PRESET, WhiteBalance.getDefaultValue(mode, PRESET));
        extensionList.put(TEMPERATURE, WhiteBalance.getDefaultValue(mode, TEMPERATURE));
        return new WbModeExtensionData(extensionList).serialize();
    }

    @Override
    public String getInitialStringValue() {
        return getDefaultWbModeExtensionValue();
    }
}
