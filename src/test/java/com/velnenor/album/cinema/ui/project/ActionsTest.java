/*
 * Exercises the project screen's actions on a seeded project: favourite, share, delete clips,
 * delete the project and rename it. Most tests call openProject. It builds a granted fixture with
 * project Alpha, opens ProjectActivity and waits until every item is listed. The test body then
 * shares the fields it fills. Each action runs in the same order: pick the mode from the menu, tap
 * items to select them, then tap the action bar button and confirm the dialog where one appears.
 * Results are checked in MediaStore, in the project database and in the files of the project's
 * folder.
 */
package com.velnenor.album.cinema.ui.project;

import static com.velnenor.album.cinema.LibraryFixture.dialog;
import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.tapAction;
import static com.velnenor.album.cinema.LibraryFixture.tapDialogButton;
import static com.velnenor.album.cinema.LibraryFixture.tapMenu;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.ui.projectlist.ProjectListActivity;
import com.velnenor.album.cinema.util.CinemaArchivePreferences;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 4: favourite, share, delete, delete a project and rename it, from the project screen. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    /**
     * Base time for clip dates; clip 2 is T0 + 10_000, so it is newer than clip 1.
     */
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Filled by openProject or by the test itself, and read by the helpers below.
     */
    private LibraryFixture mFixture;
    private ProjectActivity mActivity;
    private RecyclerView mList;
    private Toolbar mActionBar;
    /**
     * Uris the fixture returns for clip 1 at T0 and clip 2 at T0 + 10_000.
     */
    private Uri mClip1;
    private Uri mClip2;

    /** Project Alpha with two clips on its screen (the clip at position 1 is the newest). */
    private void openProject() {
        openProject(false);
    }

    /** Project Alpha with two clips, and a screen grab if asked, on its screen. */
    private void openProject(boolean withGrab) {
        mFixture = new LibraryFixture(true);
        mFixture.project("Alpha");
        mClip1 = mFixture.clip("Alpha", 1, T0);
        mClip2 = mFixture.clip("Alpha", 2, T0 + 10_000);
        if (withGrab) {
            // The grab adds a third item, so the delete and rename tests cover a project holding
            // more than clips.
            mFixture.grab("Alpha", 3, T0 + 20_000);
        }
        mActivity = open("Alpha");
        mList = mActivity.findViewById(android.R.id.list);
        mActionBar = mActivity.findViewById(R.id.action_bar);
        // Waiting on the count means every item is bound before any holder is read.
        waitFor(() -> mList.getAdapter().getItemCount() == (withGrab ? 3 : 2));
    }

    /** The project's screen, started as the project list starts it. */
    private ProjectActivity open(String project) {
        // Names project and storage, so the screen needs nothing else to load.
        Intent intent = new Intent("com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT")
                .setPackage(mFixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", project)
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
        return Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
    }

    /** Renames the open project through its menu and waits for the screen to take the name. */
    private void rename(String from, String to) {
        tapMenu(mActivity, R.id.action_rename_project);
        // The rename dialog is found by its fragment tag, and its text field has the id edit.
        EditText name = dialog(mActivity.getSupportFragmentManager(),
                "REQUEST_INPUT_RENAME_PROJECT").getDialog().findViewById(R.id.edit);
        // Waits until the field shows the old name, so the new text is not typed before the dialog
        // has filled the field.
        waitFor(() -> from.contentEquals(name.getText()));
        name.setText(to);
        tapDialogButton(mActivity.getSupportFragmentManager(), "REQUEST_INPUT_RENAME_PROJECT",
                DialogInterface.BUTTON_POSITIVE);
        // The title follows the project name, so it shows when the rename has taken effect.
        waitFor(() -> to.contentEquals(mActivity.getTitle()));
    }

    private boolean flagged(int number, long dateTaken) {
        // The flag is looked up in Alpha's database by file name, which the fixture builds from
        // the clip number and date.
        return ProjectDataStore.ContentMetadata.isFlagged(mFixture.app, StorageType.INTERNAL,
                "Alpha", LibraryFixture.clipName(number, dateTaken));
    }

    private boolean inMediaStore(Uri uri) {
        try (Cursor cursor = mFixture.app.getContentResolver().query(uri, null, null, null,
                null)) {
            // A deleted item's uri gives an empty cursor, so a count of 1 means the item is still
            // there.
            return cursor.getCount() == 1;
        }
    }

    private File projectFolder(String name) {
        // The project's folder on primary storage, which the delete and rename tests check on
        // disk.
        return new File(mFixture.storage.primary().directory,
                "DCIM/XPERIA/CINEMA_PRO/PROJECTS/" + name);
    }

    @Test
    public void favouriteAndUnfavourite() {
        openProject();

        tapMenu(mActivity, R.id.action_favorite);
        // Position 0 is clip 2, the newest; only it is flagged, and clip 1 at T0 must stay
        // unflagged.
        tap(holder(mList, 0).itemView);
        tapAction(mActionBar, R.id.action_add_favorite);
        waitFor(() -> flagged(2, T0 + 10_000));
        assertFalse(flagged(1, T0));

        // The second round enters favourite mode again and removes the same mark.
        tapMenu(mActivity, R.id.action_favorite);
        tap(holder(mList, 0).itemView);
        tapAction(mActionBar, R.id.action_remove_favorite);
        waitFor(() -> !flagged(2, T0 + 10_000));
    }

    @Test
    public void shareAndTheLastTargetIsKept() throws Exception {
        openProject();

        tapMenu(mActivity, R.id.action_share);
        // Position 1 is clip 1, whose id must come back as the shared stream.
        tap(holder(mList, 1).itemView);
        tapAction(mActionBar, R.id.action_share);

        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ContentUris.parseId(mClip1),
                ContentUris.parseId(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // The system's chooser tells the app which target the user picked.
        ComponentName target = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The chooser carries an IntentSender that reports the picked component; sending it with
        // EXTRA_CHOSEN_COMPONENT lets the app store that as its latest destination.
        IntentSender chosen = chooser.getParcelableExtra(
                Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        chosen.sendIntent(mFixture.app, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target), null, null);
        waitFor(() -> target.equals(
                CinemaArchivePreferences.getLatestSendActionDestination(mFixture.app)));
    }

    @Test
    public void deleteAClip() {
        openProject();

        tapMenu(mActivity, R.id.action_delete);
        tap(holder(mList, 1).itemView);
        tapAction(mActionBar, R.id.action_delete);
        tapDialogButton(mActivity.getSupportFragmentManager(), "REQUEST_CONFIRM_DELETE_CLIPS",
                DialogInterface.BUTTON_POSITIVE);

        // Clip 1 must leave MediaStore and the list; the file check below also shows it left the
        // folder, while clip 2 stays.
        waitFor(() -> !inMediaStore(mClip1) && mList.getAdapter().getItemCount() == 1);
        assertTrue(inMediaStore(mClip2));
        assertFalse(new File(projectFolder("Alpha"), LibraryFixture.clipName(1, T0)).exists());
    }

    @Test
    public void deleteTheProject() {
        // With the grab, deleting the project must remove more than clips.
        openProject(true);
        // The project list, also on screen.
        RecyclerView projects = Robolectric.buildActivity(ProjectListActivity.class,
                new Intent(mFixture.app, ProjectListActivity.class)).setup().get()
                .findViewById(android.R.id.list);
        // The list shows one project before the delete and must show none after it.
        waitFor(() -> projects.getAdapter().getItemCount() == 1);

        tapMenu(mActivity, R.id.action_delete_project);
        tapDialogButton(mActivity.getSupportFragmentManager(), "REQUEST_CONFIRM_DELETE_PROJECT",
                DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> !projectFolder("Alpha").exists());
        assertFalse(inMediaStore(mClip1));
        assertFalse(inMediaStore(mClip2));
        // The project's screen closes once it finds the project gone, and the list follows.
        waitFor(() -> mActivity.isFinishing() && projects.getAdapter().getItemCount() == 0);
    }

    @Test
    public void renameTheProject() {
        openProject(true);

        // Returns once the title reads Omega.
        rename("Alpha", "Omega");
        assertFalse(projectFolder("Alpha").exists());
        // The clip file now sits under the new folder name.
        assertTrue(new File(projectFolder("Omega"), LibraryFixture.clipName(1, T0)).exists());
        // All three items are listed again under the new folder.
        waitFor(() -> mList.getAdapter().getItemCount() == 3);
        // The screen stays, on the renamed project, once its loaders have heard of the move.
        LibraryFixture.settle();
        assertFalse(mActivity.isFinishing());
        assertEquals("Omega", mActivity.getTitle().toString());
    }

    @Test
    public void renameAProjectWithBracketsRenamesItsFilm() {
        mFixture = new LibraryFixture(true);
        // A project name with brackets, which are special in GLOB patterns; the film carries the
        // project name in its file name.
        mFixture.project("Alpha[1]");
        mFixture.clip("Alpha[1]", 1, T0);
        mFixture.film("Alpha[1]", T0 + 100_000);
        mActivity = open("Alpha[1]");

        rename("Alpha[1]", "Summer");

        // The only final film in MediaStore now carries the new name.
        try (Cursor cursor = mFixture.app.getContentResolver().query(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.DISPLAY_NAME + " GLOB 'MOV_CINEMA_FINAL_FILMS_*'", null,
                null)) {
            // Exactly one film remains, so the rename replaced the old name rather than adding a
            // copy.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(LibraryFixture.filmName("Summer", T0 + 100_000), cursor.getString(0));
        }
    }
}
