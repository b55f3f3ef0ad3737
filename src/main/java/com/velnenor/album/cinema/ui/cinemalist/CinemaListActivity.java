/*
 * Hosts the cinema grid fragment and, when the device supports SD cards, lets the user switch
 * between internal storage and the card. It keeps the current storage type, the selected tab and
 * the fragment's storage type in step. Choosing the card, starting the screen or mounting a card
 * opens the SD access permission screen whenever access is still needed, and that screen's result
 * picks the storage to show. Each storage change is pushed to the fragment before the fragment
 * reloads its list.
 */
package com.velnenor.album.cinema.ui.cinemalist;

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

public class CinemaListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIddScreenEventDelegate().setScreenName(IddScreenName.FINAL_FILM_LIST);
        setContentView(R.layout.activity_cinema_list);
        // Adds margins so the content isn't drawn under the system bars.
        ViewExtensionsKt.reserveSystemBarMargin(ActivityExtensionsKt.getActivityRootView(this));

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // requireNonNull fails early if the toolbar did not become the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        setActionModeBar((Toolbar) findViewById(R.id.action_bar));

        TabLayout storageSelectorTab = findViewById(R.id.storage_selector_tab);

        // Without SD card support the tab row is hidden and no storage switching is offered.
        if (PlatformUtils.isSdCardFeatureSupported()) {
            storageSelectorTab.addTab(
                    storageSelectorTab.newTab()
                            .setText(R.string.cinema_arch_rec_tab_internal_storage_txt)
                            .setTag(StorageType.INTERNAL));
            storageSelectorTab.addTab(
                    storageSelectorTab.newTab()
                            .setText(R.string.cinema_arch_rec_tab_sd_card_txt)
                            .setTag(StorageType.EXTERNAL_CARD));
            // The current storage's tab is selected and pushed to the fragment before the listener
            // is added, so this first selection doesn't trigger a reload.
            storageSelectorTab.getTabAt(currentStorageType.getTabIndex()).select();
            setStorageType(currentStorageType);
            storageSelectorTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    currentStorageType = (StorageType) Objects.requireNonNull(tab.getTag());
                    // Choosing the card without access opens the permission screen, yet the
                    // storage is still set and reloaded now; the result handler later settles the
                    // final choice.
                    if (currentStorageType == StorageType.EXTERNAL_CARD && needRequestStorageAccessPermission()) {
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
            storageSelectorTab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On each start, if internal access is granted but the card is the current storage and
        // still lacks access, the permission screen is opened again.
        if (StorageUtil.isStorageAccessGranted(this, StorageType.INTERNAL)
                && currentStorageType == StorageType.EXTERNAL_CARD
                && needRequestStorageAccessPermission()) {
            startStorageAccessPermissionActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the SD card access permission request
            case StorageAccessPermissionActivity.REQUEST_STORAGE_ACCESS_PERMISSION:
                // Marks the request as finished before applying its result. A denial falls back to
                // internal storage, and the tab is reselected to match.
                setAccessPermissionRequesting(false);
                if (resultCode == RESULT_OK) {
                    currentStorageType = StorageType.EXTERNAL_CARD;
                } else {
                    currentStorageType = StorageType.INTERNAL;
                }
                ((TabLayout) findViewById(R.id.storage_selector_tab)).getTabAt(currentStorageType.getTabIndex()).select();
                setStorageType(currentStorageType);
                reloadListItems();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStorageUnmounted() {
        // Only the card's list depends on the card, so an unmount while internal storage is shown
        // is ignored.
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            reloadListItems();
        }
    }

    @Override
    public void onStorageMounted() {
        if (currentStorageType == StorageType.EXTERNAL_CARD) {
            // A newly mounted card may need access again before its list can be read.
            if (needRequestStorageAccessPermission()) {
                startStorageAccessPermissionActivity();
            } else {
                reloadListItems();
            }
        }
    }

    /**
     * Returns null when the fragment isn't in the layout, and the helpers below then do nothing.
     */
    private CinemaGridFragment getFragment() {
        return (CinemaGridFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_cinema_list);
    }

    private void reloadListItems() {
        CinemaGridFragment fragment = getFragment();
        if (fragment != null) {
            fragment.reloadListItems();
        }
    }

    private void setStorageType(StorageType storageType) {
        CinemaGridFragment fragment = getFragment();
        if (fragment != null) {
            fragment.setStorageType(storageType);
        }
    }
}
