/*
 * Top screen of the archive, with two panels that open the film list and the project list, each
 * showing a count and a thumbnail. On every resume and on each storage mount or unmount, loadItem
 * submits both panel tasks to one executor, and their results come back on the main thread into
 * the two bind methods. On first creation, onCreate picks the storage type from the launch intent
 * and logs a launch event on a separate executor. It may also offer a pinned-shortcut dialog,
 * whose answer onDialogResult handles. The migration client runs between onStart and onStop, and
 * both executors are shut down in onDestroy.
 */
package com.velnenor.album.cinema.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.AlertDialogFragment;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.idd.event.IddLaunchEventTask;
import com.velnenor.album.cinema.receiver.PinShortcutReceiver;
import com.velnenor.album.cinema.ui.cinemalist.CinemaListActivity;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.ui.projectlist.ProjectListActivity;
import com.velnenor.album.cinema.util.CinemaArchivePreferences;
import com.velnenor.album.cinema.util.MarkInMigrationServiceClient;
import com.velnenor.cinemapro.common.util.ActivityExtensionsKt;
import com.velnenor.cinemapro.common.util.CinemaProPreferences;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.ViewExtensionsKt;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public class TopActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Thread names passed to ThreadUtil.buildExecutor for the two executors.
     */
    private static final String THREAD_NAME_IDD_EVENT = "IddEventTask";
    private static final String THREAD_NAME_TOP_ITEM = "TopItemTask";

    /**
     * Tag of the shortcut suggestion dialog, matched again in onDialogResult.
     */
    private static final String REQUEST_CONFIRM_CREATE_PIN_SHORTCUT =
            "REQUEST_CONFIRM_CREATE_PIN_SHORTCUT";

    private static final String EXTRA_SCREEN_FROM =
            "com.velnenor.album.cinema.intent.extra.SCREEN_FROM";
    /**
     * When EXTRA_SCREEN_FROM holds this value, onCreate restores the last used storage type.
     */
    private static final String EXTRA_SHORTCUT_WAKEUP = "APP_SHORTCUT";
    private static final String EXTRA_SUGGEST_SHORTCUT =
            "com.velnenor.album.cinema.intent.extra.SUGGEST_SHORTCUT";

    /**
     * Size passed by both panel tasks when they request thumbnails.
     */
    public static final int THUMBNAIL_SIZE = 768;

    /**
     * Started in onStart and stopped in onStop, so migration runs only while the screen is
     * visible.
     */
    private final MarkInMigrationServiceClient mServiceClient
            = new MarkInMigrationServiceClient(this);

    private ImageView mCinemaListButtonImage;
    private TextView mCinemaListButtonText;
    private ImageView mProjectListButtonImage;
    private TextView mProjectListButtonText;

    /**
     * Both executors are built in onCreate, then shut down and set to null in onDestroy.
     */
    private ExecutorService mIddEventExecutorService;
    private ExecutorService mTopItemExecutorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIddScreenEventDelegate().setScreenName(IddScreenName.TOP);

        setContentView(R.layout.activity_top);
        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));

        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        // requireNonNull fails fast if no action bar was installed, which makes the unchecked call
        // on the next line rely on it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final View cinemaListButton = findViewById(R.id.btn_cinema_list);
        cinemaListButton.setOnClickListener(this);
        ((TextView) cinemaListButton.findViewById(R.id.txt_title))
                .setText(R.string.cine_arch_panel_title_final_film_txt);
        // Subtitle and thumbnail views are kept because the bind methods update them each time
        // results arrive.
        mCinemaListButtonText = cinemaListButton.findViewById(R.id.txt_subtitle);
        mCinemaListButtonImage = cinemaListButton.findViewById(R.id.img_thumbnail);

        final View projectListButton = findViewById(R.id.btn_project_list);
        projectListButton.setOnClickListener(this);
        ((TextView) projectListButton.findViewById(R.id.txt_title))
                .setText(R.string.cine_arch_panel_title_project_txt);
        mProjectListButtonText = projectListButton.findViewById(R.id.txt_subtitle);
        mProjectListButtonImage = projectListButton.findViewById(R.id.img_thumbnail);

        // The null checks build each executor once per instance.
        if (mIddEventExecutorService == null) {
            mIddEventExecutorService = ThreadUtil.buildExecutor(getApplicationContext(),
                    THREAD_NAME_IDD_EVENT);
        }
        if (mTopItemExecutorService == null) {
            mTopItemExecutorService = ThreadUtil.buildExecutor(getApplicationContext(),
                    THREAD_NAME_TOP_ITEM);
        }

        // Only on first creation, so recreating the activity after a configuration change does not
        // repeat the launch event or the dialog.
        if (savedInstanceState == null) {
            // An explicit storage-type extra wins; otherwise a shortcut launch restores the last
            // used type. In any other case currentStorageType keeps the value it already has.
            StorageType wakeupStorageType = getIntent().getSerializableExtra(
                    "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", StorageType.class);
            if (wakeupStorageType != null) {
                currentStorageType = wakeupStorageType;
            } else if (getIntent().getStringExtra(EXTRA_SCREEN_FROM) != null
                    && getIntent().getStringExtra(EXTRA_SCREEN_FROM)
                    .equals(EXTRA_SHORTCUT_WAKEUP)) {
                currentStorageType = CinemaProPreferences.getLastStorageType(this);
            }

            String screenFrom = getIntent().getStringExtra(EXTRA_SCREEN_FROM);
            if (screenFrom != null) {
                // The raw extra string is converted by IddValues.valueOf, with
                // IddScreenName.UNKNOWN passed alongside it.
                mIddEventExecutorService.execute(new IddLaunchEventTask(
                        getApplicationContext(), currentStorageType,
                        IddValues.valueOf(screenFrom, IddScreenName.UNKNOWN)));
            }

            showShortcutSuggestionDialogIfNeeded();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mServiceClient.startMigration();
    }

    @Override
    protected void onStop() {
        mServiceClient.stopMigration();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume means that returning from a list screen shows fresh counts and
        // thumbnails.
        loadItem();

        getIddScreenEventDelegate().onContentShown(null);
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks, while tasks already submitted still run.
        if (mIddEventExecutorService != null) {
            mIddEventExecutorService.shutdown();
            mIddEventExecutorService = null;
        }
        if (mTopItemExecutorService != null) {
            mTopItemExecutorService.shutdown();
            mTopItemExecutorService = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // When tick returns true, the click is dropped and nothing opens.
        if (ClickTicker.tick()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_cinema_list) {
            startActivity(new Intent(getApplicationContext(), CinemaListActivity.class));
        } else if (id == R.id.btn_project_list) {
            startActivity(new Intent(getApplicationContext(), ProjectListActivity.class));
        }
    }

    @Override
    public void onDialogResult(String tag, int which, Intent extraParam) {
        switch (tag) {
            case REQUEST_CONFIRM_CREATE_PIN_SHORTCUT:
                // A which of 0 changes nothing. Any other answer stores the preference, and only
                // the positive button also requests the pin. For example, a negative answer with
                // the optional action checked stops future suggestions.
                if (which != 0) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        createPinShortcut();
                    }
                    // extraParam is read without a null check, so it must be present whenever
                    // which is non-zero.
                    boolean dontShowAgain = extraParam.getBooleanExtra(
                            AlertDialogFragment.EXTRA_OPTIONAL_ACTION,
                            false);
                    CinemaArchivePreferences.setShouldSuggestShortcut(getApplicationContext(),
                            !dontShowAgain);
                }
                break;
            default:
                super.onDialogResult(tag, which, extraParam);
                break;
        }
    }

    @Override
    public void onStorageUnmounted() {
        // A change in storage reloads both panels.
        loadItem();
    }

    @Override
    public void onStorageMounted() {
        loadItem();
    }

    private void showShortcutSuggestionDialogIfNeeded() {
        // Three checks run in order: the intent must ask for a suggestion, the preference must
        // allow it, and the shortcut must not already be pinned.
        if (!getIntent().getBooleanExtra(EXTRA_SUGGEST_SHORTCUT, false)) {
            return;
        }

        if (!CinemaArchivePreferences.getShouldSuggestShortcut(this)) {
            return;
        }

        // Already pinned: never suggest again
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        for (ShortcutInfo shortcut : shortcutManager.getPinnedShortcuts()) {
            // This id must match the one used in createPinShortcut.
            if (shortcut.getId().equals("archive_top_screen")) {
                CinemaArchivePreferences.setShouldSuggestShortcut(getApplicationContext(), false);
                return;
            }
        }

        getDialogManager().showDialogForResult(
                CinemaDialogs.newShortcutSuggestionDialog(getApplicationContext()),
                REQUEST_CONFIRM_CREATE_PIN_SHORTCUT);
    }

    private void createPinShortcut() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // If pinning is not supported, nothing is requested, though onDialogResult still stores
        // the preference.
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent pinnedShortcutCallbackIntent = new Intent(this, PinShortcutReceiver.class);

            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(this, "archive_top_screen").build();
            // The broadcast to PinShortcutReceiver is used as the callback for the pin request.
            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and
            // updates its extras.
            PendingIntent successCallback = PendingIntent.getBroadcast(this,
                    653, pinnedShortcutCallbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);

            shortcutManager.requestPinShortcut(pinShortcutInfo,
                    successCallback.getIntentSender());
        }
    }

    private void loadItem() {
        Context context = getApplicationContext();

        CinemaListTopItemTask cinemaListTopItemTask = new CinemaListTopItemTask(context);
        cinemaListTopItemTask.setTaskListener(new TaskListener() {
            @Override
            public void onSuccess(TopItem topItem) {
                bindToCinemaListButton(topItem);
            }
        });
        // Each call builds new tasks with new listeners, and each result is bound whenever it
        // arrives.
        mTopItemExecutorService.execute(cinemaListTopItemTask);

        ProjectTopItemTask projectTopItemTask = new ProjectTopItemTask(context);
        projectTopItemTask.setTaskListener(new TaskListener() {
            @Override
            public void onSuccess(TopItem topItem) {
                bindToProjectListButton(topItem);
            }
        });
        mTopItemExecutorService.execute(projectTopItemTask);
    }

    private void bindToCinemaListButton(TopItem topItem) {
        // A null result clears the thumbnail and shows the plural text for 0.
        if (topItem == null) {
            mCinemaListButtonImage.setImageBitmap(null);
            mCinemaListButtonText.setText(getResources().getQuantityString(
                    R.plurals.cine_arch_panel_number_final_film_txt, 0, 0));
            return;
        }

        // An id of 0 leaves the current thumbnail untouched. A non-zero id without a bitmap shows
        // the centred corrupted-thumbnail icon instead.
        if (topItem.getId() != 0) {
            if (topItem.getBitmap() != null) {
                mCinemaListButtonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mCinemaListButtonImage.setImageBitmap(topItem.getBitmap());
            } else {
                mCinemaListButtonImage.setScaleType(ImageView.ScaleType.CENTER);
                mCinemaListButtonImage.setImageResource(R.drawable.cine_arch_thumb_corrupted_icn);
            }
        }
        // The count picks the plural form and fills it in; for example, 3 gives the "3 films"
        // form.
        int numberOfVideos = topItem.getCount();
        mCinemaListButtonText.setText(getResources().getQuantityString(
                R.plurals.cine_arch_panel_number_final_film_txt, numberOfVideos, numberOfVideos));
    }

    private void bindToProjectListButton(TopItem topItem) {
        if (topItem == null) {
            mProjectListButtonImage.setImageBitmap(null);
            mProjectListButtonText.setText(getResources().getQuantityString(
                    R.plurals.cine_arch_panel_number_project_txt, 0, 0));
            return;
        } else if (topItem.getId() != 0) {
            if (topItem.getBitmap() != null) {
                mProjectListButtonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mProjectListButtonImage.setImageBitmap(topItem.getBitmap());
            } else {
                mProjectListButtonImage.setScaleType(ImageView.ScaleType.CENTER);
                mProjectListButtonImage.setImageResource(R.drawable.cine_arch_thumb_corrupted_icn);
            }
        } else {
            mProjectListButtonImage.setImageBitmap(null);
        }
        // For example, 7 projects select the plural form for 7 and show that number.
        int numberOfProjects = topItem.getCount();
        mProjectListButtonText.setText(getResources().getQuantityString(
                R.plurals.cine_arch_panel_number_project_txt, numberOfProjects, numberOfProjects));
    }
}
