/*
 * Singleton that turns accelerometer readings into a device rotation status plus pitch and roll in
 * degrees, and passes them to every registered listener. Registering the first listener starts a
 * background HandlerThread, registers the accelerometer on it and attaches the pose listener to
 * the camera accessor; removing the last listener undoes all three. Each reading is low-pass
 * filtered into a gravity vector and built into a rotation matrix. That matrix is remapped for the
 * current rotation status before SensorManager.getOrientation yields pitch and roll. The reported
 * roll also adds a camera pose roll, which the pose listener stores under synchronization; the
 * accessor must be set before monitoring starts for that listener to be attached.
 */
package com.velnenor.calibration.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.calibration.ui.SpiritLevelCalibrationFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class handles listeners of spirit level.
 */
public class SpiritLevelMonitor {
    /**
     * Rotation status.
     */
    public static final int ROTATION_UNKNOWN    = 0;
    /**
     * ROTATION_UNKNOWN also serves as the input that makes getOrientation classify the hold from
     * scratch.
     */
    public static final int ROTATION_0          = 1;
    public static final int ROTATION_90         = 2;
    public static final int ROTATION_180        = 3;
    public static final int ROTATION_270        = 4;

    /**
     * Also read directly by the sensor listener to fetch the current pose roll.
     */
    private static SpiritLevelMonitor sInstance;

    private SpiritLevelCalibrationFragment.CameraAccessor mCameraAccessor;
    /**
     * Copy-on-write lets the sensor thread iterate listeners while other threads register or
     * unregister without locking.
     */
    private final List<SpiritLevelListener> mSpiritLevelListeners
            = new CopyOnWriteArrayList<SpiritLevelListener>();

    private final SensorManager mSensorManager;
    /**
     * Makes start and stop idempotent, so repeated registrations never create a second thread or
     * sensor registration.
     */
    private final AtomicBoolean mIsMonitoring = new AtomicBoolean();

    private HandlerThread mHandlerThread;
    /**
     * Last pose roll in degrees; it stays 0 until the first pose callback and is kept across stop
     * and restart.
     */
    private float mPoseRotationRoll = 0f;


    /**
     * Created once and reused across start/stop cycles, so the filtered gravity and last rotation
     * status carry over between sessions.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListenerImpl() {
        /**
         * This method is called inside SensorEventListenerImpl
         * @param rotation
         * @param pitch
         * @param roll
         */
        @Override
        protected void notifySpiritLevelChanged(int rotation, float pitch, float roll) {
            for (SpiritLevelListener listener : mSpiritLevelListeners) {
                listener.onSpiritLevelChanged(rotation, pitch, roll);
            }
        }
    };
    private PoseRotationListenerImpl mPoseRotationListener = new PoseRotationListenerImpl();

    private SpiritLevelMonitor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Synchronized because the pose callback writes this value while the sensor thread reads it.
     */
    private synchronized void updatePoseRotationRoll(Float poseRotationRoll) {
        mPoseRotationRoll = poseRotationRoll;
    }

    private synchronized Float getPoseRotationRoll() {
        return mPoseRotationRoll;
    }

    /**
     * Set camera accessor to obtain poseRotationMatrixValues in order to calculate roll
     * @param cameraAccessor camera accessor
     */
    public void setCameraAccessor(SpiritLevelCalibrationFragment.CameraAccessor cameraAccessor) {
        mCameraAccessor = cameraAccessor;
    }

    /**
     * Returns the sensor orientation of the given camera in degrees.
     * @param manager CameraManager obtained from activity to access cameraCharacteristics
     * @param cameraId the camera id
     * @return orientation, or 0 if it can not be read
     */
    private int getCameraOrientation(CameraManager manager, String cameraId) {
        // Returned unchanged when the characteristics cannot be read, so the pose roll then gets
        // no sensor-orientation offset.
        int orientation = 0;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public synchronized static SpiritLevelMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SpiritLevelMonitor(context);
        }
        return sInstance;
    }

    public void registerSpiritLevelListener(SpiritLevelListener listener) {
        // Duplicate registrations are ignored, so each listener gets one callback per event.
        if (!mSpiritLevelListeners.contains(listener)) {
            mSpiritLevelListeners.add(listener);
        }
        updateMonitoring();
    }

    public void unregisterSpiritLevelListener(SpiritLevelListener listener) {
        mSpiritLevelListeners.remove(listener);
        updateMonitoring();
    }

    private void updateMonitoring() {
        if (!mSpiritLevelListeners.isEmpty()) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    private void startMonitoring() {
        if (!mIsMonitoring.get()) {
            // A new thread is started each time monitoring begins, so sensor callbacks arrive off
            // the main thread.
            mHandlerThread = new HandlerThread("SpiritLevelMonitor");
            mHandlerThread.start();
            Handler handler = new Handler(mHandlerThread.getLooper());
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI, handler);
            mIsMonitoring.set(true);
            if (mCameraAccessor != null) {
                mCameraAccessor.setPoseRotationListener(mPoseRotationListener);
            }
        }
    }

    private void stopMonitoring() {
        if (mIsMonitoring.get()) {
            // The pose listener is detached on stop, but the last stored pose roll is kept.
            mHandlerThread.quit();
            mHandlerThread = null;
            mSensorManager.unregisterListener(mSensorEventListener);
            mIsMonitoring.set(false);
            if (mCameraAccessor != null) {
                mCameraAccessor.setPoseRotationListener(null);
            }
        }
    }

    public interface SpiritLevelListener {
        /**
         * Called when the rotation and/or roll and pitch of the device is changed.
         * @param rotation rotation status.
         * @param pitch Pitch of the device in degrees
         * @param roll Roll of the device in degrees
         */
        void onSpiritLevelChanged(int rotation, float pitch, float roll);
    }

    private class PoseRotationListenerImpl implements SpiritLevelCalibrationFragment.PoseRotationListener {

        @Override
        public void onPoseRotationChanged(CameraManager manager, float[] values, String cameraId) {
            // A null value array is ignored, leaving the previous roll in place.
            if (values != null) {
                float orientation = getCameraOrientation(manager, cameraId);
                // The four values are read as a quaternion in x, y, z, w order.
                float x = values[0];
                float y = values[1];
                float z = values[2];
                float w = values[3];
                // Angle from the pose rotation quaternion, in degrees
                float theta = (float)(Math.atan( 2*(w*z + x*y) / (w*w + x*x - y*y - z*z)) * 180 / Math.PI);
                // The sign of theta decides whether the sensor orientation is subtracted or added:
                // theta 30 with orientation 90 stores -60, and theta -30 stores 60.
                if (theta >= 0f) {
                    updatePoseRotationRoll(theta - orientation);
                } else {
                    updatePoseRotationRoll(theta + orientation);
                }
            }
        }
    }

    private static abstract class SensorEventListenerImpl implements SensorEventListener {
        private final float[] mRotationMatrix = new float[MATRIX_SIZE];
        private final float[] mTempRotationMatrix = new float[MATRIX_SIZE];
        private final float[] mRotationAngle = new float[AXIS_NUM];
        private int mOrientation = SpiritLevelMonitor.ROTATION_UNKNOWN;

        /**
         * The filter starts from gravity along +Z only, so early readings converge from that pose.
         */
        private final float[] mGravity = { 0, 0, SensorManager.GRAVITY_EARTH };
        private double[] mAngle = new double[AXIS_NUM];

        /**
         * Each new sample contributes 20%; for example z starting at 9.81 with a sample of 0
         * becomes about 7.85.
         */
        private final float LOW_PASS_ALPHA = 0.8f;

        private static final int MATRIX_SIZE = 9;
        private static final int AXIS_NUM = 3;
        private static final double _45_DEGREES_RAD = Math.toRadians(45.0);
        private static final double _135_DEGREES_RAD = Math.toRadians(135.0);
        private static final double PITCH_ROTATION_RANGE_RAD = Math.toRadians(45.0);
        private static final double ROLL_ROTATION_RANGE_RAD = Math.toRadians(52.0);

        public SensorEventListenerImpl() {
            for (int i = 0; i < MATRIX_SIZE; i++) {
                mRotationMatrix[i] = 0f;
                mTempRotationMatrix[i] = 0f;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity[0] = LOW_PASS_ALPHA * mGravity[0] + (1-LOW_PASS_ALPHA) * event.values[0];
                mGravity[1] = LOW_PASS_ALPHA * mGravity[1] + (1-LOW_PASS_ALPHA) * event.values[1];
                mGravity[2] = LOW_PASS_ALPHA * mGravity[2] + (1-LOW_PASS_ALPHA) * event.values[2];
                // Gravity alone gives rotation about X from the Y/Z components and about Y from X
                // against the Y/Z magnitude; the third angle stays 0 because it cannot be derived
                // without a heading source.
                mAngle[0] = -Math.atan2(mGravity[1], mGravity[2]);
                mAngle[1] = -Math.atan2(-mGravity[0], Math.sqrt(Math.pow(mGravity[1], 2) +
                                                                       Math.pow(mGravity[2], 2)));
                mAngle[2] = 0;
                // Builds the rotation matrix from those two angles, with no azimuth term.
                mRotationMatrix[0] =  (float)(Math.cos(mAngle[1]));
                mRotationMatrix[1] =  (float)(Math.sin(mAngle[0]) * Math.sin(mAngle[1]));
                mRotationMatrix[2] =  (float)(-Math.sin(mAngle[1]) * Math.cos(mAngle[0]));
                mRotationMatrix[3] =  0;
                mRotationMatrix[4] =  (float)(Math.cos(mAngle[0]));
                mRotationMatrix[5] =  (float)(Math.sin(mAngle[0]));
                mRotationMatrix[6] =  (float)(Math.sin(mAngle[1]));
                mRotationMatrix[7] =  (float)(-Math.sin(mAngle[0]) * Math.cos(mAngle[1]));
                mRotationMatrix[8] =  (float)(Math.cos(mAngle[0]) * Math.cos(mAngle[1]));
            }



            // Passing the previous status keeps it fixed between events, so only the remapped
            // angles are refreshed here.
            mOrientation = getOrientation(mOrientation, mRotationMatrix, mRotationAngle);

            // When pitch is within ±45° and roll exceeds ±52°, the status is re-derived from
            // ROTATION_UNKNOWN, so a change of hold is detected again; otherwise the earlier
            // status stands.
            boolean pitchInRange =
                    mRotationAngle[1] <= PITCH_ROTATION_RANGE_RAD &&
                            mRotationAngle[1] >= -PITCH_ROTATION_RANGE_RAD;
            boolean laidIsFlat = mRotationAngle[2] > ROLL_ROTATION_RANGE_RAD ||
                    mRotationAngle[2] < -ROLL_ROTATION_RANGE_RAD;
            if (pitchInRange && laidIsFlat) {
                mOrientation = getOrientation(SpiritLevelMonitor.ROTATION_UNKNOWN,
                        mRotationMatrix, mRotationAngle);

                // Angles are converted to degrees, and the stored pose roll is added to the roll.
                notifySpiritLevelChanged(mOrientation,
                        (float) Math.toDegrees(mRotationAngle[1]),
                        (float) Math.toDegrees(mRotationAngle[2]) +
                                sInstance.getPoseRotationRoll());
            } else {
                notifySpiritLevelChanged(mOrientation,
                        (float) Math.toDegrees(mRotationAngle[1]),
                        (float) Math.toDegrees(mRotationAngle[2]) +
                                sInstance.getPoseRotationRoll());
            }

        }

        /**
         * For ROTATION_UNKNOWN, classifies the hold from raw angles. Pitch in -135..-45° gives
         * ROTATION_0 and 45..135° gives ROTATION_180; otherwise the sign of roll picks 90 or 270.
         * A roll of exactly 0 stays unknown, and the raw angles are then left in rotationAngle.
         */
        private int getOrientation(int orientation, float[] rotationMatrix, float[] rotationAngle) {
            if (orientation == SpiritLevelMonitor.ROTATION_UNKNOWN) {
                SensorManager.getOrientation(rotationMatrix, rotationAngle);
                float pitch = rotationAngle[1];
                if (-_45_DEGREES_RAD >= pitch && pitch >= -_135_DEGREES_RAD) {
                    orientation = SpiritLevelMonitor.ROTATION_0;
                } else if (_45_DEGREES_RAD <= pitch && pitch <= _135_DEGREES_RAD) {
                    orientation = SpiritLevelMonitor.ROTATION_180;
                } else {
                    float roll = rotationAngle[2];
                    if (roll > 0) {
                        orientation = SpiritLevelMonitor.ROTATION_90;
                    } else if (roll < 0) {
                        orientation = SpiritLevelMonitor.ROTATION_270;
                    }
                }
            }

            if (orientation == SpiritLevelMonitor.ROTATION_UNKNOWN) {
                return orientation;
            }

            int axisX;
            int axisY;
            // Each status picks the axis pair that makes the remapped angles relative to that
            // hold.
            switch (orientation) {
                case SpiritLevelMonitor.ROTATION_0:
                    axisX = SensorManager.AXIS_X;
                    axisY = SensorManager.AXIS_Z;
                    break;
                case SpiritLevelMonitor.ROTATION_90:
                    axisX = SensorManager.AXIS_MINUS_Z;
                    axisY = SensorManager.AXIS_X;
                    break;
                case SpiritLevelMonitor.ROTATION_180:
                    axisX = SensorManager.AXIS_MINUS_X;
                    axisY = SensorManager.AXIS_MINUS_Z;
                    break;
                case SpiritLevelMonitor.ROTATION_270:
                    axisX = SensorManager.AXIS_Z;
                    axisY = SensorManager.AXIS_MINUS_X;
                    break;
                default:
                    return orientation;
            }

            // The remap writes to a scratch matrix, so the original stays intact for later
            // classification.
            SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, mTempRotationMatrix);
            SensorManager.getOrientation(mTempRotationMatrix, rotationAngle);

            return orientation;
        }

        /**
         * Called on the monitor thread after every sensor event, whether or not the status
         * changed.
         */
        protected abstract void notifySpiritLevelChanged(int rotation, float pitch, float roll);
    }

}
