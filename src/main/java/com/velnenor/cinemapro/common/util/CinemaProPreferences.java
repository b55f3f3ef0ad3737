/*
 * Keeps the last project name, the last storage type and the privacy-policy flag in one private
 * SharedPreferences file, fetched by name on every call. The setters write through apply(), so the
 * change is visible to later reads at once while the disk write happens in the background.
 */
package com.velnenor.cinemapro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Objects;

public class CinemaProPreferences {

    private static final String CINEMAPRO_PREFERENCES_NAME = "cinema_pro_preferences";
    private static final String LAST_PROJECT_NAME = "last_project_name";
    private static final String LAST_STORAGE_TYPE = "last_storage_type";
    private static final String KEY_ACCEPT_CTA_PRIVACY_POLICY = "accept_cta_privacy_policy";


    /** Sets last project name */
    public static void setLastProjectName(Context context, String name) {
        getCinemaProPreferences(context).edit()
            .putString(LAST_PROJECT_NAME, name).apply();
    }

    /** Gets last project name */
    public static String getLastProjectName(Context context) {
        return getCinemaProPreferences(context)
            .getString(LAST_PROJECT_NAME, null);
    }

    /** Sets last storage type */
    public static void setLastStorageType(Context context, StorageType type) {
        // Stores the enum constant name; a null type throws when name() is called.
        getCinemaProPreferences(context).edit()
            .putString(LAST_STORAGE_TYPE, type.name()).apply();
    }

    /** Gets last storage type */
    public static StorageType getLastStorageType(Context context) {
        // A missing key falls back to INTERNAL's name, and any stored string other than it maps to
        // EXTERNAL_CARD; for example, "EXTERNAL_CARD" returns EXTERNAL_CARD and an absent value
        // returns INTERNAL.
        return Objects.equals(getCinemaProPreferences(context)
            .getString(LAST_STORAGE_TYPE, StorageType.INTERNAL.name()),
                StorageType.INTERNAL.name())
                ? StorageType.INTERNAL : StorageType.EXTERNAL_CARD;
    }

    private static SharedPreferences getCinemaProPreferences(Context context) {
        return context.getSharedPreferences(
            CINEMAPRO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Get privacy policy's value */
    public static boolean getPrivacyPolicyValue(Context context) {
        // Defaults to true when the key has never been written.
        return getCinemaProPreferences(context)
            .getBoolean(KEY_ACCEPT_CTA_PRIVACY_POLICY, true);
    }
}
