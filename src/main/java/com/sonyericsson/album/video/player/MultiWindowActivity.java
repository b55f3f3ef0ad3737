/*
 * Starts PlayerActivity with a copy of its own intent at most once, then finishes itself. The
 * launch comes either from onResume when the window is not in multi-window mode, or from a mode
 * change while the activity is in the foreground.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sonyericsson.album.video.R;

// Placeholder shown in multi-window mode; relaunches the player once multi-window mode ends.
public class MultiWindowActivity extends Activity {
    /**
     * True between onResume and onPause. Mode changes that arrive in the background are ignored
     * and left to the check in onResume.
     */
    private boolean mIsForeground = false;
    private boolean mIsVideoPlayerActivityLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_multi_window_mode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        if (!isInMultiWindowMode() && !mIsVideoPlayerActivityLaunched) {
            launchVideoPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
    }

    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode, final Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (!mIsForeground) {
            return;
        }

        if (!isInMultiWindowMode && !mIsVideoPlayerActivityLaunched) {
            launchVideoPlayer();
        }
    }

    private void launchVideoPlayer() {
        // Set first so that any later onResume or mode change on this instance skips launching
        // again.
        mIsVideoPlayerActivityLaunched = true;

        // Create a new intent for PlayerActivity
        Intent intent = new Intent(getIntent());
        intent.setClass(getApplicationContext(), PlayerActivity.class);
        // FORWARD_RESULT passes this activity's result target on to PlayerActivity, so the
        // original caller still receives the player's result.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}
