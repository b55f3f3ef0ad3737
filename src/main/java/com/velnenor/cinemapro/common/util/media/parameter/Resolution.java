package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines the string resource corresponding to available resolution settings.
 */
public enum Resolution {
    /**
     * The leading underscores are needed because Java identifiers cannot start with a digit;
     * lookups must include them, e.g. "_3840_2160".
     */
    _3840_2160(R.string.cine_common_value_1st_value_resolution_4k_txt),

    _3840_1644(R.string.cine_common_value_2nd_value_resolution_4k_txt),

    _2520_1080(R.string.cine_common_value_2nd_value_resolution_2k_txt),

    _1920_1080(R.string.cine_common_value_resolution_full_hd_txt),

    /**
     * UHD and QUHD reuse the resources of _3840_1644 and _2520_1080, so they display the same
     * text.
     */
    UHD(R.string.cine_common_value_2nd_value_resolution_4k_txt),

    QUHD(R.string.cine_common_value_2nd_value_resolution_2k_txt);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    private static final Map<String, Resolution> DICTIONARY = new HashMap<>();

    static {
        for (Resolution value : Resolution.values()) {
            DICTIONARY.put(value.toString(), value);
        }
    }

    private final int mStringResourceId;

    /**
     * Constructor.
     *
     * @param id resource id used as value string for the the given resolution
     */
    Resolution(int id) {
        mStringResourceId = id;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the resolution to check
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        // Null or unknown names return INVALID_RESOURCE_ID; requireNonNull never throws after
        // containsKey.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }
}
