package com.sonyericsson.album.common.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates in the user's date and time format.
 */
public class DateFormatter {

    private final DateFormat mDateFormat;

    private final DateFormat mTimeFormat;

    public DateFormatter(Context context) {
        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * @return the date and the time of day, separated by a space.
     */
    public String formatDateAndTime(Date date) {
        return mDateFormat.format(date) + " " + mTimeFormat.format(date);
    }
}
