package com.velnenor.cinemapro.configuration.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Old White Balance extension data.
 */
public class OldWbExtensionData extends ExtensionData {

    /**
     * Parcels are rebuilt through the private constructor, which reads the fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<OldWbExtensionData> CREATOR =
            new Parcelable.Creator<OldWbExtensionData>() {
                @Override
                public OldWbExtensionData createFromParcel(Parcel in) {
                    return new OldWbExtensionData(in);
                }

                @Override
                public OldWbExtensionData[] newArray(int size) {
                    return new OldWbExtensionData[size];
                }
            };

    /**
     * The serialized names are the JSON keys. Renaming the Java fields keeps stored data readable,
     * but changing these names does not.
     */
    @Expose
    @SerializedName("CustomRatio")
    private int[] mCustomRatio;

    @Expose
    @SerializedName("AbGmValue")
    private HashMap<String, String> mAbGmValue;

    /**
     * Creates the data with the given values.
     *
     * @param customRatio custom ratio
     * @param abGmValue AB GM
     */
    /* package */ OldWbExtensionData(
            int[] customRatio, HashMap<String, String> abGmValue) {
        // Stores the given array and map as they are. The getters return these same objects, so
        // changes made by a caller show up here.
        mCustomRatio = customRatio;
        mAbGmValue = abGmValue;
    }

    /**
     * Constructor gets data from Parcel.
     */
    private OldWbExtensionData(Parcel in) {
        mCustomRatio = in.createIntArray();
        mAbGmValue = in.readHashMap(HashMap.class.getClassLoader(), String.class, String.class);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor: int array first, then map.
        out.writeIntArray(mCustomRatio);
        out.writeMap(mAbGmValue);
    }

    /**
     * Gets custom ratio of R, Gr, Gb and B.
     *
     * @return R, Gr, Gb and B
     */
    public int[] getCustomRatio() {
        return mCustomRatio;
    }

    /**
     * Gets AB GM value.
     *
     * @return AB and GM
     */
    public HashMap<String, String> getAbGmValue() {
        return mAbGmValue;
    }
}
