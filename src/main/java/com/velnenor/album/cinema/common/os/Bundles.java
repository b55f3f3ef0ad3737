/*
 * Null-tolerant readers for a Bundle: each getter returns a fallback when the bundle itself is
 * null, and the object-valued getters also fall back when the key holds no value. The no-default
 * overloads fill in false, 0, null, an empty array or an empty list, so most callers can read
 * extras without null checks.
 */
package com.velnenor.album.cinema.common.os;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.Serializable;
import java.util.ArrayList;

public class Bundles {
    // boolean
    public static boolean getBoolean(@Nullable Bundle bundle, @NonNull String key) {
        // Defaults to false, so a missing key or an absent bundle reads the same as a stored
        // false.
        return getBoolean(bundle, key, false);
    }

    public static boolean getBoolean(@Nullable Bundle bundle, @NonNull String key,
            @SuppressWarnings("SameParameterValue") boolean defaultValue) {
        return bundle != null ? bundle.getBoolean(key, defaultValue) : defaultValue;
    }

    // int
    public static int getInt(@Nullable Bundle bundle, @NonNull String key) {
        // Defaults to 0; callers that must tell a stored 0 from a missing key need the
        // three-argument form.
        return getInt(bundle, key, 0);
    }

    public static int getInt(@Nullable Bundle bundle, @NonNull String key,
            @SuppressWarnings("SameParameterValue") int defaultValue) {
        return bundle != null ? bundle.getInt(key, defaultValue) : defaultValue;
    }

    // String
    public static String getString(@Nullable Bundle bundle, @NonNull String key) {
        // Unlike the other no-default readers, this one can still return null.
        return getString(bundle, key, null);
    }

    public static String getString(@Nullable Bundle bundle, @NonNull String key,
            @SuppressWarnings("SameParameterValue") String defaultValue) {
        return bundle != null ? bundle.getString(key, defaultValue) : defaultValue;
    }

    // IntArray
    @NonNull
    public static int[] getIntArray(@Nullable Bundle bundle, @NonNull String key) {
        // A fresh zero-length array stands in for a missing value, which keeps the @NonNull
        // promise.
        return getIntArray(bundle, key, new int[0]);
    }

    public static int[] getIntArray(@Nullable Bundle bundle, @NonNull String key,
            @SuppressWarnings("SameParameterValue") int[] defaultValue) {
        // The lookup runs twice, once for the null test and once for the result; a key mapped to
        // null yields defaultValue, which may itself be null here.
        return bundle != null && bundle.getIntArray(key) != null
                ? bundle.getIntArray(key)
                : defaultValue;
    }

    // StringArrayList
    @NonNull
    public static ArrayList<String> getStringArrayList(@Nullable Bundle bundle,
                                                       @NonNull String key) {
        // When the list is absent, a new empty list is built on every call and is not put into the
        // bundle, so adding to it leaves the bundle unchanged.
        return bundle != null && bundle.getStringArrayList(key) != null
                ? bundle.getStringArrayList(key)
                : new ArrayList<>();
    }

    // Parcelable
    public static <T extends Parcelable> T getParcelable(Bundle bundle,
                                                         String key, T defaultValue) {
        return bundle != null && bundle.getParcelable(key) != null
                ? bundle.getParcelable(key)
                : defaultValue;
    }

    /**
     * The Class-typed Bundle lookup exists only from API level 33, hence the annotation; older
     * devices must use the untyped overload above.
     */
    @RequiresApi(33)
    public static <T extends Parcelable> T getParcelable(Bundle bundle,
            String key, Class<T> clazz, T defaultValue) {
        return bundle != null && bundle.getParcelable(key, clazz) != null
                ? bundle.getParcelable(key, clazz)
                : defaultValue;
    }

    @NonNull
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(@Nullable Bundle bundle,
                                                                   @NonNull String key) {
        return bundle != null && bundle.getParcelableArrayList(key) != null
                ? bundle.getParcelableArrayList(key)
                : new ArrayList<>();
    }

    /**
     * Takes clazz before key, the opposite order to the typed getParcelable and getSerializable.
     */
    @NonNull
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(@Nullable Bundle bundle,
                                                                   @NonNull Class<T> clazz,
                                                                   @NonNull String key) {
        return bundle != null && bundle.getParcelableArrayList(key, clazz) != null
                ? bundle.getParcelableArrayList(key, clazz)
                : new ArrayList<>();
    }


    // Serializable
    public static Serializable getSerializable(Bundle bundle, String key, Serializable defaultValue) {
        // Returns a plain Serializable, leaving any cast to the caller.
        return bundle != null && bundle.getSerializable(key) != null
                ? bundle.getSerializable(key)
                : defaultValue;
    }

    @RequiresApi(33)
    public static <T extends Serializable> T getSerializable(Bundle bundle,
            String key, Class<T> clazz, T defaultValue) {
        return bundle != null && bundle.getSerializable(key, clazz) != null
                ? bundle.getSerializable(key, clazz)
                : defaultValue;
    }
}
