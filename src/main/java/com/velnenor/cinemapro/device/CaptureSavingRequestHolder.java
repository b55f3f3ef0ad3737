package com.velnenor.cinemapro.device;

import com.sonyericsson.cameracommon.mediasaving.takenstatus.TakenStatusCommon;
import com.velnenor.cinemapro.CameraAccessor;

/**
 * CaptureSavingRequestHolder has informations as following.
 * - Information for saving request.
 * - About this class instance life cycle.
 *   if you want to hold this instance while capturing, you can copy it.
 */
public class CaptureSavingRequestHolder {
    private TakenStatusCommon mCommon;
    private CameraAccessor.CaptureCallback mCallback;

    /**
     * The constructor.
     */
    public CaptureSavingRequestHolder() {
    }

    /**
     * The constructor2.
     * @param common served the takenStatus information to the Saver Instance.
     * @param callback call back instance for updating Caller of capture request.
     */
    public CaptureSavingRequestHolder(TakenStatusCommon common, CameraAccessor.CaptureCallback callback) {
        mCommon = common;
        mCallback = callback;
    }

    /**
     * Obtain the takenStatus object for the captured.
     * @return the TakenStatusCommon object.
     */
    public TakenStatusCommon getTakenStatusCommon() {
        return mCommon;
    }

    /**
     * Obtain the current Capture Callback object.
     * @return the CaptureCallback object.
     */
    public CameraAccessor.CaptureCallback getCaptureCallback() {
        return mCallback;
    }

    /**
     * make copy of the current SaveRequest object.
     * @param holder source SaveRequeest object which to be copied.
     */
    void copy(CaptureSavingRequestHolder holder) {
        mCommon = holder.mCommon;
        mCallback = holder.mCallback;
    }
}
