package com.velnenor.cinemapro.parameter;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValueHolder;

import java.util.Map;

/**
 * Helpers that work on {@link UserSettingValueHolder}s of any setting type.
 */
public class ParameterUtil {

    private ParameterUtil() {
    }

    /**
     * Copies the value of every holder in from into the holder of the same key in to, with its
     * extra int, float and string value. Keys that to does not hold are skipped, and so are values
     * that the options of the holder in to do not offer (the capturing mode and iris of a copy for
     * another capturing mode keep the ones of that mode).
     *
     * @param from the holders to copy from
     * @param to the holders to copy into
     */
    public static void copy(Map<UserSettingKey, UserSettingValueHolder<?>> from,
            Map<UserSettingKey, UserSettingValueHolder<?>> to) {
        for (Map.Entry<UserSettingKey, UserSettingValueHolder<?>> entry : from.entrySet()) {
            UserSettingValueHolder<?> target = to.get(entry.getKey());
            UserSettingValue[] options = target == null ? null : target.getOptions();
            if (target != null && (options == null || options.length == 0
                    || contains(options, entry.getValue().get()))) {
                copyValue(entry.getValue(), target);
            }
        }
    }

    /**
     * Replaces the current value when the options do not contain it: by the default value if the
     * options contain that, otherwise by the first option. Without options nothing changes.
     *
     * @param holder the holder to adjust
     */
    public static <T extends UserSettingValue> void adjustToSupportedValue(
            UserSettingValueHolder<T> holder) {
        T[] options = holder.getOptions();
        if (options == null || options.length == 0 || contains(options, holder.get())) {
            return;
        }
        if (contains(options, holder.getDefaultValue())) {
            holder.setDefaultValue();
        } else {
            holder.set(options[0]);
        }
    }

    /**
     * Replaces the default value by the first option when the options do not contain it. Without
     * options nothing changes.
     *
     * @param holder the holder to update
     */
    public static <T extends UserSettingValue> void updateDefaultValue(
            UserSettingValueHolder<T> holder) {
        T[] options = holder.getOptions();
        if (options == null || options.length == 0
                || contains(options, holder.getDefaultValue())) {
            return;
        }
        holder.updateDefaultValue(options[0]);
    }

    /**
     * Sets the value as the current value of the holder.
     *
     * @param holder the holder
     * @param value the value to set
     * @param <T> the setting value type
     */
    public static <T extends UserSettingValue> void applyCurrentValue(
            UserSettingValueHolder<T> holder, T value) {
        holder.set(value);
    }

    @SuppressWarnings("unchecked")
    private static <T extends UserSettingValue> void copyValue(UserSettingValueHolder<T> from,
            UserSettingValueHolder<?> to) {
        UserSettingValueHolder<T> target = (UserSettingValueHolder<T>) to;
        target.set(from.get());
        target.setInt(from.getInt());
        target.setFloat(from.getFloat());
        target.setString(from.getString());
    }

    private static boolean contains(UserSettingValue[] options, UserSettingValue value) {
        for (UserSettingValue option : options) {
            if (option == value) {
                return true;
            }
        }
        return false;
    }
}
