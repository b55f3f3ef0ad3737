/*
 * Maps the camera's colour looks to enum constants and filters them by what the platform
 * capability reports for a camera. Each constant carries a profile string such as "look_01", which
 * getOptions matches against the capability's LOOK list. valueOf(CapturingMode, String) resolves a
 * stored constant name against those filtered options. Until PlatformCapability reports it is
 * prepared, getOptions returns an empty array and valueOf returns null. getDefaultValue picks
 * LOOK_01 when its profile string is listed, otherwise OFF.
 */
package com.velnenor.cinemapro.configuration.parameters;

import android.text.TextUtils;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines LOOK parameter.
 *
 */
public enum Look implements UserSettingValue {
    /** LOOK_01. */
    LOOK_01(-1, -1, "look_01"),

    /** LOOK_02. */
    LOOK_02(-1, -1, "look_02"),

    /** LOOK_03. */
    LOOK_03(-1, -1, "look_03"),

    /** LOOK_04. */
    LOOK_04(-1, -1, "look_04"),

    /** LOOK_05. */
    LOOK_05(-1, -1, "look_05"),

    /** LOOK_06. */
    LOOK_06(-1, -1, "look_06"),

    /** LOOK_07. */
    LOOK_07(-1, -1, "look_07"),

    /** LOOK_08. */
    LOOK_08(-1, -1, "look_08"),

    /** LOOK_OFF. */
    OFF(-1, -1, "look_09");

    public static final String TAG = "Fps";

    private final int mIconId;
    private final int mTextId;
    /**
     * Profile string compared against the capability's LOOK list; it differs from the constant
     * name, for example OFF carries "look_09".
     */
    private final String mProfileValue;

    private Look(int iconId, int textId, String profileValue) {
        mIconId = iconId;
        mTextId = textId;
        mProfileValue = profileValue;
    }

    @Override
    public void apply(UserSettingApplicable command) {
        command.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.LOOK;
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
        return mProfileValue;
    }

    @Override
    public int getKeyTextId() {
        return getKey().getTitleTextId();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * Gets the current look.
     *
     * @param capturingMode the capturing mode
     * @param value a value
     * @return the look value
     */
    public static Look valueOf(CapturingMode capturingMode, String value) {
        // A null or empty value returns null before any camera or capability lookup.
        if (TextUtils.isEmpty(value)) {
            if (CamLog.DEBUG) {
                CamLog.d("value is empty.");
            }
            return null;
        }
        try {
            CameraInfo.CameraId id = CameraInfoUtil.getCameraId(capturingMode);
            Look[] looks = Look.getOptions(id);

            // valueOf(value) here is the enum's built-in lookup by constant name, so "LOOK_03"
            // matches but the profile string "look_03" throws IllegalArgumentException (evaluated
            // only when the option list is non-empty), which is caught below; a valid constant not
            // offered for this camera falls through to null.
            for (Look look : looks) {
                if (look == valueOf(value)) {
                    return look;
                }
            }
        } catch (IllegalArgumentException e) {
            // valueOf does not have the argument value.
            CamLog.e("Argument value does not exist in enum. value = [ " + value + " ]");
        }

        return null;
    }

    /**
     * Gets the options array.
     *
     * @param id the camera ID
     * @return the array of the looks
     */
    public static Look[] getOptions(CameraInfo.CameraId id) {
        List<Look> values = new ArrayList<Look>();

        // Before capabilities are prepared no lookup is attempted and an empty array is returned.
        if (!PlatformCapability.isPrepared()) {
            return values.toArray(new Look[0]);
        }

        List<String> list = PlatformCapability.getCameraCapability(id).LOOK.get();
        if (!list.isEmpty()) {
            // Walks the constants in declaration order, so the result keeps that order whatever
            // the order of the capability list; for example the list ["look_09", "look_02"] yields
            // [LOOK_02, OFF].
            for (Look look : values()) {
                if (list.contains(look.getValue())) {
                    values.add(look);
                }
            }
        }

        return values.toArray(new Look[0]);
    }

    /**
     * Gets the default value.
     *
     * @param capturingMode the capturing mode
     * @return the default value
     */
    public static Look getDefaultValue(CapturingMode capturingMode) {
        CameraInfo.CameraId id = CameraInfoUtil.getCameraId(capturingMode);
        List<String> list = PlatformCapability.getCameraCapability(id).LOOK.get();
        // OFF is returned as the fallback even when "look_09" is absent from the list, so the
        // default need not be among getOptions for that camera.
        if (list.contains(LOOK_01.getValue())) {
            return LOOK_01;
        } else {
            return OFF;
        }
    }
}
