package com.velnenor.cinemapro.configuration.parameters;

import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * ExtensionData class.
 * Base class for extension data which is serialized to and from json.
 */
public abstract class ExtensionData implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Convert itself to json format.
     *
     * @return json to represent the object data.
     */
    public String serialize() {
        // Only fields marked with @Expose are written. deserialize uses a default Gson, which
        // reads every field present in the json.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
    }

    /**
     * Convert the json to the target class.
     *
     * @param json     the json data you want to convert to the target class.
     * @param datatype the class you want to convert the json to.
     * @return Concrete implemented extension data instance.
     */
    public static ExtensionData deserialize(final String json,
                                            final Class<? extends ExtensionData> datatype) {
        // Stored WbExtensionData json may use either layout. A syntax error under the current
        // layout triggers a retry as OldWbExtensionData, which is then converted. If that parse
        // also fails, the exception propagates.
        if (datatype == WbExtensionData.class) {
            // Check whether the data is in the old format or the new one.
            try {
                return new Gson().fromJson(json, datatype);
            } catch (JsonSyntaxException e) {
                // Old format of WbExtensionData.
                final OldWbExtensionData oldData = new Gson().fromJson(
                        json, OldWbExtensionData.class);
                return new WbExtensionData(oldData);
            }
        }
        // A null json gives null rather than an instance.
        return new Gson().fromJson(json, datatype);
    }
}
