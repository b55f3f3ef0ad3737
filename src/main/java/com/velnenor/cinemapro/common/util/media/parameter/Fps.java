package com.velnenor.cinemapro.common.util.media.parameter;

import com.velnenor.cinemapro.common.R;

import java.util.HashMap;
import java.util.Map;

import static java.util.Objects.requireNonNull;

/**
 * Defines the string resource corresponding to available frames per second.
 */
public enum Fps {
    /**
     * The int value is the nominal rate; the drop-frame flag makes getFpsValue apply the 1000/1001
     * rate.
     */
    CAPTURE_FPS_24(R.string.cine_common_value_fps_23_98_txt, 24, true),
    CAPTURE_FPS_25(R.string.cine_common_value_project_fps_25_txt, 25, false),
    CAPTURE_FPS_30(R.string.cine_common_value_project_fps_29_97_txt, 30, true),
    CAPTURE_FPS_60(R.string.cine_common_value_project_fps_59_94_txt, 60, true),
    /**
     * Shares the int value 120 with CAPTURE_FPS_120; only mIsDropFrame tells them apart.
     */
    CAPTURE_FPS_119_88(R.string.cine_common_value_project_fps_119_88_txt, 120, true),
    CAPTURE_FPS_120(R.string.cine_common_value_project_fps_120_txt, 120, false);

    /**
     * Invalid resource id.
     */
    public static final int INVALID_RESOURCE_ID = -1;

    /**
     * Invalid fps integer value.
     */
    public static final int INVALID_INT_VALUE = -1;

    /**
     * Keys are constant names such as "CAPTURE_FPS_24", not the ProjectFps names.
     */
    private static final Map<String, Fps> DICTIONARY = new HashMap<>();

    static {
        for (Fps fps : Fps.values()) {
            DICTIONARY.put(fps.toString(), fps);
        }
    }

    private final int mStringResourceId;
    private final int mIntValue;
    private final boolean mIsDropFrame;

    /**
     * Constructor.
     *
     * @param id resource id used as value string for the the given fps
     * @param intValue integer value of the given fps
     * @param isDropFrame {@code true} if the given fps is drop frame fps
     */
    Fps(int id, int intValue, boolean isDropFrame) {
        mStringResourceId = id;
        mIntValue = intValue;
        mIsDropFrame = isDropFrame;
    }

    /**
     * Gets the string resource id for the given type.
     *
     * @param name of the fps to check
     * @return resource id  used as value string for the given name,
     * {@link #INVALID_RESOURCE_ID} if the name is not found
     */
    public static int getStringResId(String name) {
        return DICTIONARY.containsKey(name)
                ? requireNonNull(DICTIONARY.get(name)).mStringResourceId : INVALID_RESOURCE_ID;
    }

    /**
     * Gets the integer value of the given type.
     *
     * @param name of the fps to check
     * @return fps integer value for the given name, {@link #INVALID_INT_VALUE} if the name is not found
     */
    public static int getIntValue(String name) {
        // CAPTURE_FPS_119_88 and CAPTURE_FPS_120 both return 120 here.
        return DICTIONARY.containsKey(name) ? requireNonNull(DICTIONARY.get(name)).mIntValue : INVALID_INT_VALUE;
    }

    /**
     * Returns whether the given type is drop frame or not.
     *
     * @param name of the fps to check
     * @return {@code true} if the given fps is drop frame, otherwise {@code false}
     */
    public static boolean isDropFrame(String name) {
        // An unknown or null name gives false.
        return DICTIONARY.containsKey(name) && requireNonNull(DICTIONARY.get(name)).mIsDropFrame;
    }

    /**
     * Returns the floating point value of the given type.
     *
     * @param name of the fps to check
     * @return fps floating point value for the given name, {@link #INVALID_INT_VALUE} if the name is not found
     */
    public static float getFpsValue(String name) {
        // For an unknown name, getIntValue gives -1 and isDropFrame gives false, so -1.0f is
        // returned.
        int iValue = getIntValue(name);
        if (isDropFrame(name)) {
            // Example: 30 * 1000 / 1001 is about 29.97, 24 gives about 23.976, and 120 about
            // 119.88.
            return  (iValue * 1000f) / 1001f;
        } else {
            return iValue;
        }
    }
}
