package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines possible values for white balance.
 */
public enum WhiteBalance {
    /**
     * The first id is the displayed label and the second the description; they are equal for every
     * entry except the TEMPERATURE ones.
     */
    INCANDESCENT(R.string.cine_common_value_wb_tungsten_txt, R.string.cine_common_value_wb_tungsten_txt),

    FLUORESCENT(R.string.cine_common_value_wb_fluorescent_txt, R.string.cine_common_value_wb_fluorescent_txt),

    DAYLIGHT(R.string.cine_common_value_wb_daylight_txt, R.string.cine_common_value_wb_daylight_txt),

    CLOUDY_DAYLIGHT(R.string.cine_common_value_wb_cloudy_txt, R.string.cine_common_value_wb_cloudy_txt),

    SHADE(R.string.cine_common_value_wb_shade_txt, R.string.cine_common_value_wb_shade_txt),

    AUTO(R.string.cine_common_value_wb_auto_txt, R.string.cine_common_value_wb_auto_txt),

    /**
     * CUSTOM maps to the custom1 resources; there is no CUSTOM1 constant, so "CUSTOM1" is not
     * found.
     */
    CUSTOM(R.string.cine_common_value_wb_custom1_txt, R.string.cine_common_value_wb_custom1_txt),

    CUSTOM2(R.string.cine_common_value_wb_custom2_txt, R.string.cine_common_value_wb_custom2_txt),

    CUSTOM3(R.string.cine_common_value_wb_custom3_txt, R.string.cine_common_value_wb_custom3_txt),

    /**
     * The TEMPERATURE entries have a separate accessibility description resource.
     */
    TEMPERATURE1(R.string.cine_common_value_wb_temperature1_txt,
            R.string.cine_common_value_wb_accessibility_temperature_1_txt),

    TEMPERATURE2(R.string.cine_common_value_wb_temperature2_txt,
            R.string.cine_common_value_wb_accessibility_temperature_2_txt),

    TEMPERATURE3(R.string.cine_common_value_wb_temperature3_txt,
            R.string.cine_common_value_wb_accessibility_temperature_3_txt);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * Keys are constant names, e.g. "CLOUDY_DAYLIGHT" or "INCANDESCENT", which differ from the
     * resource names (cloudy, tungsten).
     */
    private static final Map<String, WhiteBalance> DICTIONARY = new HashMap<>();

    static {
        for (WhiteBalance value : WhiteBalance.values()) {
            DICTIONARY.put(value.toString(), value);
        }
    }

    private final int mStringResourceId;
    private final int mDescriptionResourceId;

    /**
     * Constructor.
     *
     * @param id resource id used as value string for the the given white balance
     * @param descriptionId the description id of white balance
     */
    WhiteBalance(int id, int descriptionId) {
        mStringResourceId = id;
        mDescriptionResourceId = descriptionId;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the white balance to check
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        // Null or unknown names return INVALID_RESOURCE_ID; requireNonNull never throws after
        // containsKey.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }

    /**
     * Gets the description resource id for the given type.
     *
     * @param name of the white balance to check
     * @return resource id  used as description string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getDescriptionResId(String name) {
        // For all but the TEMPERATURE entries this returns the same id as getStringResId.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mDescriptionResourceId : INVALID_RESOURCE_ID;
    }
}
