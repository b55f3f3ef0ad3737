package com.velnenor.cinemapro.status;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.status.eachcamera.DeviceStatus;
import com.velnenor.cinemapro.status.eachcamera.EachCameraStatusValue;
import com.velnenor.cinemapro.status.eachcamera.Hdr;
import com.velnenor.cinemapro.status.eachcamera.PreviewMaxFps;
import com.velnenor.cinemapro.status.eachcamera.PreviewResolution;
import com.velnenor.cinemapro.status.eachcamera.VideoRecordingFps;
import com.velnenor.cinemapro.status.eachcamera.VideoResolution;
import com.velnenor.cinemapro.status.eachcamera.VideoStabilizerStatus;
import com.velnenor.cinemapro.util.CameraExtensionServiceUtil;

/**
 * Collects statuses of one camera and publishes them to the camera extension service, with the
 * device id of the camera under {@link #KEY_CAMERA_ID}.
 */
public class EachCameraStatusPublisher {

    public static final String KEY_CAMERA_ID = "camera_id";

    private final ContentValues mValues = new ContentValues();

    /**
     * @param context the context
     * @param cameraId the camera the statuses are of
     */
    public EachCameraStatusPublisher(Context context, CameraInfo.CameraId cameraId) {
        mValues.put(KEY_CAMERA_ID, cameraId.getCameraDeviceId());
    }

    public EachCameraStatusPublisher put(EachCameraStatusValue value) {
        value.putTo(mValues);
        return this;
    }

    /**
     * Puts every status at its value while the camera is closed.
     */
    public EachCameraStatusPublisher putDefaultAll() {
        put(new DeviceStatus(DeviceStatus.DEFAULT_VALUE));
        put(PreviewResolution.getDefault());
        put(VideoResolution.getDefault());
        put(new PreviewMaxFps(PreviewMaxFps.DEFAULT_VALUE));
        put(VideoStabilizerStatus.OFF);
        put(new VideoRecordingFps(VideoRecordingFps.DEFAULT_VALUE));
        put(new Hdr(Hdr.DEFAULT_VALUE));
        return this;
    }

    /**
     * Sends the statuses put so far, in the background.
     */
    public void publish() {
        CameraExtensionServiceUtil.getInstance().updateCameraStatus(new ContentValues(mValues));
    }
}
