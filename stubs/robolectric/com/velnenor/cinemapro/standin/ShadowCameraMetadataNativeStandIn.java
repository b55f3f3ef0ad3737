/*
 * Stand-in for the native metadata buffer behind camera requests and results, under Robolectric.
 * Robolectric's ShadowCameraMetadataNative keeps the values in a map, but leaves
 * CameraMetadataNative.swap to a native that does nothing, so metadata handed on by
 * CameraMetadataNative.move (as the framework does when it builds a request from another
 * request, e.g. CameraConstrainedHighSpeedCaptureSession.createHighSpeedRequestList) arrives
 * empty. Here swap exchanges the values of the two buffers, as the native does.
 */
package com.velnenor.cinemapro.standin;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraMetadataNative;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class ShadowCameraMetadataNativeStandIn extends ShadowCameraMetadataNative {

    @RealObject
    private CameraMetadataNative mMetadata;

    @Implementation
    protected void swap(CameraMetadataNative other) {
        Map<Object, Object> mine = values(this);
        Map<Object, Object> theirs = values(Shadow.extract(other));
        Map<Object, Object> kept = new HashMap<>(mine);
        mine.clear();
        mine.putAll(theirs);
        theirs.clear();
        theirs.putAll(kept);
        for (String field : new String[] {"mCameraId", "mHasMandatoryConcurrentStreams",
                "mDisplaySize", "mMultiResolutionStreamConfigurationMap"}) {
            Object value = ReflectionHelpers.getField(other, field);
            ReflectionHelpers.setField(mMetadata, field, value);
        }
    }

    private static Map<Object, Object> values(Object shadow) {
        return ReflectionHelpers.getField(shadow, "characteristics");
    }
}
