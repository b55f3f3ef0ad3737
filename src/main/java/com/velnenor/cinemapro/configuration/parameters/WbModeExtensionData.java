package com.velnenor.cinemapro.configuration.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The class for white balance mode extension data.
 * WbModeExtensionData is for extending UserSetting.
 */
public class WbModeExtensionData extends ExtensionData {

    /**
     * Maps each WbMode to the WhiteBalance last chosen in that mode. The serialized name is the
     * key in the saved form.
     */
    @Expose
    @SerializedName("WbModeWhiteBalance")
    private HashMap<WbMode, WhiteBalance> mWbModeWhiteBalance;

    /**
     * The map is kept as given, not copied, so setWhiteBalance also writes into the caller's map.
     */
    WbModeExtensionData(HashMap<WbMode, WhiteBalance> wbExtension) {
        mWbModeWhiteBalance = wbExtension;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A single map is written; the Parcel constructor must read it back the same way.
        out.writeMap(mWbModeWhiteBalance);
    }

    @SuppressWarnings("unchecked")
    private WbModeExtensionData(Parcel in) {
        ClassLoader mapLoader = HashMap.class.getClassLoader();
        mWbModeWhiteBalance = in.readHashMap(mapLoader, WbMode.class, WhiteBalance.class);
    }

    /**
     * Gets the white balance with WbMode.
     *
     * @param mode WbMode of which the value will be retrieved
     * @return the white balance retrieved by specified WbMode
     */
    public WhiteBalance getWhiteBalance(WbMode mode) {
        // Returns null for a mode that has no entry.
        return mWbModeWhiteBalance.get(mode);
    }

    /**
     * Sets the white balance with WbMode
     *
     * @param mode WbMode of which the white balance will be set.
     * @param whiteBalance WhiteBalance which will be set
     */
    public void setWhiteBalance(WbMode mode, WhiteBalance whiteBalance) {
        mWbModeWhiteBalance.put(mode, whiteBalance);
    }

    public static final Parcelable.Creator<WbModeExtensionData> CREATOR
            = new Parcelable.Creator<WbModeExtensionData>() {
        public WbModeExtensionData createFromParcel(Parcel in) {
            return new WbModeExtensionData(in);
        }

        public WbModeExtensionData[] newArray(int size) {
            return new WbModeExtensionData[size];
        }
    };
}
