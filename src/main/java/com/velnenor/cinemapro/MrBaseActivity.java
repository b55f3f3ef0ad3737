/*
 * Hosts the memory-recall screens: it finishes at once if the platform is not prepared or
 * permissions are missing, otherwise it builds an MrManager and shows the slot list fragment.
 * Selecting a slot records it in mLastSelectedSlotItem, which survives recreation through the
 * saved-state bundle. Detail fragments are pushed on the back stack above the list, and the shared
 * resultIntent is returned to the caller. MrManager.apply() runs on every pause and on back from
 * the root list, and system bars are hidden on resume and whenever focus returns.
 */
package com.velnenor.cinemapro;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sonyericsson.cameracommon.utility.PermissionsUtil;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.mr.MrUserOperationListener;
import com.velnenor.cinemapro.mr.fragment.MemoryRecallSlotItem;
import com.velnenor.cinemapro.mr.fragment.MrSettingDetailFragment;
import com.velnenor.cinemapro.mr.fragment.MrSettingItemBuilder;
import com.velnenor.cinemapro.mr.fragment.MrSlotListFragment;
import com.velnenor.cinemapro.mr.setting.MrManager;
import com.velnenor.cinemapro.mr.setting.MrSettings;
import com.velnenor.cinemapro.mr.setting.SlotItem;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.List;

public abstract class MrBaseActivity extends AppCompatActivity implements MrUserOperationListener {

    /**
     * Numerically equal to Activity.RESULT_CANCELED; onCreate uses it both as the default result
     * code and as the default result-type extra.
     */
    public static final int EXTRA_KEY_RESULT_NO_ACTION = 0;
    public static final String EXTRA_KEY_RESULT_TYPE = "mr_result";
    public static final String EXTRA_KEY_SLOT_NUM = "saved_or_loaded_slot_number";
    public static final String EXTRA_KEY_COMMON_SETTINGS = "common_settings";
    public static final String EXTRA_KEY_CAMERA_SETTINGS = "camera_settings";
    /**
     * Result-type codes kept distinct from the no-action value 0.
     */
    public static final int RESULT_OVERWRITE_SUCCESS = 1;
    public static final int RESULT_LOAD_SETTING_SUCCESS = 2;
    public static final int RESULT_LOAD_SETTING_FAILED = 3;
    /** Extra key for whether project info exists. */
    public static final String EXTRA_IS_PROJECT_INFO_EXISTS = "is_project_info_exists";
    /** Extra key for saving the FPS of current project. */
    public static final String EXTRA_CURRENT_PROJECT_FPS = "current_project_fps";
    /** Extra key for saving the Resolution of current project. */
    public static final String EXTRA_CURRENT_RESOLUTION = "current_resolution";
    private static final String STATE_LAST_SELECTED_SLOT_ITEM_KEY = "last_camera_slot_item";
    /**
     * Written as true on every onSaveInstanceState, so a restored bundle carrying it means the
     * fragment manager already holds the restored fragments.
     */
    private static final String STATE_IS_SAVED = "is_saved";

    /**
     * Updated by onSlotItemSelected and carried across recreation; stays null until a slot is
     * chosen.
     */
    protected SlotItem mLastSelectedSlotItem;
    /**
     * Created in onCreate only after the capability and permission checks pass, and cleared in
     * onDestroy.
     */
    protected MrManager mMrManager;

    /** Indicate the result of the saving/loading settings. */
    protected Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (CamLog.DEBUG) {
            CamLog.d("onCreate invoked");
        }
        super.onCreate(savedInstanceState);

        // Finish early if the platform is not prepared or permissions are missing.
        if (!PlatformCapability.isPrepared()
                || !PermissionsUtil
                        .arePermissionsGranted(this)) {
            // Returning here skips layout and manager setup, so mMrManager stays null for this
            // instance.
            finish();
            return;
        }
        setContentView(R.layout.activity_memory_recall);

        mMrManager = new MrManager(this);

        // Until a subclass changes it, the caller receives result code 0 with result type 0,
        // meaning nothing was saved or loaded.
        resultIntent.putExtra(EXTRA_KEY_RESULT_TYPE, EXTRA_KEY_RESULT_NO_ACTION);
        setResult(EXTRA_KEY_RESULT_NO_ACTION, resultIntent);

        if (savedInstanceState != null) {
            boolean isSaved = savedInstanceState.getBoolean(STATE_IS_SAVED, false);
            mLastSelectedSlotItem = savedInstanceState.getSerializable(STATE_LAST_SELECTED_SLOT_ITEM_KEY,
                    SlotItem.class);
            // On recreation the fragment manager restores the previous fragments itself; launching
            // the list again would stack a second list on top.
            if (isSaved) {
                return;
            }

        }
        launchMrSlotListFragment(MrSettingItemBuilder.createMrSlotItems(this, mMrManager));
    }

    @Override
    protected void onResume() {
        if (CamLog.DEBUG) {
            CamLog.d("onResume invoked");
        }
        super.onResume();
        hideSystemUi();
    }

    @Override
    protected void onPause() {
        if (CamLog.DEBUG) {
            CamLog.d("onPause invoked");
        }
        super.onPause();
        mMrManager.apply();
    }

    @Override
    protected void onDestroy() {
        if (CamLog.DEBUG) {
            CamLog.d("onPause invoked");
        }
        super.onDestroy();
        if (mMrManager != null) {
            mMrManager = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (CamLog.DEBUG) {
            CamLog.d("onBackPressed invoked");
        }
        // The slot list is added without a back-stack entry, so a count of 0 means the list is
        // showing and this back press closes the activity with RESULT_OK.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            mMrManager.apply();
            setResult(RESULT_OK, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (CamLog.DEBUG) {
            CamLog.d("onWindowFocusChanged invoked");
        }
        super.onWindowFocusChanged(hasFocus);
        // Dialogs or other windows can bring the bars back, so they are hidden again each time
        // focus returns.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (CamLog.DEBUG) {
            CamLog.d("onSaveInstanceState invoked");
        }
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_SAVED, true);

        if (mLastSelectedSlotItem != null) {
            outState.putSerializable(STATE_LAST_SELECTED_SLOT_ITEM_KEY, mLastSelectedSlotItem);
        }
    }

    @Override
    public void onSlotItemSelected(SlotItem slotItem) {
        mLastSelectedSlotItem = slotItem;
    }

    /**
     * Empty defaults; subclasses supply the overwrite or load behaviour.
     */
    @Override
    public void onOverWriteSettings() {

    }

    @Override
    public void onLoadSettings() {

    }

    protected void launchMrSettingDetailFragment(String fragmentTag,
            MrSettings settings) {
        Fragment fragment = MrSettingDetailFragment.newInstance(fragmentTag,
                settings);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The back-stack entry lets back return to the slot list; its name and the fragment tag
        // are both the class simple name.
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
        // Commits even after state has been saved, at the cost of losing this change if the
        // activity is then recreated.
        transaction.commitAllowingStateLoss();
        // Runs the transaction now, so the fragment is attached and findable by tag when this
        // method returns.
        fragmentManager.executePendingTransactions();
    }

    private void launchMrSlotListFragment(List<MemoryRecallSlotItem> slotItems) {
        Fragment fragment = MrSlotListFragment.newInstance(slotItems);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // No back-stack entry, which makes this list the root that onBackPressed detects.
        transaction.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public boolean isSaveSettings() {
        // True for MrSaveSettingsActivity and its subclasses, false for every other subclass.
        return this instanceof MrSaveSettingsActivity;
    }

    private void hideSystemUi() {
        // The controller is null while the decor view is not attached, in which case nothing is
        // hidden.
        WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            // A swipe shows the bars only briefly, after which they hide again.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
