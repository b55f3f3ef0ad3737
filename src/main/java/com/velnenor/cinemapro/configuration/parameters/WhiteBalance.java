package com.velnenor.cinemapro.configuration.parameters;

import android.content.Context;
import android.util.Range;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * White balance options. The string value of the setting is the serialized
 * {@link WbExtensionData}, which keeps the AB/GM shift, custom ratio, custom GM and temperature of
 * each white balance value.
 */
public enum WhiteBalance implements UserSettingStringValue {
    INCANDESCENT("incandescent"),
    FLUORESCENT("fluorescent"),
    DAYLIGHT("daylight"),
    CLOUDY_DAYLIGHT("cloudy-daylight"),
    SHADE("shade"),
    AUTO("auto"),
    CUSTOM("custom"),
    CUSTOM2("custom2"),
    CUSTOM3("custom3"),
    TEMPERATURE1("temperature1"),
    TEMPERATURE2("temperature2"),
    TEMPERATURE3("temperature3");

    public static final String TAG = "WhiteBalance";

    /** AB and GM shift of a white balance value that has none stored: no shift. */
    public static final float[] INITIAL_AB_GM_VALUE = {0.0f, 0.0f};

    /** Custom white balance ratio (R, G, B gains in thousandths) before a custom measurement. */
    public static final int[] INITIAL_WB_RATIO = {1000, 1000, 1000};

    /**
     * Custom white balance ratio before a custom measurement, on a camera that sets white balance
     * by temperature.
     */
    public static final int[] INITIAL_TEMPERATURE_WB_RATIO = {1000, 1000, 1000};

    /** Slider steps per unit of AB or GM shift when the camera takes float shifts. */
    private static final float FLOAT_STEPS_PER_SHIFT = 10.0f;

    private final String mValue;

    WhiteBalance(String value) {
        mValue = value;
    }

    @Override
    public void apply(UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.WHITE_BALANCE;
    }

    @Override
    public int getKeyTextId() {
        return getKey().getTitleTextId();
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    /**
     * @return the white balance handed to the camera parameters, e.g. "cloudy-daylight"
     */
    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String getInitialStringValue() {
        return getDefaultExtensionValue();
    }

    public boolean isWhiteBalanceCustom() {
        return this == CUSTOM || this == CUSTOM2 || this == CUSTOM3;
    }

    public boolean isWhiteBalanceTemperature() {
        return this == TEMPERATURE1 || this == TEMPERATURE2 || this == TEMPERATURE3;
    }

    /**
     * In TEMPERATURE mode, on a camera that sets white balance by temperature, AUTO and the custom
     * and temperature entries are offered. Otherwise AUTO and the preset entries that the camera
     * lists are offered. Before capabilities are prepared only AUTO is offered.
     *
     * @param mode the capturing mode
     * @param wbMode the white balance mode
     * @return the options in declaration order
     */
    public static WhiteBalance[] getOptions(CapturingMode mode, WbMode wbMode) {
        List<WhiteBalance> list = new ArrayList<>();
        if (!PlatformCapability.isPrepared()) {
            list.add(AUTO);
            return list.toArray(new WhiteBalance[0]);
        }
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(mode);
        boolean isTemperatureMode = wbMode == WbMode.TEMPERATURE
                && PlatformCapability.isWbTemperatureSupported(cameraId);
        List<String> supported = PlatformCapability.getSupportedWhiteBalance(cameraId);
        for (WhiteBalance wb : values()) {
            if (wb == AUTO) {
                list.add(wb);
            } else if (isTemperatureMode) {
                if (wb.isWhiteBalanceCustom() || wb.isWhiteBalanceTemperature()) {
                    list.add(wb);
                }
            } else if (!wb.isWhiteBalanceCustom() && !wb.isWhiteBalanceTemperature()
                    && supported.contains(wb.getValue())) {
                list.add(wb);
            }
        }
        return list.toArray(new WhiteBalance[0]);
    }

    /**
     * @param mode the capturing mode
     * @param wbMode the white balance mode
     * @return AUTO, which every mode offers
     */
    public static WhiteBalance getDefaultValue(CapturingMode mode, WbMode wbMode) {
        return AUTO;
    }

    /**
     * @return the serialized extension data with nothing stored yet
     */
    public static String getDefaultExtensionValue() {
        return new WbExtensionData(new HashMap<String, int[]>(), new HashMap<String, String>(),
                new HashMap<String, Float>(), new HashMap<String, Float>()).serialize();
    }

    /**
     * @param abGmValues AB and GM as written by {@link WbExtensionData#setAbGmValue}, e.g.
     *                   "[1.5, -2.0]", or null
     * @return the AB shift, or the initial one for null
     */
    public static float convertAbGmValuesToAbValue(String abGmValues) {
        return parseAbGmValues(abGmValues)[0];
    }

    /**
     * @param abGmValues AB and GM as written by {@link WbExtensionData#setAbGmValue}, or null
     * @return the GM shift, or the initial one for null
     */
    public static float convertAbGmValuesToGmValue(String abGmValues) {
        return parseAbGmValues(abGmValues)[1];
    }

    /**
     * Converts a slider progress to an AB shift. Float shifts move by a tenth
     * per progress step, integer shifts by 1.
     */
    public static float convertProgressToAb(int progress, boolean isFloatSupported) {
        return progressToShift(progress, isFloatSupported);
    }

    /**
     * Converts a slider progress to a GM shift, like {@link #convertProgressToAb}.
     */
    public static float convertProgressToGm(int progress, boolean isFloatSupported) {
        return progressToShift(progress, isFloatSupported);
    }

    /**
     * Converts an AB shift to a slider progress, the inverse of {@link #convertProgressToAb}.
     */
    public static int convertAbToProgress(float ab, boolean isFloatSupported) {
        return shiftToProgress(ab, isFloatSupported);
    }

    /**
     * Converts a GM shift to a slider progress, the inverse of {@link #convertProgressToGm}.
     */
    public static int convertGmToProgress(float gm, boolean isFloatSupported) {
        return shiftToProgress(gm, isFloatSupported);
    }

    /**
     * Clamps a custom GM to the GM slider, which spans half the GM range of the camera.
     *
     * @param cameraId the camera
     * @param gm the GM measured by the custom white balance
     * @return the GM within the slider
     */
    public static float constrainCustomGmFloatValue(CameraInfo.CameraId cameraId, float gm) {
        float lower;
        float upper;
        if (PlatformCapability.isAwbAbGmCompensationFloatSupported(cameraId)) {
            Range<Float> range = PlatformCapability.getAwbColorCompensationGmFloat(cameraId);
            lower = range.getLower() / 2;
            upper = range.getUpper() / 2;
        } else {
            int[] range = PlatformCapability.getSupportedGmRange(cameraId);
            lower = range[0];
            upper = range[1];
        }
        return Math.max(lower, Math.min(upper, gm));
    }

    /**
     * Formats a temperature, within the temperature range of the camera, with a kelvin string
     * that takes the kelvins as a float, as TemperatureSettingDialog formats its options.
     *
     * @param context the context
     * @param cameraId the camera
     * @param temperature the temperature in kelvins
     * @param resId the string with one argument for the kelvins
     * @return the text
     */
    public static String getTemperatureDisplayText(Context context,
            CameraInfo.CameraId cameraId, float temperature, int resId) {
        return context.getString(resId, (float) constrainTemperature(cameraId, temperature));
    }

    /**
     * Formats a temperature for accessibility with a string that takes the whole number of
     * kelvins.
     */
    public static String getTemperatureContentDescriptionText(Context context,
            CameraInfo.CameraId cameraId, float temperature, int resId) {
        return context.getString(resId, constrainTemperature(cameraId, temperature));
    }

    private static int constrainTemperature(CameraInfo.CameraId cameraId, float temperature) {
        if (PlatformCapability.isWbTemperatureSupported(cameraId)) {
            Range<Float> range = PlatformCapability.getSupportedWbTemperatureRange(cameraId);
            temperature = Math.max(range.getLower(), Math.min(range.getUpper(), temperature));
        }
        return Math.round(temperature);
    }

    private static float[] parseAbGmValues(String abGmValues) {
        float[] values = INITIAL_AB_GM_VALUE.clone();
        if (abGmValues == null) {
            return values;
        }
        String[] parts = abGmValues.replace("[", "").replace("]", "").split(",");
        for (int i = 0; i < values.length && i < parts.length; i++) {
            try {
                values[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                // Keeps the initial shift for a part that is not a number.
            }
        }
        return values;
    }

    private static float progressToShift(int progress, boolean isFloatSupported) {
        return isFloatSupported ? progress / FLOAT_STEPS_PER_SHIFT : progress;
    }

    private static int shiftToProgress(float shift, boolean isFloatSupported) {
        return isFloatSupported ? Math.round(shift * FLOAT_STEPS_PER_SHIFT) : Math.round(shift);
    }
}
