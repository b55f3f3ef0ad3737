package com.velnenor.cinemapro.common.util.idd.value;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Convenient methods for IDD values.
 *
 */
public class IddValues {

    /**
     * Return string value even if the IDD value is null.
     *
     * @param value        value of IDD value
     * @param defaultValue String value when IDD value was null
     * @param <T>          IDD value type
     * @return String of IDD value or default value
     */
    public static <T> String toString(T value, T defaultValue) {
        // defaultValue is dereferenced when value is null, so in that case it must be non-null.
        if (value != null) {
            return value.toString();
        } else {
            return defaultValue.toString();
        }
    }

    /**
     * Return Enum value even if Enum string parameter is null or not existed in IDD definition.
     *
     * @param <E>   Enum type
     * @param clazz Enum Class
     * @param name  Enum string value.
     * @return {@code name} as Enum. The value may be {@code null}
     */
    public static <E extends Enum<E>> E valueOf(Class<E> clazz, String name) {
        // Matching is by exact, case-sensitive constant name. A null or unknown name gives null.
        return valueOf(clazz, name, null);
    }

    /**
     * Return Enum value even if Enum string parameter is null or not existed in IDD definition.
     *
     * @param value        Enum string value
     * @param defaultValue Enum default value
     * @param <E>          Enum Type
     * @return {@code value} as Enum. The value may be {@code defaultValue}
     */
    public static <E extends Enum<E>> E valueOf(String value, E defaultValue) {
        // defaultValue must not be null, because its declaring class decides which enum is
        // searched.
        Class<E> clazz = defaultValue.getDeclaringClass();
        return valueOf(clazz, value, defaultValue);
    }

    /**
     * Return Enum value even if Enum string parameter is null or not existed in IDD definition.
     *
     * @param <E>          Enum type
     * @param clazz        Enum Class
     * @param name         Enum string value
     * @param defaultValue Enum default value
     * @return {@code name} as Enum. The value may be {@code defaultValue}
     */
    public static <E extends Enum<E>> E valueOf(Class<E> clazz, String name, E defaultValue) {
        // Null and unknown names both end in defaultValue; only the warning text tells them apart.
        // A probe string such as "final_film" counts as unknown here, since only "FINAL_FILM"
        // matches.
        if (name == null) {
            if (CamLog.DEBUG) {
                CamLog.w("IddValues#valueOf: value is null.");
            }
            return defaultValue;
        }
        try {
            return Enum.valueOf(clazz, name);
        } catch (IllegalArgumentException ex) {
            if (CamLog.DEBUG) {
                CamLog.w("IddValues#valueOf: value is illegal.");
            }
            return defaultValue;
        }
    }

}
