package com.velnenor.cinemapro;

import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.view.fragment.CommonTutorialFragment;
import com.velnenor.cinemapro.view.fragment.NoImageTutorialFragment;
import com.velnenor.cinemapro.view.tutorial.TutorialType;

/**
 * Shows the help page of a setting, the tutorial named by the extra "key_tutorial_type". The
 * tutorial's layout type picks the page: the paging tutorial with pictures or videos, or text
 * alone. Closing the page, or back, ends the activity.
 */
public class SettingInfoActivity extends AppCompatActivity {

    /** The extra that names the tutorial (a {@link TutorialType}). */
    public static final String EXTRA_TUTORIAL_TYPE = "key_tutorial_type";

    /**
     * How a tutorial is laid out as a help page.
     */
    public enum LayoutType {
        /** Pages with a picture or video, a title and a description (CommonTutorialFragment). */
        INFO_PAGE_COMMON,
        /** A title and a description only (NoImageTutorialFragment). */
        INFO_PAGE_NO_IMAGE,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TutorialType tutorialType =
                getIntent().getSerializableExtra(EXTRA_TUTORIAL_TYPE, TutorialType.class);
        if (tutorialType == null) {
            CamLog.w("No tutorial type given.");
            finish();
            return;
        }
        setContentView(R.layout.activity_setting_info);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (tutorialType.getLayoutType() == LayoutType.INFO_PAGE_NO_IMAGE) {
                fragment = NoImageTutorialFragment.newInstance(tutorialType);
            } else {
                fragment = CommonTutorialFragment.newInstance(tutorialType);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_info_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
