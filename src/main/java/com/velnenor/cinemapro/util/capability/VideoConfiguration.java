package com.velnenor.cinemapro.util.capability;

import java.util.ArrayList;
import java.util.List;

/**
 * A video size and the highest frame rate at which a video stabilization type works at that size.
 */
public class VideoConfiguration {

    public static final String TAG = "VideoConfiguration";
    private static final String DELIMITER_SLASH = "/";

    public final int width;
    public final int height;
    public final int maxFps;

    public VideoConfiguration(int width, int height, int maxFps) {
        this.width = width;
        this.height = height;
        this.maxFps = maxFps;
    }

    /**
     * Entries are width/height/maxFps, separated by delimiter, which split treats as a regex. For
     * example, "3840/2160/30" gives (3840,2160,30). Entries with fewer parts are skipped. Null
     * input gives null.
     */
    public static List<VideoConfiguration> parse(String configurations, String delimiter) {
        if (configurations == null || delimiter == null) {
            return null;
        }

        List<VideoConfiguration> configurationList = new ArrayList<>();
        for (String str : configurations.split(delimiter)) {
            String[] components = str.split(DELIMITER_SLASH, 3);
            if (components.length == 3) {
                configurationList.add(new VideoConfiguration(Integer.parseInt(components[0]),
                        Integer.parseInt(components[1]), Integer.parseInt(components[2])));
            }
        }
        return configurationList;
    }

    /**
     * @return the entry as parse reads it, e.g. "3840/2160/30"
     */
    String flatten() {
        return width + DELIMITER_SLASH + height + DELIMITER_SLASH + maxFps;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s,%s)", width, height, maxFps);
    }
}
