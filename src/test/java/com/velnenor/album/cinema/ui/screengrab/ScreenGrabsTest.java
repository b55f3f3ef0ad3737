/*
 * Drives a project's screen grabs through the list and the pager. Each activity is built by hand
 * from the intent that the screen before it recorded as started: project, grab list, then pager.
 * In the pager the test checks the details dialog, the "use as" chooser and the latest-share
 * action, and that rotating rewrites the grab file's Exif orientation. The newer grab's Uri is
 * kept from the start and used to check which grab each step acts on.
 */
package com.velnenor.album.cinema.ui.screengrab;

import static com.velnenor.album.cinema.LibraryFixture.dialog;
import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.tapMenu;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.widget.ActionMenuViewWrapper;
import com.velnenor.album.cinema.util.CinemaArchivePreferences;
import com.velnenor.album.cinema.ui.project.ProjectActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Job 5: a project's screen grabs in a list and in a pager, their details; "use as"; rotate. */
@RunWith(RobolectricTestRunner.class)
public class ScreenGrabsTest {

    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    /**
     * Grab 2 is placed ten seconds after grab 1, which makes it the newer one.
     */
    private static final long T0 = 1_700_000_000_000L;

    @Test
    public void listPagerDetailsUseAsAndLatestShare() throws Exception {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.grab("Alpha", 1, T0);
        // Ids taken from this Uri are compared with the Uris the screens pass on.
        Uri newer = fixture.grab("Alpha", 2, T0 + 10_000);

        // As the project screen's grab tile opens it.
        Intent intent = new Intent("com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT")
                .setPackage(fixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", "Alpha")
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
        ProjectActivity project =
                Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        RecyclerView tiles = project.findViewById(android.R.id.list);
        // The project has no clips, so the grab tile is its only item.
        waitFor(() -> tiles.getAdapter().getItemCount() == 1);
        tap(holder(tiles, 0).itemView);
        ScreenGrabListActivity list = Robolectric.buildActivity(ScreenGrabListActivity.class,
                shadowOf(project).getNextStartedActivity()).setup().get();
        RecyclerView grid = list.findViewById(android.R.id.list);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        // The first grid item is the newer grab, as the id check shows. Only ids are compared, so
        // the two Uris need only share their last path segment.
        tap(holder(grid, 0).itemView);
        Intent pagerIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ContentUris.parseId(newer), ContentUris.parseId(pagerIntent.getData()));

        // The pager follows the rotation of its display, which Robolectric gives an activity
        // only when it makes activity contexts.
        System.setProperty("robolectric.createActivityContexts", "true");
        // The property is set only while the pager is built. finally clears it even if the build
        // throws, so later activities are made the default way.
        ScreenGrabPagerActivity pager;
        try {
            pager = Robolectric.buildActivity(ScreenGrabPagerActivity.class, pagerIntent)
                    .setup().get();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        RecyclerView pages = pager.findViewById(android.R.id.list);
        waitFor(() -> pages.getAdapter().getItemCount() == 2);
        holder(pages, 0);

        // The details mention internal storage because the project was opened with
        // StorageType.INTERNAL.
        tapMenu(pager, R.id.action_detail);
        TextView details = dialog(pager.getSupportFragmentManager(), "REQUEST_VIEW_ITEM_DETAILS")
                .getDialog().findViewById(android.R.id.message);
        assertTrue(details.getText().toString().contains("Internal storage"));

        // "Use as" offers the grab to other apps; sharing goes again to the latest target.
        tapMenu(pager, R.id.action_use_as);
        // The chooser wraps the real ACTION_ATTACH_DATA intent in EXTRA_INTENT. Its data must be
        // the grab shown, the newer one.
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(ContentUris.parseId(newer), ContentUris.parseId(attach.getData()));

        // The latest target is a mail app on this phone.
        ComponentName latest = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers, in the shadow package manager, an activity at this component that takes
        // ACTION_SEND of any image type.
        shadowOf(fixture.app.getPackageManager()).addActivityIfNotPresent(latest);
        IntentFilter sendImages = new IntentFilter(Intent.ACTION_SEND);
        sendImages.addCategory(Intent.CATEGORY_DEFAULT);
        sendImages.addDataType("image/*");
        shadowOf(fixture.app.getPackageManager()).addIntentFilterForActivity(latest, sendImages);
        // Stores the mail component as the latest destination. invalidateOptionsMenu rebuilds the
        // menu, and the test polls until the latest-share item shows.
        CinemaArchivePreferences.setLatestSendActionDestination(fixture.app, latest);
        // The pager's actions live in this wrapper's ActionMenuView, not in the activity's options
        // menu, so the item is performed on that menu.
        ActionMenuViewWrapper actions = pager.findViewById(R.id.action_menu_wrapper);
        pager.invalidateOptionsMenu();
        waitFor(() -> actions.getActionMenuView().getMenu().findItem(R.id.action_latest_share)
                .isVisible());
        actions.getActionMenuView().getMenu().performIdentifierAction(R.id.action_latest_share, 0);
        // The send must be explicit and go straight to the stored component.
        Intent send = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(latest, send.getComponent());

        // Rotating the grab shown turns its Exif orientation by the angle from where it was.
        String path;
        // Exif is read from the grab's file, so its path comes from the DATA column of the media
        // row.
        try (Cursor cursor = fixture.app.getContentResolver().query(newer,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // Rotations add up from the current orientation. Right turns normal into ROTATE_90, and
        // 180 more gives 90 + 180 = 270, so ROTATE_270.
        rotate(pager, pages, R.id.action_rotate_right, newer);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(path));
        rotate(pager, pages, R.id.action_rotate_180, newer);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(path));
    }

    /** Rotates the grab the pager shows; the pager lays out its pages again on that grab. */
    private static void rotate(ScreenGrabPagerActivity pager, RecyclerView pages, int itemId,
            Uri grab) {
        // The pager swaps in a new layout manager when it lays out again, so a different instance
        // marks the relayout after a rotation.
        RecyclerView.LayoutManager before = pages.getLayoutManager();
        tapMenu(pager, itemId);
        waitFor(() -> pages.getLayoutManager() != before);
        holder(pages, 0);
        // The first page must still be the rotated grab after the relayout.
        assertEquals(ContentUris.parseId(grab),
                ContentUris.parseId(((ScreenGrabPagerAdapter) pages.getAdapter()).get(0).uri));
    }

    /**
     * Returns ORIENTATION_UNDEFINED when the file has no orientation tag.
     */
    private static int orientation(String path) throws IOException {
        return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
    }
}
