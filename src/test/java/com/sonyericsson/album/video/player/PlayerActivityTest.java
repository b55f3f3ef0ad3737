/*
 * Drives PlayerActivity under Robolectric to check playback from start to end, with clips added
 * and players started through the shared base class and each ShadowMediaPlayer collected in
 * mPlayers. Each test starts the player on a clip or a play list, moves playback on with advance
 * and runs pending work with idle, then reads the shadow player's state, source and position and
 * the controller views. Touch input is built by hand: pinch sends two-finger MotionEvents made by
 * touch, and surfaceScale walks the view tree to find how far any SurfaceView was zoomed.
 */
package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;

import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.Constants;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.stubs.pm.ShadowComponentInfoFlagsPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The player opens a clip and plays it: to its end, paused, sought and resumed, over a play list,
 * in a play mode, and an unsupported file gives the error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowComponentInfoFlagsPackageManager.class)
public class PlayerActivityTest extends PlayerTestBase {

    @Test
    public void playsTheClipToItsEndThenRewindsAndShowsTheControls() throws IOException {
        Uri clip = addClip("C0001.mp4", DURATION);
        PlayerActivity activity = startPlayer(clip, null);

        // One clip gives exactly one media player, so this and later tests read it as index 0.
        assertEquals(1, mPlayers.size());
        ShadowMediaPlayer player = mPlayers.get(0);
        assertEquals(clip, player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(controllerViewOf(activity).isPlaying());

        advance(DURATION / 2);
        // The 500 ms delta lets the position land anywhere within half a second of the midpoint.
        assertEquals(DURATION / 2, player.getCurrentPositionRaw(), 500);

        // A pinch zooms into the playing clip.
        View pager = activity.findViewById(R.id.player_pager);
        // Spreads two fingers from 100 to 400 pixels apart; the check only needs a scale above 1,
        // not a given factor.
        pinch(pager, 100, 400);
        assertTrue(surfaceScale(pager) > 1f);

        // The extra 500 ms carries playback past the clip's end, so completion has been reached
        // before the checks.
        advance(DURATION / 2 + 500);

        // The library opens clips in cinema view: at the end the player stays, back at the start,
        // with its controls shown.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        // A completed clip is expected at position 0, rewound rather than left at its end.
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
        // Plays 2 s first, so the pause happens at a non-zero position that can be compared.
        advance(2000);

        View playButton = activity.findViewById(R.id.video_play_button);
        // The same button toggles playback: this click pauses and the one further down resumes.
        playButton.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertFalse(controllerViewOf(activity).isPlaying());
        int pausedAt = player.getCurrentPositionRaw();
        advance(3000);
        // Three seconds of clock while paused must leave the position exactly where it stopped.
        assertEquals(pausedAt, player.getCurrentPositionRaw());

        // The user drags the seek bar to 6 s and lets go.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.video_seekbar);
        // Calls the listener in the order a real drag delivers it: start tracking, progress with
        // fromUser true, stop tracking; the position is checked only after the release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(6000);
        listener.onProgressChanged(seekBar, 6000, true);
        listener.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(6000, player.getCurrentPositionRaw());
        // Seeking while paused moves the position but keeps the player paused.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        playButton.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        advance(2000);
        // 6000 ms from the seek plus 2000 ms of play gives 8000, within 500 ms.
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
        // The sort order is date taken, then path, both ascending, while the list passed runs
        // third, second, first.
        PlayerActivity activity = startPlayer(second, playList, MediaStore.Video.Media.DATE_TAKEN
                + " ASC , " + MediaStore.Video.Media.DATA + " ASC ");
        ShadowMediaPlayer player = mPlayers.get(0);
        assertEquals(second, player.getSourceUri());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.player_pager);
        // Three pages for three clips, and the second clip opens on page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Page 2 plays the third clip although the list passed had it first, so the pages follow
        // the sort order rather than the list order; the same mapping puts the first clip on page
        // 0.
        swipeTo(activity, pager, 2);
        assertEquals(third, player.getSourceUri());
        // The metadata is read only when the fragment has a view, so a missing view fails the
        // comparison with null instead of throwing.
        assertEquals(third, fragmentOf(activity).getView() != null
                ? videoMetadataOf(activity).getContentUri() : null);
        // The clip that was playing hands over to the next one, which plays on.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Goes back one page at a time rather than jumping straight to page 0.
        swipeTo(activity, pager, 1);
        swipeTo(activity, pager, 0);
        assertEquals(first, player.getSourceUri());
        // The clip on page 0 carries track number 0.
        assertEquals(0, videoMetadataOf(activity).getTrackNumber());
    }

    @Test
    public void playAllModeGoesOnToTheNextClipAndIsKept() throws IOException {
        Uri first = addClip("C0001.mp4", DURATION);
        Uri second = addClip("C0002.mp4", DURATION);
        PlayerActivity activity = startPlayer(first,
                new ArrayList<>(Arrays.asList(first, second)));
        ShadowMediaPlayer player = mPlayers.get(0);
        // The chosen mode is stored through UserSetting, so the finally block writes PLAY_MODE_ONE
        // back whether or not the assertions pass.
        try {
            activity.findViewById(R.id.expand_play_mode_button).performClick();
            idle();
            PlayModeSelectDialogFragment dialog = (PlayModeSelectDialogFragment)
                    activity.getFragmentManager().findFragmentByTag(PlayModeSelectDialogFragment.TAG);
            assertNotNull(dialog);
            // Opening the dialog pauses playback; choosing "Play all" closes it and plays on.
            assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
            ListView modes = ((AlertDialog) dialog.getDialog()).getListView();
            // Clicks the list entry at position 2, passed as both position and id; the next
            // assertion expects it to be sequential play.
            modes.performItemClick(modes.getChildAt(2), 2, 2);
            idle();
            assertEquals(UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL,
                    UserSetting.getInstance(mApp).getPlayMode());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

            // One clip's length plus 500 ms ends the first clip; in sequential mode the same
            // player moves on to the second clip and the pager to page 1.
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
            // Restores the play mode in the preferences the setting is read from.
            UserSetting.getInstance(mApp).writePlayModeAsync("play_mode_prefs",
                    UserSetting.PlayMode.PLAY_MODE_ONE);
        }
    }

    @Test
    public void anUnsupportedFileShowsTheErrorDialogAndClosesThePlayer() throws IOException {
        // A clip of a type the platform's decoders do not play, as the media database lists it.
        ContentValues values = new ContentValues();
        // The media row gives a name, the WMV MIME type and this project's folder, so the player
        // meets an unsupported clip of the project.
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "C0001.wmv");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/x-ms-wmv");
        values.put(MediaStore.Video.Media.RELATIVE_PATH,
                Constants.CINEMA_PROJECT_DCIM_PATH + "/" + PROJECT);
        Uri clip = mApp.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // A plain Activity plays the library: the player is launched the way the library launches
        // it, and the intent it started is taken from its shadow to build PlayerActivity.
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
        // No media player was created, so the file is turned down before playback is attempted.
        assertTrue(mPlayers.isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the error dialog closes the player.
        assertTrue(activity.isFinishing());
    }

    /** Two fingers on the view, spread from one distance apart to another. */
    private static void pinch(View view, int fromSpan, int toSpan) {
        // Both fingers are centred on the view; touch spreads them span/2 to either side along x.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan));
        // ACTION_POINTER_DOWN with index 1 shifted into the action marks the second finger going
        // down.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromSpan));
        // Ten moves, 20 ms apart, grow the span linearly in whole pixels: from 100 to 400 each
        // step adds 30, giving 130, 160 and so on up to 400.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(touch(down + step * 20, MotionEvent.ACTION_MOVE, 2, x, y,
                    fromSpan + (toSpan - fromSpan) * step / 10));
        }
        // The second finger lifts at 220 ms, after the last move at 200 ms, and the first at 240
        // ms.
        view.dispatchTouchEvent(touch(down + 220, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toSpan));
        view.dispatchTouchEvent(touch(down + 240, MotionEvent.ACTION_UP, 1, x, y, toSpan));
        idle();
    }

    private static MotionEvent touch(long downTime, int action, int fingers, float x, float y,
            int span) {
        // One property and one coordinate per finger, with pointer ids 0 and 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits span/2 left of x and any other finger span/2 right, so two fingers are
            // exactly span apart: x 540 with span 100 gives 490 and 590.
            coords[i].x = x + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = y;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // All events of a gesture share downTime while the event time is read from the clock, and
        // each event is marked as coming from the touchscreen.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers,
                properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The largest zoom of the video surfaces under the view. */
    private static float surfaceScale(View view) {
        // A SurfaceView gives its own scaleX and any other view starts at 0, so a tree with no
        // SurfaceView returns 0 and fails the check for more than 1.
        float scale = view instanceof SurfaceView ? view.getScaleX() : 0f;
        if (view instanceof ViewGroup) {
            // Takes the largest scale found anywhere below, checking every child in turn.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scale = Math.max(scale, surfaceScale(((ViewGroup) view).getChildAt(i)));
            }
        }
        return scale;
    }
}
