/*
 * Starts the camera through the first run in @Before and waits until it can record, then drives
 * recording, screen grabs and the project picker with taps. Helpers read the results back: latest
 * finds the newest MediaStore row, fileOf, stringColumn and longColumn read its path and columns,
 * and projectRow reads the file's row in the project's database. recordClip advances the
 * Robolectric main looper clock between the start and stop taps, so clip lengths are simulated
 * time. Each test ties a file on the primary storage to its MediaStore entry and, where checked,
 * its project row.
 */
package com.velnenor.cinemapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.ui.projectlist.ProjectPickerActivity;

import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseManager;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.controller.StateMachine.CaptureState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Issue 5: clips and screen grabs as a user takes them with the camera's controls, each ending in
 * a file in the project's folder, its MediaStore entry and its row in the project's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class RecordTest {

    /**
     * Path relative to the primary storage directory; a project's clips go in a folder named after
     * it, and its grabs in SCREEN_GRABS inside that folder.
     */
    private static final String PROJECTS = "DCIM/XPERIA/CINEMA_PRO/PROJECTS/";

    private ActivityStack mPhone;
    private CinemaProActivity mCamera;

    @Before
    public void startCamera() {
        mPhone = new ActivityStack();
        mCamera = (CinemaProActivity) mPhone.startThroughFirstRun();
        // Waits for the same ready state that recordClip waits for after each stop, so every test
        // starts able to record.
        waitForState(CaptureState.STATE_VIDEO_READY);
    }

    @Test
    public void recordAClip() {
        String project = viewText(R.id.project_name);
        // Read before recording, as the lower bound for the first clip's DATE_TAKEN.
        long before = System.currentTimeMillis();

        Uri clip = recordClip(6_000);

        File file = fileOf(clip);
        assertEquals(new File(mPhone.storage.primary().directory, PROJECTS + project),
                file.getParentFile());
        assertTrue(file.getName().startsWith("MOV_CINEMA_CLIP_001_"));
        assertTrue(file.length() > 0);
        // The MediaStore size is read as a string and parsed, and must equal the file's length on
        // disk.
        assertEquals(file.length(), longColumn(clip, MediaStore.MediaColumns.SIZE));
        assertEquals("video/mp4", stringColumn(clip, MediaStore.MediaColumns.MIME_TYPE));
        // The database row is found by the file name alone as its _data value, and the resolution
        // is stored as _3840_2160 for 4K.
        assertEquals("_3840_2160", projectRow(project, file.getName(), "resolution"));
        // The camera counts on to the next clip.
        assertEquals("002", viewText(R.id.clip_value));

        // Each clip's entry has the date it was taken, its own length and its picture size.
        Uri second = recordClip(3_000);
        // DATE_TAKEN is in milliseconds: the first clip's must lie between the time read before
        // recording and the second clip's, which must not be later than now.
        long taken = longColumn(clip, MediaStore.MediaColumns.DATE_TAKEN);
        assertTrue(before <= taken);
        assertTrue(taken < longColumn(second, MediaStore.MediaColumns.DATE_TAKEN));
        assertTrue(longColumn(second, MediaStore.MediaColumns.DATE_TAKEN)
                <= System.currentTimeMillis());
        // The recorder starts a moment after the tap; the camera records 3 s at least.
        assertEquals(6_000, longColumn(clip, MediaStore.MediaColumns.DURATION), 1_500);
        // In milliseconds: the 6 s clip may be off by up to 1.5 s, the 3 s clip by up to 0.5 s.
        assertEquals(3_000, longColumn(second, MediaStore.MediaColumns.DURATION), 500);
        assertEquals(3840, longColumn(clip, MediaStore.MediaColumns.WIDTH));
        assertEquals(2160, longColumn(clip, MediaStore.MediaColumns.HEIGHT));

        // The billboard shows the latest clip; a tap plays it.
        ViewGroup billboard = mCamera.findViewById(R.id.thumbnail_container);
        // Tapping the first child of the thumbnail container opens an activity whose intent data
        // is the second clip's URI.
        mPhone.tap(billboard.getChildAt(0));
        assertEquals(second, mPhone.top().getIntent().getData());
    }

    @Test
    public void recordAClipAt120Fps() {
        CameraScreen screen = new CameraScreen(mPhone);
        // The helper is given the camera already started here instead of starting its own.
        screen.camera = mCamera;
        screen.choose(R.id.capture_fps_view, "120 fps");
        String project = viewText(R.id.project_name);

        Uri clip = recordClip();

        File file = fileOf(clip);
        assertTrue(file.length() > 0);
        assertEquals("video/mp4", stringColumn(clip, MediaStore.MediaColumns.MIME_TYPE));
        // With no wait before the stop tap, the clip still has content, and its project row stores
        // the fps as CAPTURE_FPS_120.
        assertEquals("CAPTURE_FPS_120", projectRow(project, file.getName(), "fps"));
    }

    @Test
    public void grabAStill() {
        String project = viewText(R.id.project_name);

        mPhone.tap(mCamera.findViewById(R.id.grab));
        // The still is saved on the camera's worker thread; its entry has its date once stored.
        Uri images = MediaStore.Images.Media.getContentUri("external");
        // All external images with a non-null DATE_TAKEN are counted; the count turns positive
        // once the grab's entry is complete.
        mPhone.waitFor(() -> {
            try (Cursor cursor = mPhone.app.getContentResolver().query(images, null,
                    MediaStore.MediaColumns.DATE_TAKEN + " IS NOT NULL", null, null)) {
                return cursor.getCount() > 0;
            }
        });
        // The newest image row is taken as the grab.
        Uri grab = latest(images);

        File file = fileOf(grab);
        assertEquals(new File(mPhone.storage.primary().directory,
                PROJECTS + project + "/SCREEN_GRABS"), file.getParentFile());
        assertTrue(file.getName().endsWith(".jpg"));
        assertTrue(file.length() > 0);
        assertEquals(file.length(), longColumn(grab, MediaStore.MediaColumns.SIZE));
        assertEquals("image/jpeg", stringColumn(grab, MediaStore.MediaColumns.MIME_TYPE));
        // inJustDecodeBounds reads only the JPEG's size without making a bitmap; the width must be
        // non-zero and both sizes must match the entry's WIDTH and HEIGHT.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertTrue(bounds.outWidth > 0);
        assertEquals(bounds.outWidth, longColumn(grab, MediaStore.MediaColumns.WIDTH));
        assertEquals(bounds.outHeight, longColumn(grab, MediaStore.MediaColumns.HEIGHT));
        // Grabs are keyed in the project database by a path relative to the project folder:
        // SCREEN_GRABS/ plus the file name.
        assertEquals("_3840_2160",
                projectRow(project, "SCREEN_GRABS/" + file.getName(), "resolution"));
        assertTrue(CinemaProject.loadProjectInfo(mPhone.app, StorageType.INTERNAL, project)
                .hasScreenGrab());
    }

    @Test
    public void recordIntoAPickedProject() {
        String first = viewText(R.id.project_name);
        // A clip in the first project, so that its next clip number is 002 when it is picked
        // again.
        recordClip();

        // A new project, named in the picker.
        openPicker();
        // Item 0 of the picker creates a new project, and the dialog it opens takes the name.
        mPhone.tap(pickerItem(0));
        EditText name = mPhone.topWindow().findViewById(com.velnenor.album.cinema.R.id.edit);
        name.setText("Beach");
        mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mCamera, mPhone.top());
        assertEquals("Beach", viewText(R.id.project_name));
        // The new project's clips count from 001.
        File clip = fileOf(recordClip());
        assertEquals(new File(mPhone.storage.primary().directory, PROJECTS + "Beach"),
                clip.getParentFile());
        assertTrue(clip.getName().startsWith("MOV_CINEMA_CLIP_001_"));
        assertEquals("_3840_2160", projectRow("Beach", clip.getName(), "resolution"));

        // Back to the first project: its next clip is its second.
        openPicker();
        RecyclerView list = mPhone.top().findViewById(android.R.id.list);
        View firstProject = null;
        // Searches the list's children for the row whose name text matches the first project; if
        // none matches, firstProject stays null and the tap below is given null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView projectName = list.getChildAt(i).findViewById(
                    com.velnenor.album.cinema.R.id.txt_project_name);
            if (projectName != null && first.contentEquals(projectName.getText())) {
                firstProject = list.getChildAt(i);
            }
        }
        mPhone.tap(firstProject);
        assertEquals(first, viewText(R.id.project_name));
        assertEquals("002", viewText(R.id.clip_value));
    }

    @Test
    public void aClipThatFillsTheStorageEndsInTheMemoryFullMessage() {
        View record = mCamera.findViewById(R.id.button_video_rec);
        mPhone.tap(record);
        // While it records, the clip takes the phone's free space but 400 KB.
        ShadowStatFs.registerStats(mPhone.storage.primary().directory, 1 << 20, 100, 100);
        // Runs pending work before the stop tap.
        mPhone.settle();
        mPhone.tap(record);

        // The clip is kept; the camera says the memory is full, and says it again at the next
        // try.
        Uri clip = latest(MediaStore.Video.Media.getContentUri("external"));
        assertTrue(fileOf(clip).length() > 0);
        String full = mCamera.getString(R.string.cinema_rec_memory_error_dialog_full_txt);
        assertEquals(full, messageShown());
        mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A new record tap on the full storage shows the message again and makes no new clip: the
        // latest video stays the first clip, and the state machine is not recording.
        mPhone.tap(record);
        assertEquals(full, messageShown());
        mPhone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(clip, latest(MediaStore.Video.Media.getContentUri("external")));
        assertFalse(mCamera.mStateMachine.isRecording());
    }

    /** The camera's menu, Open project: the library's project picker. */
    private void openPicker() {
        mPhone.tap(mCamera.findViewById(R.id.global_menu));
        mPhone.tap(mCamera.findViewById(R.id.open_project));
        assertTrue(mPhone.top() instanceof ProjectPickerActivity);
    }

    private View pickerItem(int position) {
        RecyclerView list = mPhone.top().findViewById(android.R.id.list);
        // Polled because findViewHolderForAdapterPosition returns null until the item at that
        // position has been laid out.
        mPhone.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Uri recordClip() {
        return recordClip(0);
    }

    /** The user taps the record button, lets it record so long, and taps it again to stop. */
    private Uri recordClip(long millis) {
        View record = mCamera.findViewById(R.id.button_video_rec);
        // stopAt is set before the tap, so the time spent starting counts toward the length; if
        // the start already used it all, or millis is 0, no idling is done.
        long stopAt = SystemClock.elapsedRealtime() + millis;
        mPhone.tap(record);
        assertEquals(CaptureState.STATE_VIDEO_RECORDING,
                mCamera.mStateMachine.getCurrentCaptureState());
        if (SystemClock.elapsedRealtime() < stopAt) {
            // idleFor moves the main looper's simulated clock ahead by the time left and runs
            // whatever falls due, so no real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(
                    Duration.ofMillis(stopAt - SystemClock.elapsedRealtime()));
        }
        mPhone.tap(record);
        // The helper returns only once the camera is back to ready with its preview, and only then
        // looks up the newest video row.
        waitForState(CaptureState.STATE_VIDEO_READY);
        return latest(MediaStore.Video.Media.getContentUri("external"));
    }

    private void waitForState(CaptureState state) {
        mPhone.waitFor(() -> mCamera.mStateMachine.getCurrentCaptureState() == state
                && mCamera.mStateMachine.isPreviewStateReady());
    }

    private Uri latest(Uri collection) {
        try (Cursor cursor = mPhone.app.getContentResolver().query(collection,
                new String[] {MediaStore.MediaColumns._ID}, null, null,
                MediaStore.MediaColumns._ID + " DESC")) {
            assertTrue(cursor.moveToFirst());
            return ContentUris.withAppendedId(collection, cursor.getLong(0));
        }
    }

    private File fileOf(Uri uri) {
        // The DATA column holds the entry's absolute file path.
        return new File(stringColumn(uri, MediaStore.MediaColumns.DATA));
    }

    private String stringColumn(Uri uri, String column) {
        try (Cursor cursor = mPhone.app.getContentResolver().query(uri, new String[] {column},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private long longColumn(Uri uri, String column) {
        // Columns are read as strings and parsed; a null or non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(stringColumn(uri, column));
    }

    /** A column of the file's row in the project's database. */
    private String projectRow(String project, String fileName, String column) {
        // Queries the named project's database on internal storage for rows whose _data equals
        // fileName; try-with-resources closes the cursor.
        try (Cursor cursor = ProjectDatabaseManager.getInstance().query(mPhone.app, project,
                new String[] {column}, "_data=?", new String[] {fileName}, null,
                StorageType.INTERNAL)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** The text of the message on top of the screen, or null. */
    private String messageShown() {
        TextView message = mPhone.topWindow().findViewById(R.id.message_text);
        // Null when the top window has no message_text view, so assertEquals against a message
        // string then fails.
        return message == null ? null : message.getText().toString();
    }

    private String viewText(int id) {
        return ((TextView) mCamera.findViewById(id)).getText().toString();
    }
}
