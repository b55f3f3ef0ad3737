/*
 * Screen that hosts the screen grab list fragment for one project. The two static entry points
 * differ only in the screen name and content type they put in the intent. onCreate reads the
 * screen name and project name back, sets up both toolbars and adds the fragment for the current
 * storage type. The activity closes itself when the project name is missing or when the external
 * card is unmounted.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.cinemapro.common.util.ActivityExtensionsKt;
import com.velnenor.cinemapro.common.util.ViewExtensionsKt;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Objects;

public class ScreenGrabListActivity extends BaseActivity {

    public static void startCinemaScreenGrabListActivity(@NonNull Context context, @NonNull String projectName) {
        startActivity(context, projectName, IddScreenName.FINAL_FILM_SCREEN_GRAB_LIST, IddContentType.FINAL_FILM_SCREEN_GRAB);
    }

    public static void startClipScreenGrabListActivity(@NonNull Context context, @NonNull String projectName) {
        startActivity(context, projectName, IddScreenName.CLIP_SCREEN_GRAB_LIST, IddContentType.CLIP_SCREEN_GRAB);
    }

    private static void startActivity(@NonNull Context context, @NonNull String projectName,
                                      @NonNull IddScreenName screenName,
                                      @NonNull IddContentType contentSubType) {
        Intent intent = new Intent(context, ScreenGrabListActivity.class);
        // These extra keys must match the ones read in onCreate.
        intent.putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", screenName);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", contentSubType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IddScreenName screenName =
                getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME",
                        IddScreenName.class);
        getIddScreenEventDelegate().setScreenName(screenName);
        setContentView(R.layout.activity_screengrab_list);
        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        // setSupportActionBar just above installs an action bar, so requireNonNull does not throw
        // here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setActionModeBar((Toolbar) findViewById(R.id.action_bar));

        String projectName = getIntent().getStringExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME");
        // The toolbars are already set up at this point, but the activity still closes before any
        // fragment is added.
        if (projectName == null) {
            // ProjectName is mandatory for this Activity.
            finish();
            return;
        }

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would duplicate it; commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_screengrab_list, ScreenGrabListFragment.newInstance(projectName, currentStorageType))
                    .commitNow();
        }
    }

    @Override
    public void onStorageUnmounted() {
        // Only the external card closes the screen; unmounting any other storage type leaves it
        // open.
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            finish();
        }
    }

    @Override
    public void onStorageMounted() {
    }
}
