/*
 * Runs the clip-combine flow end to end. The project screen selects two clips and asks for a
 * combine, which starts ClipCombineActivity; that screen starts the combine service, which the
 * fixture runs on request. The success test checks the film's MediaStore row, its bytes as the two
 * clips joined, and the offer to play it. The cancel test holds the service after the first clip
 * with a listener and two latches, reopens the progress screen from the notification, cancels, and
 * checks the partial film is gone. The space test reports an almost full disk and expects a
 * storage-full result and its error dialog.
 */
package com.velnenor.album.cinema.ui.project;

import static com.velnenor.album.cinema.LibraryFixture.holder;
import static com.velnenor.album.cinema.LibraryFixture.tap;
import static com.velnenor.album.cinema.LibraryFixture.tapAction;
import static com.velnenor.album.cinema.LibraryFixture.tapMenu;
import static com.velnenor.album.cinema.LibraryFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.service.IVideoCombineService;
import com.velnenor.album.cinema.service.VideoCombineChangeListener;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.providers.media.SpecialType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Job 5: a project's clips combined into one film, cancelled, or refused for want of space. */
@RunWith(RobolectricTestRunner.class)
public class CombineTest {

    @After
    public void settleLoaders() {
        LibraryFixture.settle();
    }

    /**
     * Base time for clip dates; clip 2 is 10_000 later than clip 1.
     */
    private static final long T0 = 1_700_000_000_000L;

    private LibraryFixture mFixture;
    private ProjectActivity mActivity;
    private Uri mClip1;
    private Uri mClip2;

    /**
     * The intent that opens the project screen, for Alpha on internal storage.
     */
    private Intent projectIntent() {
        return new Intent("com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT")
                .setPackage(mFixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", "Alpha")
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                        StorageType.INTERNAL);
    }

    /**
     * Project Alpha with two clips of 24 fps; the user selects clip 001, then clip 002, and
     * combines them. Returns the progress screen the project screen starts.
     */
    private Intent combine() {
        mFixture = new LibraryFixture(true);
        mFixture.project("Alpha");
        mClip1 = mFixture.clip("Alpha", 1, T0);
        mClip2 = mFixture.clip("Alpha", 2, T0 + 10_000);
        mFixture.decodable(mClip1);
        mFixture.decodable(mClip2);
        mActivity = Robolectric.buildActivity(ProjectActivity.class, projectIntent()).setup().get();
        RecyclerView list = mActivity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        tapMenu(mActivity, R.id.action_select);
        // The selection order is position 1 (clip 001), then position 0 (clip 002), so the film is
        // clip 1 followed by clip 2, which the byte check expects.
        tap(holder(list, 1).itemView);
        tap(holder(list, 0).itemView);
        tapAction(mActivity.findViewById(R.id.action_bar), R.id.action_combine);
        return startedProgressScreen(mActivity);
    }

    private static Intent startedProgressScreen(Activity activity) {
        // A one-slot array lets the lambda keep the intent it took, since getNextStartedActivity
        // removes it and it cannot be read twice.
        Intent[] started = new Intent[1];
        // Returns null until the project screen has started something, so the wait keeps calling
        // it.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ClipCombineActivity.class.getName(),
                started[0].getComponent().getClassName());
        return started[0];
    }

    /** The progress screen, once it has started the combine or followed the running one. */
    private ClipCombineActivity progressScreen(Intent intent) {
        // The dialog shown before building is kept, so a new progress dialog can be told apart
        // from an earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        ClipCombineActivity screen =
                Robolectric.buildActivity(ClipCombineActivity.class, intent).setup().get();
        // Either a new dialog appears or the screen finishes at once, as it does when the combine
        // is refused for lack of space.
        waitFor(() -> ShadowDialog.getLatestDialog() != before || screen.isFinishing());
        // Started services run only when the fixture is asked, so this comes after the screen is
        // up.
        mFixture.runStartedServices();
        return screen;
    }

    private byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = mFixture.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private File filmsFolder() {
        return new File(mFixture.storage.primary().directory, LibraryFixture.FILMS_PATH);
    }

    /** Entries of the films folder in MediaStore, pending ones too. */
    private int filmEntries() {
        Bundle args = new Bundle();
        // Selects the rows whose relative path is the films folder.
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "relative_path=?");
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                new String[] {LibraryFixture.FILMS_PATH});
        // MATCH_INCLUDE also counts rows still pending, which a plain query leaves out, so a
        // half-written film is seen.
        args.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        try (Cursor cursor = mFixture.app.getContentResolver().query(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), null, args,
                null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void twoClipsMakeAFilm() throws Exception {
        Intent intent = combine();
        assertEquals("com.velnenor.album.cinema.intent.action.COMBINE_CLIPS", intent.getAction());
        ClipCombineActivity screen = progressScreen(intent);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        Uri film = result.getData();

        // A film in the films folder, the clips' samples one after the other, in MediaStore.
        String name;
        // special_type is queried by its column name as a plain string.
        try (Cursor cursor = mFixture.app.getContentResolver().query(film, new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.IS_PENDING, "special_type"}, null, null)) {
            cursor.moveToFirst();
            name = cursor.getString(0);
            assertEquals(LibraryFixture.FILMS_PATH, cursor.getString(1));
            // An IS_PENDING of 0 means the film was published once complete.
            assertEquals(0, cursor.getInt(2));
            assertEquals(SpecialType.CINEMA_PRO.getSpecialTypeId(), cursor.getInt(3));
        }
        // The name must be the prefix and project name followed by fourteen digits and .mp4.
        assertEquals(true, name.matches("MOV_CINEMA_FINAL_FILMS_Alpha_\\d{14}\\.mp4"));
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        clips.write(bytes(mClip1));
        clips.write(bytes(mClip2));
        // The film must equal clip 1's bytes followed by clip 2's.
        assertArrayEquals(clips.toByteArray(),
                Files.readAllBytes(new File(filmsFolder(), name).toPath()));

        // The project screen offers to play it.
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, result);
        // The snackbar's views exist only once it is shown, so the test waits for its action
        // button.
        waitFor(() -> mActivity.findViewById(
                com.google.android.material.R.id.snackbar_action) != null);
        assertEquals(mActivity.getString(R.string.cine_arch_message_creation_complete_txt),
                ((TextView) mActivity.findViewById(com.google.android.material.R.id.snackbar_text))
                        .getText().toString());
        tap(mActivity.findViewById(com.google.android.material.R.id.snackbar_action));
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.sonyericsson.album.video.action.VIEW", play.getAction());
        assertEquals(film, play.getData());
    }

    @Test
    public void cancelWhileTheProgressScreenIsReopened() throws Exception {
        Intent intent = combine();
        // The combine is held once the first clip is in the film.
        CountDownLatch written = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ((IVideoCombineService) mFixture.combineService.onBind(intent)).addListener(
                new VideoCombineChangeListener() {
                    @Override
                    public void onProgress(String tag, int progress, int total) {
                        // Progress above 0 and below total is a point between clips; the count
                        // check makes the hold happen only once, and go.await blocks the service's
                        // thread.
                        if (progress > 0 && progress < total && written.getCount() > 0) {
                            written.countDown();
                            try {
                                go.await();
                            } catch (InterruptedException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }

                    @Override
                    public void onCompleted(String tag, Uri resultUri) {
                    }

                    @Override
                    public void onError(String tag, int errorType) {
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
        ActivityController<ClipCombineActivity> first =
                Robolectric.buildActivity(ClipCombineActivity.class, intent).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        mFixture.runStartedServices();
        waitFor(() -> written.getCount() == 0);
        // Mid-write there is one .mp4, and its length equals clip 1's, so the hold came right
        // after the first clip.
        File[] partial = filmsFolder().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, partial.length);
        // The film's row is still pending, so it is counted only because pending rows are
        // included.
        assertEquals(1, filmEntries());
        assertEquals(bytes(mClip1).length, partial[0].length());

        // The user taps the progress notification: the project's task is made anew, and the
        // project screen reopens the progress screen.
        Notification notification =
                shadowOf(mFixture.combineService).getLastForegroundNotification();
        // These are the intents behind the notification's PendingIntent; the last one is the
        // project screen.
        Intent[] task = shadowOf(notification.contentIntent).getSavedIntents();
        // The first progress screen is destroyed, as when the task is made anew, while the service
        // stays held.
        first.pause().stop().destroy();
        ProjectActivity again = Robolectric.buildActivity(ProjectActivity.class,
                task[task.length - 1]).setup().get();
        Intent reopen = startedProgressScreen(again);
        // The reopened project screen finds the combine running and asks for SHOW_PROGRESS rather
        // than COMBINE_CLIPS.
        assertEquals("com.velnenor.album.cinema.intent.action.SHOW_PROGRESS", reopen.getAction());
        ClipCombineActivity screen = progressScreen(reopen);

        // The negative button cancels, and it is tapped while the service is still held, so the
        // cancel lands mid-write.
        tap(((ProgressDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE));
        // Releasing the latch lets the held service go on.
        go.countDown();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The cancelled result names the project.
        assertEquals("Alpha", shadowOf(screen).getResultIntent()
                .getStringExtra(ClipCombineActivity.EXTRA_PROJECT_KEY));
        assertFalse(partial[0].exists());
        // Both the pending row and the partial file must be gone.
        assertEquals(0, filmEntries());
        assertEquals(0, filmsFolder().listFiles((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void notEnoughSpace() {
        Intent intent = combine();
        // 4 KiB free, less than the clips and the 5 MiB margin.
        ShadowStatFs.registerStats(mFixture.storage.primary().directory, 1 << 20, 1, 1);
        ClipCombineActivity screen = progressScreen(intent);
        waitFor(screen::isFinishing);
        assertEquals(ClipCombineActivity.RESULT_ERROR_STORAGE_FULL,
                shadowOf(screen).getResultCode());

        // Passes on the storage-full code and the result intent of the progress screen.
        shadowOf(mActivity).receiveResult(intent, ClipCombineActivity.RESULT_ERROR_STORAGE_FULL,
                shadowOf(screen).getResultIntent());
        DialogFragment error = LibraryFixture.dialog(mActivity.getSupportFragmentManager(),
                "REQUEST_CHECK_COMBINE_ERROR");
        // The dialog fragment exists before its Dialog does, so the test waits for getDialog.
        waitFor(() -> error.getDialog() != null);
        assertEquals(mActivity.getString(R.string.cine_arch_error_dialog_memory_error_txt),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText()
                        .toString());
        // No non-empty .mp4 may be left in the films folder.
        assertEquals(0, filmsFolder().listFiles((dir, name) -> name.endsWith(".mp4")
                && new File(dir, name).length() > 0).length);
    }
}
