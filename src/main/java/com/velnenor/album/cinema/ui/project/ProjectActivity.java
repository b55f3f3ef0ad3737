/*
 * Hosts one ProjectFragment for the project named in the launching intent, under a toolbar with up
 * navigation and a menu action that returns to TopActivity. onCreate records the screen name, and
 * records the camera as origin when launched with the view action, then sets up the bars. It
 * finishes at once if the project name extra is missing. Only on first creation does it read the
 * optional storage type into the inherited currentStorageType and add the fragment. Unmounting the
 * card closes the screen only while card storage is shown.
 */
package com.velnenor.album.cinema.ui.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.ui.TopActivity;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.cinemapro.common.util.ActivityExtensionsKt;
import com.velnenor.cinemapro.common.util.ViewExtensionsKt;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Objects;

/**
 * Display Project and clips belong to the Project.
 */
public class ProjectActivity extends BaseActivity {

    public static final String ACTION_VIEW_CINEMA_PROJECT =
            "com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.CLIP_LIST);
        // Only intents carrying this action mark the camera as the launching screen; other
        // launches leave the origin untouched.
        if (ACTION_VIEW_CINEMA_PROJECT.equals(getIntent().getAction())) {
            getIddScreenEventDelegate().setLaunchedFrom(IddScreenName.CAMERA);
        }
        setContentView(R.layout.activity_project);
        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));

        Toolbar appBar = findViewById(R.id.app_bar);
        setSupportActionBar(appBar);

        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        setActionModeBar(findViewById(R.id.action_bar));

        String projectName = getIntent().getStringExtra(
                "com.velnenor.album.cinema.intent.extra.PROJECT_NAME");
        // Without a project name there is nothing to show, so the activity closes before any
        // fragment is added and the return skips the rest of setup.
        if (projectName == null) {
            finish();
            return;
        }

        // Skipped on recreation so the fragment restored from saved state is not replaced by a
        // second instance.
        if (savedInstanceState == null) {
            StorageType storageType = getIntent()
                    .getSerializableExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE",
                            StorageType.class);
            // A missing extra keeps whatever currentStorageType already holds.
            if (storageType != null) {
                currentStorageType = storageType;
            }
            // commitNow applies the transaction synchronously, so the fragment exists before
            // onCreate returns.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_project,
                            ProjectFragment.newInstance(projectName, currentStorageType))
                    .commitNow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_project, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_go_to_top) {
            startGoToTopAction();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStorageUnmounted() {
        // Internal-storage projects survive a card removal, so only a card-backed view closes.
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            finish();
        }
    }

    @Override
    public void onStorageMounted() {
        // do nothing
    }

    private void startGoToTopAction() {
        // CLEAR_TOP brings an existing TopActivity forward and drops the activities above it, and
        // the extra tells it the user came from the clip list; finish then closes this screen too.
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.velnenor.album.cinema.intent.extra.SCREEN_FROM",
                IddScreenName.CLIP_LIST.name());
        startActivity(intent);
        finish();
    }
}
