/*
 * Drives the top screen the way the camera opens it, with a shortcut suggestion and internal
 * storage in the intent. One test checks the counts in the films and projects panels. It then
 * checks that the home shortcut is pinned after the user confirms. The other test checks that
 * favourite marks kept in MediaStore move into the project databases when the screen starts. Both
 * wait on their results, since the screen loads and moves the marks in the background.
 */
package com.velnenor.album.cinema.ui;

import static com.velnenor.album.cinema.LibraryFixture.tapDialogButton;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.util.CinemaArchivePreferences;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the top screen, as the camera opens it (ArchiveIntents.startTopActivity). */
@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    private static final long T0 = 1_700_000_000_000L;

    /**
     * With SUGGEST_SHORTCUT set to true the screen asks to pin its shortcut, which the first test
     * then answers.
     */
    private static Intent launchArchiveTop(String packageName) {
        return new Intent("com.velnenor.album.cinema.intent.action.LAUNCH_ARCHIVE_TOP")
                .setPackage(packageName)
                .putExtra("com.velnenor.album.cinema.intent.extra.SUGGEST_SHORTCUT", true)
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
    }

    @Test
    public void panelsCountFilmsAndProjectsAndTheShortcutIsPinned() {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.project("Beta");
        fixture.clip("Alpha", 1, T0);
        // One clip and two films: the films panel counts the two films, and the projects panel
        // counts Alpha and Beta even though Beta has no clips.
        fixture.film("Alpha", T0 + 100_000);
        fixture.film("Alpha", T0 + 200_000);
        ShortcutManager shortcuts = fixture.app.getSystemService(ShortcutManager.class);
        // Without this the shadow reports pinning as unsupported, and there would be no pinned
        // shortcut to check.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);

        TopActivity activity = Robolectric.buildActivity(TopActivity.class,
                launchArchiveTop(fixture.app.getPackageName())).setup().get();

        TextView films = activity.findViewById(R.id.btn_cinema_list)
                .findViewById(R.id.txt_subtitle);
        TextView projects = activity.findViewById(R.id.btn_project_list)
                .findViewById(R.id.txt_subtitle);
        // Both subtitles are awaited in one condition because each panel fills from its own load.
        waitFor(() -> "2 final films".contentEquals(films.getText())
                && "2 projects".contentEquals(projects.getText()));

        // Confirms the pin dialog, found by its fragment tag, with its positive button.
        tapDialogButton(activity.getSupportFragmentManager(),
                "REQUEST_CONFIRM_CREATE_PIN_SHORTCUT", DialogInterface.BUTTON_POSITIVE);
        // The preference turns false once the answer is handled, so the check on the pinned
        // shortcut runs after the request.
        waitFor(() -> !CinemaArchivePreferences.getShouldSuggestShortcut(fixture.app));
        assertEquals("archive_top_screen", shortcuts.getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void favouriteMarksOfOlderVersionsMoveIntoTheProjectDatabases() {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        // The trailing true marks the item as a favourite in MediaStore.
        Uri clip = fixture.clip("Alpha", 1, T0, true);
        Uri film = fixture.film("Alpha", T0 + 100_000, true);
        Robolectric.buildActivity(TopActivity.class,
                launchArchiveTop(fixture.app.getPackageName())).setup();

        // The move clears IS_FAVORITE in MediaStore, so both items must be cleared before the
        // databases are read.
        waitFor(() -> !isFavouriteInMediaStore(fixture, clip)
                && !isFavouriteInMediaStore(fixture, film));
        assertTrue(ProjectDataStore.ContentMetadata.isFlagged(fixture.app, StorageType.INTERNAL,
                "Alpha", LibraryFixture.clipName(1, T0)));
        // The film's flag is looked up under an empty project name, while the clip's is looked up
        // under Alpha.
        assertTrue(ProjectDataStore.ContentMetadata.isFlagged(fixture.app, StorageType.INTERNAL,
                "", LibraryFixture.filmName("Alpha", T0 + 100_000)));
    }

    private static boolean isFavouriteInMediaStore(LibraryFixture fixture, Uri uri) {
        try (Cursor cursor = fixture.app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.IS_FAVORITE}, null, null, null)) {
            // Returns false when the row is missing and moveToFirst fails, or when the column
            // holds 0.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }
}
