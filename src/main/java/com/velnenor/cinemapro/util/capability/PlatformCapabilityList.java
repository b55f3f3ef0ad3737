/*
 * Detects or reloads four platform capabilities (product name, external camera support, wind noise
 * reduction and rear mic), each held as a public CapabilityItem. One constructor reads the values
 * from SharedPreferences; the other probes the device through CameraManager, PackageManager and
 * AudioManager. Both constructors assign the four fields first and then call createList, so
 * values() returns them in one fixed order. Product name detection compares the device's
 * non-external camera sensors with ProductsSensorMap and returns its Unknown name whenever a
 * camera query fails or no product matches.
 */
package com.velnenor.cinemapro.util.capability;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Pair;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.device.CameraInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Platform capabilities. This class holds field for all capabilities.
 */
public class PlatformCapabilityList {
    /**
     * Keys passed to AudioManager.getParameters, whose replies are parsed as "key=value"; the two
     * version strings select how rear mic support is checked.
     */
    private static final String THIRD_MIC_CAPABILITY_VER_KEY = "3rd_mic_capable_pf";
    private static final String THIRD_MIC_CAPABILITY_VER_1 = "1";
    private static final String THIRD_MIC_CAPABILITY_VER_2 = "2";
    private static final String THIRD_MIC_ATTACHED = "3rd_mic_attached";
    private static final String REAR_MIC_ADDRESS = "back";
    private static final String WIND_NR_SUPPORT_KEY = "wind_nr_supported";

    /**
     * Names under which each CapabilityItem is stored, so both constructors must use the same key
     * for the same field to read back what was saved.
     */
    private static final String KEY_PRODUCT_NAME = "product_name";
    private static final String KEY_EXTERNAL_CAMERA = "external_camera";
    private static final String KEY_WIND_NOISE_REDUCTION = "wind_noise_reduction";
    private static final String KEY_REAR_MIC = "rear_mic";

    public final CapabilityItem<String> PRODUCT_NAME;
    public final CapabilityItem<Boolean> EXTERNAL_CAMERA;
    public final CapabilityItem<Boolean> WIND_NOISE_REDUCTION;
    public final CapabilityItem<Boolean> REAR_MIC;

    /**
     * Built once by createList and handed out as is by values(), so every caller sees the same
     * list instance.
     */
    private final List<CapabilityItem<?>> mValues;

    /**
     * Creates instance, reading data from shared preferences.
     *
     * @param context
     */
    public PlatformCapabilityList(Context context, SharedPreferences prefs) {

        if (CamLog.VERBOSE) {
            CamLog.d("loadPlatformCapabilityFromSharedPreferences");
        }

        // Each item loads its own value from prefs under its key; no device query happens on this
        // path.
        PRODUCT_NAME = new StringCapabilityItem(KEY_PRODUCT_NAME, prefs);
        EXTERNAL_CAMERA = new BooleanCapabilityItem(KEY_EXTERNAL_CAMERA, prefs);
        WIND_NOISE_REDUCTION = new BooleanCapabilityItem(KEY_WIND_NOISE_REDUCTION, prefs);
        REAR_MIC = new BooleanCapabilityItem(KEY_REAR_MIC, prefs);

        // Must run after all four fields are assigned, because createList adds the fields
        // themselves; called earlier, it would add nulls.
        mValues = createList();
    }

    /**
     * Creates instance, reading directly from device.
     *
     * @param context
     */
    public PlatformCapabilityList(Context context) {

        if (CamLog.VERBOSE) {
            CamLog.d("loadPlatformCapabilityFromDevice");
        }

        // Each probe runs right here during construction, so building this object performs camera,
        // package and audio queries.
        PRODUCT_NAME = new StringCapabilityItem(KEY_PRODUCT_NAME, getProductName(context));
        EXTERNAL_CAMERA = new BooleanCapabilityItem(KEY_EXTERNAL_CAMERA,
                                                    isExternalCameraSupported(context));
        WIND_NOISE_REDUCTION = new BooleanCapabilityItem(KEY_WIND_NOISE_REDUCTION,
                                                         isWindNoiseReduceSupported());
        REAR_MIC = new BooleanCapabilityItem(KEY_REAR_MIC, isRearMicSupported());

        mValues = createList();
    }


    /**
     * Order here sets the order values() returns: product name, external camera, wind noise
     * reduction, rear mic.
     */
    private List<CapabilityItem<?>> createList() {
        List<CapabilityItem<?>> list = new ArrayList<>();
        list.add(PRODUCT_NAME);
        list.add(EXTERNAL_CAMERA);
        list.add(WIND_NOISE_REDUCTION);
        list.add(REAR_MIC);

        return list;
    }

    public List<CapabilityItem<?>> values() {
        return mValues;
    }

    /**
     * Builds a list of (sensor name, camera id) pairs for the device, then picks the first product
     * in ProductsSensorMap whose every pair is in that list; any CameraAccessException ends the
     * search early with the Unknown name.
     */
    private String getProductName(Context context) {

        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        String productName = ProductsSensorMap.PRODUCT_NAME_UNKNOWN;

        if (cameraManager == null) {
            CamLog.e("Application failed to get CameraManager.");
            return productName;
        }

        String[] cameraIds;
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            CamLog.e("Application failed to get Camera IDs from Manager.", e);
            return productName;
        }

        // Pair equality compares both members, so a match later needs the same sensor name and the
        // same camera id.
        List<Pair<String, String>> sensorInfoList = new ArrayList<>();
        try {
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                CameraStaticParameters cameraStaticParameters = new CameraStaticParameters(
                        characteristics);
                int lensFacing = cameraStaticParameters.getLensFacing();
                // External cameras are left out so an attached external camera cannot change which
                // product is detected.
                if (lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    continue;
                }
                String sensorName = cameraStaticParameters.getSensorName();
                CamLog.d("sensorInfoList: sensorName " + sensorName);
                CamLog.d("sensorInfoList: id " + id);

                Pair<String, String> pair = new Pair<>(sensorName, id);
                sensorInfoList.add(pair);
            }
        } catch (CameraAccessException e) {
            CamLog.e("Fail to get characteristics for the specific camera id.", e);
            return productName;
        }

        // Iteration follows the map's insertion order and the first full match wins; a device with
        // more cameras than a product lists still matches it, because only that product's pairs
        // are checked.
        for (Map.Entry<String, Map<CameraInfo.CameraId, CameraInfo>> productEntry :
                ProductsSensorMap.getAll().entrySet()) {
            if (productEntry.getKey().equals(ProductsSensorMap.PRODUCT_NAME_UNKNOWN)) {
                continue;
            }
            boolean productNameMatch = true;
            for (Map.Entry<CameraInfo.CameraId, CameraInfo> sensorMapEntry :
                    productEntry.getValue().entrySet()) {
                Pair<String, String> msrPair =
                        new Pair<>(sensorMapEntry.getValue().getSensorName(),
                                sensorMapEntry.getValue().getDeviceId());
                // One missing pair rejects the product; for example a device reporting
                // ("SIP12BG0","2") and ("SEM12BS8","4") but not ("SEM12BS9","3") fails PDX-217
                // here and then matches PDX-217_WITHOUT_TELE.
                if (!sensorInfoList.contains(msrPair)) {
                    productNameMatch = false;
                    break;
                }
            }
            if (productNameMatch) {
                productName = productEntry.getKey();
                break;
            }
        }

        return productName;
    }

    /**
     * Reports false when no PackageManager is available rather than failing.
     */
    private boolean isExternalCameraSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL);
        } else {
            return false;
        }
    }

    /**
     * Queries the audio HAL parameter and returns true only for a reply of the form "key=1".
     */
    private boolean isWindNoiseReduceSupported() {
        AudioManager audioM =
                (AudioManager) CinemaProApplication.getContext().getSystemService(
                        Context.AUDIO_SERVICE);
        String ret = audioM.getParameters(WIND_NR_SUPPORT_KEY);

        if (ret == null) {
            return false;
        }

        // A reply such as "wind_nr_supported=1" splits into two parts; any reply without exactly
        // one "=" yields a different length and is treated as unsupported.
        String[] params = ret.split("=");
        if (params.length != 2) {
            return false;
        }

        if (!params[1].equals("1")) {
            return false;
        }

        return true;
    }

    /**
     * The value after "=" in the capability reply selects the check: version 1 looks for a
     * built-in input mic with address "back", version 2 asks whether a third mic is attached, and
     * any other value means no rear mic.
     */
    private boolean isRearMicSupported() {
        AudioManager audioM =
                (AudioManager) CinemaProApplication.getContext().getSystemService(
                        Context.AUDIO_SERVICE);
        String ret = audioM.getParameters(THIRD_MIC_CAPABILITY_VER_KEY);

        if (ret == null) {
            return false;
        }

        String[] params = ret.split("=");
        if (params.length != 2) {
            return false;
        }

        if (THIRD_MIC_CAPABILITY_VER_1.equals(params[1])) {
            for (AudioDeviceInfo info :
                    audioM.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if ((info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) &&
                    (REAR_MIC_ADDRESS.equals(info.getAddress()))) {
                    return true;
                }
            }
            return false;
        } else if (THIRD_MIC_CAPABILITY_VER_2.equals(params[1])) {
            // Version 2 uses a second parameter query, parsed the same way; for example
            // "3rd_mic_attached=1" gives true and "3rd_mic_attached=0" gives false.
            String attached = audioM.getParameters(THIRD_MIC_ATTACHED);

            if (attached == null) {
                return false;
            }

            String[] attachedParams = attached.split("=");
            if (attachedParams.length != 2) {

                return false;
            }
            return attachedParams[1].equals("1");
        } else {
            return false;
        }
    }

}
