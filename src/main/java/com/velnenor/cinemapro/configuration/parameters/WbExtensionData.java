package com.velnenor.cinemapro.configuration.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The class for white balance extension data.
 * WbExtensionData is for extending UserSetting.
 */
public class WbExtensionData extends ExtensionData {

    /**
     * Each map is keyed by a WhiteBalance value string. The serialized names are the keys in the
     * saved Gson form, so changing them stops earlier saved data from mapping onto these fields.
     */
    @Expose
    @SerializedName("CustomRatio")
    private HashMap<String, int[]> mCustomRatio;

    @Expose
    @SerializedName("AbGmValue")
    private HashMap<String, String> mAbGmValue;

    @Expose
    @SerializedName("Temperature")
    private HashMap<String, Float> mTemperature;

    @Expose
    @SerializedName("CustomGm")
    private HashMap<String, Float> mCustomGm;

    WbExtensionData(HashMap<String, int[]> customRatio,
                    HashMap<String, String> abgmValue,
                    HashMap<String, Float> temperature,
                    HashMap<String, Float> customGm) {
        mCustomRatio = customRatio;
        mAbGmValue = abgmValue;
        mTemperature = temperature;
        mCustomGm = customGm;
    }

    /**
     * Creates a new instance of WbExtensionData for an existing old WbExtensionData.
     */
    public WbExtensionData(OldWbExtensionData oldWbExtensionData) {
        // Old data held a single ratio, which is kept under the CUSTOM key. Temperature and gm
        // start empty, so their getters return 5500 and 0.
        mCustomRatio = new HashMap<>();
        mCustomRatio.put(WhiteBalance.CUSTOM.getValue(),
                oldWbExtensionData.getCustomRatio());

        // The map is copied, so later edits here do not change the old object's map.
        mAbGmValue = new HashMap<>(oldWbExtensionData.getAbGmValue());
        mTemperature = new HashMap<>();
        mCustomGm = new HashMap<>();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in the Parcel constructor.
        out.writeMap(mCustomRatio);
        out.writeMap(mAbGmValue);
        out.writeMap(mTemperature);
        out.writeMap(mCustomGm);
    }

    @SuppressWarnings("unchecked")
    private WbExtensionData(Parcel in) {
        // The typed readHashMap checks key and value classes as entries are read.
        ClassLoader mapLoader = HashMap.class.getClassLoader();
        mCustomRatio = in.readHashMap(mapLoader, String.class, int[].class);
        mAbGmValue = in.readHashMap(mapLoader, String.class, String.class);
        mTemperature = in.readHashMap(mapLoader, String.class, Float.class);
        mCustomGm = in.readHashMap(mapLoader, String.class, Float.class);
    }

    /**
     * Gets the ab&gm value with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the ab&gm value will be retrieved
     * @return the ab and gm value
     */
    public float[] getAbGmValue(String value) {

        String abgmStr = mAbGmValue.get(value);

        float[] ab_gm = new float[2];
        ab_gm[0] = WhiteBalance.convertAbGmValuesToAbValue(abgmStr);
        ab_gm[1] = WhiteBalance.convertAbGmValuesToGmValue(abgmStr);

        return ab_gm;
    }

    /**
     * Sets the ab&gm value with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the ab&gm value will be set.
     * @param values the ab&gm value which will be set
     */
    public void setAbGmValue(String value, float[] values) {
        // The values are stored as text, for example {1.5f, -2.0f} becomes "[1.5, -2.0]".
        // getAbGmValue reads this text back through the WhiteBalance converters.
        mAbGmValue.put(value, Arrays.toString(values));
    }

    /**
     * Gets the custom ratio with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the custom ratio will be get
     * @return the custom ratio
     */
    public int[] getCustomRatio(String value) {
        // Defend HashMap.get() for Custom white balance "value" returns null,
        // when saved data may be null;
        // then initialize it and put it into map.
        if (mCustomRatio.get(value) == null) {
            // A missing ratio is filled on first read, so this getter can change the map. Which
            // initial ratio is used depends on whether the default lens's camera supports
            // temperature white balance.
            if (PlatformCapability.isWbTemperatureSupported(
                    CameraInfoUtil.getCameraId(
                            Lens.getDefaultValue().getCapturingMode()))) {
                mCustomRatio.put(value, WhiteBalance.INITIAL_TEMPERATURE_WB_RATIO);
            } else {
                mCustomRatio.put(value, WhiteBalance.INITIAL_WB_RATIO);
            }

        }
        return mCustomRatio.get(value);
    }

    /**
     * Sets the custom ratio with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the custom ratio will be set
     * @param ratio the custom ratio which will be set
     */
    public void setCustomRatio(String value, int[] ratio) {
        mCustomRatio.put(value, ratio);
    }

    /**
     * Gets the temperature with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the temperature will be get
     * @return the temperature retrieved by specified WhiteBalance's value
     */
    public float getTemperature(String value) {
        // The map may be null when loaded data lacks the field, so it is created on first use.
        if (mTemperature == null) {
            mTemperature = new HashMap<>();
        }
        Float temperature = mTemperature.get(value);
        if (temperature != null) {
            return temperature.floatValue();
        } else {
            // 5500 is returned when no temperature is stored for this value.
            return 5500.0F;
        }
    }

    /**
     * Sets the temperature with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the temperature will be set.
     * @param temperature the temperature which will be set
     */
    public void setTemperature(String value, float temperature) {
        if (mTemperature == null) {
            mTemperature = new HashMap<>();
        }
        mTemperature.put(value, temperature);
    }

    /**
     * Gets custom gm with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the custom gm will be get
     * @return the custom gm retrieved by specified WhiteBalance's value
     */
    public float getCustomGm(String value) {
        if (mCustomGm == null) {
            mCustomGm = new HashMap<>();
        }
        Float gm = mCustomGm.get(value);
        if (gm != null) {
            return gm.floatValue();
        }
        // 0 is returned when no gm is stored for this value.
        return 0;
    }

    /**
     * Sets custom gm with WhiteBalance's value.
     *
     * @param value WhiteBalance's value of which the custom gm will be set.
     * @param gm the custom gm which will be set to the specified value
     */
    public void setCustomGm(String value, float gm) {
        if (mCustomGm == null) {
            mCustomGm = new HashMap<>();
        }
        mCustomGm.put(value, gm);
    }

    /**
     * Parcelable requires a public static CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<WbExtensionData> CREATOR
            = new Parcelable.Creator<WbExtensionData>() {
        public WbExtensionData createFromParcel(Parcel in) {
            return new WbExtensionData(in);
        }

        public WbExtensionData[] newArray(int size) {
            return new WbExtensionData[size];
        }
    };
}
