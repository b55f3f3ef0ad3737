package com.sonyericsson.album.idd;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * IDD utility methods for Album.
 */
public class IddUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    public static final boolean IDD_DUMP_ENABLE = false;

    /**
     * Return 'null' if that integer value is not positive.
     */
    public static Integer formatIntegerData(int integer) {
        // Zero and negatives give null. For example, 5 gives 5 and 0 gives null.
        Integer data = null;
        if (integer > 0) {
            data = Integer.valueOf(integer);
        }
        return data;
    }

    /**
     * Return 'null' if that string is empty.
     */
    public static String formatStringData(String str) {
        // Null and "" give null. Any other string, including whitespace only, is returned as is.
        String data = null;
        if (!TextUtils.isEmpty(str)) {
            data = str;
        }
        return data;
    }

    /**
     * Translate a timestamp to date/time format
     *
     * @param timestamp Unix time in milliseconds
     */
    public static String formatTimeData(long timestamp) {
        // A new formatter on each call means no SimpleDateFormat state is shared between threads.
        // The default locale and time zone apply.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timestamp);
        return sdf.format(calendar.getTime());
    }

    /**
     * Rounds the reciprocal: 0.004 gives "1/250" and 0.3 gives "1/3". A value of 0 gives "1/"
     * followed by Integer.MAX_VALUE.
     */
    public static String formatRationalAsFraction(float value) {
        return "1/" + Math.round(1f / value);
    }

}
