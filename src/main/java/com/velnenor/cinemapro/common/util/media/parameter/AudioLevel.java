package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines the string resource corresponding to available audio recording levels.
 */
public enum  AudioLevel {
    LEVEL_0(R.string.cine_common_value_audio_level_0_txt),

    LEVEL_1(R.string.cine_common_value_audio_level_1_txt),

    LEVEL_2(R.string.cine_common_value_audio_level_2_txt),

    LEVEL_3(R.string.cine_common_value_audio_level_3_txt),

    LEVEL_4(R.string.cine_common_value_audio_level_4_txt),

    LEVEL_5(R.string.cine_common_value_audio_level_5_txt),

    LEVEL_6(R.string.cine_common_value_audio_level_6_txt),

    LEVEL_7(R.string.cine_common_value_audio_level_7_txt),

    LEVEL_8(R.string.cine_common_value_audio_level_8_txt),

    LEVEL_9(R.string.cine_common_value_audio_level_9_txt),

    LEVEL_10(R.string.cine_common_value_audio_level_10_txt);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * Keys are the constant names, e.g. "LEVEL_5"; a bare "5" or lower-case "level_5" is not
     * found.
     */
    private static final Map<String, AudioLevel> DICTIONARY = new HashMap<>();

    static {
        // Enum constants are built before this block runs, so values() holds all eleven levels;
        // the map is written only here.
        for (AudioLevel level : AudioLevel.values()) {
            DICTIONARY.put(level.toString(), level);
        }
    }

    private final int mStringResourceId;

    /**
     * Constructor.
     *
     * @param id resource id used as value string for the the given level
     */
    AudioLevel(int id) {
        mStringResourceId = id;
    }

    /**
     * Gets the string resource id for the given level.
     *
     * @param name name for the audio level
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        // No null value is stored, so requireNonNull never throws; a null or unknown name returns
        // INVALID_RESOURCE_ID.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }
}
