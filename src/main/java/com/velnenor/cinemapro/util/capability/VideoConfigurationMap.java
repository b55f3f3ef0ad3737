package com.velnenor.cinemapro.util.capability;

import java.util.ArrayList;
import java.util.List;

/**
 * A size the camera can record video at, from the camera's stream configuration map.
 */
public class VideoConfigurationMap {

    public static final String TAG = "VideoConfigurationMap";
    private static final String DELIMITER_SLASH = "/";

    public final int width;
    public final int height;

    public VideoConfigurationMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Entries are width/height, separated by delimiter, which split treats as a regex. For
     * example, "3840/2160" gives (3840,2160). Entries with fewer parts are skipped. Null input
     * gives null.
     */
    public static List<VideoConfigurationMap> parse(String configurations, String delimiter) {
        if (configurations == null || delimiter == null) {
            return null;
        }

        List<VideoConfigurationMap> configurationList = new ArrayList<>();
        for (String str : configurations.split(delimiter)) {
            String[] components = str.split(DELIMITER_SLASH, 2);
            if (components.length == 2) {
                configurationList.add(new VideoConfigurationMap(Integer.parseInt(components[0]),
                        Integer.parseInt(components[1])));
            }
        }
        return configurationList;
    }

    /**
     * @return the entry as parse reads it, e.g. "3840/2160"
     */
    String flatten() {
        return width + DELIMITER_SLASH + height;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s)", width, height);
    }
}
