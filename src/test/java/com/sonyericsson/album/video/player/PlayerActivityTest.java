package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.Constants;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.stubs.pm.ShadowComponentInfoFlagsPackageManager;
import com.velnenor.stubs.storage.SharedStorage;
import com.velnenor.stubs.storage.SystemStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player as the clip library starts it (ArchiveIntents.startPlayerActivity), on the shared
 * storage stand-in and Robolectric's MediaPlayer: ShadowMediaPlayer plays each clip for the
 * duration given to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowComponentInfoFlagsPackageManager.class)
public class PlayerActivityTest {

    private static final String PROJECT = "20240101120000";
    private static final int DURATION = 10_000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    private SystemStorage mSystemStorage;
    private ActivityController<PlayerActivity> mActivityController;

    @Before
    public void setUp() {
        // Robolectric binds the declared service for real, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        mSystemStorage = SystemStorage.install(mApp);
        mSystemStorage.grantTree(mSystemStorage.primary(), "DCIM");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @After
    public void tearDown() {
        if (mActivityController != null) {
            mActivityController.pause().stop().destroy();
            idle();
        }
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Writes a clip into the project's folder and indexes it, as the camera does. */
    private Uri addClip(String name, int durationMs) throws IOException {
        SharedStorage.Volume volume = mSystemStorage.primary();
        File dir = new File(volume.directory, Constants.CINEMA_PROJECT_DCIM_PATH + "/" + PROJECT);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // Taken one after the other.
        file.setLastModified(1_700_000_000_000L + 1000L * dir.list().length);
        mSystemStorage.storage().scan(file);
        Uri collection = MediaStore.Video.Media.getContentUri(volume.mediaStoreName);
        try (Cursor cursor = mApp.getContentResolver().query(collection,
                new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null)) {
            assertTrue(cursor.moveToFirst());
            Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, uri),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            return uri;
        }
    }

    /** Starts the player with the intent the clip library sends from its activity. */
    private PlayerActivity startPlayer(Uri uri, ArrayList<Uri> playList) {
        return startPlayer(uri, playList, null);
    }

    private PlayerActivity startPlayer(Uri uri, ArrayList<Uri> playList, String playListOrder) {
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        ArchiveIntents.startPlayerActivity(library, uri, playList, PROJECT, StorageType.INTERNAL,
                playListOrder, "video/mp4", true);
        Intent intent = shadowOf(library).getNextStartedActivity();
        mActivityController = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle();
        createSurfaces(mActivityController.get().getWindow().getDecorView());
        idle();
        return mActivityController.get();
    }

    /** The system creates the surfaces of the video views once they are laid out. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder =
                    ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view))
                            .getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Runs what is due on the main thread and on the player service's thread. */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // The thread quit meanwhile, as the player service's does when destroyed.
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    private static PlayerFragment fragmentOf(PlayerActivity activity) {
        return (PlayerFragment) activity.getFragmentManager().findFragmentByTag("PlayerFragment");
    }

    private static PlayerControllerView controllerViewOf(PlayerActivity activity) {
        return (PlayerControllerView) fragmentOf(activity).getView()
                .findViewById(R.id.controller_view);
    }

    @Test
    public void playsTheClipToItsEndThenRewindsAndShowsTheControls() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        PlayerActivity activity = startPlayer(clip, null);

        assertEquals(1, mPlayers.size());
        ShadowMediaPlayer player = mPlayers.get(0);
        assertEquals(clip, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(controllerViewOf(activity).isPlaying());

        advance(DURATION / 2);
        assertEquals(DURATION / 2, player.getCurrentPositionRaw(), 500);

        advance(DURATION / 2 + 500);

        // The library opens clips in cinema view: at the end the player stays, back at the start,
        // with its controls shown.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(0, player.getCurrentPositionRaw());
        assertFalse(controllerViewOf(activity).isPlaying());
        assertEquals(View.VISIBLE, controllerGroupOf(activity).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pausesSeeksAndResumes() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        PlayerActivity activity = startPlayer(clip, null);
        ShadowMediaPlayer player = mPlayers.get(0);
        advance(2000);

        View playButton = activity.findViewById(R.id.video_play_button);
        playButton.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(controllerViewOf(activity).isPlaying());
        int pausedAt = player.getCurrentPositionRaw();
        advance(3000);
        assertEquals(pausedAt, player.getCurrentPositionRaw());

        // The user drags the seek bar to 6 s and lets go.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.video_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(6000);
        listener.onProgressChanged(seekBar, 6000, true);
        listener.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(6000, player.getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        playButton.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        advance(2000);
        assertEquals(8000, player.getCurrentPositionRaw(), 500);
        assertTrue(controllerViewOf(activity).isPlaying());
    }

    @Test
    public void swipesToTheNextAndThePreviousClipOfThePlayList() throws IOException {
        Uri first = addClip("C0001.mp4", DURATION);
        Uri second = addClip("C0002.mp4", DURATION);
        Uri third = addClip("C0003.mp4", DURATION);
        // The play list in the project's order, oldest first, as ProjectFragment gives it.
        ArrayList<Uri> playList = new ArrayList<>(Arrays.asList(third, second, first));
        PlayerActivity activity = startPlayer(second, playList, MediaStore.Video.Media.DATE_TAKEN
                + " ASC , " + MediaStore.Video.Media.DATA + " ASC ");
        ShadowMediaPlayer player = mPlayers.get(0);
        assertEquals(second, player.getSourceUri());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.player_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        swipeTo(activity, pager, 2);
        assertEquals(third, player.getSourceUri());
        assertEquals(third, fragmentOf(activity).getView() != null
                ? videoMetadataOf(activity).getContentUri() : null);
        // The clip that was playing hands over to the next one, which plays on.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        swipeTo(activity, pager, 1);
        swipeTo(activity, pager, 0);
        assertEquals(first, player.getSourceUri());
        assertEquals(0, videoMetadataOf(activity).getTrackNumber());
    }

    @Test
    public void playAllModeGoesOnToTheNextClipAndIsKept() throws IOException {
        Uri first = addClip("C0001.mp4", DURATION);
        Uri second = addClip("C0002.mp4", DURATION);
        PlayerActivity activity = startPlayer(first,
                new ArrayList<>(Arrays.asList(first, second)));
        ShadowMediaPlayer player = mPlayers.get(0);
        try {
            activity.findViewById(R.id.expand_play_mode_button).performClick();
            idle();
            PlayModeSelectDialogFragment dialog = (PlayModeSelectDialogFragment)
                    activity.getFragmentManager().findFragmentByTag(PlayModeSelectDialogFragment.TAG);
            assertNotNull(dialog);
            // Opening the dialog pauses playback; choosing "Play all" closes it and plays on.
            assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
            ListView modes = ((AlertDialog) dialog.getDialog()).getListView();
            modes.performItemClick(modes.getChildAt(2), 2, 2);
            idle();
            assertEquals(UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL,
                    UserSetting.getInstance(mApp).getPlayMode());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

            advance(DURATION + 500);
            assertEquals(second, player.getSourceUri());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(1, ((ViewPager) activity.findViewById(R.id.player_pager))
                    .getCurrentItem());

            // The last clip ends the play list: cinema view rewinds it and stops.
            advance(DURATION + 500);
            assertEquals(second, player.getSourceUri());
            assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        } finally {
            UserSetting.getInstance(mApp).writePlayModeAsync("play_mode_prefs",
                    UserSetting.PlayMode.PLAY_MODE_ONE);
        }
    }

    @Test
    public void anUnsupportedFileShowsTheErrorDialogAndClosesThePlayer() throws IOException {
        // A clip of a type the platform's decoders do not play, as the media database lists it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "C0001.wmv");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/x-ms-wmv");
        values.put(MediaStore.Video.Media.RELATIVE_PATH,
                Constants.CINEMA_PROJECT_DCIM_PATH + "/" + PROJECT);
        Uri clip = mApp.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        ArchiveIntents.startPlayerActivity(library, clip, null, PROJECT, StorageType.INTERNAL,
                null, "video/x-ms-wmv", true);
        mActivityController = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(library).getNextStartedActivity()).setup();
        idle();
        PlayerActivity activity = mActivityController.get();

        PlaybackErrorFragment error = (PlaybackErrorFragment)
                activity.getFragmentManager().findFragmentByTag("PlaybackErrorFragment");
        assertNotNull(error);
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.mv_dialog_body_unsupported_file_txt),
                shadowOf(dialog).getMessage().toString());
        assertTrue(mPlayers.isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** A swipe that settles on the page. */
    private static void swipeTo(PlayerActivity activity, ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        idle();
        createSurfaces(activity.getWindow().getDecorView());
        idle();
    }

    private static VideoMetadata videoMetadataOf(PlayerActivity activity) {
        return controllerOf(activity).getVideoMetadata();
    }

    private static VideoPlayerControllerWrapper controllerOf(PlayerActivity activity) {
        try {
            Field field = PlayerFragment.class.getDeclaredField("mController");
            field.setAccessible(true);
            return (VideoPlayerControllerWrapper) field.get(fragmentOf(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View controllerGroupOf(PlayerActivity activity) {
        return activity.findViewById(R.id.controller_group);
    }
}
