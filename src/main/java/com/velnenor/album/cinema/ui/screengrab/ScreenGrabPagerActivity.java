/*
 * Hosts the screen-grab pager fragment full screen and keeps its toolbar and navigation-bar strip
 * in step with the system bars. The two public starters differ only in the screen name and content
 * type they put in the intent, along with the project name, the start URI and a trimmed playlist.
 * On first creation onCreate checks those extras and adds the fragment. ScapeModeHelper is created
 * in onCreate, listened to only between onStart and onStop, and destroyed in onDestroy. Closing
 * through the back key or the up button logs a player-closed event with the intent's content type.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.idd.event.IddPlayerClosedEvent;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.album.cinema.util.ScapeModeHelper;
import com.velnenor.album.cinema.util.ViewAnimatorUtils;
import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class ScreenGrabPagerActivity extends BaseActivity implements ScapeModeHelper.ScapeModeChangeListener {

    /**
     * Created first in onCreate because updateViewVisibility reads the display rotation from it,
     * and that method runs before onStart registers the listener.
     */
    private ScapeModeHelper mScapeModeHelper;

    public static void startCinemaScreenGrabPlayerActivity(Context context, String projectName, Uri uri, ArrayList<Uri> playList) {
        startActivity(context, projectName, uri, playList, IddScreenName.FINAL_FILM_SCREEN_GRAB_PLAYER, IddContentType.FINAL_FILM_SCREEN_GRAB);
    }

    public static void startClipScreenGrabPlayerActivity(Context context, String projectName, Uri uri, ArrayList<Uri> playList) {
        startActivity(context, projectName, uri, playList, IddScreenName.CLIP_SCREEN_GRAB_PLAYER, IddContentType.CLIP_SCREEN_GRAB);
    }

    /**
     * The playlist goes through ArchiveIntents.trimPlaylist before it is stored under "play_list",
     * and the clicked item travels as the intent data rather than as an extra.
     */
    private static void startActivity(Context context, String projectName, Uri uri, ArrayList<Uri> playList, IddScreenName screenName,
            IddContentType contentType) {
        Intent intent = new Intent(context, ScreenGrabPagerActivity.class);
        intent.setData(uri);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", screenName);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", contentType);
        intent.putParcelableArrayListExtra("play_list", ArchiveIntents.trimPlaylist(uri, playList));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScapeModeHelper = new ScapeModeHelper(this);
        // An intent without a screen name is tracked as the clip player, so both start paths and
        // any other launch still get a valid screen name.
        IddScreenName screenName = getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", IddScreenName.class);
        if (screenName == null) {
            screenName = IddScreenName.CLIP_SCREEN_GRAB_PLAYER;
        }
        getIddScreenEventDelegate().setScreenName(screenName);
        // The layout must be set before the toolbar and bar views below are looked up.
        setContentView(R.layout.activity_screengrab_pager);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        // Sets the first state of the bars before any insets callback or rotation change arrives.
        updateViewVisibility();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        }

        // Each insets change, such as the system bars being shown or hidden, fades the toolbar and
        // bar strip to match; the insets are passed on unchanged.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                updateViewVisibility();
                return insets;
            }
        });

        // On recreation the fragment manager restores the existing fragment, so the extras are
        // checked and the fragment is added only on first creation. A missing project name or URI
        // ends the activity before any fragment is added.
        if (savedInstanceState == null) {
            String projectName = getIntent().getStringExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME");
            if (projectName == null) {
                finish();
                return;
            }

            Uri uri = getIntent().getData();
            if (uri == null) {
                finish();
                return;
            }

            StorageType extraStorageType = getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", StorageType.class);
            ArrayList<Uri> playList = getIntent().getParcelableArrayListExtra("play_list", Uri.class);

            // The storage type is replaced only when the intent carries one; otherwise the
            // inherited value is kept and passed to the fragment.
            if (extraStorageType != null) {
                currentStorageType = extraStorageType;
            }

            // With no playlist the pager gets a one-item list holding just the start URI; it is
            // wrapped in an ArrayList because the fragment takes a mutable list.
            if (playList == null) {
                playList = new ArrayList<>(Collections.singletonList(uri));
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_screengrab_pager,
                            ScreenGrabPagerFragment.newInstance(projectName, uri,
                                    playList, currentStorageType))
                    .commitNow();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        mScapeModeHelper.setScapeModeChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the listener stops rotation callbacks from touching views while the activity is
        // not visible.
        mScapeModeHelper.setScapeModeChangeListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScapeModeHelper.destroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is logged; every key still goes on to the default handling, which
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            IddPlayerClosedEvent.create()
                    .closedBy(IddUtilCommon.ClosedBy.BACK_KEY)
                    .contentType(getContentType())
                    .send();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onScapeModeChanged() {
        updateViewVisibility();
    }

    /**
     * Picks one of three navigation-bar placeholders by rotation and hides the other two.
     * ROTATION_90 uses the landscape view and ROTATION_270 the seascape view; 0 and 180 both fall
     * to the portrait view.
     */
    private void updateViewVisibility() {
        View toolbar = findViewById(R.id.app_bar);
        View navigationBarView;

        int orientation = mScapeModeHelper.getCurrentDisplayOrientation();
        switch (orientation) {
            case Surface.ROTATION_90:
                navigationBarView = findViewById(R.id.view_navigation_bar_landscape);
                findViewById(R.id.view_navigation_bar_seascape).setVisibility(View.GONE);
                findViewById(R.id.view_navigation_bar_portrait).setVisibility(View.GONE);
                break;
            case Surface.ROTATION_270:
                navigationBarView = findViewById(R.id.view_navigation_bar_seascape);
                findViewById(R.id.view_navigation_bar_landscape).setVisibility(View.GONE);
                findViewById(R.id.view_navigation_bar_portrait).setVisibility(View.GONE);
                break;
            default:
                findViewById(R.id.view_navigation_bar_landscape).setVisibility(View.GONE);
                findViewById(R.id.view_navigation_bar_seascape).setVisibility(View.GONE);
                navigationBarView = findViewById(R.id.view_navigation_bar_portrait);
                break;
        }

        // Visibility is read from the window's current metrics rather than from the insets passed
        // to the listener, so this method gives the same result from onCreate and from the
        // rotation callback.
        WindowInsets insets = ((WindowManager)getSystemService(WINDOW_SERVICE)).getCurrentWindowMetrics().getWindowInsets();

        boolean isStatusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
        boolean isNavigationBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());

        // If either system bar is showing, both views fade in; only when both are hidden do they
        // fade out. They end INVISIBLE rather than GONE, so the layout keeps their space.
        if (isStatusBarVisible || isNavigationBarVisible) {
            ViewAnimatorUtils.createFadeInAnimator(toolbar).start();
            ViewAnimatorUtils.createFadeInAnimator(navigationBarView).start();
        } else {
            ViewAnimatorUtils.createFadeOutAnimator(toolbar, View.INVISIBLE).start();
            ViewAnimatorUtils.createFadeOutAnimator(navigationBarView, View.INVISIBLE).start();
        }
    }

    @Override
    public void onStorageMounted() {
    }

    @Override
    public void onStorageUnmounted() {
        // Only an external card removal closes the player; any other storage type keeps it open.
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is logged with the same BACK_KEY reason as the hardware key, then handled
        // by the default handling.
        if (item.getItemId() == android.R.id.home) {
            IddPlayerClosedEvent.create()
                    .closedBy(IddUtilCommon.ClosedBy.BACK_KEY)
                    .contentType(getContentType())
                    .send();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the activity was started without a content type, and the close events then
     * carry null.
     */
    public IddContentType getContentType() {
        return getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", IddContentType.class);
    }
}
