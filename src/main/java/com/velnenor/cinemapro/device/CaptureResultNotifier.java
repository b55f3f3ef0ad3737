package com.velnenor.cinemapro.device;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * CaptureResultNotifier holds the result classes and the callback interfaces
 * used to notify capture results.
 */
public class CaptureResultNotifier {

    /**
     * FocusCallback is interface class of focus-related result.
     */
    public interface FocusCallback {
        /**
         * Notify the camera focus range is changed.
         * @param result The Object that contains the current focus range.
         */
        public void onFocusRangeChanged(FocusRangeResult result);
    }

    /**
     * FaceDetectionCallback is interface class of face detection/
     * object tracking-related result.
     */
    public interface FaceDetectionCallback {
        /**
         * Notify the face detection result data is changed.
         * @param result
         * @param isFaceDetectionOn
         * @param isAnimalDetectionOn
         * @param isAvailable
         */
        public void onFaceDetection(FaceDetectionResult result,
                boolean isFaceDetectionOn, boolean isAnimalDetectionOn, boolean isAvailable);
    }

    /**
     * ObjectTrackingCallback is interface class of object tracking-related result.
     */
    public interface ObjectTrackingCallback {
        /**
         * Notify the object tracking position data is changed.
         * @param result
         */
        public void onObjectTracked(ObjectTrackingResult result);
    }

    /**
     * HistogramResultCallback is interface class of HistGrogram-related result.
     */
    public interface HistogramResultCallback {
        /**
         * Notify the HistGrogram data is changed.
         * @param result
         */
        public void onHistogramChanged(HistogramResult result);
    }

    /**
     * WbStateChangedCallback is interface class of White Balance callback.
     */
    public interface WbStateChangedCallback {
        /**
         * Notify the current Custom White Balance state.
         * @param result
         */
        public void onStatusChanged(WbCustomStatusResult result);
    }

    /**
     * Describe White Balance custom status.
     */
    public enum WbCustomStatus {
        /**
         * Each constant's status value must equal its ordinal, because getStatus indexes values()
         * by the status value.
         */
        INACTIVE(0), // Inactive state, default
        SEARCHING(1), // Searching state
        CONVERGED(2), // Values have converged
        FAILED(3); // White balance values were not available

        public final int mStatus;

        WbCustomStatus(final int status) {
            this.mStatus = status;
        }

        /**
         * Obtain the custom status.
         * @return White Balance Custom Status.
         */
        public int getWbCustomStatus() {
            return this.mStatus;
        }

        /**
         * Get corresponding value of WbCustomStatus object.
         * @param wbCusStats integer value of status
         * @return Object of WbCustomStatus.
         */
        public static WbCustomStatus getStatus(int wbCusStats) {
            for (WbCustomStatus status : WbCustomStatus.values()) {
                if (status.getWbCustomStatus() == wbCusStats) {
                    // Indexes by the value rather than returning the matched constant, so this is
                    // correct only while ordinal and status value agree.
                    return values()[wbCusStats];
                }
            }
            return null;
        }
    }

    /**
     * ProperExposureGapChangedCallback is the interface class of proper exposure.
     */
    public interface ProperExposureGapChangedCallback {
        /**
         * Notify the ProperExposureGap result is changed.
         * @param result
         */
        public void onProperExposureGapChanged(ProperExposureGapResult result);
    }

    /**
     * ProperExposureGapResult is the class that store the result of proper exposure gap.
     */
    public static class ProperExposureGapResult {
        private int mProperExposureGap;

        public ProperExposureGapResult(int properExposureGap) {
            mProperExposureGap = properExposureGap;
        }

        public int getProperExposureGap() {
            return mProperExposureGap;
        }
    }

    /**
     * Describe White Balance custom status result.
     */
    public static class WbCustomStatusResult {
        /**
         * Public fields. The constructor stores the ratio array by reference, so the caller and
         * this result share it.
         */
        public WbCustomStatus mStatus;
        public int[] mCustomRatio;
        public float mCustomTemperature;
        public float mCustomGm;

        public WbCustomStatusResult(WbCustomStatus status, int[] customRatio,
                float customTemperature, float customGm) {
            this.mStatus = status;
            this.mCustomRatio = customRatio;
            this.mCustomTemperature = customTemperature;
            this.mCustomGm = customGm;
        }
    }

    /**
     * HistogramResult store the histogram related value.
     */
    public static class HistogramResult {
        private int[] mHistogram;
        private int mHistogramBucketCount;
        private int mMaxHistogramCount;

        public HistogramResult() {
        }

        public HistogramResult(int[] histogram, int histogramBucketCount, int maxHistogramCount) {
            // Stored by reference, not copied. Later writes to the caller's array show through
            // getHistogram.
            this.mHistogram = histogram;
            this.mHistogramBucketCount = histogramBucketCount;
            this.mMaxHistogramCount = maxHistogramCount;
        }

        public int[] getHistogram() {
            return mHistogram;
        }

        public int getHistogramBucketCount() {
            return mHistogramBucketCount;
        }

        public int getMaxHistogramCount() {
            return mMaxHistogramCount;
        }
    }

    /**
     * ObjectTrackingResult class provide result of Object TRacking feature.
     */
    public static class ObjectTrackingResult {

        public Rect mRectOfTrackedObject;
        public boolean mIsLost;

        /**
         * The constructor of ObjectTrackingResult class.
         * @param rectOfTrackedObject the rectangle of current tracked object.
         * @param isLost boolean value is indicate current object has lost.
         */
        protected ObjectTrackingResult(Rect rectOfTrackedObject, boolean isLost) {
            this.mRectOfTrackedObject = rectOfTrackedObject;
            this.mIsLost = isLost;
        }
    }

    /**
     * Describe detected face object type.
     */
    public enum FaceRectType {
        HUMAN_FACE,
        HUMAN_BODY,
        ANIMAL_FACE,
        ANIMAL_BODY,
    }

    /**
     * Describe the extended face.
     */
    public static class ExtFace {
        /**
         * -1 marks an id that was never set. addFaceResult always overwrites it with the given
         * value.
         */
        public int id = -1;
        public Rect rect;
        public Point eyePosition;
        public int smileScore;
        /**
         * -1 until set. addFaceResult copies whatever tracking id the caller passes, including -1.
         */
        public int trackingId = -1;
        public FaceRectType faceRectType;
        /**
         * addFaceResult never sets this, so it stays 0 unless a caller writes the field directly.
         */
        public long frameNum;

        /**
         * Return if this is the detected object is Animal.
         * @return true if current Face is animal face.
         */
        public boolean isAnimal() {
            return faceRectType == FaceRectType.ANIMAL_FACE
                    || faceRectType == FaceRectType.ANIMAL_BODY;
        }
    }

    /**
     * Describe the detected rectangle.
     */
    public static class FaceDetectionResult {
        /**
         * faceNum is set independently of extFaceList, so it need not equal the list size.
         */
        public int faceNum;
        public int indexOfSelectedFace;
        public List<CaptureResultNotifier.ExtFace> extFaceList =
                new ArrayList<CaptureResultNotifier.ExtFace>();

        /**
         * Set the current selected FaceID value.
         * @param indexOfSelectedFace the index of current selected Face Object,
         * in another word the selected TrackingID.
         */
        void setFrameResult(int indexOfSelectedFace) {
            this.indexOfSelectedFace = indexOfSelectedFace;
        }

        /**
         * add a result of new detected Face.
         * @param id currect Face ID
         * @param rect the rectangle of the face, represent by Rect object
         * (left, top, right, bottom).
         * @param eyePosition provide the position of the eyes.
         * @param smileScore Smile Score
         * @param trackingId TrackingID when Object Tracking was enable
         * @param faceRectType current Object Type
         */
        void addFaceResult(int id, Rect rect, Point eyePosition, int smileScore, int trackingId,
                FaceRectType faceRectType) {
            ExtFace face = new ExtFace();
            face.smileScore = smileScore;
            face.id = id;
            face.rect = rect;
            face.eyePosition = eyePosition;
            face.trackingId = trackingId;
            face.faceRectType = faceRectType;
            extFaceList.add(face);
        }

        /**
         * Describe the extended FaceDetectionResult.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("[");
            sb.append(faceNum);
            sb.append(',');
            sb.append(indexOfSelectedFace);
            sb.append(',');
            for (ExtFace ef : extFaceList) {
                sb.append('[');
                sb.append(ef.id);
                sb.append(',');
                sb.append(ef.rect.toString());
                sb.append(',');
                // The eye position and its comma are written only when present, so the number of
                // fields per entry can vary.
                if (ef.eyePosition != null) {
                    sb.append(ef.eyePosition);
                    sb.append(',');
                }
                sb.append(ef.smileScore);
                sb.append(',');
                sb.append(ef.faceRectType);
                sb.append("]");
            }
            sb.append(']');

            return sb.toString();
        }
    }

    /**
     * PoseRotationCallback is interface class of poseRotation-related result.
     */
    public interface PoseRotationCallback {
        /**
         * Notify the PoseRotation data is changed.
         * @param result
         */
        public void onPoseRotationChanged(PoseRotationResult result);
    }

    /**
     * PoseRotationResult provide the result of Pose Rotation feature.
     */
    public static class PoseRotationResult {
        private float[] mPoseRotation;

        public PoseRotationResult() {
        }

        /**
         * Stored by reference, so later changes to the caller's array show through
         * getPoseRotation.
         */
        public PoseRotationResult(float[] poseRotations) {
            this.mPoseRotation = poseRotations;
        }

        public float[] getPoseRotation() {
            return mPoseRotation;
        }
    }

    /**
     * FocusRangeResult store the focus range related value.
     */
    public static class FocusRangeResult {
        private float mDistance;
        private boolean mIsSuccess;

        public FocusRangeResult(float distance, boolean isSuccess) {
            this.mDistance = distance;
            this.mIsSuccess = isSuccess;
        }

        public float getDistance() {
            return mDistance;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }

    }

    /**
     * ZoomRatioCallback is the interface class of Zoom.
     */
    public interface ZoomRatioCallback {
        /**
         * Notify the Zoom Ratio result is changed.
         * @param ratio
         */
        public void onZoomRatioChanged(float ratio);
    }

}
