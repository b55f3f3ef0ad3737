package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines the string resource for NLE master frames per second.
 * It can differ from {@link Fps} settings of the recorded video.
 */
public enum ProjectFps {
    /**
     * Frame rate 23.98 FPS. The NLE will treat this fps as 24 fps.
     */
    FPS_24(R.string.cine_common_value_project_fps_23_98_txt, 24),

    /**
     * Frame rate 25 FPS.
     */
    FPS_25(R.string.cine_common_value_project_fps_25_txt, 25),

    /**
     * Frame rate 29.97 FPS. The NLE will treat this fps as 30 fps.
     */
    FPS_30(R.string.cine_common_value_project_fps_29_97_txt, 30),

    /**
     * Frame rate 59.94 FPS. The NLE will treat this fps as 60 fps.
     */
    FPS_60(R.string.cine_common_value_project_fps_59_94_txt, 60),

    /**
     * Frame rate 119.88 FPS. The NLE will treat this fps as 120 fps.
     */
    FPS_119_88(R.string.cine_common_value_project_fps_119_88_txt, 120);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * Invalid fps integer value.
     */
    public static final int INVALID_INT_VALUE = -1;

    /**
     * Keys are these constant names, e.g. "FPS_24"; an Fps name like "CAPTURE_FPS_24" is not found
     * here.
     */
    private static final Map<String, ProjectFps> DICTIONARY = new HashMap<>();

    static {
        // Filled once during class initialization, after all constants are constructed.
        for (ProjectFps fps : ProjectFps.values()) {
            DICTIONARY.put(fps.toString(), fps);
        }
    }

    private final int mStringResourceId;
    /**
     * Only the nominal integer rate is kept and there is no drop-frame flag, so 23.98 is stored as
     * 24.
     */
    private final int mIntValue;

    /**
     * Constructor.
     *
     * @param id       resource id used as value string for the the given fps
     * @param intValue integer value of the given fps
     */
    ProjectFps(int id, int intValue) {
        mStringResourceId = id;
        mIntValue = intValue;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the fps to check
     * @return resource id used as value string for the given name,
     *         {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        // Null or unknown names miss containsKey and return INVALID_RESOURCE_ID; requireNonNull
        // never throws here.
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }

    /**
     * Gets the integer value of the given type.
     *
     * @param name of the fps to check
     * @return fps integer value for the given name,
     *              {@link #INVALID_INT_VALUE} if the name is not found
     */
    public static int getIntValue(String name) {
        // Example: "FPS_119_88" returns 120, "FPS_25" returns 25, and an unknown name returns -1.
        return DICTIONARY.containsKey(name) ? requireNonNull(DICTIONARY.get(name)).mIntValue : INVALID_INT_VALUE;
    }
}
