package com.velnenor.cinemapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.io.File;

/**
 * Issue 5: clips and screen grabs as a user takes them with the camera's controls, each ending in
 * a file in the project's folder, its MediaStore entry and its row in the project's database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h411dp-land-xhdpi")
public class RecordTest {

    private static final String PROJECTS = "DCIM/XPERIA/CINEMA_PRO/PROJECTS/";

    private ActivityStack mPhone;
    private CinemaProActivity mCamera;

    @Before
    public void startCamera() {
        mPhone = new ActivityStack();
        mPhone.permissions = ActivityStack.Answer.ALLOW;
        mPhone.folderPicker = ActivityStack.Answer.ALLOW;
        mPhone.start(mPhone.launcherIntent());
        for (int step = 0; step < 10 && mPhone.goForward(); step++) {
            // Through the first-run screens to the camera.
        }
        mCamera = (CinemaProActivity) mPhone.top();
        waitForState(CaptureState.STATE_VIDEO_READY);
    }

    @Test
    public void recordAClip() {
        String project = viewText(R.id.project_name);

        Uri clip = recordClip();

        File file = fileOf(clip);
        assertEquals(new File(mPhone.storage.primary().directory, PROJECTS + project),
                file.getParentFile());
        assertTrue(file.getName().startsWith("MOV_CINEMA_CLIP_001_"));
        assertTrue(file.length() > 0);
        assertEquals(file.length(), longColumn(clip, MediaStore.MediaColumns.SIZE));
        assertEquals("video/mp4", stringColumn(clip, MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("_3840_2160", projectRow(project, file.getName(), "resolution"));
        // The camera counts on to the next clip.
        assertEquals("002", viewText(R.id.clip_value));

        // The billboard shows the clip; a tap plays it.
        ViewGroup billboard = mCamera.findViewById(R.id.thumbnail_container);
        assertEquals(1, billboard.getChildCount());
        mPhone.tap(billboard.getChildAt(0));
        assertEquals(clip, mPhone.top().getIntent().getData());
    }

    /** The user taps the record button, lets it record, and taps it again to stop. */
    private Uri recordClip() {
        View record = mCamera.findViewById(R.id.button_video_rec);
        mPhone.tap(record);
        assertEquals(CaptureState.STATE_VIDEO_RECORDING,
                mCamera.mStateMachine.getCurrentCaptureState());
        mPhone.settle();
        mPhone.tap(record);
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
        return Long.parseLong(stringColumn(uri, column));
    }

    /** A column of the file's row in the project's database. */
    private String projectRow(String project, String fileName, String column) {
        try (Cursor cursor = ProjectDatabaseManager.getInstance().query(mPhone.app, project,
                new String[] {column}, "_data=?", new String[] {fileName}, null,
                StorageType.INTERNAL)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private String viewText(int id) {
        return ((TextView) mCamera.findViewById(id)).getText().toString();
    }
}
