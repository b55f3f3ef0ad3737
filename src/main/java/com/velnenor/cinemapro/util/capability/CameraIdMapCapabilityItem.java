/*
 * Holds a map from camera id to string. SharedPreferences stores it as one string entry per camera
 * id, keyed by the item name followed by the id name, not as a single value. Reading checks every
 * CameraId constant and keeps only those whose key exists.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.SharedPreferences;

import com.velnenor.cinemapro.device.CameraInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CameraIdMapCapabilityItem extends CapabilityItem<Map<CameraInfo.CameraId, String>> {
    CameraIdMapCapabilityItem(String name, Map<CameraInfo.CameraId, String> value) {
        super(name, value);
    }

    CameraIdMapCapabilityItem(String name, SharedPreferences prefs) {
        super(name, prefs);
    }

    @Override
    Map<CameraInfo.CameraId, String> getDefaultValue() {
        return Collections.emptyMap();
    }

    @Override
    public Map<CameraInfo.CameraId, String> read(SharedPreferences prefs, String name) {
        // Ids with no stored key are left out, so an empty store gives an empty map.
        Map<CameraInfo.CameraId, String> cameraIdCameraMap = new HashMap<>();

        // Each camera id is stored under its own key: item name followed by the id name.
        for (CameraInfo.CameraId cameraId : CameraInfo.CameraId.values()) {
            if (prefs.contains(name.concat(cameraId.name()))) {
                cameraIdCameraMap.put(cameraId,
                        prefs.getString(name.concat(cameraId.name()), ""));
            }
        }
        return cameraIdCameraMap;
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        // Each entry is written under the same name-plus-id key that read checks, so a written map
        // reads back with the same entries. Keys already stored for ids not in this map stay as
        // they are.
        for (Map.Entry<CameraInfo.CameraId, String> entry : get().entrySet()) {
            if (!entry.getKey().name().equals("")) {
                editor.putString(getName().concat(entry.getKey().name()), entry.getValue());
            }
        }
    }
}
