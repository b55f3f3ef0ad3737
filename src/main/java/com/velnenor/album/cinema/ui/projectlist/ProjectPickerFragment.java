/*
 * Shows a grid of projects on one storage type and returns the chosen project to the host
 * activity. Each reloadListItems call builds a fresh adapter and restarts loader 101, whose
 * ProjectPickerItemLoader reads the current mStorageType, and onLoadFinished syncs the resulting
 * map into the adapter. Clicking an existing project finishes the activity with its directory name
 * and the storage type taken from its volume. Clicking the new-project item opens a name dialog,
 * and its result finishes with the typed name and mStorageType. setStorageType only stores the
 * type, so the change takes effect at the next reload.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.ui.common.ProjectNameInputDialog;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class ProjectPickerFragment extends BaseGridFragment<ProjectPickerItemAdapter>
        implements LoaderManager.LoaderCallbacks<Map<String, ProjectPickerItem>> {

    private static final int LOADER = 101;

    private static final String REQUEST_INPUT_PROJECT_NAME = "REQUEST_INPUT_PROJECT_NAME";

    private static final String DEFAULT_PROJECT_NAME_TIME_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Internal storage until the activity sets another type.
     */
    private StorageType mStorageType = StorageType.INTERNAL;

    @Override
    public int getGridColumns(Context context) {
        return context.getResources().getInteger(R.integer.cine_arch_column_num_project_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaced by the adapter that reloadListItems builds in onResume.
        setAdapter(new ProjectPickerItemAdapter(getLazyLoader(), getCacheManager(), mStorageType));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_project_picker;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadListItems();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the adapter's work and hides the progress indicator, which the reload in onResume
        // shows again.
        getAdapter().doPause();
        hideLoadingProgress();
    }

    @Override
    public Loader<Map<String, ProjectPickerItem>> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case LOADER:
            // The loader captures mStorageType when it is created, and restartLoader creates a new
            // one, so each reload picks up a changed type.
            return new ProjectPickerItemLoader(getContext(), mStorageType);
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ProjectPickerItem>> loader, Map<String, ProjectPickerItem> data) {
        getAdapter().syncTo(data);
        // Refreshes the first grid row: with 3 columns and 5 items this is positions 0 to 2, and
        // with 3 columns and 2 items positions 0 and 1.
        getAdapter().notifyItemRangeChanged(0, Math.min(getGridColumns(getContext()), getAdapter().getItemCount()));
        hideLoadingProgress();
        IddScreenEventDelegate.get(getActivity()).onContentShown(data.size() - 1);
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ProjectPickerItem>> loader) {
        getAdapter().clear();
    }

    @Override
    public void onDialogResult(String tag, int result, Intent data) {
        switch (tag) {
        case REQUEST_INPUT_PROJECT_NAME:
            // A cancelled dialog or missing data leaves the picker open.
            if (result == Activity.RESULT_OK && data != null) {
                String newName = data.getStringExtra(ProjectNameInputDialog.EXTRA_RESULT);
                // A new project goes on the fragment's current storage type.
                finish(newName, mStorageType);
            }
            break;
        default:
            super.onDialogResult(tag, result, data);
            break;
        }
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder vh, View view) {
        // Handles the click only when ClickTicker.tick() returns false and the fragment is
        // attached; otherwise it reports the click as not handled.
        if (!ClickTicker.tick() && getActivity() != null) {
            ProjectPickerItem item = getAdapter().get(vh.getAdapterPosition());
            if (item.isNewProjectPickerItem) {
                showProjectCreateDialog();
            } else {
                // An existing project's storage type comes from its own volume name, not from
                // mStorageType.
                finish(item.projectDirectoryName, StorageUtil.getStorageTypeFromVolumeName(item.projectVolumeName));
            }
            return true;
        }
        return false;
    }

    @Override
    protected void setEmptyViewVisibility() {
        super.setEmptyViewVisibility();

        // Replaces the base result: the empty view shows only when the storage is not mounted and
        // is hidden otherwise.
        if (getContext() != null && mEmptyView != null) {
            if (!StorageUtil.isStorageMounted(getContext(), mStorageType)) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    public void reloadListItems() {
        // Hides the empty view while loading; the new adapter drops the previous storage type's
        // rows before the restarted loader delivers new ones.
        setEmptyViewVisibility(View.GONE);
        setAdapter(new ProjectPickerItemAdapter(getLazyLoader(), getCacheManager(), mStorageType));
        getLoaderManager().restartLoader(LOADER, new Bundle(), this);
        showLoadingProgress(true);
    }

    public void setStorageType(StorageType storageType) {
        mStorageType = storageType;
    }

    private void showProjectCreateDialog() {
        Context context = getContext();
        getDialogManager().showDialogForResult(
                CinemaDialogs.newProjectCreateDialog(context, getDefaultCreateProjectName(), mStorageType),
                REQUEST_INPUT_PROJECT_NAME);
    }

    private String getDefaultCreateProjectName() {
        LocalDateTime now = LocalDateTime.now();
        // The current local time, with dashes between fields and an underscore between date and
        // time.
        return DateTimeFormatter.ofPattern(DEFAULT_PROJECT_NAME_TIME_FORMAT).format(now);
    }

    private void finish(String projectName, StorageType storageType) {
        Intent data = new Intent();
        data.putExtra(ProjectPickerActivity.EXTRA_PROJECT_NAME, projectName);
        data.putExtra(ProjectPickerActivity.EXTRA_STORAGE_TYPE, storageType);
        // Returns the name and storage type to the caller with RESULT_OK and closes the picker.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
