/*
 * Checks the intents sent when a film or a clip is tapped, and what the top screen does without
 * the storage grant. The playback tests open the film list or a project screen and wait for the
 * list to fill. They then tap the first row and inspect the recorded intent: its action, package,
 * type, data id and extras. The no-grant test builds the top screen with a fixture that lacks the
 * grant. It expects the screen to finish after starting exactly one activity.
 */
package com.velnenor.album.cinema.ui;

import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListActivity;
import com.velnenor.album.cinema.ui.project.ProjectActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Job 7: films and clips play in the player; job 8: without the storage grant. */
@RunWith(RobolectricTestRunner.class)
public class PlayAndNoGrantTest {

    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    /**
     * Base time for item dates; offsets added to it fix which film is newer.
     */
    private static final long T0 = 1_700_000_000_000L;
    /**
     * The player's view action, which every play intent is expected to carry.
     */
    private static final String PLAYER_VIEW = "com.sonyericsson.album.video.action.VIEW";

    @Test
    public void aFilmPlaysInThePlayer() {
        LibraryFixture fixture = new LibraryFixture(true);
        Uri older = fixture.film("Alpha", T0);
        Uri newer = fixture.film("Alpha", T0 + 100_000);
        CinemaListActivity films = Robolectric.buildActivity(CinemaListActivity.class,
                new Intent(fixture.app, CinemaListActivity.class)).setup().get();
        RecyclerView list = films.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Films are listed newest first, so position 0 is the film at T0 + 100_000.
        tap(holder(list, 0).itemView);
        Intent play = shadowOf(films).getNextStartedActivity();
        assertEquals(PLAYER_VIEW, play.getAction());
        // The intent is bound to the app's own package, so it resolves there and not in another
        // app.
        assertEquals(fixture.app.getPackageName(), play.getPackage());
        assertEquals("video/mp4", play.getType());
        // Ids are compared rather than whole URIs, so the test does not depend on which content
        // URI form the app builds.
        assertEquals(ContentUris.parseId(newer), ContentUris.parseId(play.getData()));
        ArrayList<Uri> playList = play.getParcelableArrayListExtra("play_list", Uri.class);
        // The play list holds both films in list order, so index 1 is the older film at T0.
        assertEquals(2, playList.size());
        assertEquals(ContentUris.parseId(older), ContentUris.parseId(playList.get(1)));
    }

    @Test
    public void aClipPlaysInThePlayer() {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        Uri clip = fixture.clip("Alpha", 1, T0);
        // The same action and extras that open a project elsewhere, here for Alpha on internal
        // storage.
        Intent intent = new Intent("com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT")
                .setPackage(fixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", "Alpha")
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
        ProjectActivity project =
                Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        RecyclerView list = project.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        tap(holder(list, 0).itemView);
        Intent play = shadowOf(project).getNextStartedActivity();
        assertEquals(PLAYER_VIEW, play.getAction());
        assertEquals(ContentUris.parseId(clip), ContentUris.parseId(play.getData()));
        // The storage type from the project screen's intent is passed on into the play intent.
        assertEquals(StorageType.INTERNAL, play.getSerializableExtra(
                "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", StorageType.class));
    }

    @Test
    public void withoutTheGrantTheScreenSendsTheUserToTheCamera() {
        // With false the fixture withholds the storage grant.
        LibraryFixture fixture = new LibraryFixture(false);
        // The app's launcher activity, the camera's start.
        ComponentName camera = new ComponentName(fixture.app.getPackageName(),
                "com.velnenor.cinemapro.CinemaProActivity");

        TopActivity top = Robolectric.buildActivity(TopActivity.class,
                new Intent("com.velnenor.album.cinema.intent.action.LAUNCH_ARCHIVE_TOP")
                        .setPackage(fixture.app.getPackageName())).setup().get();

        // The top screen finishes at once instead of showing its panels.
        assertTrue(top.isFinishing());
        Intent started = shadowOf(top).getNextStartedActivity();
        assertEquals(camera, started.getComponent());
        // A second read returns null, which shows the camera was the only activity started.
        assertNull(shadowOf(top).getNextStartedActivity());
    }
}
