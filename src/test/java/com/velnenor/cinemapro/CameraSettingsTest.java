/*
 * Drives the camera screen through a CameraScreen helper built on an ActivityStack, setting ISO
 * and shutter, white balance, focus, resolution and frame rates, lens and look, menu options and
 * audio the way a user would. Each test first changes settings with taps and choices. It then runs
 * its checks twice: once on the running camera, and once after mScreen.restart(). One set of
 * assertions therefore covers both the value in the capture request (or in the audio device
 * manager) and the value kept across the restart. Checks read the capture request by key, view
 * text by id, and view visibility.
 */
package com.velnenor.cinemapro;

import static android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AWB_LOCK;
import static android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE;
import static android.hardware.camera2.CaptureRequest.LENS_APERTURE;
import static android.hardware.camera2.CaptureRequest.LENS_FOCAL_LENGTH;
import static android.hardware.camera2.CaptureRequest.LENS_FOCUS_DISTANCE;
import static android.hardware.camera2.CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE;
import static android.hardware.camera2.CaptureRequest.SENSOR_EXPOSURE_TIME;
import static android.hardware.camera2.CaptureRequest.SENSOR_SENSITIVITY;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_COLOR_CORRECTION_WB_RATIO;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_GM;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_CONTROL_CINEMA_PROFILE;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_CONTROL_VIDEO_MULTI_FRAME_HDR_MODE;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_CONTROL_WB_MODE;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_HISTOGRAM_MODE;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_PEAKING_MODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraMetadata;
import android.provider.Settings;
import android.util.Range;
import android.view.View;

import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.setting.parameters.AudioLevel;
import com.velnenor.cinemapro.standin.ShadowAudioManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Issue 6: each family of shooting settings and app options, changed as a user changes it on the
 * camera screen, reaches what the camera device is asked for (or what the option governs), shows
 * on the screen, and stays after the app's process ends and the camera starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class CameraSettingsTest {

    /**
     * JUnit creates a new instance of the class for each test method, so every test gets its own
     * screen and activity stack, and no screen state carries from one test to the next through
     * this field.
     */
    private final CameraScreen mScreen = new CameraScreen(new ActivityStack());

    @Test
    public void isoAndShutter() {
        mScreen.start();
        mScreen.choose(R.id.iso_view, "ISO 160");
        mScreen.choose(R.id.shutter_view, "225.0° (1/38)");

        // Run 0 checks the camera as the changes left it; run 1 calls restart first, so the same
        // checks then show that the settings were kept.
        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            // The Integer from the request is cast to int so that assertEquals compares numbers,
            // not boxed objects of different types.
            assertEquals(160, (int) mScreen.request(SENSOR_SENSITIVITY));
            // 225 of 360 degrees of a frame at 23.976 fps.
            assertEquals(225.0 / 360 * 1001 / 24000,
                    mScreen.request(SENSOR_EXPOSURE_TIME) / 1e9, 1e-6);
            // For the exposure check above: 225/360 × 1001/24000 s = 0.625 × 0.0417083 s ≈
            // 0.026068 s, about the 1/38 s of the chosen label, matched within 1e-6 s after
            // nanoseconds are divided by 1e9. The shutter value shows only the angle.
            assertEquals("ISO 160", mScreen.text(R.id.iso_value));
            assertEquals("225.0", mScreen.text(R.id.shutter_value));
        }
    }

    @Test
    public void whiteBalancePresetWithAbGmShiftsAndAwbLock() {
        mScreen.start();
        mScreen.tap(R.id.wb_view);
        // On Auto the dialog's top button locks the white balance.
        mScreen.tap(R.id.top_button);
        // The lock already shows in the request before OK closes the dialog.
        assertTrue(mScreen.request(CONTROL_AWB_LOCK));
        mScreen.tapText("Shade");
        // Each step moves a shift by 0.1: 3 steps on A-B give 0.3 and -2 steps on G-M give -0.2,
        // the pair expected in the request below.
        mScreen.step(R.id.wb_ab_seek_bar, 3);
        mScreen.step(R.id.wb_gm_seek_bar, -2);
        mScreen.tap(R.id.ok_button);

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            assertEquals(CameraMetadata.CONTROL_AWB_MODE_SHADE,
                    (int) mScreen.request(CONTROL_AWB_MODE));
            // The pair is compared element by element within 1e-4, since 0.3 and -0.2 are not
            // exact in float.
            assertArrayEquals(new float[] {0.3f, -0.2f},
                    mScreen.request(SONYMOBILE_CONTROL_AWB_COLOR_COMPENSATION_AB_GM), 1e-4f);
            assertEquals("Shade", mScreen.text(R.id.wb_value));
        }
    }

    @Test
    public void whiteBalanceByTemperatureAndCustom() {
        mScreen.start();
        mScreen.tap(R.id.global_menu);
        // Tapping the mode row switches white balance to Temperature, which the value text
        // confirms before OK closes the menu.
        mScreen.tap(R.id.wb_mode);
        assertEquals("Temperature", mScreen.text(R.id.wb_mode_value));
        mScreen.tap(R.id.ok_button);

        // Custom 1: the device measures the white of the frame when the user sets it.
        mScreen.tap(R.id.wb_view);
        mScreen.tapText("Custom 1");
        mScreen.tap(R.id.top_button);
        mScreen.tap(R.id.ok_button);
        // These are read right after Custom 1 is set and before Temp. 1 is chosen, so they belong
        // to Custom 1 alone; the loop below checks only the later choice. The ratio is expected as
        // three equal values.
        assertEquals(1, (int) mScreen.request(SONYMOBILE_CONTROL_WB_MODE));
        assertArrayEquals(new int[] {1024, 1024, 1024},
                mScreen.request(SONYMOBILE_COLOR_CORRECTION_WB_RATIO));

        // Temp. 1, below Custom 2 and 3, adjusted to 5600 K in its own dialog.
        mScreen.tapText("Custom 2");
        mScreen.tapText("Custom 3");
        mScreen.tapText("Temp. 1");
        // The top button opens Temp. 1's own dialog, where the 5600K entry is picked; the first OK
        // closes that dialog and the second closes the white-balance dialog.
        mScreen.tap(R.id.top_button);
        mScreen.tapText("5600K");
        mScreen.tap(R.id.ok_button);
        mScreen.tap(R.id.ok_button);

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            // The mode moves from the 1 set with Custom 1 to 2, and the temperature must match
            // exactly, with a tolerance of 0.
            assertEquals(2, (int) mScreen.request(SONYMOBILE_CONTROL_WB_MODE));
            assertEquals(5600f, mScreen.request(SONYMOBILE_COLOR_CORRECTION_WB_TEMPERATURE), 0f);
        }
    }

    @Test
    public void manualFocusAndFocusSettings() {
        mScreen.start();
        mScreen.tap(R.id.focus_view);
        // The alt button turns autofocus off, as the AF mode and the MF label in the loop show;
        // each tap on the near button moves the focus distance, which after two taps is above 0.
        mScreen.tap(R.id.alt_button);
        mScreen.tap(R.id.button_focus_near);
        mScreen.tap(R.id.button_focus_near);
        // The distance is kept so that the loop can require this exact value after restart, not
        // just any positive one.
        float focused = mScreen.request(LENS_FOCUS_DISTANCE);
        assertTrue(focused > 0f);
        // Focus settings: no focus marker, and a pull focus of 0.5 s.
        mScreen.tap(R.id.setting_button);
        // From the focus settings, the label row and the 0.5 sec entry are tapped; the first OK
        // closes the settings and the second closes the focus dialog.
        mScreen.tap(R.id.focus_label_setting);
        mScreen.tapText("0.5 sec");
        mScreen.tap(R.id.ok_button);
        mScreen.tap(R.id.ok_button);

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, (int) mScreen.request(CONTROL_AF_MODE));
            assertEquals(focused, mScreen.request(LENS_FOCUS_DISTANCE), 0f);
            assertEquals("MF", mScreen.text(R.id.focus_value));
        }
        // After the loop, the focus dialog is opened on the restarted camera: with the marker off,
        // the seek bar's first label is hidden, and the settings show the label as Off.
        mScreen.tap(R.id.focus_view);
        assertFalse(mScreen.view(R.id.seekbar_focus_label_1st).isShown());
        mScreen.tap(R.id.setting_button);
        assertEquals("Off", mScreen.text(R.id.focus_label));
    }

    @Test
    public void projectResolutionAndFrameRates() {
        mScreen.start();
        mScreen.choose(R.id.resolution_view, "Full HD");
        mScreen.choose(R.id.fps_view, "25 fps");
        // The range is checked right after 25 fps is chosen, as a fixed [25, 25] range.
        assertEquals(new Range<>(25, 25), mScreen.request(CONTROL_AE_TARGET_FPS_RANGE));
        // A capture frame rate of 120 fps records in slow motion: the device streams at 120 fps.
        mScreen.choose(R.id.capture_fps_view, "120 fps");

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            // The capture rate sets the range to [120, 120], while the project frame rate shown
            // stays 25.
            assertEquals(new Range<>(120, 120), mScreen.request(CONTROL_AE_TARGET_FPS_RANGE));
            assertEquals("Full HD", mScreen.text(R.id.resolution_value));
            assertEquals("25", mScreen.text(R.id.fps_value));
            assertEquals("120", mScreen.text(R.id.capture_fps_value));
        }
    }

    @Test
    public void lensAndLook() {
        mScreen.start();
        mScreen.choose(R.id.look_view, "Look 3");
        // The look's number is carried as the profile value: Look 3 gives 3, shown as L3 in the
        // loop.
        assertEquals(3, (int) mScreen.request(SONYMOBILE_CONTROL_CINEMA_PROFILE));
        // The 16 mm lens is another camera device, with its own lens; the user switches back to
        // the 24 mm lens, and to the 16 mm lens again.
        mScreen.choose(R.id.lens_view, "16mm F2.2");
        mScreen.choose(R.id.lens_view, "24mm F1.7");
        // streamingCamera returns the id of the camera device now streaming: "2" for the 24 mm
        // lens here, and "4" for the 16 mm lens after the switch below.
        assertEquals("2", mScreen.streamingCamera());
        assertEquals(5.1f, mScreen.request(LENS_FOCAL_LENGTH), 0f);
        assertEquals("24mm", mScreen.text(R.id.lens_value));
        // Switching back again means the 16 mm choice checked in the loop comes after one switch
        // in each direction.
        mScreen.choose(R.id.lens_view, "16mm F2.2");

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            assertEquals("4", mScreen.streamingCamera());
            // Aperture and focal length follow the 16 mm lens's device, while the look, set before
            // any lens switch, stays 3.
            assertEquals(2.2f, mScreen.request(LENS_APERTURE), 0f);
            assertEquals(2.5f, mScreen.request(LENS_FOCAL_LENGTH), 0f);
            assertEquals(3, (int) mScreen.request(SONYMOBILE_CONTROL_CINEMA_PROFILE));
            assertEquals("16mm", mScreen.text(R.id.lens_value));
            assertEquals("L3", mScreen.text(R.id.look_value));
        }
    }

    @Test
    public void menuOptions() {
        mScreen.start();
        // The record button's position and the remaining-time text are read before any option
        // changes, as the baseline for the checks in the loop.
        View recordButton = mScreen.camera.findViewById(R.id.button_video_rec);
        int[] lower = new int[2];
        recordButton.getLocationOnScreen(lower);
        String remainingTime = mScreen.text(R.id.remaining_memory_value);

        mScreen.tap(R.id.global_menu);
        // Each tap toggles one option's row; the loop shows the stabilizer off, HDR quality,
        // peaking, histogram and grid line on, the record button moved up, and the remaining
        // memory shown in MB.
        mScreen.tap(R.id.stabilizer);
        mScreen.tap(R.id.hdr_quality);
        // Its description, not to be shown again.
        mScreen.tap(R.id.check_box);
        // Exactly one message had opened by this point, so closing the messages yields a list of
        // one.
        assertEquals(1, mScreen.closeMessages().size());
        mScreen.tap(R.id.peaking);
        mScreen.tap(R.id.peaking_color);
        mScreen.tap(R.id.record_button_position);
        mScreen.tap(R.id.remaining_memory_format);
        mScreen.tap(R.id.disp_custom);
        mScreen.tap(R.id.histogram);
        mScreen.tap(R.id.grid_line);
        mScreen.tap(R.id.ok_button);
        mScreen.tap(R.id.ok_button);

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            assertEquals(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                    (int) mScreen.request(LENS_OPTICAL_STABILIZATION_MODE));
            assertEquals(1, (int) mScreen.request(SONYMOBILE_CONTROL_VIDEO_MULTI_FRAME_HDR_MODE));
            // Peaking on, in red.
            assertEquals(2, (int) mScreen.request(SONYMOBILE_STATISTICS_PEAKING_MODE));
            assertEquals(1, (int) mScreen.request(SONYMOBILE_STATISTICS_HISTOGRAM_MODE));
            assertTrue(mScreen.view(R.id.histogram_view).isShown());
            assertTrue(mScreen.view(R.id.grid_line_view).isShown());
            int[] upper = new int[2];
            mScreen.camera.findViewById(R.id.button_video_rec).getLocationOnScreen(upper);
            // Screen y grows downward, so a smaller y means the button now sits higher than at the
            // baseline.
            assertTrue(upper[1] < lower[1]);
            // The remaining memory text differs from the baseline read before the changes and ends
            // in MB.
            assertFalse(remainingTime.equals(mScreen.text(R.id.remaining_memory_value)));
            assertTrue(mScreen.text(R.id.remaining_memory_value).endsWith("MB"));
        }
        // Its description stays away when HDR quality is turned on again.
        mScreen.tap(R.id.global_menu);
        // The first tap turns HDR quality off and the second turns it on again; with the box
        // ticked, no message opens, so the list of closed messages is empty.
        mScreen.tap(R.id.hdr_quality);
        mScreen.tap(R.id.hdr_quality);
        assertEquals(Collections.emptyList(), mScreen.closeMessages());
    }

    @Test
    public void audioLevelMicAndWindNoise() {
        mScreen.start();
        mScreen.tap(R.id.audio_level_widget);
        // The mic row tap leaves Rear as the shown microphone, and the "6" entry sets the level.
        mScreen.tap(R.id.mic_setting);
        mScreen.tapText("6");
        mScreen.tap(R.id.wind_noise_reduction);
        // Wind noise reduction is a setting of the phone: its sound settings open.
        assertEquals(Settings.ACTION_SOUND_SETTINGS,
                mScreen.phone.outsideIntents().get(0).intent.getAction());
        // outsideIntents lists intents sent out of the app; the first one was checked before OK,
        // so the sound settings opened as soon as the row was tapped.
        mScreen.tap(R.id.ok_button);

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            // The recorder takes sound from the rear microphone, at level 6.
            assertEquals(ShadowAudioManagerStandIn.REAR_MIC_ADDRESS,
                    AudioDeviceManager.getInstance().getAudioDeviceInfo().getAddress());
            // The device and level are read from AudioDeviceManager.getInstance(), outside the
            // screen, and match the choices in both runs.
            assertEquals(AudioLevel.LEVEL_6, AudioDeviceManager.getInstance().getAudioLevel());
            assertEquals("Rear", mScreen.text(R.id.mic_value));
        }
    }
}
