package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines the available focus modes.
 */
public enum Focus {
    AF(R.string.cine_common_value_focus_auto_txt),

    MF(R.string.cine_common_value_focus_manual_txt),

    /**
     * DEFAULT shares the MF resource, so both show the same text.
     */
    DEFAULT(R.string.cine_common_value_focus_manual_txt);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * Keyed by constant name, so "AF", "MF" and "DEFAULT" are the only hits; a null name is simply
     * not found.
     */
    private static final Map<String, Focus> DICTIONARY = new HashMap<>();

    static {
        for (Focus value : Focus.values()) {
            DICTIONARY.put(value.toString(), value);
        }
    }

    private final int mStringResourceId;

    /**
     * Constructor.
     *
     * @param id resource id used as value string for the the given focus mode
     */
    Focus(int id) {
        mStringResourceId = id;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the focus to check
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        // requireNonNull cannot throw here because containsKey has already passed and no null
        // values are stored.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }
}
