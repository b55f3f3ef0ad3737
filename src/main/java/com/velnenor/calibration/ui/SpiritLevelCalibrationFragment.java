package com.velnenor.calibration.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velnenor.calibration.lib.R;
import com.velnenor.calibration.util.CameraServiceMonitor;
import com.velnenor.calibration.util.SpiritLevelMonitor;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Shows the preview of the back camera with a grid, and the level that {@link SpiritLevelMonitor}
 * reads from the sensors. Calibrate takes the current roll as the calibration offset and returns it
 * to the caller in {@link #EXTRA_CALIBRATION_OFFSET}.
 */
public class SpiritLevelCalibrationFragment extends Fragment
        implements SpiritLevelMonitor.SpiritLevelListener {

    private static final String TAG = "SpiritLevelCalibration";

    /**
     * The result extra, a float in degrees. CinemaProActivity reads it under this name.
     */
    public static final String EXTRA_CALIBRATION_OFFSET = "EXTRA_CALIBRATION_OFFSET";

    /**
     * The preview is 16:9, as the camera's view finder, and no larger than full HD.
     */
    private static final int PREVIEW_RATIO_WIDTH = 16;
    private static final int PREVIEW_RATIO_HEIGHT = 9;
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private static final long CAMERA_OPEN_CLOSE_TIMEOUT_MILLIS = 2500L;

    /**
     * The fragment hands the pose rotation of the camera's capture results to the monitor through
     * this accessor.
     */
    public interface CameraAccessor {
        /**
         * @param listener the listener called on every capture result, or null to stop
         */
        void setPoseRotationListener(PoseRotationListener listener);
    }

    /**
     * Receives the lens pose rotation of each capture result.
     */
    public interface PoseRotationListener {
        /**
         * @param manager the camera manager, to read the characteristics of the camera
         * @param values the quaternion (x, y, z, w) of CaptureResult.LENS_POSE_ROTATION, or null
         *               when the result has none
         * @param cameraId the id of the camera that made the result
         */
        void onPoseRotationChanged(CameraManager manager, float[] values, String cameraId);
    }

    private AutoFitTextureView mTextureView;
    private View mLevelLine;
    private TextView mLevelAngleText;
    private Button mSetButton;

    private CameraManager mCameraManager;
    private String mCameraId;
    private Size mPreviewSize;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private CameraServiceMonitor mCameraServiceMonitor;
    /**
     * Held from the open request until the device is opened or fails, and while closing, so that
     * the device is not closed while it is being opened.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private volatile PoseRotationListener mPoseRotationListener;
    private final CameraAccessor mCameraAccessor = new CameraAccessor() {
        @Override
        public void setPoseRotationListener(PoseRotationListener listener) {
            mPoseRotationListener = listener;
        }
    };

    /**
     * The latest roll in degrees while the device is held in landscape; NaN before the first such
     * reading. It is written on the monitor's thread and read on the UI thread.
     */
    private volatile float mRoll = Float.NaN;

    private final Runnable mUpdateLevelTask = new Runnable() {
        @Override
        public void run() {
            updateLevel();
        }
    };

    public static SpiritLevelCalibrationFragment newInstance() {
        return new SpiritLevelCalibrationFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calibration_fragment_spirit_level, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.calibration_texture_view);
        mLevelLine = view.findViewById(R.id.calibration_level_line);
        mLevelAngleText = view.findViewById(R.id.calibration_level_angle_text);
        mSetButton = view.findViewById(R.id.calibration_set_button);
        mSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCalibrationOffset();
            }
        });
        mCameraManager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();

        // The accessor is set first, so that the monitor attaches the pose listener when it starts.
        SpiritLevelMonitor spiritLevelMonitor = SpiritLevelMonitor.getInstance(requireContext());
        spiritLevelMonitor.setCameraAccessor(mCameraAccessor);
        spiritLevelMonitor.registerSpiritLevelListener(this);

        if (mTextureView.isAvailable()) {
            requestOpenCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        SpiritLevelMonitor spiritLevelMonitor = SpiritLevelMonitor.getInstance(requireContext());
        spiritLevelMonitor.unregisterSpiritLevelListener(this);
        spiritLevelMonitor.setCameraAccessor(null);
        SpiritLevelCalibrationActivity.getUiThreadHandler().removeCallbacks(mUpdateLevelTask);

        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onSpiritLevelChanged(int rotation, float pitch, float roll) {
        // The camera's spirit level shows the roll in landscape only, so only that roll is taken.
        if (rotation == SpiritLevelMonitor.ROTATION_90
                || rotation == SpiritLevelMonitor.ROTATION_270) {
            mRoll = roll;
            SpiritLevelCalibrationActivity.getUiThreadHandler().post(mUpdateLevelTask);
        }
    }

    private void updateLevel() {
        if (getView() == null) {
            return;
        }
        final float roll = mRoll;
        if (Float.isNaN(roll)) {
            return;
        }
        // A positive roll is the device turned clockwise, which turns the horizon the other way.
        mLevelLine.setRotation(-roll);
        mLevelAngleText.setText(getString(R.string.calibration_level_angle_txt, roll));
        mSetButton.setEnabled(true);
    }

    private void setCalibrationOffset() {
        final float roll = mRoll;
        if (Float.isNaN(roll)) {
            return;
        }
        final Activity activity = requireActivity();
        Intent result = new Intent();
        result.putExtra(EXTRA_CALIBRATION_OFFSET, roll);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
            requestOpenCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
        }
    };

    /**
     * The camera may still be held by the camera screen below, which closes it when it pauses, so
     * the camera is opened once the camera service reports every camera available. If that does
     * not happen in time, an error is shown and the screen closes.
     */
    private void requestOpenCamera(final int width, final int height) {
        final String[] cameraIds;
        try {
            cameraIds = mCameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot list the cameras", e);
            showError(getString(R.string.calibration_error_camera_unavailable_txt));
            return;
        }
        mCameraServiceMonitor = new CameraServiceMonitor(mBackgroundHandler, Arrays.asList(cameraIds));
        mCameraServiceMonitor.setErrorRunnable(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.calibration_error_camera_unavailable_txt));
            }
        });
        mCameraServiceMonitor.runAfterCameraAvailable(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    openCamera(width, height);
                }
            }
        });
        // The service reports the current availability of each camera right after registration.
        mCameraManager.registerAvailabilityCallback(mCameraServiceMonitor, mBackgroundHandler);
    }

    private void openCamera(int width, int height) {
        if (!setUpCameraOutputs()) {
            showError(getString(R.string.calibration_error_camera_unavailable_txt));
            return;
        }
        configureTransform(width, height);
        try {
            if (!mCameraOpenCloseLock.tryAcquire(CAMERA_OPEN_CLOSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            mCameraOpenCloseLock.release();
            Log.e(TAG, "Cannot open the camera", e);
            showError(getString(R.string.calibration_error_camera_unavailable_txt));
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Chooses the back camera and its preview size, and fits the view to the size.
     *
     * @return false when there is no back camera with preview outputs
     */
    private boolean setUpCameraOutputs() {
        try {
            for (String cameraId : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                if (sizes == null || sizes.length == 0) {
                    continue;
                }
                mCameraId = cameraId;
                mPreviewSize = choosePreviewSize(sizes);
                // The screen is landscape, so the view takes the sensor's width and height as they
                // are.
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                return true;
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot read the camera characteristics", e);
        }
        return false;
    }

    /**
     * The largest 16:9 size within full HD, or else the largest size within full HD, or else the
     * first size.
     */
    private static Size choosePreviewSize(Size[] sizes) {
        Size ratioMatched = null;
        Size largest = null;
        for (Size size : sizes) {
            if (size.getWidth() > MAX_PREVIEW_WIDTH || size.getHeight() > MAX_PREVIEW_HEIGHT) {
                continue;
            }
            long area = (long) size.getWidth() * size.getHeight();
            if (size.getWidth() * PREVIEW_RATIO_HEIGHT == size.getHeight() * PREVIEW_RATIO_WIDTH
                    && (ratioMatched == null
                            || area > (long) ratioMatched.getWidth() * ratioMatched.getHeight())) {
                ratioMatched = size;
            }
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        if (ratioMatched != null) {
            return ratioMatched;
        }
        return largest != null ? largest : sizes[0];
    }

    /**
     * Rotates and scales the preview buffer to the view, for the rotation of the display.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (mTextureView == null || mPreviewSize == null || mTextureView.getDisplay() == null) {
            return;
        }
        final int rotation = mTextureView.getDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            Log.e(TAG, "Camera error " + error);
            SpiritLevelCalibrationActivity.getUiThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    showError(getString(R.string.calibration_error_camera_unavailable_txt));
                }
            });
        }
    };

    /**
     * Each capture result hands its lens pose rotation to the listener that the monitor set.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            PoseRotationListener listener = mPoseRotationListener;
            if (listener != null) {
                listener.onPoseRotationChanged(mCameraManager,
                        result.get(CaptureResult.LENS_POSE_ROTATION), mCameraId);
            }
        }
    };

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            if (texture == null) {
                return;
            }
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            final Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            mCameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            if (mCameraDevice == null) {
                                return;
                            }
                            mCaptureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), mCaptureCallback,
                                        mBackgroundHandler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                Log.e(TAG, "Cannot start the preview", e);
                                postCameraUnavailableError();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Log.e(TAG, "Cannot configure the preview session");
                            postCameraUnavailableError();
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot create the preview session", e);
        }
    }

    private void closeCamera() {
        if (mCameraServiceMonitor != null) {
            mCameraServiceMonitor.cancelDelayedRunnable();
            mCameraManager.unregisterAvailabilityCallback(mCameraServiceMonitor);
            mCameraServiceMonitor = null;
        }
        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while stopping the camera thread", e);
        }
    }

    private void postCameraUnavailableError() {
        SpiritLevelCalibrationActivity.getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    showError(getString(R.string.calibration_error_camera_unavailable_txt));
                }
            }
        });
    }

    private void showError(String message) {
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }
        ErrorDialog.newInstance(message, true).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Shows an error message. When it is to finish the activity, it cannot be cancelled, and OK
     * closes the screen.
     */
    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";
        private static final String ARG_FINISH_ACTIVITY = "finish_activity";

        public static ErrorDialog newInstance(String message, boolean isFinishActivity) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            args.putBoolean(ARG_FINISH_ACTIVITY, isFinishActivity);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            final boolean isFinishActivity = requireArguments().getBoolean(ARG_FINISH_ACTIVITY);
            setCancelable(!isFinishActivity);
            return new AlertDialog.Builder(activity)
                    .setMessage(requireArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (isFinishActivity) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }
    }
}
