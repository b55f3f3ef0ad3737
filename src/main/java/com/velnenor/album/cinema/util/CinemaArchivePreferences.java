/*
 * Reads and writes two app settings in one private preferences file: whether to suggest a shortcut
 * and which component last received a send action. Each setter uses apply, so the write finishes
 * in the background while later reads already see the new value.
 */
package com.velnenor.album.cinema.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class CinemaArchivePreferences {

    private static final String PREFERENCES_NAME = "com.velnenor.album.cinema_preferences";
    private static final String SHOULD_SUGGEST_SHORTCUT = "should_suggest_shortcut";
    private static final String SET_LATEST_SEND_ACTION_DESTINATION = "latest_send_action_destination";

    public static void setShouldSuggestShortcut(Context context, boolean shouldSuggest) {
        getPreferences(context).edit()
                .putBoolean(SHOULD_SUGGEST_SHORTCUT, shouldSuggest)
                .apply();
    }

    public static boolean getShouldSuggestShortcut(Context context) {
        // Defaults to true, so the suggestion is on until it is turned off.
        return getPreferences(context).getBoolean(SHOULD_SUGGEST_SHORTCUT, true);
    }

    public static void setLatestSendActionDestination(Context context, @Nullable ComponentName componentName) {
        getPreferences(context).edit()
                .putString(SET_LATEST_SEND_ACTION_DESTINATION, componentName != null ? componentName.flattenToString() : null)
                .apply();
    }

    public static @Nullable ComponentName getLatestSendActionDestination(Context context) {
        String result = getPreferences(context).getString(SET_LATEST_SEND_ACTION_DESTINATION, null);
        // A missing or empty value gives null, and otherwise the string is parsed back into a
        // ComponentName.
        return !TextUtils.isEmpty(result) ? ComponentName.unflattenFromString(result) : null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
