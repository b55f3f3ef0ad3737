/*
 * Opens the project screen for a project with two clips and two screen grabs and checks what it
 * shows. The list holds a grab tile followed by the clips, newest first, and the screen shows the
 * project's capture settings. The test also checks that resuming scheduled the migration job, that
 * the sort action turns the clip order and shows a toast, and that tapping the tile starts the
 * screen grab list.
 */
package com.velnenor.album.cinema.ui.project;

import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.tapMenu;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.service.ProjectMigrationService;
import com.velnenor.album.cinema.ui.screengrab.ScreenGrabListActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a project, as the camera opens it (ArchiveIntents.startProjectActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    /**
     * JUnit runs this after each test even when the test fails, so LibraryFixture.settle always
     * gets its turn.
     */
    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    /**
     * Base time in milliseconds. The items are placed at offsets from it so their order is fixed:
     * clip 1 at T0, grab 1 at +5 s, clip 2 at +10 s, grab 2 at +15 s.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Reads the R.id.txt_title text of the item at a position. Position 0 is the grab tile, so
     * clips start at position 1.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) holder(list, position).itemView.findViewById(R.id.txt_title))
                .getText().toString();
    }

    @Test
    public void clipsGrabsInfoAndSorting() {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.clip("Alpha", 1, T0);
        fixture.clip("Alpha", 2, T0 + 10_000);
        fixture.grab("Alpha", 1, T0 + 5_000);
        fixture.grab("Alpha", 2, T0 + 15_000);

        // The action, package and extras are what a caller outside the screen sends. buildActivity
        // starts ProjectActivity with this intent directly, without resolving it.
        Intent intent = new Intent("com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT")
                .setPackage(fixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", "Alpha")
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
        // setup() runs create, start, postCreate, resume and visible, so the resume checked below
        // has already happened.
        ProjectActivity activity =
                Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);

        // The screen grab tile, then the clips, newest first; the project's capture settings.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Three items are one grab tile plus two clips. The tile counts both grabs, whatever their
        // time relative to the clips.
        assertEquals("2 screen grabs", ((TextView) holder(list, 0).itemView
                .findViewById(R.id.txt_number_of_items)).getText().toString());
        assertEquals("002", title(list, 1));
        assertEquals("001", title(list, 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_project_info).getVisibility());
        assertEquals("4K", ((TextView) activity.findViewById(R.id.txt_resolution)).getText());
        assertEquals("24", ((TextView) activity.findViewById(R.id.txt_fps)).getText());

        // Each resume hands the project to the migration service.
        JobScheduler jobs = fixture.app.getSystemService(JobScheduler.class);
        assertEquals(ProjectMigrationService.class.getName(),
                jobs.getPendingJob(ProjectMigrationService.JOB_ID).getService().getClassName());

        // The sort action reloads the list oldest first. The test waits for clip 001 to reach
        // position 1, because the new order does not appear at once.
        tapMenu(activity, R.id.action_sort);
        waitFor(() -> "001".equals(title(list, 1)));
        assertEquals("002", title(list, 2));
        // The grab tile stays at position 0 whichever way the clips are sorted.
        assertEquals("2 screen grabs", ((TextView) holder(list, 0).itemView
                .findViewById(R.id.txt_number_of_items)).getText().toString());
        assertEquals("Sorted oldest first", ShadowToast.getTextOfLatestToast());

        // Robolectric only records the started intent, so the test checks the component it names
        // instead of a running screen.
        tap(holder(list, 0).itemView);
        Intent grabs = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenGrabListActivity.class.getName(), grabs.getComponent().getClassName());
    }
}
