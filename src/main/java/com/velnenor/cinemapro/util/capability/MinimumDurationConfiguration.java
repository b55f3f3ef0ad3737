/*
 * Describes one output size with a minimum duration held as a long, and parses a delimited string
 * of such entries. Each entry is width, height and duration separated by slashes; for example
 * "640/480/33333" gives width 640, height 480 and minDuration 33333.
 */
package com.velnenor.cinemapro.util.capability;

import java.util.ArrayList;
import java.util.List;

public class MinimumDurationConfiguration {

    public static final String TAG = "MinimumDurationConfiguration";

    private static final String DELIMITER_SLASH = "/";

    public final int width;
    public final int height;
    public final long minDuration;

    public MinimumDurationConfiguration(int width, int height, long minDuration) {
        this.width = width;
        this.height = height;
        this.minDuration = minDuration;
    }

    public static List<MinimumDurationConfiguration> parse(String configurations, String delimiter)
    {
        // A null string or delimiter gives null, not an empty list.
        if (configurations == null || delimiter == null) {
            return null;
        }

        List<MinimumDurationConfiguration> configurationList = new ArrayList<>();
        String[] pairs = configurations.split(delimiter);
        for (String str : pairs) {
            String[] components = str.split(DELIMITER_SLASH, 3);
            // Entries with fewer than three parts are skipped. The duration is parsed as a long,
            // so values above the int range are kept.
            if (components.length == 3) {
                int x = Integer.parseInt(components[0]);
                int y = Integer.parseInt(components[1]);
                long z = Long.parseLong(components[2]);
                configurationList.add(new MinimumDurationConfiguration(x, y, z));
            }
        }
        return configurationList;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s,%s)", width, height, minDuration);
    }

}
