package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines types for look.
 */
public enum Look {
    /**
     * The first id is the short label and the second the full label; getShortStringResId and
     * getStringResId read them respectively.
     */
    LOOK_01(R.string.cine_common_value_look_1_short_txt, R.string.cine_common_value_look_1_txt),

    LOOK_02(R.string.cine_common_value_look_2_short_txt, R.string.cine_common_value_look_2_txt),

    LOOK_03(R.string.cine_common_value_look_3_short_txt, R.string.cine_common_value_look_3_txt),

    LOOK_04(R.string.cine_common_value_look_4_short_txt, R.string.cine_common_value_look_4_txt),

    LOOK_05(R.string.cine_common_value_look_5_short_txt, R.string.cine_common_value_look_5_txt),

    LOOK_06(R.string.cine_common_value_look_6_short_txt, R.string.cine_common_value_look_6_txt),

    LOOK_07(R.string.cine_common_value_look_7_short_txt, R.string.cine_common_value_look_7_txt),

    LOOK_08(R.string.cine_common_value_look_8_short_txt, R.string.cine_common_value_look_8_txt),

    /**
     * OFF uses one resource for both labels, so the short and full text match.
     */
    OFF(R.string.cine_common_value_look_off_txt, R.string.cine_common_value_look_off_txt);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * Keyed by constant name, e.g. "LOOK_01" with the leading zero; "LOOK_1" is not found.
     */
    private static final Map<String, Look> DICTIONARY = new HashMap<>();

    static {
        // Runs after all constants exist; the map is written only during class initialization.
        for (Look look : Look.values()) {
            DICTIONARY.put(look.toString(), look);
        }
    }

    private final int mShortStringResourceId;
    private final int mStringResourceId;

    /**
     * Constructor.
     *
     * @param shortId resource id used as short value string for the the given look
     * @param id      resource id used as value string for the the given look
     */
    Look(int shortId, int id) {
        mShortStringResourceId = shortId;
        mStringResourceId = id;
    }

    /**
     * Gets the short string resource id for the given type.
     *
     * @param name of the look to check
     * @return short resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getShortStringResId(String name) {
        // requireNonNull cannot throw after containsKey succeeds; null or unknown names give
        // INVALID_RESOURCE_ID.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mShortStringResourceId : INVALID_RESOURCE_ID;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the look to check
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }
}
