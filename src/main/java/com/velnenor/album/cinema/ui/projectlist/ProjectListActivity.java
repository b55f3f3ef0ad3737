/*
 * Shows the project list fragment and, on devices with SD card support, tabs for internal storage
 * and the SD card. A tab choice is stored in the inherited currentStorageType, passed to
 * ProjectListFragment, and the list reloads. Choosing the card without access also launches the
 * storage access permission activity, and its result selects the card tab or falls back to the
 * internal tab. onStart and card mount events ask for access again while the card is current.
 * Mount and unmount events reload the list only in that case.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.ui.common.BaseActivity;
import com.velnenor.album.cinema.util.PlatformUtils;
import com.velnenor.cinemapro.common.util.ActivityExtensionsKt;
import com.velnenor.cinemapro.common.util.ViewExtensionsKt;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageAccessPermissionActivity;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.Objects;

/**
 * Display list of recorded Project.
 */
public class ProjectListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.PROJECT_LIST);
        setContentView(R.layout.activity_project_list);
        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));

        Toolbar appBar = findViewById(R.id.app_bar);
        setSupportActionBar(appBar);

        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        TabLayout tabLayout = findViewById(R.id.storage_selector_tab);
        // Without SD card support the tabs stay hidden and the list keeps the current storage
        // type.
        if (PlatformUtils.isSdCardFeatureSupported()) {
            tabLayout.addTab(tabLayout.newTab()
                    .setText(R.string.cinema_arch_rec_tab_internal_storage_txt)
                    .setTag(StorageType.INTERNAL));
            tabLayout.addTab(tabLayout.newTab()
                    .setText(R.string.cinema_arch_rec_tab_sd_card_txt)
                    .setTag(StorageType.EXTERNAL_CARD));
            // Tabs are added internal first, then card, so getTabIndex must follow that order.
            // Selecting before the listener is attached fires no reload, so the type is pushed to
            // the fragment directly.
            tabLayout.getTabAt(currentStorageType.getTabIndex()).select();
            setStorageType(currentStorageType);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Each tab gets a StorageType tag when created, so the tag is never null here.
                    currentStorageType = Objects.requireNonNull((StorageType) tab.getTag());
                    if (currentStorageType == StorageType.EXTERNAL_CARD
                            && needRequestStorageAccessPermission()) {
                        // Tab will be selected later.
                        startStorageAccessPermissionActivity();
                    }
                    // Runs even while a permission request is pending, so the card list loads
                    // right away. If access is refused, onActivityResult selects the internal tab,
                    // which fires this method again and reloads internal storage.
                    setStorageType(currentStorageType);
                    reloadListItems();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Do nothing
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Do nothing
                }
            });
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Card access is only requested once internal access is granted and the card is the
        // current choice.
        if (StorageUtil.isStorageAccessGranted(this, StorageType.INTERNAL)
                && currentStorageType == StorageType.EXTERNAL_CARD) {
            if (needRequestStorageAccessPermission()) {
                startStorageAccessPermissionActivity();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case StorageAccessPermissionActivity.REQUEST_STORAGE_ACCESS_PERMISSION: // storage access permission request
                setAccessPermissionRequesting(false);
                TabLayout tabLayout = findViewById(R.id.storage_selector_tab);
                // RESULT_OK keeps the card tab. Any other result, cancel included, falls back to
                // the internal tab.
                if (resultCode == RESULT_OK) {
                    tabLayout.getTabAt(StorageType.EXTERNAL_CARD.getTabIndex()).select();
                } else {
                    tabLayout.getTabAt(StorageType.INTERNAL.getTabIndex()).select();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onStorageUnmounted() {
        // ExternalStorage
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            // The internal list does not depend on the card, so only the card view reloads.
            reloadListItems();
        }
    }

    @Override
    public void onStorageMounted() {
        // ExternalStorage
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            // When the card returns without access, the request replaces the reload.
            if (needRequestStorageAccessPermission()) {
                startStorageAccessPermissionActivity();
                return;
            }
            reloadListItems();
        }
    }

    /**
     * Returns instance of ProjectListFragment.
     *
     * @return ProjectListFragment
     */
    private ProjectListFragment getFragment() {
        // Returns null while no fragment sits in the container, so both helpers below check for
        // null first.
        return (ProjectListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_project_list);
    }

    /**
     * Reloads displayed items.
     */
    private void reloadListItems() {
        ProjectListFragment fragment = getFragment();
        if (fragment != null) {
            fragment.reloadListItems();
        }
    }

    /**
     * Sets type of selected storage.
     *
     * @param storageType StorageType
     */
    private void setStorageType(StorageType storageType) {
        ProjectListFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setStorageType(storageType);
        }
    }
}
