package com.velnenor.cinemapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Iso;
import com.velnenor.cinemapro.setting.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory recall as a user runs it from the camera's menu: Save current settings writes them to a
 * slot, Memory recall loads a slot back into the camera, and a slot of another frame rate is not
 * loaded into the current project.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class MemoryRecallTest {

    private ActivityStack mPhone;
    private CinemaProActivity mCamera;

    @Before
    public void startCamera() {
        mPhone = new ActivityStack();
        mCamera = (CinemaProActivity) mPhone.startThroughFirstRun();
    }

    @Test
    public void saveThenRecallSlot() {
        UserSettings settings = mCamera.getUserSettings();
        Iso saved = settings.get(UserSettingKey.ISO);
        String savedIsoShown = viewText(R.id.iso_value);

        openMenuItem(R.id.save_current_settings);
        assertTrue(mPhone.top() instanceof MrSaveSettingsActivity);
        tapFirstSlotThen(R.id.overwrite_button);
        assertEquals(mCamera, mPhone.top());
        readMessagesUntil("Settings saved to slot 01.");

        // The ISO changes, as the ISO dialog changes it: set, then commit when it closes.
        Iso changed = saved == Iso.ISO_800 ? Iso.ISO_400 : Iso.ISO_800;
        settings.set(changed);
        settings.commit();
        mPhone.settle();
        assertEquals(changed, settings.get(UserSettingKey.ISO));
        assertNotEquals(savedIsoShown, viewText(R.id.iso_value));

        openMenuItem(R.id.memory_recall_settings);
        assertTrue(mPhone.top() instanceof MrRecallSettingsActivity);
        tapFirstSlotThen(R.id.load_button);
        assertEquals(mCamera, mPhone.top());
        readMessagesUntil("Settings loaded from slot 01.");
        assertEquals(saved, settings.get(UserSettingKey.ISO));
        assertEquals(savedIsoShown, viewText(R.id.iso_value));
    }

    @Test
    public void slotOfAnotherFrameRateIsNotLoaded() {
        UserSettings settings = mCamera.getUserSettings();
        Fps savedFps = settings.get(UserSettingKey.FPS);
        openMenuItem(R.id.save_current_settings);
        tapFirstSlotThen(R.id.overwrite_button);
        readMessagesUntil("Settings saved to slot 01.");

        // The project's frame rate changes before its first clip, as the frame rate dialog does.
        Fps projectFps = savedFps == Fps.FPS_30 ? Fps.FPS_24 : Fps.FPS_30;
        settings.set(projectFps);
        settings.commit();
        mPhone.settle();
        // A first screen grab starts the project and writes its info.
        String project = viewText(R.id.project_name);
        mPhone.tap(mCamera.findViewById(R.id.grab));
        mPhone.waitFor(() -> {
            ProjectInfo info = CinemaProject.loadProjectInfo(mCamera, StorageType.INTERNAL,
                    project);
            return info != null && info.hasScreenGrab();
        });

        openMenuItem(R.id.memory_recall_settings);
        tapFirstSlotThen(R.id.load_button);
        assertEquals(mCamera, mPhone.top());
        readMessagesUntil(mCamera.getString(R.string.cinema_rec_error_dialog_mr_saved_txt));
        assertEquals(projectFps, settings.get(UserSettingKey.FPS));
    }

    /** Opens the camera's menu and taps one of its rows. */
    private void openMenuItem(int rowId) {
        mPhone.tap(mCamera.findViewById(R.id.global_menu));
        mPhone.tap(mCamera.findViewById(rowId));
    }

    /** On the memory-recall screen: taps slot 01, then the button of its detail page. */
    private void tapFirstSlotThen(int buttonId) {
        RecyclerView slots = mPhone.top().findViewById(R.id.slot_list);
        mPhone.tap(slots.getChildAt(0));
        mPhone.tap(mPhone.top().findViewById(buttonId));
    }

    /**
     * The user reads the messages the camera shows one after another, each closed with OK (on
     * every return to the camera it warns of the heat first), until the expected one.
     */
    private void readMessagesUntil(String expected) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            TextView message = mPhone.topWindow().findViewById(R.id.message_text);
            if (message == null) {
                break;
            }
            seen.add(message.getText().toString());
            mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            if (expected.contentEquals(message.getText())) {
                return;
            }
        }
        fail("not shown: " + expected + "; shown: " + seen);
    }

    private String viewText(int id) {
        return ((TextView) mCamera.findViewById(id)).getText().toString();
    }
}
