package com.velnenor.calibration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnenor.calibration.lib.R;
import com.velnenor.cinemapro.ActivityStack;
import com.velnenor.cinemapro.CinemaProActivity;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Locale;

/**
 * Spirit-level calibration as a user runs it from the camera's menu: the back camera's preview
 * runs, the level follows the accelerometer, and Calibrate hands the current roll to the camera,
 * which keeps it as the calibration offset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class SpiritLevelCalibrationTest {

    /** The device in landscape, turned 3 degrees clockwise from level. */
    private static final double DEVICE_TURN_DEGREES = 93.0;
    /**
     * The stand-in's back camera reports an identity lens pose; the level turns it into a roll of
     * 0 - 90, its sensor orientation, which is added to the accelerometer's 3 degrees.
     */
    private static final float EXPECTED_ROLL = 3f - 90f;

    @Test
    public void calibrationOffsetIsKeptByTheCamera() {
        ActivityStack phone = new ActivityStack();
        SensorManager sensorManager = phone.app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        CinemaProActivity camera = (CinemaProActivity) phone.startThroughFirstRun();

        phone.tap(camera.findViewById(com.velnenor.cinemapro.R.id.global_menu));
        phone.tap(camera.findViewById(com.velnenor.cinemapro.R.id.spirit_level_calibration));
        SpiritLevelCalibrationActivity calibration = (SpiritLevelCalibrationActivity) phone.top();
        TextView angle = calibration.findViewById(R.id.calibration_level_angle_text);
        Button calibrate = calibration.findViewById(R.id.calibration_set_button);
        assertFalse(calibrate.isEnabled());

        // The preview's capture results carry the lens pose, so the level reaches the expected
        // roll once the preview runs.
        String expected = String.format(Locale.getDefault(), "%.1f°", EXPECTED_ROLL);
        phone.waitFor(() -> {
            sendGravity(sensorManager, accelerometer, DEVICE_TURN_DEGREES, 40);
            return expected.contentEquals(angle.getText());
        });
        assertTrue(calibrate.isEnabled());

        phone.tap(calibrate);

        assertEquals(camera, phone.top());
        assertEquals(EXPECTED_ROLL, CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET), 0.05f);
    }

    @Test
    public void overheatWhileAwayShowsTheErrorOnReturn() {
        ActivityStack phone = new ActivityStack();
        SensorManager sensorManager = phone.app.getSystemService(SensorManager.class);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CinemaProActivity camera = (CinemaProActivity) phone.startThroughFirstRun();
        phone.tap(camera.findViewById(com.velnenor.cinemapro.R.id.global_menu));
        phone.tap(camera.findViewById(com.velnenor.cinemapro.R.id.spirit_level_calibration));
        SpiritLevelCalibrationActivity calibration = (SpiritLevelCalibrationActivity) phone.top();

        // The user presses Home: the screen pauses, stops and saves its state, as the system
        // drives it (the stack has no launcher to go to).
        ActivityReflector lifecycle = reflector(ActivityReflector.class, calibration);
        lifecycle.performPause();
        lifecycle.performStop(true, "stop()");
        lifecycle.performSaveInstanceState(new Bundle());

        // The camera gets too hot meanwhile; the sender holds DEVICE_POWER, as the power save
        // manager does.
        shadowOf(phone.app).grantPermissions(Manifest.permission.DEVICE_POWER);
        phone.app.sendBroadcast(
                new Intent("com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL"));
        shadowOf(Looper.getMainLooper()).idle();

        // The user comes back to the screen.
        lifecycle.performRestart(true);
        lifecycle.performResume(true, "resume()");
        phone.settle();

        DialogFragment dialog = (DialogFragment) calibration.getSupportFragmentManager()
                .findFragmentByTag("dialog");
        assertEquals(dialog.requireDialog().getWindow().getDecorView(), phone.topWindow());
        assertTrue(dialog.requireDialog().isShowing());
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
