package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;

/**
 * A value of a user setting. Every setting type is an enum implementing this interface, and each
 * constant applies itself to a {@link UserSettingApplicable} through the set overload of its own
 * type.
 */
public interface UserSettingValue {

    /**
     * Calls the set overload of the applicable for this value's type.
     *
     * @param applicable the target to apply this value to
     */
    public void apply(UserSettingApplicable applicable);

    /**
     * @return the key of the setting this value belongs to
     */
    public UserSettingKey getKey();

    /**
     * @return the resource id of the setting title, or -1 (or 0) when there is none
     */
    public int getKeyTextId();

    /**
     * @return the resource id of the icon of this value, or -1 when there is none
     */
    public int getIconId();

    /**
     * @return the resource id of the text of this value, or -1 when there is none
     */
    public int getTextId();

    /**
     * @return the value handed to the camera device, or the value's own name
     */
    public String getValue();

    /**
     * @return the name of the setting type
     */
    public String getName();
}
