package com.velnenor.cinemapro.device;

import android.graphics.Rect;
import android.util.Range;

import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The camera settings of one camera session, in the device's own terms (mode strings, sizes,
 * nanoseconds). CameraDeviceHandler turns them into capture request keys.
 *
 * Every setter that changes a value marks the parameters as not applied; {@link #applied()}
 * clears the mark once the values reached the device. A change that needs a new capture session
 * (preview size, video HDR, multi-frame HDR) also marks that a session must be created, until
 * {@link #createPreviewSessionRequestDone()}.
 */
public class CameraParameters {

    /**
     * Manual focus distance of 1 m, in diopters as LENS_FOCUS_DISTANCE takes it.
     */
    public static final float MANUAL_FOCUS_1M = 1.0f;

    private static final int DEFAULT_FPS = 30;

    private final CameraInfo.CameraId mCameraId;

    private String mAeMode = "auto";
    private String mAeRegionMode = "multi";
    private Float mAperture = null;
    private float mAwbColorCompensationAb = 0.0f;
    private float mAwbColorCompensationGm = 0.0f;
    private float mAwbColorCompensationCustomGm = 0.0f;
    private boolean mAwbLock = false;
    private int mCaptureFps = DEFAULT_FPS;
    private String mDistortionCorrection = "off";
    private long mExposureTimeLimit = 0L;
    private Float mFocalLength = null;
    private String mFocusArea = "center";
    private String mFocusMode = "continuous-video";
    private float mFocusRange = MANUAL_FOCUS_1M;
    private List<Rect> mFocusRectangles = defaultFocusRectangles();
    private long mFrameDuration = 1000000000L / DEFAULT_FPS;
    private String mHistogram = "off";
    private String mHybridZoom = "off";
    private int mIso = 0;
    private String mLook = null;
    private MfHdrMode mMfHdrMode = MfHdrMode.getDefaultValue();
    private String mOpticalStabilizationMode = "off";
    private String mPeaking = "off";
    private String mPeakingColor = null;
    private String mPowerMode = "normal";
    private Range<Integer> mPreviewFpsRange = new Range<>(DEFAULT_FPS, DEFAULT_FPS);
    private Rect mPreviewSize = new Rect();
    private int mRotation = 0;
    private long mShutterSpeed = 0L;
    private final String mUsecase = "video";
    private final String mVagueControlMode = "off";
    private VideoHdr mVideoHdr = VideoHdr.HDR_OFF;
    private String mVideoSensitivitySmoothingMode = "off";
    private VideoSize mVideoSize;
    private String mVideoStabilizationMode = "off";
    private float mWbTemperature = 5500.0f;
    private String mWhiteBalance = WhiteBalance.AUTO.getValue();
    private int[] mWhiteBalanceRatio = null;
    private float mZoomRatio = 1.0f;

    private boolean mNeedApply = true;
    private boolean mNeedCreatePreviewSession = false;

    /**
     * Constructs the parameters of a camera with the default values.
     *
     * @param cameraId the camera
     */
    public CameraParameters(CameraInfo.CameraId cameraId) {
        mCameraId = cameraId;
        mVideoSize = VideoSize.getDefaultValue(cameraId);
    }

    private static List<Rect> defaultFocusRectangles() {
        // One empty rect: no point chosen, which the request turns into the full active array.
        List<Rect> list = new ArrayList<>();
        list.add(new Rect());
        return list;
    }

    private void changed() {
        mNeedApply = true;
    }

    private void changedSession() {
        mNeedApply = true;
        mNeedCreatePreviewSession = true;
    }

    /**
     * @return true if a value changed since the last {@link #applied()}
     */
    public synchronized boolean needApply() {
        return mNeedApply;
    }

    /**
     * Marks the current values as sent to the device.
     */
    public synchronized void applied() {
        mNeedApply = false;
    }

    /**
     * @return true if a change since the last session request needs a new capture session
     */
    public synchronized boolean needCreatePreviewSession() {
        return mNeedCreatePreviewSession;
    }

    /**
     * Makes the next check ask for a new capture session even if nothing else changed.
     */
    public synchronized void forceRequestCreatePreviewSession() {
        changedSession();
    }

    /**
     * Marks that a new capture session was requested for the current values.
     */
    public synchronized void createPreviewSessionRequestDone() {
        mNeedCreatePreviewSession = false;
    }

    public CameraInfo.CameraId getCameraId() {
        return mCameraId;
    }

    public synchronized String getAeMode() {
        return mAeMode;
    }

    public synchronized void setAeMode(String aeMode) {
        if (!Objects.equals(mAeMode, aeMode)) {
            mAeMode = aeMode;
            changed();
        }
    }

    public synchronized String getAeRegionMode() {
        return mAeRegionMode;
    }

    public synchronized void setAeRegionMode(String aeRegionMode) {
        if (!Objects.equals(mAeRegionMode, aeRegionMode)) {
            mAeRegionMode = aeRegionMode;
            changed();
        }
    }

    /**
     * @return the aperture (f-number), or null while none was set
     */
    public synchronized Float getAperture() {
        return mAperture;
    }

    public synchronized void setAperture(float aperture) {
        if (mAperture == null || mAperture != aperture) {
            mAperture = aperture;
            changed();
        }
    }

    public synchronized float getAwbColorCompensationAb() {
        return mAwbColorCompensationAb;
    }

    public synchronized void setAwbColorCompensationAb(float ab) {
        if (mAwbColorCompensationAb != ab) {
            mAwbColorCompensationAb = ab;
            changed();
        }
    }

    public synchronized float getAwbColorCompensationGm() {
        return mAwbColorCompensationGm;
    }

    public synchronized void setAwbColorCompensationGm(float gm) {
        if (mAwbColorCompensationGm != gm) {
            mAwbColorCompensationGm = gm;
            changed();
        }
    }

    /**
     * @return the green-magenta offset of the custom white balance
     */
    public synchronized float getAwbColorCompensationCustomGm() {
        return mAwbColorCompensationCustomGm;
    }

    public synchronized void setAwbColorCompensationCustomGm(float customGm) {
        if (mAwbColorCompensationCustomGm != customGm) {
            mAwbColorCompensationCustomGm = customGm;
            changed();
        }
    }

    public synchronized boolean getAwbLock() {
        return mAwbLock;
    }

    public synchronized void setAwbLock(boolean awbLock) {
        if (mAwbLock != awbLock) {
            mAwbLock = awbLock;
            changed();
        }
    }

    public synchronized int getCaptureFps() {
        return mCaptureFps;
    }

    public synchronized void setCaptureFps(int captureFps) {
        if (mCaptureFps != captureFps) {
            mCaptureFps = captureFps;
            changed();
        }
    }

    public synchronized String getDistortionCorrection() {
        return mDistortionCorrection;
    }

    public synchronized void setDistortionCorrection(String distortionCorrection) {
        if (!Objects.equals(mDistortionCorrection, distortionCorrection)) {
            mDistortionCorrection = distortionCorrection;
            changed();
        }
    }

    /**
     * @return the upper limit of the auto exposure time in nanoseconds, 0 for none
     */
    public synchronized long getExposureTimeLimit() {
        return mExposureTimeLimit;
    }

    /**
     * @return the focal length in millimetres, or null while none was set
     */
    public synchronized Float getFocalLength() {
        return mFocalLength;
    }

    public synchronized void setFocalLength(Float focalLength) {
        if (!Objects.equals(mFocalLength, focalLength)) {
            mFocalLength = focalLength;
            changed();
        }
    }

    public synchronized String getFocusArea() {
        return mFocusArea;
    }

    public synchronized void setFocusArea(String focusArea) {
        if (!Objects.equals(mFocusArea, focusArea)) {
            mFocusArea = focusArea;
            changed();
        }
    }

    public synchronized String getFocusMode() {
        return mFocusMode;
    }

    public synchronized void setFocusMode(String focusMode) {
        if (!Objects.equals(mFocusMode, focusMode)) {
            mFocusMode = focusMode;
            changed();
        }
    }

    /**
     * @return the manual focus distance in diopters
     */
    public synchronized float getFocusRange() {
        return mFocusRange;
    }

    public synchronized void setFocusRange(float focusRange) {
        if (mFocusRange != focusRange) {
            mFocusRange = focusRange;
            changed();
        }
    }

    /**
     * @return the focus rectangles in active array coordinates; an empty rect stands for the
     *         whole active array
     */
    public synchronized List<Rect> getFocusRectangles() {
        return new ArrayList<>(mFocusRectangles);
    }

    /**
     * Sets the focus rectangles.
     *
     * @param focusRectangles the rectangles, or null for the default (the whole active array)
     */
    public synchronized void setFocusRectangles(List<Rect> focusRectangles) {
        List<Rect> rectangles = focusRectangles == null
                ? defaultFocusRectangles() : new ArrayList<>(focusRectangles);
        if (!mFocusRectangles.equals(rectangles)) {
            mFocusRectangles = rectangles;
            changed();
        }
    }

    /**
     * @return the frame duration in nanoseconds
     */
    public synchronized long getFrameDuration() {
        return mFrameDuration;
    }

    public synchronized void setFrameDuration(long frameDuration) {
        if (mFrameDuration != frameDuration) {
            mFrameDuration = frameDuration;
            changed();
        }
    }

    public synchronized String getHistogram() {
        return mHistogram;
    }

    public synchronized void setHistogram(String histogram) {
        if (!Objects.equals(mHistogram, histogram)) {
            mHistogram = histogram;
            changed();
        }
    }

    public synchronized String getHybridZoom() {
        return mHybridZoom;
    }

    public synchronized void setHybridZoom(String hybridZoom) {
        if (!Objects.equals(mHybridZoom, hybridZoom)) {
            mHybridZoom = hybridZoom;
            changed();
        }
    }

    /**
     * @return the ISO sensitivity; 0 or less means automatic
     */
    public synchronized int getIso() {
        return mIso;
    }

    public synchronized void setIso(int iso) {
        if (mIso != iso) {
            mIso = iso;
            changed();
        }
    }

    public synchronized String getLook() {
        return mLook;
    }

    public synchronized void setLook(String look) {
        if (!Objects.equals(mLook, look)) {
            mLook = look;
            changed();
        }
    }

    public synchronized MfHdrMode getMfHdrMode() {
        return mMfHdrMode;
    }

    public synchronized void setMfHdrMode(MfHdrMode mfHdrMode) {
        if (mMfHdrMode != mfHdrMode) {
            mMfHdrMode = mfHdrMode;
            changedSession();
        }
    }

    public synchronized String getOpticalStabilizationMode() {
        return mOpticalStabilizationMode;
    }

    public synchronized void setOpticalStabilizationMode(String opticalStabilizationMode) {
        if (!Objects.equals(mOpticalStabilizationMode, opticalStabilizationMode)) {
            mOpticalStabilizationMode = opticalStabilizationMode;
            changed();
        }
    }

    public synchronized String getPeaking() {
        return mPeaking;
    }

    public synchronized void setPeaking(String peaking) {
        if (!Objects.equals(mPeaking, peaking)) {
            mPeaking = peaking;
            changed();
        }
    }

    public synchronized String getPeakingColor() {
        return mPeakingColor;
    }

    public synchronized void setPeakingColor(String peakingColor) {
        if (!Objects.equals(mPeakingColor, peakingColor)) {
            mPeakingColor = peakingColor;
            changed();
        }
    }

    public synchronized String getPowerMode() {
        return mPowerMode;
    }

    public synchronized void setPowerMode(String powerMode) {
        if (!Objects.equals(mPowerMode, powerMode)) {
            mPowerMode = powerMode;
            changed();
        }
    }

    public synchronized Range<Integer> getPreviewFpsRange() {
        return mPreviewFpsRange;
    }

    public synchronized void setPreviewFpsRange(int min, int max) {
        Range<Integer> range = new Range<>(min, max);
        if (!mPreviewFpsRange.equals(range)) {
            mPreviewFpsRange = range;
            changed();
        }
    }

    public synchronized Rect getPreviewSize() {
        return new Rect(mPreviewSize);
    }

    public synchronized void setPreviewSize(Rect previewSize) {
        if (!mPreviewSize.equals(previewSize)) {
            mPreviewSize = new Rect(previewSize);
            changedSession();
        }
    }

    /**
     * @return the rotation of the output in degrees
     */
    public synchronized int getRotation() {
        return mRotation;
    }

    public synchronized void setRotation(int rotation) {
        if (mRotation != rotation) {
            mRotation = rotation;
            changed();
        }
    }

    /**
     * @return the exposure time in nanoseconds; 0 or less means automatic
     */
    public synchronized long getShutterSpeed() {
        return mShutterSpeed;
    }

    public synchronized void setShutterSpeed(long shutterSpeed) {
        if (mShutterSpeed != shutterSpeed) {
            mShutterSpeed = shutterSpeed;
            changed();
        }
    }

    public String getUsecase() {
        return mUsecase;
    }

    public String getVagueControlMode() {
        return mVagueControlMode;
    }

    public synchronized VideoHdr getVideoHdr() {
        return mVideoHdr;
    }

    public synchronized void setVideoHdr(VideoHdr videoHdr) {
        if (mVideoHdr != videoHdr) {
            mVideoHdr = videoHdr;
            changedSession();
        }
    }

    public synchronized String getVideoSensitivitySmoothingMode() {
        return mVideoSensitivitySmoothingMode;
    }

    public synchronized void setVideoSensitivitySmoothingMode(String mode) {
        if (!Objects.equals(mVideoSensitivitySmoothingMode, mode)) {
            mVideoSensitivitySmoothingMode = mode;
            changed();
        }
    }

    public synchronized VideoSize getVideoSize() {
        return mVideoSize;
    }

    /**
     * A new video size needs a new capture session, whose recording surface has that size.
     */
    public synchronized void setVideoSize(VideoSize videoSize) {
        if (mVideoSize != videoSize) {
            mVideoSize = videoSize;
            changedSession();
        }
    }

    public synchronized String getVideoStabilizationMode() {
        return mVideoStabilizationMode;
    }

    public synchronized void setVideoStabilizationMode(String videoStabilizationMode) {
        if (!Objects.equals(mVideoStabilizationMode, videoStabilizationMode)) {
            mVideoStabilizationMode = videoStabilizationMode;
            changed();
        }
    }

    /**
     * @return the white balance colour temperature in Kelvin
     */
    public synchronized float getWbTemperature() {
        return mWbTemperature;
    }

    public synchronized void setWbTemperature(float wbTemperature) {
        if (mWbTemperature != wbTemperature) {
            mWbTemperature = wbTemperature;
            changed();
        }
    }

    public synchronized String getWhiteBalance() {
        return mWhiteBalance;
    }

    public synchronized void setWhiteBalance(String whiteBalance) {
        if (!Objects.equals(mWhiteBalance, whiteBalance)) {
            mWhiteBalance = whiteBalance;
            changed();
        }
    }

    /**
     * @return the white balance ratio of the custom white balance, or null
     */
    public synchronized int[] getWhiteBalanceRatio() {
        return mWhiteBalanceRatio == null ? null : mWhiteBalanceRatio.clone();
    }

    public synchronized void setWhiteBalanceRatio(int[] ratio) {
        if (!Arrays.equals(mWhiteBalanceRatio, ratio)) {
            mWhiteBalanceRatio = ratio == null ? null : ratio.clone();
            changed();
        }
    }

    public synchronized float getZoomRatio() {
        return mZoomRatio;
    }

    public synchronized void setZoomRatio(float zoomRatio) {
        if (mZoomRatio != zoomRatio) {
            mZoomRatio = zoomRatio;
            changed();
        }
    }
}
