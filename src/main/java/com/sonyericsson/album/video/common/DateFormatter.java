package com.sonyericsson.album.video.common;

import android.content.Context;

import java.util.Date;

/**
 * Formats the dates the player shows.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * @return the date and the time of day in the user's formats, as the capture date of a clip.
     */
    public static String formatDateAndTime(Context context, Date date) {
        return new com.sonyericsson.album.common.util.DateFormatter(context)
                .formatDateAndTime(date);
    }
}
