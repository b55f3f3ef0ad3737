/*
 * Checks what the player offers besides playback: each test adds clips to the project folder,
 * opens PlayerActivity, mostly through startPlayer, and drives it through its toolbar menu,
 * dialogs, activity results, notification and multi-window callbacks. Work the player finishes
 * later is awaited with waitFor, which polls a condition and idles between tries. Results are read
 * back from the media store, ProjectDataStore, the shadow package and notification managers, and
 * the log. Other apps are mimicked by intent filters on the shadow package manager, and
 * notification buttons are replayed by handing the started intent to the running
 * VideoPlayerService, reached by reflection through PlayerFragment.
 */
package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ChosenShareComponentReceiver;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;
import com.sonyericsson.album.video.player.service.VideoPlayerService;
import com.velnenor.cinemapro.common.util.Constants;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.project.ProjectDataStore;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.stubs.pm.ShadowComponentInfoFlagsPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the player offers besides playing, as the clip library opens it: details, delete, share,
 * favourite flag, the editors and settings, the notification, multi-window and subtitles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowComponentInfoFlagsPackageManager.class)
public class PlayerOffersTest extends PlayerTestBase {

    /**
     * Every ProjectDataStore write and read here names this storage type, so each test reads the
     * same store it wrote.
     */
    private static final StorageType STORAGE = StorageType.INTERNAL;

    @Test
    public void detailsListTheClipAndItsRecordSettings() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        // Saved before the player starts, so the details dialog has record settings to list, among
        // them the look.
        ProjectDataStore.ContentMetadata.setContentRecordSettings(mApp, PROJECT, "C0001.mp4",
                recordSettings(), STORAGE);
        PlayerActivity activity = startPlayer(clip, null);

        tapMenu(activity, R.id.menu_details);

        PlayerDetailsFragment details = (PlayerDetailsFragment) activity.getFragmentManager()
                .findFragmentByTag(PlayerDetailsFragment.FRAGMENT_ID);
        assertNotNull(details);
        AlertDialog dialog = (AlertDialog) details.getDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(1);
        String shown = "";
        // Joins every item's message with newlines, so each check below searches one string, which
        // also serves as the failure message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += ((PlayerDetailsItem) list.getAdapter().getItem(i)).getMessage() + "\n";
        }
        assertTrue(shown, shown.contains("C0001.mp4"));
        // The details must show 00:10 for the clip added with DURATION.
        assertTrue(shown, shown.contains("00:10"));
        assertTrue(shown, shown.contains(activity.getString(
                R.string.cine_common_dialog_detail_look_txt)));
    }

    @Test
    public void deleteRemovesTheFileItsEntryAndItsProjectRowAndClosesThePlayer()
            throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        // The clip is flagged first, so the test can show that deleting it also clears its project
        // row.
        ProjectDataStore.ContentMetadata.setFlagged(mApp, PROJECT, "C0001.mp4", true, STORAGE);
        File file = clipFile("C0001.mp4");
        PlayerActivity activity = startPlayer(clip, null);

        tapMenu(activity, R.id.actionbar_delete);
        AlertDialog dialog = (AlertDialog) ((DeleteDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(DeleteDialogFragment.FRAGMENT_TAG)).getDialog();
        assertEquals(activity.getString(R.string.mv_dialog_body_delete_video_txt),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The player closes itself once deletion is done; waitFor polls for that for up to 60 s.
        waitFor(activity::isFinishing);

        assertFalse(file.exists());
        // The deleted clip's uri must now return an empty cursor, which the try block closes.
        try (Cursor cursor = mApp.getContentResolver().query(clip, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The clip's flag row must be gone along with the file.
        assertFalse(ProjectDataStore.ContentMetadata.isFlagged(mApp, STORAGE, PROJECT,
                "C0001.mp4"));
    }

    @Test
    public void shareOffersTheClipAndReportsTheChosenTarget() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        PlayerActivity activity = startPlayer(clip, null);

        tapMenu(activity, R.id.menu_share_option);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which must carry the clip's uri and its MP4 type.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(clip, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("video/mp4", send.getType());

        // The user picks a target: the chooser tells the player's receiver which one.
        ShadowLog.clear();
        // Sending the chooser's result IntentSender with EXTRA_CHOSEN_COMPONENT does what the
        // system does once the user picks a target.
        IntentSender chosen = chooser.getParcelableExtra(
                Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Compose");
        try {
            chosen.sendIntent(mApp, 0,
                    new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target), null, null);
        } catch (IntentSender.SendIntentException e) {
            // The checked exception is rethrown as a test failure.
            throw new AssertionError(e);
        }
        idle();
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // Only the most recent broadcast is inspected, the one the send above produced.
        Intent received = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ChosenShareComponentReceiver.ACTION_CHOOSE_COMPONENT, received.getAction());
        assertEquals(target,
                received.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class));
        // The chosen share must also be reported under the Idd tag.
        assertTrue(ShadowLog.getLogsForTag("Idd").stream()
                .anyMatch(log -> log.msg.contains("Share")));
    }

    @Test
    public void favouriteFlagIsSavedAndTheIconFollowsIt() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        PlayerActivity activity = startPlayer(clip, null);
        // The flag item is shown and, with the clip not yet flagged, offers to add the flag.
        MenuItem flag = menu(activity).findItem(R.id.actionbar_cinema_flag);
        assertTrue(flag.isVisible());
        assertEquals(activity.getString(R.string.mv_acbar_add_flag_txt), flag.getTitle());

        tapMenu(activity, R.id.actionbar_cinema_flag);
        // Title and icon are checked only once the store reports the flag, as the menu is expected
        // to follow the saved value.
        waitFor(() -> ProjectDataStore.ContentMetadata.isFlagged(mApp, STORAGE, PROJECT,
                "C0001.mp4"));
        assertEquals(activity.getString(R.string.mv_acbar_delete_flag_txt),
                menu(activity).findItem(R.id.actionbar_cinema_flag).getTitle());
        // The icon must be built from the flag drawable resource.
        assertEquals(R.drawable.actionbar_flag_icon, shadowOf(
                menu(activity).findItem(R.id.actionbar_cinema_flag).getIcon())
                .getCreatedFromResId());

        // A second tap clears the flag and brings the add title back.
        tapMenu(activity, R.id.actionbar_cinema_flag);
        waitFor(() -> !ProjectDataStore.ContentMetadata.isFlagged(mApp, STORAGE, PROJECT,
                "C0001.mp4"));
        assertEquals(activity.getString(R.string.mv_acbar_add_flag_txt),
                menu(activity).findItem(R.id.actionbar_cinema_flag).getTitle());
    }

    @Test
    public void videoEditorResultTakesTheRecordSettingsOfTheClip() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        ProjectDataStore.ContentMetadata.setContentRecordSettings(mApp, PROJECT, "C0001.mp4",
                recordSettings(), STORAGE);
        installActivity(Intent.ACTION_EDIT, "video/*");
        PlayerActivity activity = startPlayer(clip, null);
        assertTrue(menu(activity).findItem(R.id.actionbar_video_editor).isVisible());

        tapMenu(activity, R.id.actionbar_video_editor);

        ShadowActivity.IntentForResult editor =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, editor.intent.getAction());
        // Only the row ids are compared, so the editor may get a different uri form of the same
        // clip.
        assertEquals(ContentUris.parseId(clip), ContentUris.parseId(editor.intent.getData()));
        // The directory extra must end with the project's relative path, so the edited result
        // lands in the clip's project folder.
        assertTrue(editor.intent.getStringExtra("video_edit_directory")
                .endsWith("/" + ProjectPathUtils.getProjectRelativePath(PROJECT)));
        // The editor saves its result beside the clip and hands it back. The result goes to the
        // player, not to the storage grant that shares its request code.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clipFile("C0001-edited-1.mp4"))));
        // Waits until the edited file has record settings of its own.
        waitFor(() -> ProjectDataStore.ContentMetadata.getContentRecordSettings(mApp, PROJECT,
                "C0001-edited-1.mp4", STORAGE) != null);
        // LOOK_01 is the look in recordSettings, so the edited clip takes the source clip's
        // settings.
        assertEquals("LOOK_01", ProjectDataStore.ContentMetadata.getContentRecordSettings(
                mApp, PROJECT, "C0001-edited-1.mp4", STORAGE).getLook());
        // The result is handled without closing the player.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void soundAndDisplaySettingsOpenTheSystemsScreens() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        // Both system screens are installed first, so each menu item has an activity to start.
        installActivity(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, null);
        installActivity(Settings.ACTION_DISPLAY_SETTINGS, null);
        PlayerActivity activity = startPlayer(clip, null);

        tapMenu(activity, R.id.menu_sound_settings_option);
        ShadowActivity.IntentForResult sound =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL,
                sound.intent.getAction());
        // The audio session must be the controller's; -1 marks a missing extra.
        assertEquals(controllerOf(activity).getAudioSessionId(),
                sound.intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // Returning from the sound screen must leave the player open.
        shadowOf(activity).receiveResult(sound.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(activity.isFinishing());

        tapMenu(activity, R.id.menu_display_settings_option);
        // Display settings start without asking for a result.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void editMovieOpensAnEditorForAVideoOpenedByAnotherApp() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        installActivity(Intent.ACTION_EDIT, "video/*");
        // A file manager opens the clip: the player shows its own menu, with Edit movie.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(clip, "video/mp4")
                .setPackage(mApp.getPackageName());
        // Built straight from the VIEW intent rather than through startPlayer, so the activity is
        // opened the way another app opens it.
        mActivityController = Robolectric.buildActivity(PlayerActivity.class, view).setup();
        idle();
        // Surfaces are created by hand for this launch, after its first idle.
        createSurfaces(mActivityController.get().getWindow().getDecorView());
        idle();
        PlayerActivity activity = mActivityController.get();
        assertTrue(menu(activity).findItem(R.id.actionbar_edit_movie).isVisible());
        // For a clip opened by another app the delete item is hidden.
        assertFalse(menu(activity).findItem(R.id.actionbar_delete).isVisible());

        tapMenu(activity, R.id.actionbar_edit_movie);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.parseId(clip), ContentUris.parseId(edit.getData()));
    }

    @Test
    public void theNotificationShowsThePlayingClipAndItsButtonsReachThePlayer()
            throws IOException {
        // Notification permission is granted first, as the platform requires it before
        // notifications can be posted.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Uri first = addClip("C0001.mp4", DURATION);
        Uri second = addClip("C0002.mp4", DURATION);
        PlayerActivity activity = startPlayer(first, new ArrayList<>(Arrays.asList(first, second)));
        ShadowMediaPlayer player = mPlayers.get(0);
        // One second of playback before the notification is read.
        advance(1000);

        Notification notification = notification();
        assertNotNull(notification);
        // The RemoteViews are inflated into a real view tree, so their buttons can be found and
        // clicked.
        View expanded = notification.bigContentView.apply(mApp, new FrameLayout(mApp));
        assertEquals(View.VISIBLE,
                expanded.findViewById(R.id.notification_video_next_button).getVisibility());

        // Next, from the notification.
        click(expanded, R.id.notification_video_next_button);
        // The same media player switches to the second clip and keeps playing.
        assertEquals(second, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Previous.
        click(notification().bigContentView.apply(mApp, new FrameLayout(mApp)),
                R.id.notification_video_prev_button);
        assertEquals(first, player.getSourceUri());

        // Pause: the notification goes with the playback.
        click(notification().contentView.apply(mApp, new FrameLayout(mApp)),
                R.id.notification_video_pause_button);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(controllerViewOf(activity).isPlaying());
        // The notification is removed once playback pauses.
        assertNull(notification());

        // Play: the service takes ACTION_PLAY too, though its notification offers only pause.
        startCommand(new Intent("com.sonyericsson.album.video.player.service.ACTION_PLAY"));
        // The play command starts the player again and the notification comes back.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertNotNull(notification());
    }

    @Test
    public void multiWindowHandsOverAndThePlayerComesBackInFullScreen() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        PlayerActivity activity = startPlayer(clip, null);

        // The shadow flag makes isInMultiWindowMode report true when the callback is delivered.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true, new Configuration());
        // Entering multi-window closes the player and hands over to MultiWindowActivity.
        assertTrue(activity.isFinishing());
        Intent handOver = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiWindowActivity.class.getName(), handOver.getComponent().getClassName());

        ActivityController<MultiWindowActivity> multiWindow =
                Robolectric.buildActivity(MultiWindowActivity.class, handOver);
        // The flag is set before setup, so MultiWindowActivity starts already in multi-window
        // mode, and it starts nothing.
        shadowOf(multiWindow.get()).setInMultiWindowMode(true);
        multiWindow.setup();
        assertNull(shadowOf(multiWindow.get()).getNextStartedActivity());

        shadowOf(multiWindow.get()).setInMultiWindowMode(false);
        // Leaving multi-window must finish it and start PlayerActivity for the same clip in
        // cinema_view mode.
        multiWindow.get().onMultiWindowModeChanged(false, new Configuration());
        assertTrue(multiWindow.get().isFinishing());
        Intent back = shadowOf(multiWindow.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(clip, back.getData());
        assertEquals("cinema_view", back.getStringExtra("view_mode"));
        // Both earlier activities are destroyed before the returned player is built from the back
        // intent.
        multiWindow.pause().stop().destroy();

        mActivityController.pause().stop().destroy();
        idle();
        mActivityController = Robolectric.buildActivity(PlayerActivity.class, back).setup();
        idle();
        createSurfaces(mActivityController.get().getWindow().getDecorView());
        idle();
        // The last player created belongs to the new activity and must play the same clip.
        assertEquals(clip, mPlayers.get(mPlayers.size() - 1).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED,
                mPlayers.get(mPlayers.size() - 1).getState());
    }

    @Test
    public void subtitlesOfTheSrtBesideTheClipShowOverTheVideo() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        // Written on a computer in Latin-1, not UTF-8.
        writeFile(clipFile("C0001.srt"), ("1\r\n00:00:01,000 --> 00:00:03,000\r\n"
                + "Caf\u00e9 au lait\r\n\r\n2\r\n00:00:05,500 --> 00:00:07,000\r\n"
                + "D\u00e9j\u00e0 vu\r\nsecond line\r\n").getBytes(Charset.forName("ISO-8859-1")));
        // The subtitle file is scanned into storage, like the clip beside it.
        mSystemStorage.storage().scan(clipFile("C0001.srt"));
        PlayerActivity activity = startPlayer(clip, null);
        TextView subtitle = (TextView) activity.findViewById(R.id.subtitle_view);
        // Each poll advances to 2 s, inside the first cue from 1 s to 3 s, until the view is
        // visible; advanceTo returns true, so only visibility ends the wait.
        waitFor(() -> advanceTo(2000) && subtitle.getVisibility() == View.VISIBLE);

        assertEquals("Caf\u00e9 au lait", subtitle.getText().toString());
        // 1.5 s more reaches about 3.5 s, after the first cue ends at 3 s and before the second
        // starts at 5.5 s, so the view is gone.
        advance(1500);
        assertEquals(View.GONE, subtitle.getVisibility());
        // 2.5 s more reaches about 6 s, inside the second cue from 5.5 s to 7 s.
        advance(2500);
        assertEquals("D\u00e9j\u00e0 vu\nsecond line", subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
    }

    @Test
    public void eachProjectsFirstClipShowsItsOwnSubtitles() throws IOException {
        // The second project holds a clip with the same file name, so its subtitles must be told
        // apart by project, not by name.
        String otherProject = "20240102120000";
        Uri first = addClip("C0001.mp4", DURATION);
        Uri second = addClip(otherProject, "C0001.mp4", DURATION);
        // Each project gets its own subtitle beside its C0001.mp4, with different text to tell
        // them apart.
        writeFile(clipFile("C0001.srt"),
                "1\n00:00:01,000 --> 00:00:03,000\nFirst take\n".getBytes());
        writeFile(clipFile(otherProject, "C0001.srt"),
                "1\n00:00:01,000 --> 00:00:03,000\nSecond project\n".getBytes());
        mSystemStorage.storage().scan(clipFile("C0001.srt"));
        mSystemStorage.storage().scan(clipFile(otherProject, "C0001.srt"));
        PlayerActivity activity = startPlayer(first, null);
        TextView subtitle = (TextView) activity.findViewById(R.id.subtitle_view);
        waitFor(() -> advanceTo(2000) && subtitle.getVisibility() == View.VISIBLE);
        assertEquals("First take", subtitle.getText().toString());

        // Back in the library, the user opens the other project and plays its first clip.
        mActivityController.pause().stop().destroy();
        idle();
        mPlayers.clear(); // advanceTo follows the new player's MediaPlayer.
        activity = startPlayer(second, null);
        TextView otherSubtitle = (TextView) activity.findViewById(R.id.subtitle_view);
        waitFor(() -> advanceTo(2000) && otherSubtitle.getVisibility() == View.VISIBLE);
        assertEquals("Second project", otherSubtitle.getText().toString());
    }

    // Helpers.

    private File clipFile(String name) {
        // Files of the default project.
        return clipFile(PROJECT, name);
    }

    private File clipFile(String project, String name) {
        // Files live under the primary storage directory, in the project's folder below
        // CINEMA_PROJECT_DCIM_PATH.
        return new File(mSystemStorage.primary().directory,
                Constants.CINEMA_PROJECT_DCIM_PATH + "/" + project + "/" + name);
    }

    private static void writeFile(File file, byte[] content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static ContentRecordSettingsItem recordSettings() {
        // LOOK_01, the fourth value, is the look that the details and editor tests check.
        return new ContentRecordSettingsItem("_3840_2160", "FPS_24", "CAPTURE_FPS_24", "LOOK_01",
                "16mm", "OFF", "DAYLIGHT", "5500", 0f, 0f, 200, 180f, "AF", "LEVEL_1");
    }

    /** Another app installed on the phone, with an activity that takes the action. */
    private void installActivity(String action, String mimeType) {
        // The class name takes the action's hash, so each action installed gets its own component.
        ComponentName component = new ComponentName("com.example.other",
                "com.example.other.Activity" + Math.abs(action.hashCode()));
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is added because implicit activity starts only match filters that carry
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a MIME type the filter matches only data of that type; null gives a filter on the
        // action alone.
        if (mimeType != null) {
            try {
                filter.addDataType(mimeType);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        // Adds the component first, then its filter, so the package manager resolves the action to
        // it.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static Menu menu(PlayerActivity activity) {
        // Idles first, so menu changes the player has posted are applied before the menu is read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** A tap on an item of the player's action bar, shown as the user sees it. */
    private static void tapMenu(PlayerActivity activity, int itemId) {
        MenuItem item = menu(activity).findItem(itemId);
        // The item must be visible, as a user could not tap a hidden one; its title names it in
        // the failure message.
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    /** Lets the worker threads of the player run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms, idling between checks, and fails after 60 s of wall-clock time.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private boolean advanceTo(int positionMs) {
        // Reads only the first player in mPlayers, which is why the subtitle test clears that list
        // before starting a second activity.
        int now = mPlayers.get(0).getCurrentPositionRaw();
        if (now < positionMs) {
            advance(positionMs - now);
        }
        // Always returns true, so it can sit inside a waitFor condition for its side effect alone.
        return true;
    }

    private Notification notification() {
        idle();
        // Reads the notification with id 1; null when none is posted, as after a pause.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
    }

    /** A tap on a notification's button: the system starts the service with its intent. */
    private void click(View notificationView, int buttonId) {
        View button = notificationView.findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Drains every service start already queued, so the one read after the click is the
        // button's.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // Earlier starts, such as the player's own when it binds the service.
        }
        button.performClick();
        // The click's intent is read back as the next started service and must exist.
        Intent command = shadowOf(mApp).getNextStartedService();
        assertNotNull(command);
        startCommand(command);
    }

    /** The system hands a start command to the running player service. */
    private void startCommand(Intent command) {
        // Hand-built intents have no component, so they are pointed at VideoPlayerService as the
        // system would resolve them.
        if (command.getComponent() == null) {
            command.setClass(mApp, VideoPlayerService.class);
        }
        // Calls the running instance directly with flags 0 and start id 1, then idles so the
        // command's work completes.
        service().onStartCommand(command, 0, 1);
        idle();
    }

    private VideoPlayerService service() {
        try {
            PlayerFragment fragment = fragmentOf(mActivityController.get());
            // Reads PlayerFragment's private mPlayerControllerParams by reflection to reach the
            // service's binder.
            Field params = PlayerFragment.class.getDeclaredField("mPlayerControllerParams");
            params.setAccessible(true);
            IVideoPlayerService binder = ((VideoPlayerControllerWrapper.Params)
                    params.get(fragment)).getPlayerServiceInterface();
            // this$0 holds an inner class's enclosing instance, so the binder leads back to the
            // VideoPlayerService that owns it.
            Field outer = binder.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return (VideoPlayerService) outer.get(binder);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
