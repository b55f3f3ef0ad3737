package com.velnenor.cinemapro.device;

import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;

import com.velnenor.camera.device.SomcCaptureResultKeys;

/**
 * Notifies the faces the camera detects, each time they change.
 */
public class FaceDetectionResultChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.FaceDetectionCallback mCallback;
    private final boolean mIsFaceDetectionOn;
    private String mPreviousResult = null;

    /**
     * Constructs FaceDetectionResultChecker.
     *
     * @param handler {@link Handler} posting an event
     * @param callback notifier of change which implements
     * {@link CaptureResultNotifier.FaceDetectionCallback}
     * @param isFaceDetectionOn whether the face detection is on, passed on with each result
     */
    public FaceDetectionResultChecker(Handler handler,
            CaptureResultNotifier.FaceDetectionCallback callback, boolean isFaceDetectionOn) {
        super(handler);
        mCallback = callback;
        mIsFaceDetectionOn = isFaceDetectionOn;
    }

    @Override
    public void check(CaptureResultHolder holder) {
        Face[] faces = holder.getLatestValue(CaptureResult.STATISTICS_FACES);
        Integer selectedId = holder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_SELECTED_FACE_ID);

        final CaptureResultNotifier.FaceDetectionResult result =
                new CaptureResultNotifier.FaceDetectionResult();
        int selectedIndex = -1;
        if (faces != null) {
            result.faceNum = faces.length;
            for (int i = 0; i < faces.length; i++) {
                Face face = faces[i];
                Point eye = face.getLeftEyePosition();
                result.addFaceResult(face.getId(), face.getBounds(),
                        eye == null ? null : new Point(eye), 0, -1,
                        CaptureResultNotifier.FaceRectType.HUMAN_FACE);
                if (selectedId != null && face.getId() == selectedId) {
                    selectedIndex = i;
                }
            }
        }
        result.setFrameResult(selectedIndex);

        // Only a change is reported; the same faces in the next frame are not.
        String text = result.toString();
        if (text.equals(mPreviousResult)) {
            return;
        }
        mPreviousResult = text;
        final boolean isAvailable = faces != null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFaceDetection(result, mIsFaceDetectionOn, false, isAvailable);
            }
        });
    }
}
