package com.velnenor.cinemapro.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitor spirit level information.<br>
 * Spirit level information includes orientation, vertical slope, horizontal slope.<br>
 */
public class SpiritLevelMonitor {
    /** Indicates the device is rotated in 0 degree. */
    public static final int ROTATION_0 = 1;
    /** Indicates the device is rotated in 90 degree. */
    public static final int ROTATION_90 = 2;
    /** Indicates the device is rotated in 180 degree. */
    public static final int ROTATION_180 = 3;
    /** Indicates the device is rotated in 270 degree. */
    public static final int ROTATION_270 = 4;
    /** Unknown Rotation. */
    public static final int ROTATION_UNKNOWN = 0;

    /**
     * The static sensor listener reads the pose roll through sInstance. It only receives events
     * after getInstance has created the instance and a listener is registered.
     */
    private static SpiritLevelMonitor sInstance = null;

    // Use a CopyOnWriteArrayList for notifying the listener without locking
    private final List<SpiritLevelListener> mSpiritLevelListeners = new CopyOnWriteArrayList<>();
    /**
     * Guards start and stop, so repeated registrations register the sensor once and stopping while
     * idle does nothing.
     */
    private final AtomicBoolean mIsMonitoring = new AtomicBoolean();

    private final SensorManager mSensorManager;
    private HandlerThread mHandlerThread;
    private CameraAccessor mCameraAccessor;

    private float mPoseRotationRoll = 0f;
    private final PoseRotationListenerImpl mPoseRotationListener = new PoseRotationListenerImpl();

    private SensorEventListener mSensorEventListener = new SensorEventListenerImpl() {
        @Override
        protected void notifySpiritLevelChanged(final int orientation, final float heightAngle,
                final float horizontalAngle) {
            // Iterates a snapshot, so listeners added or removed during a callback do not change
            // this pass.
            for (final SpiritLevelListener listener : mSpiritLevelListeners) {
                listener.onSpiritLevelChanged(orientation, heightAngle,
                        horizontalAngle);
            }
        }
    };

    private SpiritLevelMonitor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Update pose rotation roll.
     *
     * @param rollDegree The computed roll angle in degrees.
     */
    private synchronized void updatePoseRotationRoll(Float rollDegree) {
        mPoseRotationRoll = rollDegree;
    }
    /**
     * Get the pose rotation roll.
     * @return The value in degrees.
     */
    private synchronized Float getPoseRotationRoll() {
        return mPoseRotationRoll;
    }
    /**
     * Get the instance of {@link SpiritLevelMonitor}.
     * @param context Android Context.
     * @return The instance of {@link SpiritLevelMonitor}.
     */
    public static synchronized SpiritLevelMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SpiritLevelMonitor(context);
        }
        return sInstance;
    }

    /**
     * Set the instance of {@link CameraAccessor}.
     * @param cameraAccessor The instance of {@link CameraAccessor}.
     */
    public void setCameraAccessor(CameraAccessor cameraAccessor) {
        mCameraAccessor = cameraAccessor;
    }

    /**
     * Register {@link SpiritLevelListener}.
     * Also start monitoring spirit levels if needed.
     * @param listener {@link SpiritLevelListener} interested in monitoring spirit level information.
     */
    public void registerSpiritLevelListener(final SpiritLevelListener listener) {
        // A duplicate registration is ignored, but monitoring is still re-evaluated.
        if (!mSpiritLevelListeners.contains(listener)) {
            mSpiritLevelListeners.add(listener);
        }
        updateMonitoring();
    }

    /**
     * Unregister {@link SpiritLevelListener}.
     * Also stop monitoring spirit levels if needed.
     * @param listener {@link SpiritLevelListener} interested in monitoring spirit level information.
     */
    public void unregisterSpiritLevelListener(final SpiritLevelListener listener) {
        mSpiritLevelListeners.remove(listener);
        updateMonitoring();
    }

    private synchronized void updateMonitoring() {
        if (!mSpiritLevelListeners.isEmpty()) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    private void startMonitoring() {
        if (!mIsMonitoring.get()) {
            // A new HandlerThread is made on each start, since one that has quit cannot be started
            // again.
            mHandlerThread = new HandlerThread("SpiritLevelMonitor");
            mHandlerThread.start();
            final Handler handler = new Handler(mHandlerThread.getLooper());
            // Sensor events arrive on that handler thread, so onSensorChanged and the listener
            // callbacks run off the caller's thread.
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI, handler);
            mIsMonitoring.set(true);

            // The pose listener is registered only if setCameraAccessor was called before
            // monitoring started; a later call takes effect at the next start.
            if (mCameraAccessor != null) {
                mCameraAccessor.registerPoseRotationListener(mPoseRotationListener);
            }
        }
    }

    private void stopMonitoring() {
        if (mIsMonitoring.get()) {
            mHandlerThread.quit();
            mHandlerThread = null;
            mSensorManager.unregisterListener(mSensorEventListener);
            mIsMonitoring.set(false);

            if (mCameraAccessor != null) {
                mCameraAccessor.unregisterPoseRotationListener(mPoseRotationListener);
            }
        }
    }

    /**
     * Listener interface for spirit level information.
     */
    public interface SpiritLevelListener {
        /**
         * Notified when spirit levels changed.
         * @param orientation Device orientation.
         *      One of below.<br>
         *      {@link #ROTATION_0}<br>
         *      {@link #ROTATION_90}<br>
         *      {@link #ROTATION_180}<br>
         *      {@link #ROTATION_270}<br>
         *      {@link #ROTATION_UNKNOWN}
         * @param heightAngle Vertical slope in degrees.
         * @param horizontalAngle Horizontal slope in degrees.
         */
        void onSpiritLevelChanged(final int orientation, final float heightAngle,
                final float horizontalAngle);
    }

    /**
     * An implementation of {@link SensorEventListener} for the accelerometer.
     */
    private static abstract class SensorEventListenerImpl implements SensorEventListener {
        private static final double _45_DEGREES_RAD = Math.toRadians(45);
        private static final double _135_DEGREES_RAD = Math.toRadians(135);

        // Pitch range in radians.
        private static final double PITCH_ROTATION_RANGE_RAD =
                Math.toRadians(45);
        // Roll range in radians.
        private static final double ROLL_ROTATION_RANGE_RAD =
                Math.toRadians(52);

        private static final int MATRIX_SIZE = 9;
        private static final int AXIS_NUM = 3;

        private final float[] mRotationMatrix = new float[MATRIX_SIZE];
        private final float[] mTempRotationMatrix = new float[MATRIX_SIZE];
        private final float[] mRotationAngle = new float[AXIS_NUM];
        private int mOrientation = ROTATION_UNKNOWN;

        /**
         * Starts as if the device lay flat, face up. Each event keeps 0.8 of the old value, so the
         * starting value fades as 0.8^n, about 0.11 after 10 events.
         */
        private final float[] mGravity = new float[] {0f, 0f, SensorManager.GRAVITY_EARTH};
        private double[] mAngle = new double[AXIS_NUM];
        private final float LOW_PASS_ALPHA = (float) 0.8;

        /**
         * Constructs an instance.
         */
        public SensorEventListenerImpl() {
            for (int i = 0; i < MATRIX_SIZE; i++) {
                mRotationMatrix[i] = 0f;
                mTempRotationMatrix[i] = 0f;
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            // Do nothing.
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Other sensor types skip the update but still recompute and notify from the last
            // matrix.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Low-pass filter to isolate gravity from other forces,
                // like user acceleration
                mGravity[0] = LOW_PASS_ALPHA * mGravity[0] + (1 - LOW_PASS_ALPHA) * event.values[0];
                mGravity[1] = LOW_PASS_ALPHA * mGravity[1] + (1 - LOW_PASS_ALPHA) * event.values[1];
                mGravity[2] = LOW_PASS_ALPHA * mGravity[2] + (1 - LOW_PASS_ALPHA) * event.values[2];

                // Compute euler angle according to gravity vector
                mAngle[0] = -Math.atan2(mGravity[1], mGravity[2]);      // phi
                mAngle[1] = -Math.atan2(-mGravity[0],                   // theta
                        Math.sqrt(Math.pow(mGravity[1], 2) + Math.pow(mGravity[2], 2)));
                // Gravity alone carries no heading, so yaw is fixed at 0 and the matrix below
                // depends only on phi and theta.
                mAngle[2] = 0;                                          // psi

                // Construct rotation matrix
                mRotationMatrix[0] = (float) Math.cos(mAngle[1]);
                mRotationMatrix[1] = (float) (Math.sin(mAngle[0]) * Math.sin(mAngle[1]));
                mRotationMatrix[2] = (float) (-Math.sin(mAngle[1]) * Math.cos(mAngle[0]));
                mRotationMatrix[3] = 0;
                mRotationMatrix[4] = (float) Math.cos(mAngle[0]);
                mRotationMatrix[5] = (float) Math.sin(mAngle[0]);
                mRotationMatrix[6] = (float) Math.sin(mAngle[1]);
                mRotationMatrix[7] = (float) (-Math.sin(mAngle[0]) * Math.cos(mAngle[1]));
                mRotationMatrix[8] = (float) (Math.cos(mAngle[0]) * Math.cos(mAngle[1]));
            }

            // Passing the current orientation keeps it fixed once known. Detection is skipped and
            // the matrix is only remapped for that orientation; it is detected anew only in the
            // branch below.
            mOrientation = getOrientation(mOrientation, mRotationMatrix, mRotationAngle);
            // If the pitch is within range but the roll is outside its range,
            // determine the orientation again from scratch.
            final boolean isPitchInRange =
                    (mRotationAngle[1] <= PITCH_ROTATION_RANGE_RAD && mRotationAngle[1] >=
                    -PITCH_ROTATION_RANGE_RAD);
            final boolean isRollOutOfRange = (mRotationAngle[2] > ROLL_ROTATION_RANGE_RAD ||
                    mRotationAngle[2] < -ROLL_ROTATION_RANGE_RAD);
            // Pitch within ±45° with roll beyond ±52° means the fixed orientation no longer fits,
            // so it is detected again from the raw matrix.
            if (isPitchInRange && isRollOutOfRange) {
                mOrientation = getOrientation(ROTATION_UNKNOWN, mRotationMatrix, mRotationAngle);
                notifySpiritLevelChanged(mOrientation,
                        (float) Math.toDegrees(mRotationAngle[1]),
                        (float) Math.toDegrees(mRotationAngle[2])
                        + sInstance.getPoseRotationRoll());
            } else {
                notifySpiritLevelChanged(mOrientation,
                        (float) Math.toDegrees(mRotationAngle[1]),
                        (float) Math.toDegrees(mRotationAngle[2])
                        + sInstance.getPoseRotationRoll());
            }
        }

        /**
         * With ROTATION_UNKNOWN the orientation is detected from the unremapped pitch. -135° to
         * -45° gives ROTATION_0, 45° to 135° gives ROTATION_180, and otherwise the roll sign picks
         * ROTATION_90 or ROTATION_270. A roll of exactly 0 stays unknown, and rotationAngle keeps
         * the unremapped angles.
         */
        private int getOrientation(final int fixedOrientation, final float[] rotationMatrix,
                final float[] rotationAngle) {
            int orientation = fixedOrientation;
            if (orientation == ROTATION_UNKNOWN) {
                SensorManager.getOrientation(rotationMatrix, rotationAngle);
                final float yAngle = rotationAngle[1];
                if (yAngle <= -_45_DEGREES_RAD && yAngle >= -_135_DEGREES_RAD) {
                    orientation = ROTATION_0;
                } else if (yAngle >= _45_DEGREES_RAD && yAngle <= _135_DEGREES_RAD) {
                    orientation = ROTATION_180;
                } else {
                    final float zAngle = rotationAngle[2];
                    if (zAngle > 0) {
                        orientation = ROTATION_90;
                    } else if (zAngle < 0) {
                        orientation = ROTATION_270;
                    }
                }
            }

            if (orientation == ROTATION_UNKNOWN) {
                return orientation;
            }

            // ROTATION_0 keeps the upright mapping of X to X and Y to Z; the other cases turn it
            // in 90-degree steps.
            int rotX = SensorManager.AXIS_X;
            int rotY = SensorManager.AXIS_Z;
            switch (orientation) {
                // default orientation
                case ROTATION_0:
                    break;
                case ROTATION_90:
                    rotX = SensorManager.AXIS_MINUS_Z;
                    rotY = SensorManager.AXIS_X;
                    break;
                case ROTATION_180:
                    rotX = SensorManager.AXIS_MINUS_X;
                    rotY = SensorManager.AXIS_MINUS_Z;
                    break;
                case ROTATION_270:
                    rotX = SensorManager.AXIS_Z;
                    rotY = SensorManager.AXIS_MINUS_X;
                    break;
                default:
                    return orientation;
            }

            // The remap writes to mTempRotationMatrix, so rotationMatrix stays the raw gravity
            // matrix for the next call.
            SensorManager.remapCoordinateSystem(rotationMatrix, rotX, rotY,
                    mTempRotationMatrix);
            // Overwrites rotationAngle with pitch and roll in the remapped frame; the range checks
            // in onSensorChanged read these values.
            SensorManager.getOrientation(mTempRotationMatrix, rotationAngle);

            return orientation;
        }

        /**
         * Notifies the spirit level has changed.
         *
         * @param orientation Device orientation.
         *      {@link #ROTATION_0}: 0 degree<br>
         *      {@link #ROTATION_90}: 90 degrees<br>
         *      {@link #ROTATION_180}: 180 degrees<br>
         *      {@link #ROTATION_270}: 270 degrees<br>
         *      {@link #ROTATION_UNKNOWN}: Unknown rotation<br>
         * @param heightAngle Vertical slope in degrees.
         * @param horizontalAngle Horizontal slope in degrees.
         */
        protected abstract void notifySpiritLevelChanged(final int orientation,
                final float heightAngle, final float horizontalAngle);
    }

    private class PoseRotationListenerImpl implements CameraAccessor.PoseRotationListener {
        @Override
        public void onPoseRotationChanged(CaptureResultNotifier.PoseRotationResult poseRotationResult,
                CameraInfo.CameraId cameraId) {
            if (poseRotationResult != null) {
                float cameraOrientation =
                        PlatformCapability.getCameraOrientation(cameraId);
                // Extract quaternion information from Pose
                float[] arr = poseRotationResult.getPoseRotation();
                // Rotation around the Z axis in degrees
                float zInDegree = (float) (Math.atan((2 * (arr[3] * arr[2] + arr[0] * arr[1]))
                        / (arr[3] * arr[3] + arr[0] * arr[0] - arr[1] * arr[1] -
                        arr[2] * arr[2])) * 180 / Math.PI);
                // zInDegree comes from Math.atan, so it lies within -90 to 90. A zero denominator
                // gives ±90, and 0/0 gives NaN, which takes the else branch. The camera
                // orientation is subtracted from non-negative angles and added to negative ones:
                // with an orientation of 90, 30 gives -60 and -30 gives 60.
                if (zInDegree >= 0) {
                    float rollDegree = zInDegree - cameraOrientation;
                    updatePoseRotationRoll(rollDegree);
                } else {
                    float rollDegree = zInDegree + cameraOrientation;
                    updatePoseRotationRoll(rollDegree);
                }
            }
        }
    }
}
