/*
 * Hosts the project picker: a toolbar, an optional storage tab bar and a ProjectPickerFragment
 * that lists projects. The starting storage type comes from the launching intent. When SD cards
 * are supported, each tab carries its StorageType as its tag, and selecting a tab pushes that type
 * into the fragment and reloads its list. Choosing the SD card may first launch a storage access
 * permission screen, and its result selects a tab again. Mount and unmount events reload the list
 * only while the SD card is the current storage.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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
 * Activity of project picker window.
 */
public class ProjectPickerActivity extends BaseActivity {

    public static final String ACTION_PICK_CINEMA_PROJECT =
            "com.velnenor.album.cinema.intent.action.PICK_CINEMA_PROJECT";

    public static final String EXTRA_PROJECT_NAME =
            "com.velnenor.album.cinema.intent.extra.PROJECT_NAME";

    public static final String EXTRA_STORAGE_TYPE =
            "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_picker);

        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));

        Toolbar appBar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(appBar);
        // Hides the up arrow; requireNonNull fails fast if no action bar was set.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);

        getIddScreenEventDelegate().setScreenName(IddScreenName.PROJECT_PICKER);
        // Launch-only setup: when the activity is recreated with saved state, the launch source
        // and storage type are not read from the intent again.
        if (savedInstanceState == null) {
            if (ACTION_PICK_CINEMA_PROJECT.equals(getIntent().getAction())) {
                getIddScreenEventDelegate().setLaunchedFrom(IddScreenName.CAMERA);
            }
            // The intent must carry a storage type, or requireNonNull throws.
            currentStorageType = Objects.requireNonNull(getIntent().getSerializableExtra(EXTRA_STORAGE_TYPE,
                    StorageType.class));
        }
        TabLayout storageTypeSelectorTab =
                (TabLayout)findViewById(R.id.storage_selector_tab);
        // Tabs are added in the order internal, then SD card; getTabIndex is used to find a type's
        // tab, so it must match this order.
        if (PlatformUtils.isSdCardFeatureSupported()) {
            storageTypeSelectorTab.addTab(
                    storageTypeSelectorTab.newTab().setText(R.string.cinema_arch_rec_tab_internal_storage_txt)
                            .setTag(StorageType.INTERNAL));
            storageTypeSelectorTab.addTab(
                    storageTypeSelectorTab.newTab().setText(R.string.cinema_arch_rec_tab_sd_card_txt)
                            .setTag(StorageType.EXTERNAL_CARD));
            // The initial tab is selected and the fragment told its type before the listener is
            // attached, so this selection neither requests permission nor reloads.
            storageTypeSelectorTab.getTabAt(currentStorageType.getTabIndex()).select();
            setStorageType(currentStorageType);
            storageTypeSelectorTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    currentStorageType = (StorageType) Objects.requireNonNull(tab.getTag());
                    // Even while the permission screen is being launched, the selection still sets
                    // the type and reloads; the permission result later selects a tab again.
                    if (currentStorageType == StorageType.EXTERNAL_CARD
                            && needRequestStorageAccessPermission()) {
                        startStorageAccessPermissionActivity();
                    }
                    setStorageType(currentStorageType);
                    reloadListItems();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {

            // Without SD support no tabs are shown and setStorageType is never called here, so the
            // fragment keeps its own default type.
            storageTypeSelectorTab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On return to the foreground, asks again for SD access when the card is current and still
        // needs permission, provided internal storage access is granted.
        if (StorageUtil.isStorageAccessGranted(this, StorageType.INTERNAL)
                && currentStorageType == StorageType.EXTERNAL_CARD
                && needRequestStorageAccessPermission()) {
            startStorageAccessPermissionActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Storage access permission request
        case StorageAccessPermissionActivity.REQUEST_STORAGE_ACCESS_PERMISSION:
            // Marks the permission request as finished before reacting to its result.
            setAccessPermissionRequesting(false);
            TabLayout storageTypeSelectorTab =
                    (TabLayout)findViewById(R.id.storage_selector_tab);
            // Selecting a tab runs the listener, which sets the type and reloads; selecting the
            // tab that is already selected calls only onTabReselected, which does nothing.
            if (resultCode == RESULT_OK) {
                storageTypeSelectorTab.getTabAt(StorageType.EXTERNAL_CARD.getTabIndex()).select();
            } else {
                storageTypeSelectorTab.getTabAt(StorageType.INTERNAL.getTabIndex()).select();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStorageUnmounted() {
        // Internal storage is not affected by card removal, so only an SD list is reloaded.
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            reloadListItems();
        }
    }

    @Override
    public void onStorageMounted() {
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            // A newly mounted card may need access granted before its projects can be listed.
            if (needRequestStorageAccessPermission()) {
                startStorageAccessPermissionActivity();
            } else {
                reloadListItems();
            }
        }
    }

    private ProjectPickerFragment getFragment() {
        // Returns null if the fragment is not in the layout, in which case both helpers below do
        // nothing.
        return (ProjectPickerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_project_picker);
    }

    private void reloadListItems() {
        ProjectPickerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.reloadListItems();
        }
    }

    private void setStorageType(StorageType storageType) {
        ProjectPickerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setStorageType(storageType);
        }
    }
}
