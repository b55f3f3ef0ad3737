/*
 * Robolectric tests that seed a library fixture and check what the film list and project list
 * screens show. The fixture gets projects, films, clips and a screen grab. Each test then opens
 * the screen and reads its RecyclerView only after the adapter's item count has reached the
 * expected value, because the lists fill asynchronously. A project row is also tapped to check
 * which screen it opens. The @After hook settles the loaders so that none of their work outlives
 * the test.
 */
package com.velnenor.album.cinema.ui;

import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListActivity;
import com.velnenor.album.cinema.ui.project.ProjectActivity;
import com.velnenor.album.cinema.ui.projectlist.ProjectListActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: final films by storage tab, and the projects, as the top screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @After
    public void settleLoaders() {
        // Lets loader work that the activities started finish before the next test builds a fresh
        // fixture.
        LibraryFixture.settle();
    }

    /**
     * Base time for each item's date; tests add offsets to it so the order of items is known, e.g.
     * T0 + 100_000 is newer than T0.
     */
    private static final long T0 = 1_700_000_000_000L;

    @Test
    public void finalFilmsByStorageTab() {
        // With true the fixture grants storage access, which is the case in which the lists load.
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.film("Alpha", T0);
        fixture.film("Alpha", T0 + 100_000);
        // A grab with an empty project name, dated between the two films; it is counted on its own
        // tile rather than listed, which gives 3 items for two films.
        fixture.grab("", 1, T0 + 50_000);

        CinemaListActivity activity = Robolectric.buildActivity(CinemaListActivity.class,
                new Intent(fixture.app, CinemaListActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);

        // The screen grab tile first, then the films, newest first.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Position 0 is the grab tile, and its count text is singular for one grab.
        TextView grabs = holder(list, 0).itemView.findViewById(R.id.txt_number_of_items);
        assertEquals("1 screen grab", grabs.getText().toString());

        TabLayout tabs = activity.findViewById(R.id.storage_selector_tab);
        // Each tab carries its StorageType as its tag, and internal storage is selected when the
        // screen opens.
        assertEquals(StorageType.INTERNAL, tabs.getTabAt(tabs.getSelectedTabPosition()).getTag());
        // No SD card in this phone: its tab shows the missing card.
        tabs.getTabAt(StorageType.EXTERNAL_CARD.getTabIndex()).select();
        // Both the empty list and the visible empty view are awaited, so the view is not read
        // before the reload for the new tab.
        View empty = activity.findViewById(android.R.id.empty);
        waitFor(() -> list.getAdapter().getItemCount() == 0
                && empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_sd_card).getVisibility());
    }

    @Test
    public void projectsAndTheirClipCounts() {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.project("Beta");
        fixture.clip("Alpha", 1, T0);
        fixture.clip("Alpha", 2, T0 + 10_000);
        fixture.clip("Beta", 1, T0 + 20_000);

        ProjectListActivity activity = Robolectric.buildActivity(ProjectListActivity.class,
                new Intent(fixture.app, ProjectListActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(android.R.id.list);

        // Two projects give two rows, because clips add to the counts and not to the rows.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The project with the newest clip first.
        View beta = holder(list, 0).itemView;
        // Beta's only clip at T0 + 20_000 is newer than Alpha's newest at T0 + 10_000, so Beta
        // sorts first.
        View alpha = holder(list, 1).itemView;
        assertEquals("Beta", ((TextView) beta.findViewById(R.id.txt_project_name)).getText());
        // The count text is pluralised: one clip reads "1 clip" and two read "2 clips".
        assertEquals("1 clip",
                ((TextView) beta.findViewById(R.id.txt_number_of_clips)).getText().toString());
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.txt_project_name)).getText());
        assertEquals("2 clips",
                ((TextView) alpha.findViewById(R.id.txt_number_of_clips)).getText().toString());

        tap(alpha);
        // The shadow records the started intent instead of launching it; it must name
        // ProjectActivity and carry the project name.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Alpha",
                opened.getStringExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME"));
    }
}
