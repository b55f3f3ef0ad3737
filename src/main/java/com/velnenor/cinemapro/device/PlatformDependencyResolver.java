package com.velnenor.cinemapro.device;

import com.velnenor.cinemapro.util.capability.PlatformCapability;

/**
 * Settings whose value depends on what the camera of the device can do.
 */
public class PlatformDependencyResolver {

    private PlatformDependencyResolver() {
    }

    /**
     * Returns the focus mode a video starts with: continuous video autofocus on a camera that
     * can focus, fixed focus on one that cannot.
     *
     * @param parameters the current parameters of the camera
     * @param cameraId the camera
     * @return the focus mode
     */
    public static String getDefaultFocusModeForVideo(CameraParameters parameters,
            CameraInfo.CameraId cameraId) {
        CameraInfo.CameraId id = cameraId != null ? cameraId : parameters.getCameraId();
        if (PlatformCapability.isFocusSupported(id)) {
            return "continuous-video";
        }
        return "fixed";
    }
}
