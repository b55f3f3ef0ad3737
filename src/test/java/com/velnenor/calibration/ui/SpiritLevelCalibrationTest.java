package com.velnenor.calibration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.calibration.lib.R;
import com.velnenor.cinemapro.standin.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Locale;

/**
 * The calibration screen as the camera's menu starts it: the back camera's preview runs, the
 * level follows the accelerometer, and Calibrate returns the current roll.
 */
@RunWith(RobolectricTestRunner.class)
public class SpiritLevelCalibrationTest {

    /** The device in landscape, turned 3 degrees clockwise from level. */
    private static final double DEVICE_TURN_DEGREES = 93.0;
    /**
     * The stand-in's back camera reports an identity lens pose; the level turns it into a roll of
     * 0 - 90, its sensor orientation, which is added to the accelerometer's 3 degrees.
     */
    private static final float EXPECTED_ROLL = 3f - 90f;

    @Test
    public void calibrateReturnsTheCurrentRoll() {
        Application app = RuntimeEnvironment.getApplication();
        CameraStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        SpiritLevelCalibrationActivity activity =
                Robolectric.buildActivity(SpiritLevelCalibrationActivity.class).setup().get();
        TextView angle = activity.findViewById(R.id.calibration_level_angle_text);
        Button calibrate = activity.findViewById(R.id.calibration_set_button);
        assertFalse(calibrate.isEnabled());

        // The preview's capture results carry the lens pose, so the level reaches the expected
        // roll once the preview runs.
        String expected = String.format(Locale.getDefault(), "%.1f°", EXPECTED_ROLL);
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (!expected.contentEquals(angle.getText())
                && SystemClock.uptimeMillis() < deadline) {
            sendGravity(sensorManager, accelerometer, DEVICE_TURN_DEGREES, 40);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertEquals(expected, angle.getText().toString());
        assertTrue(calibrate.isEnabled());

        calibrate.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(EXPECTED_ROLL, shadowOf(activity).getResultIntent()
                .getFloatExtra("EXTRA_CALIBRATION_OFFSET", Float.NaN), 0.05f);
    }

    /**
     * Sends accelerometer readings of a device upright in front of the user, turned clockwise by
     * the given angle from portrait.
     */
    private static void sendGravity(SensorManager sensorManager, Sensor accelerometer,
            double turnDegrees, int count) {
        double turn = Math.toRadians(turnDegrees);
        float[] values = {
                (float) (-SensorManager.GRAVITY_EARTH * Math.sin(turn)),
                (float) (SensorManager.GRAVITY_EARTH * Math.cos(turn)),
                0f};
        ShadowSensorManager shadow = shadowOf(sensorManager);
        for (int i = 0; i < count; i++) {
            shadow.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, values.clone()).build());
        }
    }
}
