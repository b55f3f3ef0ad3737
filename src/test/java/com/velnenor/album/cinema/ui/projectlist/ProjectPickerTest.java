/*
 * Opens the project picker as the camera does to choose where its next clips go, picks "New
 * project" and accepts the name the input dialog suggests. openPicker must run first, because it
 * sets mActivity and mList, which the taps and assertPicked read. The picker ends by returning the
 * chosen name and the storage type it was given.
 */
package com.velnenor.album.cinema.ui.projectlist;

import static com.velnenor.album.cinema.LibraryFixture.dialog;
import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.tapDialogButton;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the camera picks the project its next clips go to (PICK_CINEMA_PROJECT). */
@RunWith(RobolectricTestRunner.class)
public class ProjectPickerTest {

    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    private static final long T0 = 1_700_000_000_000L;

    /**
     * Null until openPicker runs.
     */
    private ProjectPickerActivity mActivity;
    private RecyclerView mList;

    /** The picker as ArchiveIntents.startProjectPickerActivityForResult opens it. */
    private void openPicker() {
        // One project with one clip gives exactly one project row, so the list waits for two items
        // with the "New project" row.
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.clip("Alpha", 1, T0);
        Intent intent = new Intent("com.velnenor.album.cinema.intent.action.PICK_CINEMA_PROJECT")
                .setPackage(fixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
        // Only the storage type is passed in; the result must carry the same value back.
        mActivity = Robolectric.buildActivity(ProjectPickerActivity.class, intent).setup().get();
        mList = mActivity.findViewById(android.R.id.list);
        // "New project" first, then the projects.
        waitFor(() -> mList.getAdapter().getItemCount() == 2);
    }

    /**
     * Finishing comes after the dialog is confirmed, so the test waits for it before reading the
     * result code and the name and storage type extras.
     */
    private void assertPicked(String projectName) {
        waitFor(() -> mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals(projectName,
                result.getStringExtra(ProjectPickerActivity.EXTRA_PROJECT_NAME));
        assertEquals(StorageType.INTERNAL, result.getSerializableExtra(
                ProjectPickerActivity.EXTRA_STORAGE_TYPE, StorageType.class));
    }

    @Test
    public void newProjectOffersADatedName() {
        openPicker();

        // Position 0 is the "New project" row. Tapping it opens the input dialog tagged
        // REQUEST_INPUT_PROJECT_NAME.
        tap(holder(mList, 0).itemView);
        EditText name = dialog(mActivity.getSupportFragmentManager(), "REQUEST_INPUT_PROJECT_NAME")
                .getDialog().findViewById(R.id.edit);
        // The suggestion is digit groups of four, two and two, an underscore, then three groups of
        // two. It is polled because the field may be filled after the dialog shows.
        waitFor(() -> name.getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}"));
        // The expected name is read back from the field, because it depends on the clock when the
        // dialog opened.
        String dated = name.getText().toString();
        // Confirming without editing must return exactly the suggested name.
        tapDialogButton(mActivity.getSupportFragmentManager(), "REQUEST_INPUT_PROJECT_NAME",
                DialogInterface.BUTTON_POSITIVE);
        assertPicked(dated);
    }
}
