package com.velnenor.cinemapro;

import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_ZOOM_RATIO;
import static android.hardware.camera2.CaptureRequest.LENS_APERTURE;
import static android.hardware.camera2.CaptureRequest.LENS_FOCUS_DISTANCE;
import static com.velnenor.camera.device.SomcCaptureRequestKeys.SONYMOBILE_STATISTICS_PEAKING_MODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.camera.device.SomcCameraCharacteristicsKeys;
import com.velnenor.cinemapro.view.fragment.CommonTutorialFragment;
import com.velnenor.cinemapro.view.fragment.NoImageTutorialFragment;
import com.velnenor.cinemapro.view.tutorial.TutorialType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 6: what the camera screen offers and how it answers: the hardware keys as the key
 * settings assign them, only the settings the camera device supports, its help pages and its
 * messages that the user asks not to see again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class CameraOffersTest {

    private final ActivityStack mPhone = new ActivityStack();
    private final CameraScreen mScreen = new CameraScreen(mPhone);

    @Test
    public void cameraAndVolumeKeysDoWhatTheKeySettingsAssign() {
        mScreen.start();
        mScreen.tap(R.id.global_menu);
        mScreen.tap(R.id.camera_key_assign);
        assertEquals("Screen grab", mScreen.text(R.id.camera_key_value));
        for (int i = 0; i < 3; i++) {
            mScreen.tap(R.id.volume_key_assign);
        }
        assertEquals("Focus", mScreen.text(R.id.volume_key_value));
        mScreen.tap(R.id.ok_button);

        // The camera key grabs a still into the project.
        File grabs = new File(mPhone.storage.primary().directory,
                "DCIM/XPERIA/CINEMA_PRO/PROJECTS/" + mScreen.text(R.id.project_name)
                        + "/SCREEN_GRABS");
        mScreen.press(KeyEvent.KEYCODE_CAMERA, 0);
        mPhone.waitFor(() -> grabs.list() != null && grabs.list().length == 1);

        // A volume key opens the focus; in manual focus, holding volume down focuses nearer.
        mScreen.press(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        mScreen.tap(R.id.alt_button);
        assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, (int) mScreen.request(CONTROL_AF_MODE));
        float before = mScreen.request(LENS_FOCUS_DISTANCE);
        mScreen.press(KeyEvent.KEYCODE_VOLUME_DOWN, 300);
        assertTrue(mScreen.request(LENS_FOCUS_DISTANCE) > before);
    }

    @Test
    public void onlyWhatTheCameraSupportsIsOffered() throws CameraAccessException {
        // This phone's 16 mm camera (device 4) has no focus peaking and starts at ISO 100.
        CameraCharacteristics wide = mPhone.app.getSystemService(CameraManager.class)
                .getCameraCharacteristics("4");
        shadowOf(wide).set(
                SomcCameraCharacteristicsKeys.SONYMOBILE_STATISTICS_INFO_AVAILABLE_PEAKING_MODES,
                new int[] {0});
        shadowOf(wide).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
                new Range<>(100, 3200));
        mScreen.start();

        // The back cameras the app knows are its lenses; the front camera is none.
        mScreen.tap(R.id.lens_view);
        assertEquals(Arrays.asList("16mm F2.2", "24mm F1.7", "60mm"), pickerEntries());
        mScreen.tap(R.id.ok_button);
        // No lens has more than one aperture: there is no iris to set.
        assertNull(mScreen.camera.findViewById(R.id.iris_view));
        mScreen.tap(R.id.iso_view);
        mScreen.tapText("ISO 64");
        mScreen.tapText("ISO 50");
        mScreen.tap(R.id.ok_button);
        mScreen.tap(R.id.global_menu);
        assertTrue(mScreen.view(R.id.peaking).isShown());
        mScreen.tap(R.id.peaking);
        mScreen.tap(R.id.ok_button);
        assertEquals(1, (int) mScreen.request(SONYMOBILE_STATISTICS_PEAKING_MODE));

        mScreen.choose(R.id.lens_view, "16mm F2.2");
        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            assertEquals("4", mScreen.streamingCamera());
            assertNull(mScreen.request(SONYMOBILE_STATISTICS_PEAKING_MODE));
            mScreen.tap(R.id.global_menu);
            assertFalse(mScreen.view(R.id.peaking).isShown());
            mScreen.tap(R.id.ok_button);
            // ISO 50 is out of this camera's range: it takes the lowest it has.
            assertEquals("ISO 100", mScreen.text(R.id.iso_value));
        }
    }

    @Test
    public void helpPagesOpenFromTheInfoButtons() {
        mScreen.start();
        mScreen.tap(R.id.global_menu);
        mScreen.tap(R.id.hdr_quality_info_button);
        SettingInfoActivity hdr = (SettingInfoActivity) mPhone.top();
        assertEquals(TutorialType.MFHDR_SETTING_WIZARD,
                hdr.getIntent().getSerializableExtra("key_tutorial_type"));
        assertTrue(hdr.getSupportFragmentManager().findFragmentById(R.id.setting_info_container)
                instanceof NoImageTutorialFragment);
        assertEquals("HDR quality",
                ((TextView) hdr.findViewById(R.id.title)).getText().toString());
        mPhone.tap(hdr.findViewById(R.id.gotit_button));
        assertTrue(mPhone.top() instanceof CinemaProActivity);

        mScreen.closeMessages();
        mScreen.tap(R.id.audio_level_widget);
        mScreen.tap(R.id.info_button);
        SettingInfoActivity mic = (SettingInfoActivity) mPhone.top();
        assertEquals(TutorialType.MIC_SETTING_WIZARD,
                mic.getIntent().getSerializableExtra("key_tutorial_type"));
        assertTrue(mic.getSupportFragmentManager().findFragmentById(R.id.setting_info_container)
                instanceof CommonTutorialFragment);
    }

    @Test
    public void aMessageNotToBeShownAgainStaysAway() {
        mScreen.start();
        // On every return the camera tells of the heat, with a box not to tell it again.
        mPhone.leave();
        mPhone.start(mPhone.launcherIntent());
        mPhone.tap(mPhone.topWindow().findViewById(R.id.check_box));
        assertEquals(1, mScreen.closeMessages().size());

        mScreen.restart();
        mPhone.leave();
        mPhone.start(mPhone.launcherIntent());
        assertNull(mPhone.topWindow().findViewById(R.id.message_text));
    }

    @Test
    public void theTelephotoZoomsBySliderAndVolumeKey() {
        // A phone of PDX-223, whose telephoto zooms optically from 85 to 125 mm.
        mPhone.setProduct("PDX-223");
        mScreen.start();
        mScreen.choose(R.id.lens_view, "85-125mm");
        assertEquals("3", mScreen.streamingCamera());
        assertTrue(mScreen.view(R.id.zoom_slider_view).isShown());
        assertEquals(1f, mScreen.request(CONTROL_ZOOM_RATIO), 0f);

        // The slider's thumb, held towards T, zooms in.
        mScreen.drag(R.id.zoom_slider, 0.2f, 300);
        float zoom = mScreen.request(CONTROL_ZOOM_RATIO);
        int focalLength = Integer.parseInt(mScreen.text(R.id.focal_length_text_value));
        assertTrue(zoom > 1f);
        assertTrue(focalLength > 85);

        // A volume key set to zoom: volume down, held, zooms out.
        mScreen.tap(R.id.global_menu);
        for (int i = 0; i < 4; i++) {
            mScreen.tap(R.id.volume_key_assign);
        }
        assertEquals("Zoom", mScreen.text(R.id.volume_key_value));
        mScreen.tap(R.id.ok_button);
        mScreen.press(KeyEvent.KEYCODE_VOLUME_DOWN, 300);
        assertTrue(mScreen.request(CONTROL_ZOOM_RATIO) < zoom);
        assertTrue(Integer.parseInt(mScreen.text(R.id.focal_length_text_value)) < focalLength);

        // The 24 mm lens does not zoom: no slider.
        mScreen.choose(R.id.lens_view, "24mm");
        assertFalse(mScreen.view(R.id.zoom_slider_view).isShown());
    }

    @Test
    public void theTelephotoOffersItsTwoApertures() {
        mPhone.setProduct("PDX-223");
        mScreen.start();
        mScreen.choose(R.id.lens_view, "85-125mm");
        mScreen.tap(R.id.iris_view);
        assertEquals(Arrays.asList("F2.3", "F2.8"), pickerEntries());
        mScreen.tapText("F2.8");
        mScreen.tap(R.id.ok_button);
        mScreen.awaitReady();

        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                mScreen.restart();
            }
            assertEquals(2.8f, mScreen.request(LENS_APERTURE), 0f);
            assertEquals("F2.8", mScreen.text(R.id.iris_value));
        }
        // The 24 mm lens has one aperture: the Iris button says it cannot be set.
        mScreen.choose(R.id.lens_view, "24mm");
        assertEquals(1.7f, mScreen.request(LENS_APERTURE), 0f);
        mScreen.tap(R.id.iris_view);
        assertEquals(1, mScreen.closeMessages().size());
    }

    /** The entries the drum picker of the setting dialog on top shows. */
    private List<String> pickerEntries() {
        List<String> entries = new ArrayList<>();
        ViewGroup picker = (ViewGroup) mScreen.view(R.id.number_picker);
        for (int i = 0; i < picker.getChildCount(); i++) {
            entries.add(((TextView) picker.getChildAt(i).findViewById(R.id.setting_item))
                    .getText().toString());
        }
        return entries;
    }
}
