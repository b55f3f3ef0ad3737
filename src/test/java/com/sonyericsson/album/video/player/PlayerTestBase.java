/*
 * Sets up Robolectric tests of PlayerActivity on an installed SystemStorage, with media
 * permissions, a DCIM tree grant, and every ShadowMediaPlayer recorded as it is created. addClip
 * writes a clip file, gives Robolectric's metadata retriever its duration and a 3840x2160 size,
 * scans it and returns its MediaStore URI. startPlayer builds the launch intent through
 * ArchiveIntents, starts PlayerActivity with it and fires surfaceCreated on every SurfaceView,
 * idling the loopers between steps. The remaining helpers reach the fragment, views and controller
 * of a running player, and tearDown destroys the activity if one was started.
 */
package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.Constants;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.stubs.storage.SharedStorage;
import com.velnenor.stubs.storage.SystemStorage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player as the clip library starts it (ArchiveIntents.startPlayerActivity), on the shared
 * storage stand-in and the MediaPlayer stand-in, which plays each clip for the length its file
 * has. The player tests build on this.
 */
public abstract class PlayerTestBase {

    /**
     * Both addClip(name, ...) and startPlayer use this as the project, so clips added without a
     * project name belong to the project the player is started for.
     */
    static final String PROJECT = "20240101120000";
    static final int DURATION = 10_000;

    final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener set in setUp, so index 0 is the first MediaPlayer
     * the player created.
     */
    final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    SystemStorage mSystemStorage;
    ActivityController<PlayerActivity> mActivityController;

    @Before
    public void setUp() {
        // Robolectric binds the declared service for real, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        mSystemStorage = SystemStorage.install(mApp);
        mSystemStorage.grantTree(mSystemStorage.primary(), "DCIM");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // Registered before any activity starts, so no player created during a test is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @After
    public void tearDown() {
        // Stays null when a test never called startPlayer. The lifecycle is walked in order, and
        // idle then runs what destroy posted.
        if (mActivityController != null) {
            mActivityController.pause().stop().destroy();
            idle();
        }
        // System properties outlive the test, so it is cleared for the tests that run after this
        // one.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Writes a clip into the project's folder and indexes it, as the camera does: a 4K clip of
     * this length, as the phone's media framework reads the file.
     */
    Uri addClip(String name, int durationMs) throws IOException {
        return addClip(PROJECT, name, durationMs);
    }

    Uri addClip(String project, String name, int durationMs) throws IOException {
        SharedStorage.Volume volume = mSystemStorage.primary();
        File dir = new File(volume.directory, Constants.CINEMA_PROJECT_DCIM_PATH + "/" + project);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen bytes are enough: the scan needs a file, and the duration and size come from
            // the metadata registered below.
            out.write(new byte[16]);
        }
        // Taken one after the other.
        file.setLastModified(1_700_000_000_000L + 1000L * dir.list().length);
        String path = file.getCanonicalPath();
        // The metadata is registered under this path string, so a lookup made under a different
        // spelling of the path finds none of it.
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(path,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160");
        mSystemStorage.storage().scan(file);
        Uri collection = MediaStore.Video.Media.getContentUri(volume.mediaStoreName);
        try (Cursor cursor = mApp.getContentResolver().query(collection,
                new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null)) {
            // Fails the test if the scan indexed no row for the file's path.
            assertTrue(cursor.moveToFirst());
            return ContentUris.withAppendedId(collection, cursor.getLong(0));
        }
    }

    /** Starts the player with the intent the clip library sends from its activity. */
    PlayerActivity startPlayer(Uri uri, ArrayList<Uri> playList) {
        return startPlayer(uri, playList, null);
    }

    PlayerActivity startPlayer(Uri uri, ArrayList<Uri> playList, String playListOrder) {
        // The library activity only serves as the caller. The intent it would start is read back
        // from its shadow rather than launched.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        ArchiveIntents.startPlayerActivity(library, uri, playList, PROJECT, StorageType.INTERNAL,
                playListOrder, "video/mp4", true);
        Intent intent = shadowOf(library).getNextStartedActivity();
        // setup runs create, start and resume. The first idle lets the bound service and the main
        // thread settle before the views get surfaces.
        mActivityController = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle();
        createSurfaces(mActivityController.get().getWindow().getDecorView());
        idle();
        return mActivityController.get();
    }

    /** The system creates the surfaces of the video views once they are laid out. */
    static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder =
                    ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view))
                            .getFakeSurfaceHolder();
            // Iterates over a copy so that a callback which adds or removes callbacks cannot
            // disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, so SurfaceViews nested at any depth inside view groups are reached.
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** Runs what is due on the main thread and on the player service's thread. */
    static void idle() {
        // Five rounds let work passed back and forth between the main thread and other loopers
        // run. A chain longer than that stays queued.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is idled last in each round, and loopers whose thread has ended
                // are skipped.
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

    static void advance(int ms) {
        // Moves the main clock forward, so messages delayed by up to ms run. For example,
        // advance(500) runs a message posted with a 400 ms delay, then idle lets the other loopers
        // respond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    static PlayerFragment fragmentOf(PlayerActivity activity) {
        // Returns null when no fragment has this tag, and the callers below would then fail on it.
        return (PlayerFragment) activity.getFragmentManager().findFragmentByTag("PlayerFragment");
    }

    static PlayerControllerView controllerViewOf(PlayerActivity activity) {
        return (PlayerControllerView) fragmentOf(activity).getView()
                .findViewById(R.id.controller_view);
    }

    /** A swipe that settles on the page. */
    static void swipeTo(PlayerActivity activity, ViewPager pager, int page) {
        // The swipe is smooth, so idle settles it. Then every SurfaceView in the window gets
        // surfaceCreated again, the new page's and those already shown.
        pager.setCurrentItem(page, true);
        idle();
        createSurfaces(activity.getWindow().getDecorView());
        idle();
    }

    static VideoMetadata videoMetadataOf(PlayerActivity activity) {
        return controllerOf(activity).getVideoMetadata();
    }

    static VideoPlayerControllerWrapper controllerOf(PlayerActivity activity) {
        try {
            // Reads the fragment's private mController. If the field is renamed, this fails as an
            // AssertionError rather than returning null.
            Field field = PlayerFragment.class.getDeclaredField("mController");
            field.setAccessible(true);
            return (VideoPlayerControllerWrapper) field.get(fragmentOf(activity));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static View controllerGroupOf(PlayerActivity activity) {
        return activity.findViewById(R.id.controller_group);
    }
}
