/*
 * Shows the CinemaProject list for one storage type in a grid, reloading it each time the fragment
 * resumes. reloadListItems replaces the adapter, restarts the single loader (a
 * ProjectListItemLoader for mStorageType) and shows progress. onLoadFinished then syncs the
 * adapter to the loaded map and hides progress. Tapping an item opens ProjectActivity for its
 * project directory, and the launcher button calls startCinemaProActivity on the host activity.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.idd.event.IddScreenEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.project.ProjectActivity;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.Map;

public class ProjectListFragment extends BaseGridFragment<ProjectListItemAdapter>
        implements LoaderManager.LoaderCallbacks<Map<String, ProjectListItem>>, View.OnClickListener {

    private static final int LOADER = 101;

    /**
     * Read when the adapter and loader are created; setStorageType only stores it, so a new type
     * takes effect on the next reloadListItems, such as the one in onResume.
     */
    private StorageType mStorageType = StorageType.INTERNAL;


    @Override
    public int getGridColumns(Context context) {
        return context.getResources().getInteger(R.integer.cine_arch_column_num_project_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(new ProjectListItemAdapter(getLazyLoader(),
                getCacheManager(),
                mStorageType));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_project_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_launcher).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadListItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        getAdapter().doPause();
        // Progress is hidden here too, since onLoadFinished may not have run yet for the load
        // started in onResume.
        hideLoadingProgress();
    }

    @Override
    public Loader<Map<String, ProjectListItem>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER) {
            return new ProjectListItemLoader(getContext(), mStorageType);
        } else {
            // This fragment only restarts LOADER; any other ID throws.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ProjectListItem>> loader,
            Map<String, ProjectListItem> data) {
        getAdapter().syncTo(data);
        hideLoadingProgress();
        // Reports how many projects were loaded.
        IddScreenEventDelegate.get(getActivity()).onContentShown(data.size());
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ProjectListItem>> loader) {
        getAdapter().clear();
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder viewHolder, View view) {
        // When ClickTicker.tick() returns true, the click is dropped and reported as unhandled.
        if (ClickTicker.tick()) {
            return false;
        }

        // Position -1 is RecyclerView.NO_POSITION; clicks on such holders are ignored.
        if (getActivity() != null && viewHolder.getAdapterPosition() > -1) {

            ProjectListItem item = getAdapter().get(viewHolder.getAdapterPosition());

            String projectName = item.projectDirectoryName;

            if (projectName != null) {
                Intent intent = new Intent(getActivity(), ProjectActivity.class);
                intent.putExtra("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName);
                startActivity(intent);
            }

            // The click counts as handled even when the item has no directory name and nothing is
            // started.
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        int id = v.getId();
        if (activity == null) {
            return;
        }
        // The cast requires the host activity to be a ProjectListActivity.
        if (id == R.id.btn_launcher) {
            ((ProjectListActivity) activity).startCinemaProActivity();
            IddScreenEvent.create().to(IddScreenName.CAMERA).send();
        }
    }

    @Override
    protected void setEmptyViewVisibility() {
        super.setEmptyViewVisibility();
        if (getContext() == null || mEmptyView == null) {
            return;
        }
        // Unmounted storage shows the no-SD-card message instead of the no-contents one.
        if (StorageUtil.isStorageMounted(getContext(), mStorageType)) {
            mEmptyView.findViewById(R.id.no_sd_card).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.no_contents).setVisibility(View.VISIBLE);
        } else {
            mEmptyView.findViewById(R.id.no_sd_card).setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.no_contents).setVisibility(View.GONE);
        }
    }

    public void reloadListItems() {
        setEmptyViewVisibility(View.GONE);

        // A new adapter is set before the loader restarts, so the old list is dropped and the
        // current mStorageType is used.
        setAdapter(new ProjectListItemAdapter(getLazyLoader(),
                getCacheManager(),
                mStorageType
        ));
        getLoaderManager().restartLoader(LOADER, new Bundle(), this);

        showLoadingProgress(true);
    }

    public void setStorageType(StorageType storageType) {
        mStorageType = storageType;
    }

}
