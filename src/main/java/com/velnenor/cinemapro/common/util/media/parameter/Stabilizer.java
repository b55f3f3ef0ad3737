package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines types for video stabilizer.
 */
public enum Stabilizer {
    ON(R.string.cine_common_value_stabilizer_on_txt),

    OFF(R.string.cine_common_value_stabilizer_off_txt);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * The only keys are "ON" and "OFF"; other casing such as "on" is not found.
     */
    private static final Map<String, Stabilizer> DICTIONARY = new HashMap<>();

    static {
        // Runs once, after both constants exist.
        for (Stabilizer value : Stabilizer.values()) {
            DICTIONARY.put(value.toString(), value);
        }
    }

    private final int mStringResourceId;

    /**
     * Constructor.
     *
     * @param id resource id used as value string for the the given stabilizer
     */
    Stabilizer(int id) {
        mStringResourceId = id;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the stabilizer to check
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        // Null or unknown names return INVALID_RESOURCE_ID; requireNonNull cannot throw because no
        // null value is stored.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }
}
