/*
 * Holds a fixed table that maps each product name to the sensor name and camera id expected for
 * each of its physical cameras, filled once in a static block. PlatformCapabilityList walks this
 * table in insertion order and takes the first product whose every listed (sensor name, id) pair
 * is present on the device. Because matching checks only the product's own entries, a product
 * whose pairs are all contained in an earlier entry's pairs is reached only when that earlier
 * entry fails.
 */
package com.velnenor.cinemapro.util.capability;

import com.velnenor.cinemapro.device.CameraInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of product to its sensors.
 */
public class ProductsSensorMap {
    /**
     * Matching skips this name, so it is reached only as the fallback result, and its placeholder
     * entries never take part in a match.
     */
    public static final String PRODUCT_NAME_UNKNOWN = "Unknown";
    public static final String PRODUCT_NAME_GRIFFIN = "GRIFFIN";
    public static final String PRODUCT_NAME_BAHAMUT = "BAHAMUT";
    public static final String PRODUCT_NAME_PDX_203 = "PDX-203";
    public static final String PRODUCT_NAME_PDX_206 = "PDX-206";
    public static final String PRODUCT_NAME_PDX_215 = "PDX-215";
    public static final String PRODUCT_NAME_PDX_217 = "PDX-217";
    public static final String PRODUCT_NAME_PDX_217_WITHOUT_TELE = "PDX-217_WITHOUT_TELE";
    public static final String PRODUCT_NAME_PDX_223 = "PDX-223";
    public static final String PRODUCT_NAME_PDX_224 = "PDX-224";
    public static final String PRODUCT_NAME_PDX_234 = "PDX-234";
    public static final String PRODUCT_NAME_PDX_237 = "PDX-237";

    /**
     * LinkedHashMap keeps insertion order, which fixes the order in which products are tried
     * during detection; swapping to an unordered map could change which product is chosen.
     */
    private static Map<String, Map<CameraInfo.CameraId, CameraInfo>> sMap =
            new LinkedHashMap<String, Map<CameraInfo.CameraId, CameraInfo>>();

    static {
        // Each product maps its physical cameras to sensor name and device id.
        sMap.put(PRODUCT_NAME_UNKNOWN, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("UNKNOWN", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("UNKNOWN", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("UNKNOWN", "4"));
        }});
        sMap.put(PRODUCT_NAME_GRIFFIN, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BW0", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM12BS2", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SUN13BS1", "4"));
        }});
        sMap.put(PRODUCT_NAME_BAHAMUT, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BW1", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM12BS4", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SUN13BS1", "4"));
        }});
        sMap.put(PRODUCT_NAME_PDX_203, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BC0", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM20BS0", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BS5", "4"));
        }});
        sMap.put(PRODUCT_NAME_PDX_206, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BC1", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM20BS1", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BS6", "4"));
        }});
        sMap.put(PRODUCT_NAME_PDX_215, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BC2", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("LGI12BS0", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BS7", "4"));
        }});
        // Must stay before PDX-217_WITHOUT_TELE: the latter's two pairs are a subset of these
        // three, so if it came first a device with all three cameras would be detected as
        // PDX-217_WITHOUT_TELE.
        sMap.put(PRODUCT_NAME_PDX_217, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SIP12BG0", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM12BS9", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BS8", "4"));
        }});
        // Lists only PHYSICAL_1 and PHYSICAL_3, so a device needs just those two pairs to match
        // this entry.
        sMap.put(PRODUCT_NAME_PDX_217_WITHOUT_TELE, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SIP12BG0", "2"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BS8", "4"));
        }});
        sMap.put(PRODUCT_NAME_PDX_223, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BC4", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("LGI12BC0", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BC5", "4"));
        }});
        sMap.put(PRODUCT_NAME_PDX_224, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM12BC6", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM12BC7", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BC8", "4"));
        }});
        sMap.put(PRODUCT_NAME_PDX_234, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM52BC0", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("LGI12BC0", "3"));
            put(CameraInfo.CameraId.PHYSICAL_3,
                    new CameraInfo("SEM12BC9", "4"));
        }});
        // Has two entries; ("SEM12BC9","3") differs from PDX-234's ("SEM12BC9","4"), so PDX-234
        // does not take devices that match this entry.
        sMap.put(PRODUCT_NAME_PDX_237, new LinkedHashMap<CameraInfo.CameraId, CameraInfo>() {{
            put(CameraInfo.CameraId.PHYSICAL_1,
                    new CameraInfo("SEM52BC0", "2"));
            put(CameraInfo.CameraId.PHYSICAL_2,
                    new CameraInfo("SEM12BC9", "3"));
        }});
    }

    /**
     * Returns null for a name that is not in the table, as Map.get does for an absent key.
     */
    public static Map<CameraInfo.CameraId, CameraInfo> get(String productName) {
        return sMap.get(productName);
    }

    /**
     * Returns the backing map itself, so any change a caller makes also changes what later product
     * detection sees.
     */
    public static Map<String, Map<CameraInfo.CameraId, CameraInfo>> getAll() {
        return sMap;
    }
}
