/*
 * Converts capability values to and from single preference strings. Lists become comma-separated
 * entries, and an entry holding several numbers joins them with slashes. Each from method builds
 * its entries and hands them to join. The get methods split the string with getStringList or
 * String.split, then parse each part with Float, Integer or the configuration classes' parse
 * methods. The class holds no state, so its methods may be called in any order.
 */
package com.velnenor.cinemapro.util.capability;

import android.graphics.Rect;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns capability values into the strings that the capability files keep, and back. Lists are
 * entries separated by {@link #DELIMITER_COMMA}; an entry of several numbers has them separated
 * by {@link #DELIMITER_SLASH}. Each get method reads exactly what its from method writes.
 */
public class SharedPrefsTranslator {

    /**
     * Used both as the separator written by join and as the regex given to split; a comma has no
     * special meaning in a regex, so it matches itself.
     */
    private static final String DELIMITER_COMMA = ",";
    private static final String DELIMITER_SLASH = "/";

    /**
     * Everything is static, and the private constructor keeps the class from being instantiated.
     */
    private SharedPrefsTranslator() {
    }

    public static String fromStringList(List<String> list) {
        return join(list);
    }

    public static List<String> getStringList(String value) {
        List<String> list = new ArrayList<>();
        // Empty entries are dropped, so "" and ",," give an empty list and "a,,b" gives [a, b].
        // split already drops trailing empty entries but keeps leading ones, which the isEmpty
        // check then removes.
        for (String str : value.split(DELIMITER_COMMA)) {
            if (!str.isEmpty()) {
                list.add(str);
            }
        }
        return list;
    }

    public static String fromFloatList(List<Float> list) {
        return join(list);
    }

    public static List<Float> getFloatList(String value) {
        List<Float> list = new ArrayList<>();
        for (String str : getStringList(value)) {
            // A non-number entry throws NumberFormatException; "2500.0,9000.0" gives [2500.0,
            // 9000.0].
            list.add(Float.parseFloat(str));
        }
        return list;
    }

    /**
     * For example, [[15, 30], [30, 30]] gives "15/30,30/30".
     */
    public static String fromIntArrayList(List<int[]> list) {
        List<String> entries = new ArrayList<>();
        for (int[] array : list) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append(DELIMITER_SLASH);
                }
                sb.append(array[i]);
            }
            entries.add(sb.toString());
        }
        return join(entries);
    }

    public static List<int[]> getIntArrayList(String value) {
        List<int[]> list = new ArrayList<>();
        for (String entry : getStringList(value)) {
            // An entry may hold any count of numbers, so "15/30" gives a two-element array. A
            // non-number part throws NumberFormatException.
            String[] components = entry.split(DELIMITER_SLASH);
            int[] array = new int[components.length];
            for (int i = 0; i < components.length; i++) {
                array[i] = Integer.parseInt(components[i]);
            }
            list.add(array);
        }
        return list;
    }

    /**
     * For example, Rect(0, 0, 4000, 3000) gives "0/0/4000/3000".
     */
    public static String fromRect(Rect rect) {
        return rect.left + DELIMITER_SLASH + rect.top + DELIMITER_SLASH + rect.right
                + DELIMITER_SLASH + rect.bottom;
    }

    /**
     * @return the rect, or an empty rect for a string that is not four numbers
     */
    public static Rect getRect(String value) {
        String[] components = value.split(DELIMITER_SLASH);
        // Checking the count before parsing keeps a three-part string such as "1/2/3" from
        // indexing past the array. A four-part string with a non-number part still throws
        // NumberFormatException.
        if (components.length != 4) {
            return new Rect();
        }
        return new Rect(Integer.parseInt(components[0]), Integer.parseInt(components[1]),
                Integer.parseInt(components[2]), Integer.parseInt(components[3]));
    }

    public static String fromRectList(List<Rect> list) {
        List<String> entries = new ArrayList<>();
        for (Rect rect : list) {
            entries.add(fromRect(rect));
        }
        return join(entries);
    }

    public static List<Rect> getRectList(String value) {
        List<Rect> list = new ArrayList<>();
        for (String entry : getStringList(value)) {
            // A malformed entry becomes an empty Rect in its place rather than being skipped, so
            // the list keeps one Rect per stored entry.
            list.add(getRect(entry));
        }
        return list;
    }

    /**
     * For example, [2500.0, 9000.0] gives "2500.0/9000.0".
     */
    public static String fromFloatRange(Range<Float> range) {
        return range.getLower() + DELIMITER_SLASH + range.getUpper();
    }

    public static Range<Float> getFloatRange(String value) {
        // Needs at least two parts, and any parts after the second are ignored. Range throws
        // IllegalArgumentException when the lower value is above the upper one.
        String[] components = value.split(DELIMITER_SLASH);
        return new Range<>(Float.parseFloat(components[0]), Float.parseFloat(components[1]));
    }

    public static String fromIntegerRange(Range<Integer> range) {
        return range.getLower() + DELIMITER_SLASH + range.getUpper();
    }

    public static Range<Integer> getIntegerRange(String value) {
        // Same layout for integers; for example, "15/30" gives the range [15, 30].
        String[] components = value.split(DELIMITER_SLASH);
        return new Range<>(Integer.parseInt(components[0]), Integer.parseInt(components[1]));
    }

    /**
     * Entries are width/height/fpsMin/fpsMax, as {@link HighSpeedVideoConfiguration#parse} reads
     * them.
     */
    public static String fromHighSpeedVideoConfigurationList(
            List<HighSpeedVideoConfiguration> list) {
        List<String> entries = new ArrayList<>();
        for (HighSpeedVideoConfiguration c : list) {
            entries.add(c.width + DELIMITER_SLASH + c.height + DELIMITER_SLASH + c.fpsMin
                    + DELIMITER_SLASH + c.fpsMax);
        }
        return join(entries);
    }

    public static List<HighSpeedVideoConfiguration> getHighSpeedVideoConfigurationList(
            String value) {
        // Splitting and parsing the entries is left to HighSpeedVideoConfiguration.parse, which
        // gets the comma as its delimiter.
        return HighSpeedVideoConfiguration.parse(value, DELIMITER_COMMA);
    }

    /**
     * Entries are width/height/minDuration, as {@link MinimumDurationConfiguration#parse} reads
     * them.
     */
    public static String fromMinimumDurationConfigurationList(
            List<MinimumDurationConfiguration> list) {
        List<String> entries = new ArrayList<>();
        for (MinimumDurationConfiguration c : list) {
            entries.add(c.width + DELIMITER_SLASH + c.height + DELIMITER_SLASH + c.minDuration);
        }
        return join(entries);
    }

    public static List<MinimumDurationConfiguration> getMinimumDurationConfigurationList(
            String value) {
        return MinimumDurationConfiguration.parse(value, DELIMITER_COMMA);
    }

    public static String fromVideoConfigurationList(List<VideoConfiguration> list) {
        List<String> entries = new ArrayList<>();
        for (VideoConfiguration c : list) {
            // flatten writes width/height/maxFps, so two entries join to, e.g.,
            // "3840/2160/30,1920/1080/60".
            entries.add(c.flatten());
        }
        return join(entries);
    }

    public static List<VideoConfiguration> getVideoConfigurationList(String value) {
        // An empty string gives an empty list, because its single empty entry has fewer than three
        // parts.
        return VideoConfiguration.parse(value, DELIMITER_COMMA);
    }

    public static String fromVideoConfigurationMapList(List<VideoConfigurationMap> list) {
        List<String> entries = new ArrayList<>();
        for (VideoConfigurationMap c : list) {
            entries.add(c.flatten());
        }
        return join(entries);
    }

    public static List<VideoConfigurationMap> getVideoConfigurationMapList(String value) {
        // Entries need two parts; for example, "3840/2160,1920/1080" gives two maps.
        return VideoConfigurationMap.parse(value, DELIMITER_COMMA);
    }

    private static String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        // A comma goes before each element except the first, so an empty list gives "" and [a, b]
        // gives "a,b". Each element is appended through its string form.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(DELIMITER_COMMA);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
