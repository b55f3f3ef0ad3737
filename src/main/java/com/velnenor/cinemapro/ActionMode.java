package com.velnenor.cinemapro;

import com.velnenor.cinemapro.device.CameraInfo;

/**
 * Action mode.
 */
public class ActionMode {
    /**
     * The mode.
     */
    public final int mType;
    /**
     * The camera id.
     */
    public final CameraInfo.CameraId mCameraId;

    /**
     * Constructor.
     *
     * @param type
     *            The action mode
     * @param cameraId
     *            The CameraId
     */
    public ActionMode(int type, CameraInfo.CameraId cameraId) {
        // Both fields are final, so an ActionMode never changes after construction; cameraId is
        // stored unchecked.
        mType = type;
        mCameraId = cameraId;
    }
}
