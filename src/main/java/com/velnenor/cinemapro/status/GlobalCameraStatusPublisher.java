package com.velnenor.cinemapro.status;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.cinemapro.status.global.BuiltInCameraIds;
import com.velnenor.cinemapro.status.global.GlobalCameraStatusValue;
import com.velnenor.cinemapro.util.CameraExtensionServiceUtil;

/**
 * Collects statuses of the camera app as a whole and publishes them to the camera extension
 * service.
 */
public class GlobalCameraStatusPublisher {

    private final ContentValues mValues = new ContentValues();

    /**
     * @param context the context
     */
    public GlobalCameraStatusPublisher(Context context) {
    }

    public GlobalCameraStatusPublisher put(GlobalCameraStatusValue value) {
        value.putTo(mValues);
        return this;
    }

    /**
     * Puts every status at its value while no camera is open.
     */
    public GlobalCameraStatusPublisher putDefaultAll() {
        put(BuiltInCameraIds.getDefault());
        return this;
    }

    /**
     * Sends the statuses put so far, in the background.
     */
    public void publish() {
        CameraExtensionServiceUtil.getInstance().updateCameraStatus(new ContentValues(mValues));
    }
}
