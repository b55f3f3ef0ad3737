/*
 * Describes one high-speed video mode as width, height and a minimum and maximum frame rate, and
 * parses a delimited string of such modes. Each entry is four slash-separated integers; for
 * example "1920/1080/120/240" becomes one object that toString prints as "(1920,1080,120,240)".
 */
package com.velnenor.cinemapro.util.capability;

import java.util.ArrayList;
import java.util.List;

public class HighSpeedVideoConfiguration {

    public static final String TAG = "HighSpeedVideoConfigurationMap";
    private static final String DELIMITER_SLASH = "/";

    public final int width;
    public final int height;
    public final int fpsMin;
    public final int fpsMax;

    public HighSpeedVideoConfiguration(int width, int height, int fpsMin, int fpsMax) {
        this.width = width;
        this.height = height;
        this.fpsMin = fpsMin;
        this.fpsMax = fpsMax;
    }

    /**
     * Returns null when either argument is null, and otherwise a list that may be empty; split
     * treats the delimiter as a regular expression.
     */
    public static List<HighSpeedVideoConfiguration> parse(String configurations, String delimiter) {
        if (configurations == null || delimiter == null) {
            return null;
        }

        List<HighSpeedVideoConfiguration> configurationList = new ArrayList<>();
        String[] vectors = configurations.split(delimiter);
        for (String str : vectors) {
            String[] components = str.split(DELIMITER_SLASH, 4);
            // Entries with fewer than four parts are skipped, but a part that is not an integer
            // throws NumberFormatException.
            if (components.length == 4) {
                int x = Integer.parseInt(components[0]);
                int y = Integer.parseInt(components[1]);
                int z = Integer.parseInt(components[2]);
                int w = Integer.parseInt(components[3]);
                configurationList.add(new HighSpeedVideoConfiguration(x, y, z, w));
            }
        }
        return configurationList;
    }

    @Override
    public String toString() {
        return String.format("(%s,%s,%s,%s)", width, height, fpsMin, fpsMax);
    }

}
