/*
 * Shows the clips and the screen-grab tile of one project in a grid, and runs the selection-driven
 * actions on them: combine, favorite, share, delete, rename and delete project. Two loaders fill
 * mClipItems and mScreenGrabItem independently, and syncAdapter pushes them into the adapter only
 * once both have arrived. Every action mode shares one ItemChoiceHelper and the single mActionMode
 * field. Confirmations go through the dialog manager and come back by request tag in
 * onDialogResult, which starts background tasks on mActionExecutor. Before combining, the clips'
 * capture rates are made sure to be cached through a lazy loader, so that clips with different
 * rates can be refused.
 */
package com.velnenor.album.cinema.ui.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.LazyLoader;
import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
import com.velnenor.album.cinema.common.os.Bundles;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.common.view.ToolbarActionMode;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.idd.event.IddDeleteActionEvent;
import com.velnenor.album.cinema.idd.event.IddEditProjectTitleEvent;
import com.velnenor.album.cinema.idd.event.IddFavoriteActionEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.idd.event.IddSortActionEvent;
import com.velnenor.album.cinema.service.ProjectMigrationService;
import com.velnenor.album.cinema.ui.action.DeleteActionTask;
import com.velnenor.album.cinema.ui.action.DeleteProjectActionTask;
import com.velnenor.album.cinema.ui.action.FavoriteActionTask;
import com.velnenor.album.cinema.ui.action.ProgressActionTask;
import com.velnenor.album.cinema.ui.action.RenameProjectActionTask;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.ui.common.ProjectNameInputDialog;
import com.velnenor.album.cinema.ui.common.ReversedOrderClipItemCallback;
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItemLoader;
import com.velnenor.album.cinema.ui.screengrab.ScreenGrabListActivity;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.album.cinema.util.NotificationUtils;
import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.CinemaProPreferences;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddSortKey;
import com.velnenor.cinemapro.common.util.project.CinemaProject;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.project.ProjectPathUtils;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Fragment that displays a list of video clips in a certain project.
 */
public class ProjectFragment extends BaseGridFragment<ClipItemAdapter> {

    private static final String LOADING_PROGRESS_TAG = "progress";

    /**
     * Request tags handed to the dialog manager; the same string comes back as requestTag in
     * onDialogResult. The combine-description dialog is opened with showDialog rather than
     * showDialogForResult, so it has no case there.
     */
    private static final String REQUEST_CHECK_COMBINE_ERROR = "REQUEST_CHECK_COMBINE_ERROR";
    private static final String REQUEST_CONFIRM_DELETE_CLIPS = "REQUEST_CONFIRM_DELETE_CLIPS";
    private static final String REQUEST_CONFIRM_COMBINE_DESCRIPTION = "REQUEST_CONFIRM_COMBINE_DESCRIPTION";
    private static final String REQUEST_CONFIRM_DELETE_PROJECT = "REQUEST_CONFIRM_DELETE_PROJECT";
    private static final String REQUEST_INPUT_RENAME_PROJECT = "REQUEST_INPUT_RENAME_PROJECT";

    /**
     * Loader ids for the two LoaderCallbacks below; each onCreateLoader throws
     * IllegalArgumentException for any other id.
     */
    private static final int LOADER_CLIP_ITEM = 101;
    private static final int LOADER_SCREEN_GRAB_ITEM = 102;
    /**
     * Minimum file count a delete task must report before a horizontal progress dialog is shown.
     * Smaller deletions finish with no dialog.
     */
    private static final int THRESHOLD_FOR_FILE_COUNT_IN_DIR = 10;
    /**
     * Sizing for the capture-rate LazyLoaderManager built in onCreate. The capacity also caps how
     * many unknown clips needToLoadUnacquiredCaptureRate queues in one pass.
     */
    private static final int CAPTURE_RATE_LOADER_THREAD_NUM = 10;
    private static final int CAPTURE_RATE_LOADER_CAPACITY = 1000;

    /**
     * Tag passed with every loadCaptureRate request made by this fragment.
     */
    private final String CAPTURE_RATE_LOADER_TAG = getClass().getSimpleName();

    /**
     * Checked-position state shared by the adapter and every action mode. Screen-grab rows are
     * excluded from it in onCreate, so only clip positions can be checked.
     */
    private final ItemChoiceHelper mItemChoiceHelper = new ItemChoiceHelper();
    private final ClipCombineDelegate mClipCombineDelegate = new ClipCombineDelegate(this);

    /**
     * Non-null while any of the five action modes is open. It blocks the clip loader restart in
     * onResume and turns item clicks into selection toggles. Its tag holds the callback, so
     * onActivityCreated can reopen the same mode.
     */
    private ActionMode mActionMode;
    /**
     * Latest result of the clip loader, or null before the first load. The capture-rate callback
     * also writes freshly loaded items into it under their content key.
     */
    private Map<String, ClipItem> mClipItems;
    private ScreenGrabItem mScreenGrabItem;
    private String mProjectName;
    private ProjectInfo mProjectInfo;
    /**
     * Selected clips whose capture rate is not yet cached, keyed by content key so that duplicates
     * collapse. A non-empty map in onResume means a combine is still waiting on loads.
     */
    private Map<String, ClipItem> mRemainingLoadClipItems = new HashMap<>();
    /**
     * Number of checked clips that are flagged. It is recounted when a mode is created or
     * select-all runs, and adjusted one step at a time in doSelectItem. It decides whether
     * add-favorite or remove-favorite is offered.
     */
    private int mSelectedFavorites;
    /**
     * True after an odd number of sort toggles. It selects the reversed adapter callback and the
     * ascending order string returned by getSortOrder.
     */
    private boolean mIsOrderReversed;
    private DeleteActionTask mDeleteActionTask;
    private DeleteProjectActionTask mDeleteProjectActionTask;
    private ProgressDialogHelper mProgressDialogHelper;
    private StorageType mStorageType = StorageType.INTERNAL;
    private LazyLoaderManager mCaptureRateLoader;
    /**
     * Set while a rename task runs. Both loaders still store their results, but they skip the
     * title, adapter and finish-activity handling until the rename completes.
     */
    private boolean mIsRenaming = false;
    private RenameProjectActionTask mRenameProjectActionTask;

    /**
     * Packs the project name and storage type into the arguments that onCreate reads back. The
     * project name is later overridden by saved state.
     */
    public static ProjectFragment newInstance(String projectName, StorageType storageType) {
        Bundle args = new Bundle();
        args.putString("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName);
        args.putSerializable("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", storageType);

        ProjectFragment fragment = new ProjectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drives the dialog for clip deletion. While the task is RUNNING with a threshold of at least
     * 10, it shows the bar if needed and sets count out of threshold. For example, 7 of 25 files
     * shows 7/25, while a 5-file delete never shows it. Any other status dismisses and releases
     * the dialog, but only if it is showing.
     */
    private ProgressActionTask.ProgressObserver mDeleteProgressObserver =
            new ProgressActionTask.ProgressObserver() {
                @Override
                public void onProgress(ProgressActionTask.Status status, int count, int threshold) {
                    if (status == ProgressActionTask.Status.RUNNING
                            && threshold >= THRESHOLD_FOR_FILE_COUNT_IN_DIR) {
                        if (!mProgressDialogHelper.isShowing()) {
                            mProgressDialogHelper.showWithHorizontalBar(
                                    R.string.cine_arch_dialog_delete_progress_txt);
                        }
                        mProgressDialogHelper.setProgress(count, threshold);
                    } else if (mProgressDialogHelper.isShowing()) {
                        mProgressDialogHelper.dismiss();
                        mProgressDialogHelper.release();
                    }
                }
            };

    /**
     * Same dialog handling as mDeleteProgressObserver, but attached to the project-deletion task
     * so that each task can be registered and unregistered separately.
     */
    private ProgressActionTask.ProgressObserver mDeleteProjectProgressObserver =
            new ProgressActionTask.ProgressObserver() {
                @Override
                public void onProgress(ProgressActionTask.Status status, int count, int threshold) {
                    if (status == ProgressActionTask.Status.RUNNING
                            && threshold >= THRESHOLD_FOR_FILE_COUNT_IN_DIR) {
                        if (!mProgressDialogHelper.isShowing()) {
                            mProgressDialogHelper.showWithHorizontalBar(
                                    R.string.cine_arch_dialog_delete_progress_txt);
                        }
                        mProgressDialogHelper.setProgress(count, threshold);
                    } else if (mProgressDialogHelper.isShowing()) {
                        mProgressDialogHelper.dismiss();
                        mProgressDialogHelper.release();
                    }
                }
            };

    private final LoaderCallbacks<Map<String, ClipItem>> mClipItemLoaderCallbacks =
            new LoaderCallbacks<Map<String, ClipItem>>() {
                @Override
                public Loader<Map<String, ClipItem>> onCreateLoader(int id, Bundle args) {
                    // Only LOADER_CLIP_ITEM is served here; the screen-grab loader has its own
                    // callbacks.
                    if (id != LOADER_CLIP_ITEM) {
                        throw new IllegalArgumentException();
                    }
                    return new ClipItemLoader(getContext(), getCacheManager(), mStorageType,
                            mProjectName);
                }

                @Override
                public void onLoadFinished(Loader<Map<String, ClipItem>> loader,
                        Map<String, ClipItem> data) {
                    // The result is stored even during a rename, so that the restart issued in the
                    // rename's onFinished reaches the adapter once mIsRenaming is cleared.
                    mClipItems = data;
                    if (!mIsRenaming) {
                        // Closes the screen only when clips, screen grabs and the project info
                        // file are all absent. Because isDataNotFound returns false while either
                        // result is still null, the first loader to finish can never close it
                        // alone.
                        if (isDataNotFound()) {
                            getActivity().finish();
                            return;
                        }
                        // Reports the clip count as shown content, then refreshes the title and
                        // merges the result into the adapter.
                        IddScreenEventDelegate.get(getActivity()).onContentShown(mClipItems.size());
                        updateTitle();
                        syncAdapter();
                    }
                }

                @Override
                public void onLoaderReset(Loader<Map<String, ClipItem>> loader) {
                    // Empties the adapter when the loader's data is released.
                    getAdapter().clear();
                }
            };

    private final LoaderCallbacks<ScreenGrabItem> mScreenGrabItemLoaderCallbacks =
            new LoaderCallbacks<ScreenGrabItem>() {
                @Override
                public Loader<ScreenGrabItem> onCreateLoader(int id, Bundle args) {
                    if (id != LOADER_SCREEN_GRAB_ITEM) {
                        throw new IllegalArgumentException();
                    }
                    return new ScreenGrabItemLoader(getContext(), mStorageType, mProjectName);
                }

                @Override
                public void onLoadFinished(Loader<ScreenGrabItem> loader, ScreenGrabItem data) {
                    // Same gating as the clip callback. syncAdapter becomes a no-op until the clip
                    // map has also arrived.
                    mScreenGrabItem = data;
                    if (!mIsRenaming) {
                        if (isDataNotFound()) {
                            getActivity().finish();
                            return;
                        }
                        updateTitle();
                        syncAdapter();
                    }
                }

                @Override
                public void onLoaderReset(Loader<ScreenGrabItem> loader) {
                    // Removes the screen-grab tile when its loader is reset.
                    getAdapter().setScreenGrabItem(null);
                }
            };

    private ActionMode.Callback mMultiSelectActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Multi-select mode switches the shared helper into multiple choice and counts flagged
            // items already checked, which matters when a long press starts this mode.
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_clip_list_multi_select);
            // The callback is stored as the mode's tag, so onActivityCreated can restart this
            // exact mode after the activity is recreated.
            mode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Combine, share and delete appear only with at least one check. Add and remove
            // favorite are mutually exclusive. For example, 3 checked with 3 flagged shows remove,
            // while 3 checked with 2 flagged shows add.
            int checkedCount = mItemChoiceHelper.getCheckedItemCount();
            Toolbar toolbar = getAppCompatActivity().findViewById(R.id.action_bar);
            final TextView titleTextView = getAppCompatActivity().findViewById(R.id.toolbar_title);
            boolean hasCheckedItem = checkedCount > 0;
            MenuItem combineItem = menu.findItem(R.id.action_combine);
            combineItem.setVisible(hasCheckedItem);
            boolean allFavoriteSelected = checkedCount != 0 && checkedCount == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!allFavoriteSelected
                    && hasCheckedItem);
            menu.findItem(R.id.action_remove_favorite).setVisible(allFavoriteSelected
                    && hasCheckedItem);
            menu.findItem(R.id.action_share).setVisible(hasCheckedItem);
            menu.findItem(R.id.action_delete).setVisible(hasCheckedItem);

            // In portrait, when the combine item has a visible view in the toolbar, the count
            // moves from the mode title into the custom toolbar_title view. That view is then
            // constrained to fit between the navigation icon and the combine item.
            final View combineItemLayout = toolbar.findViewById(combineItem.getItemId());
            if (combineItemLayout != null
                    && combineItemLayout.getVisibility() == View.VISIBLE
                    && getAppCompatActivity().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                mode.setTitle("");
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(String.valueOf(checkedCount));
                // Posted so that the combine item has been laid out before its on-screen position
                // is read.
                combineItemLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = {0, 0};
                        combineItemLayout.getLocationOnScreen(location);
                        int x = location[0];
                        int screenWidth = getAppCompatActivity().getResources()
                                .getDisplayMetrics().widthPixels;
                        ConstraintLayout constraintLayout = getAppCompatActivity()
                                .findViewById(R.id.action_bar_constraint_layout);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayout);
                        // The start margin clears the navigation icon plus the toolbar's start
                        // inset.
                        constraintSet.connect(titleTextView.getId(), ConstraintSet.START,
                                ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.START,
                                toolbar.getNavigationIcon().getIntrinsicWidth()
                                        + toolbar.getContentInsetStart());
                        // In RTL the END side is the left edge, so the margin is the item's x plus
                        // its width. In LTR the margin is the screen width minus x. For example,
                        // 1080 minus 700 gives 380, which ends the title at the item's left edge.
                        if (getAppCompatActivity().getResources().getConfiguration()
                                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            constraintSet.connect(titleTextView.getId(), ConstraintSet.END,
                                    ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.END,
                                    x + combineItemLayout.getMeasuredWidth());
                        } else {
                            constraintSet.connect(titleTextView.getId(), ConstraintSet.END,
                                    ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.END,
                                    screenWidth - x);
                        }
                        constraintSet.applyTo(constraintLayout);
                    }
                });
            } else {
                // Outside portrait, or without a visible combine view, the count falls back to the
                // mode's own title.
                titleTextView.setVisibility(View.GONE);
                mode.setTitle(String.valueOf(checkedCount));
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_combine == item.getItemId()) {
                // Combine keeps the mode open, because checkAndStartCombine may first wait for
                // capture rates or show the different-rate dialog.
                checkAndStartCombine();
                return true;
            } else if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
                mode.finish();
                return true;
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
                mode.finish();
                return true;
            } else if (R.id.action_share == item.getItemId()) {
                startShareAction();
                mode.finish();
                return true;
            } else if (R.id.action_delete == item.getItemId()) {
                // Delete also keeps the mode open: the checked items are read only after the user
                // confirms, in onDialogResult.
                showDeleteDialog();
                return true;
            } else if (R.id.action_select_all == item.getItemId()) {
                // Select-all checks every adapter position except the excluded screen-grab type.
                // This bypasses doSelectItem, so the favorite count is recomputed afterwards.
                mItemChoiceHelper.allChoices(getAdapter().size(), !mIsOrderReversed);
                mSelectedFavorites = getSelectedFavoriteCount();
                mActionMode.invalidate();
                return true;
            } else if (R.id.action_delete_project == item.getItemId()) {
                showDeleteProjectDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode clears the choice mode and hides any capture-rate waiting progress,
            // so a pending combine no longer shows as busy. It also removes the portrait title
            // view that onPrepareActionMode may have shown.
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            hideLoadingProgress();
            getAppCompatActivity().findViewById(R.id.toolbar_title).setVisibility(View.GONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mCombineActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Combine-only mode opened from the options menu. Unlike the multi-select path, it
            // checks capture rates as they stand, without loading missing ones first.
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_combine);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkedCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(checkedCount));
            MenuItem combineItem = menu.findItem(R.id.action_combine);
            // Combine stays visible but is disabled until something is checked.
            combineItem.setEnabled(0 < checkedCount);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any item click in this mode combines when all checked clips share the first clip's
            // capture rate. Otherwise the mode stays open and the different-rate dialog is shown.
            if (isSameFpsSelected()) {
                startCombineAction();
                mode.finish();
            } else {
                showCombineDifferentFpsDialog();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mFavoriteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_favorite);
            mode.setTag(this);
            // As in multi-select, the flagged count decides which of add or remove favorite is
            // visible. Both are disabled while nothing is checked.
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkedCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(checkedCount));
            boolean itemChecked = 0 < checkedCount;
            menu.findItem(R.id.action_add_favorite).setEnabled(itemChecked);
            menu.findItem(R.id.action_remove_favorite).setEnabled(itemChecked);
            // With zero checks this is false, so add-favorite is the one shown, though disabled.
            boolean allFavoriteSelected = checkedCount != 0 && checkedCount == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!allFavoriteSelected);
            menu.findItem(R.id.action_remove_favorite).setVisible(allFavoriteSelected);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
            }
            // Every click in this mode ends it, whichever favorite action ran.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mShareActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_share);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkedCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(checkedCount));
            MenuItem shareItem = menu.findItem(R.id.action_share);
            // Share is enabled only with at least one check; a click sends the checked clip uris
            // and closes the mode.
            shareItem.setEnabled(0 < checkedCount);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            startShareAction();
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    private ActionMode.Callback mDeleteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_delete);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkedCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(checkedCount));
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            // Delete is disabled with no checks. A click only opens the confirmation dialog, and
            // the mode is finished after confirmation in onDialogResult.
            deleteItem.setEnabled(0 < checkedCount);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            showDeleteDialog();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    @Override
    public int getGridColumns(Context context) {
        // The column count comes from a resource, so it can differ by configuration. syncAdapter
        // also uses it to size the refreshed first row.
        return context.getResources().getInteger(R.integer.cine_arch_column_num_clip_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The combine delegate follows the fragment lifecycle: attach, start, stop and detach are
        // forwarded in the matching callbacks.
        mClipCombineDelegate.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields, the tasks and mActionMode across configuration
        // changes. That is why onActivityCreated restarts the action mode and onStart re-registers
        // task observers.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Saved state wins over the arguments, because a rename changes mProjectName and
        // onSaveInstanceState stores the new name. The empty string is the last fallback.
        mProjectName = Bundles.getString(savedInstanceState, "com.velnenor.album.cinema.intent.extra.PROJECT_NAME",
                Bundles.getString(getArguments(), "com.velnenor.album.cinema.intent.extra.PROJECT_NAME", ""));
        // Storage type comes from the arguments only; it is not written to saved state.
        mStorageType = (StorageType) getArguments().getSerializable(
                "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE");
        mItemChoiceHelper.addExcludeItemViewType(ClipItemAdapter.VIEW_TYPE_SCREEN_GRAB_ITEM);
        // This manager is resumed in onStart, paused in onStop and shut down in onDestroy. It is
        // shared by the adapter and the combine capture-rate loads.
        mCaptureRateLoader = LazyLoaderManager.Factory.newLoaderManager(
                CAPTURE_RATE_LOADER_CAPACITY, CAPTURE_RATE_LOADER_THREAD_NUM);

        setAdapter(new ClipItemAdapter(getLazyLoader(), mCaptureRateLoader, getCacheManager()));
        // The default callback gives the normal order; performClipSort swaps it for a reversing
        // wrapper.
        getAdapter().setCallback(new ClipItemCallback());
        getAdapter().setItemChoiceHelper(mItemChoiceHelper);
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_project;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained fragment outlives its activity, so the dialog helper is bound to the
        // current one.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
        // A mode that was open before recreation is started again with the callback kept in its
        // tag. Its onCreateActionMode runs again and re-inflates the menu.
        if (mActionMode != null) {
            ActionMode.Callback callback =
                    (ActionMode.Callback) mActionMode.getTag();
            mActionMode = getAppCompatActivity().startSupportActionMode(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses existing loaders, while onResume restarts them to pick up file changes
        // made while the fragment was hidden.
        getLoaderManager().initLoader(LOADER_CLIP_ITEM, new Bundle(), mClipItemLoaderCallbacks);
        getLoaderManager().initLoader(
                LOADER_SCREEN_GRAB_ITEM, new Bundle(), mScreenGrabItemLoaderCallbacks);
        // Re-attaches progress observers to delete tasks that may still be running from before a
        // stop.
        startActionTaskObserver();
        mClipCombineDelegate.onStart();
        mCaptureRateLoader.resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress is reshown if a combine was still waiting for capture rates or a rename is in
        // flight when the fragment comes back.
        if (!mRemainingLoadClipItems.isEmpty() || mIsRenaming) {
            showLoadingProgress(true);
        }
        updateTitle();
        updateProjectInfo();
        // The screen-grab loader always restarts. The clip loader restarts only without an open
        // action mode, so the list is not resynced under an active selection.
        getLoaderManager().restartLoader(
                LOADER_SCREEN_GRAB_ITEM, new Bundle(), mScreenGrabItemLoaderCallbacks);
        if (mActionMode == null) {
            getLoaderManager()
                    .restartLoader(LOADER_CLIP_ITEM, new Bundle(), mClipItemLoaderCallbacks);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so that a renamed project reopens under its new name.
        outState.putString("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", mProjectName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loading progress is hidden on pause; onResume shows it again if work is still
        // pending.
        hideLoadingProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        mClipCombineDelegate.onStop();
        // Capture-rate loads pause while stopped, and observers detach so that no dialog is driven
        // without a visible UI.
        mCaptureRateLoader.pause();
        stopActionTaskObserver();
    }

    @Override
    public void onDetach() {
        mClipCombineDelegate.onDetach();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The loader manager is shut down only on final destroy, because retained instances
        // survive configuration changes.
        mCaptureRateLoader.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_project, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When ClickTicker.tick() returns true, or the activity is gone, the click is dropped and
        // false is returned.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }
        if (item.getItemId() == R.id.action_select) {
            // Each toolbar action opens its own action mode. Assigning the result replaces any
            // previous mode reference.
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_combine) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mCombineActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_favorite) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mFavoriteActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mShareActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mDeleteActionMode);
            return true;
        } else if (item.getItemId() == R.id.action_sort) {
            performClipSort(item);
            // A sort event is sent with the DATE key on every toggle, whichever direction results.
            IddSortActionEvent.create().setSortKey(IddSortKey.DATE).send();
            return true;
        } else if (item.getItemId() == R.id.action_delete_project) {
            showDeleteProjectDialog();
            return true;
        } else if (item.getItemId() == R.id.action_rename_project) {
            // The rename dialog returns through onDialogResult under REQUEST_INPUT_RENAME_PROJECT,
            // carrying the new name in EXTRA_RESULT.
            getDialogManager().showDialogForResult(
                    CinemaDialogs.newRenameProjectDialog(getContext(), mProjectName, mStorageType),
                    REQUEST_INPUT_RENAME_PROJECT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only combine results are handled here.
        if (requestCode == ClipCombineDelegate.REQUEST_COMBINE_CLIP) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    String projectName = data.getStringExtra("com.velnenor.album.cinema.intent.extra.PROJECT_KEY");
                    // The completion bar appears only when the result names the project now shown.
                    // Objects.equals also covers a null project key.
                    if (uri != null && Objects.equals(projectName, mProjectName)) {
                        showCombineCompletedBar(uri);
                    }
                }
            } else if (resultCode == ClipCombineActivity.RESULT_ERROR) {
                // Both combine error results open a dialog tagged REQUEST_CHECK_COMBINE_ERROR;
                // confirming it cancels notification id 1.
                getDialogManager().showDialogForResult(
                        CinemaDialogs.newCombineErrorDialog(getContext()), REQUEST_CHECK_COMBINE_ERROR);
            } else if (resultCode == ClipCombineActivity.RESULT_ERROR_STORAGE_FULL) {
                getDialogManager().showDialogForResult(
                        CinemaDialogs.newCombineStorageFullErrorDialog(getContext()), REQUEST_CHECK_COMBINE_ERROR);
            }
        }
    }

    @Override
    public void onDialogResult(String requestTag, int resultCode, Intent data) {
        switch (requestTag) {
            case REQUEST_CONFIRM_DELETE_CLIPS:
                if (resultCode == Activity.RESULT_OK) {
                    // The checked items are read before finishActionMode runs, because ending the
                    // mode resets the shared choice helper.
                    ClipItem[] checkedItems = getCheckedItems();
                    mDeleteActionTask =
                            new DeleteActionTask(getContext(), mStorageType, checkedItems);
                    // The task starts before the observer is attached. Progress reported earlier
                    // is not replayed by this code, and onStart re-registers the observer after a
                    // stop.
                    mActionExecutor.execute(mDeleteActionTask);
                    mDeleteActionTask.registerProgressObserver(mDeleteProgressObserver);
                    finishActionMode();
                    IddDeleteActionEvent.create().from(IddScreenName.CLIP_LIST)
                            .contents(IddContentType.CLIP, checkedItems.length).send();
                }
                break;
            case REQUEST_CONFIRM_DELETE_PROJECT:
                if (resultCode == Activity.RESULT_OK) {
                    // Project deletion keeps its own task field and observer, so start and stop
                    // can re-register them independently of clip deletion.
                    mDeleteProjectActionTask =
                            new DeleteProjectActionTask(
                                    getContext(), mStorageType, mProjectName);
                    mActionExecutor.execute(mDeleteProjectActionTask);
                    mDeleteProjectActionTask
                            .registerProgressObserver(mDeleteProjectProgressObserver);
                    IddDeleteActionEvent.create().from(IddScreenName.CLIP_LIST)
                            .contents(IddContentType.PROJECT, 1).send();
                }
                break;
            case REQUEST_INPUT_RENAME_PROJECT:
                final String newName;
                if (resultCode == Activity.RESULT_OK) {
                    newName = data.getStringExtra(ProjectNameInputDialog.EXTRA_RESULT);
                    // A missing name returns immediately, which also skips the edit-title event
                    // sent at the end of this case.
                    if (newName == null) {
                        return;
                    }
                    // mIsRenaming makes both loaders hold back UI updates until onFinished. The
                    // non-cancelable progress overlay also blocks interaction meanwhile.
                    mIsRenaming = true;
                    showLoadingProgress(false);
                    mRenameProjectActionTask = new RenameProjectActionTask(getContext(),
                            new RenameProjectActionTask.Callback() {
                                @Override
                                public void onFailed() {
                                    mIsRenaming = false;
                                    hideLoadingProgress();
                                    stopActionTaskObserver();
                                    mProgressDialogHelper.release();
                                }

                                @Override
                                public void onFinished() {
                                    String newProjectRelativePath =
                                            ProjectPathUtils.getProjectRelativePath(newName);
                                    // Success is confirmed by checking that the new project path
                                    // now exists before the fragment switches to it. With no
                                    // context, or no such path, nothing here changes.
                                    if (getContext() != null && FileUtils.exists(getContext(),
                                                    mStorageType, newProjectRelativePath)) {
                                        // Keep the last browsed project pointing to the renamed project
                                        if (TextUtils.equals(mProjectName,
                                                CinemaProPreferences.getLastProjectName(getContext()))) {
                                            CinemaProPreferences.setLastProjectName(getContext(), newName);
                                        }
                                        mIsRenaming = false;
                                        // The new name must be set before the title update and the
                                        // loader restarts, because the loaders read mProjectName
                                        // when they are created.
                                        mProjectName = newName;
                                        updateTitle();
                                        updateProjectInfo();
                                        getLoaderManager().restartLoader(
                                                LOADER_SCREEN_GRAB_ITEM, new Bundle(), mScreenGrabItemLoaderCallbacks);
                                        getLoaderManager()
                                                .restartLoader(LOADER_CLIP_ITEM, new Bundle(), mClipItemLoaderCallbacks);
                                        hideLoadingProgress();
                                        stopActionTaskObserver();
                                        mProgressDialogHelper.release();
                                    }
                                }
                            }, mStorageType, mProjectName, newName);
                    mActionExecutor.execute(mRenameProjectActionTask);
                }
                // Sent for both confirmed and cancelled renames, with the flag telling them apart.
                IddEditProjectTitleEvent.create().isEditCompleted(resultCode == Activity.RESULT_OK)
                        .send();
                break;
            case REQUEST_CHECK_COMBINE_ERROR:
                if (resultCode == Activity.RESULT_OK) {
                    // Confirming the combine error dialog cancels notification id 1.
                    NotificationUtils.cancel(getContext(), 1);
                }
                break;
            default:
                // Unknown tags are passed to the base class.
                super.onDialogResult(requestTag, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onItemClick(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                               View view) {
        if (getActivity() == null) {
            return false;
        } else if (viewHolder.getAdapterPosition() <= -1){
            return false;
        }

        // In any action mode a click toggles selection, and it is not subject to ClickTicker.
        if (mActionMode != null) {
            doSelectItem(viewHolder.getAdapterPosition());
            return true;
        } else if (ClickTicker.tick()) {
            return true;
        }

        switch (viewHolder.getItemViewType()) {
            // The screen-grab tile opens the screen-grab list for this project.
            case ClipItemAdapter.VIEW_TYPE_SCREEN_GRAB_ITEM:
                ScreenGrabListActivity.startClipScreenGrabListActivity(getActivity(), mProjectName);
                return true;
            case ClipItemAdapter.VIEW_TYPE_CLIP_ITEM: {
                ClipItem item = (ClipItem) getAdapter().get(viewHolder.getAdapterPosition());
                // The player receives the tapped uri, every clip uri in adapter order and the
                // matching SQL sort order, so it can step through clips in the same sequence.
                ArchiveIntents.startPlayerActivity(
                        getActivity(), item.uri, getClipUriList(), mProjectName, mStorageType,
                        getSortOrder(), item.mimeType, CinemaProPreferences.getPrivacyPolicyValue(getActivity()));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                   View view) {
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        // A long press opens multi-select if no mode is active, then toggles the pressed item.
        // Inside an existing mode it simply toggles.
        if (mActionMode == null) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
        }

        doSelectItem(viewHolder.getAdapterPosition());
        return true;
    }

    private void doSelectItem(int position) {
        // Non-clip rows, such as the screen-grab tile, are never toggled.
        if (!(getAdapter().get(position) instanceof ClipItem)) {
            return;
        }
        mItemChoiceHelper.toggleItemChecked(position);
        ClipItem clipItem = (ClipItem) getAdapter().get(position);
        // The favorite count is adjusted after the toggle by reading the new state. For example,
        // checking a flagged clip raises it from 1 to 2, and unchecking lowers it back to 1.
        if (clipItem.flagged) {
            if (mItemChoiceHelper.isItemChecked(position)) {
                mSelectedFavorites++;
            } else {
                mSelectedFavorites--;
            }
        }
        // invalidate triggers onPrepareActionMode, which refreshes the count title and the menu
        // visibility.
        mActionMode.invalidate();
    }

    private void performClipSort(MenuItem item) {
        // Each call flips the order. The reversed wrapper goes around a fresh ClipItemCallback,
        // and the icon and toast show the order now in effect.
        mIsOrderReversed = !mIsOrderReversed;
        if (mIsOrderReversed) {
            getAdapter().setCallback(new ReversedOrderClipItemCallback(new ClipItemCallback()));
            item.setIcon(R.drawable.cine_arch_clip_sort_ascending_icn);
            Toast.makeText(getContext(), R.string.cine_arch_menu_sort_ascend_txt, Toast.LENGTH_LONG).show();
        } else {
            getAdapter().setCallback(new ClipItemCallback());
            item.setIcon(R.drawable.cine_arch_clip_sort_descending_icn);
            Toast.makeText(getContext(), R.string.cine_arch_menu_sort_descend_txt, Toast.LENGTH_LONG).show();
        }
        // A full rebind is needed because every position may move.
        getAdapter().notifyDataSetChanged();
    }

    private void updateTitle() {
        // A null name yields the title format with an empty string.
        if (mProjectName != null) {
            getActivity()
                    .setTitle(getString(R.string.cine_arch_actionbar_title_clip_txt, mProjectName));
        } else {
            getActivity()
                    .setTitle(getString(R.string.cine_arch_actionbar_title_clip_txt, ""));
        }
    }

    private void updateProjectInfo() {
        // Without storage permission or a view, the project info panel is left as it was.
        if (!PermissionUtils.hasStoragePermission(getContext())) {
            return;
        }
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        // Info is reloaded and the project migrated each time, on resume and after a rename. The
        // adapter gets the same info, null included.
        mProjectInfo = CinemaProject.loadProjectInfo(getContext(), mStorageType, mProjectName);
        ProjectMigrationService.migrateProject(getContext(), mProjectName, mStorageType);
        getAdapter().setProjectInfo(mProjectInfo);
        // The resolution and fps panel is shown only when project info was found.
        if (mProjectInfo != null) {
            ((ViewGroup) rootView.findViewById(R.id.layout_project_info)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txt_resolution))
                    .setText(mProjectInfo.videoSizeText);
            ((TextView) rootView.findViewById(R.id.txt_fps)).setText(mProjectInfo.fpsText);
        } else {
            ((ViewGroup) rootView.findViewById(R.id.layout_project_info)).setVisibility(View.GONE);
        }
    }

    private void checkAndStartCombine() {
        // If any checked clip has no cached capture rate, loading starts and this method returns.
        // The capture-rate callback calls it again once every queued load completes, and the
        // second pass finds them all cached and goes on.
        if (needToLoadUnacquiredCaptureRate()) {
            showLoadingProgress(true);
            loadUnacquiredCaptureRate();
            return;
        }
        hideLoadingProgress();

        // Equal rates combine at once and close the mode. Otherwise the mode stays open under the
        // explanatory dialog.
        if (isSameFpsSelected()) {
            startCombineAction();
            finishActionMode();
        } else {
            showCombineDifferentFpsDialog();
        }
    }

    private void startCombineAction() {
        // Combining proceeds only when the notification channel is created. Otherwise the combine
        // error dialog is shown.
        if (NotificationUtils.createNotificationChannel(getContext())) {
            Bundle options = new Bundle();
            if (mProjectInfo != null) {
                // The mime is always video/mp4. Width and height are added only when both are
                // positive, so 1920 by 1080 is passed while 0 by 1080 is omitted.
                options.putString("mime", "video/mp4");
                if (mProjectInfo.videoSizeWidth > 0 && mProjectInfo.videoSizeHeight > 0) {
                    options.putInt("width", mProjectInfo.videoSizeWidth);
                    options.putInt("height", mProjectInfo.videoSizeHeight);
                }
            } else {
                options.putString("mime", "video/mp4");
            }
            ArrayList<Uri> inputUriList = new ArrayList<>();
            // The uris keep the order of getCheckedItemUri, which is the order set by the choice
            // helper's values rather than by grid position.
            Collections.addAll(inputUriList, getCheckedItemUri());
            mClipCombineDelegate.startCombineAction(mProjectName, options, inputUriList, mStorageType);
        } else {
            getDialogManager().showDialogForResult(
                    CinemaDialogs.newCombineErrorDialog(getContext()), REQUEST_CHECK_COMBINE_ERROR);
        }
    }

    /**
     * Adds the favorite flag to all checked clips in the background and sends an event with the
     * number of clips.
     */
    private void startAddFavoriteAction() {
        ClipItem[] checkedItems = getCheckedItems();
        FavoriteActionTask action =
                new FavoriteActionTask(getContext(), true, mStorageType, checkedItems);
        mActionExecutor.execute(action);
        IddFavoriteActionEvent.create().from(IddScreenName.CLIP_LIST)
                .contents(IddContentType.CLIP, checkedItems.length).send();
    }

    /**
     * The removal path runs the same task with false and sends no event.
     */
    private void startRemoveFavoriteAction() {
        FavoriteActionTask action =
                new FavoriteActionTask(getContext(), false, mStorageType, getCheckedItems());
        mActionExecutor.execute(action);
    }

    private void startShareAction() {
        // Shares the checked clip uris through a chooser with the generic video type.
        AndroidIntents.startSendChooserActivity(
                getContext(), getCheckedItemUri(), "video/*", IddScreenName.CLIP_LIST,
                IddContentType.CLIP);
    }

    private void showDeleteDialog() {
        // The count is shown in the confirmation text; the items themselves are read only after
        // confirmation.
        int checkedCount = mItemChoiceHelper.getCheckedItemCount();
        getDialogManager().showDialogForResult(
                CinemaDialogs.newDeleteDialog(getContext(), checkedCount), REQUEST_CONFIRM_DELETE_CLIPS);
    }

    private void showDeleteProjectDialog() {
        getDialogManager().showDialogForResult(
                CinemaDialogs.newDeleteProjectDialog(getContext()), REQUEST_CONFIRM_DELETE_PROJECT);
    }

    /**
     * Shown without a result tag, so dismissing it changes no state here.
     */
    private void showCombineDifferentFpsDialog() {
        getDialogManager().showDialog(
                CinemaDialogs.newCombineDifferentFpsDescriptionDialog(getContext()), REQUEST_CONFIRM_COMBINE_DESCRIPTION);
    }

    private void showCombineCompletedBar(final Uri uri) {
        // The bar needs a view to anchor to, so it is skipped when the view is gone.
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        Snackbar.make(rootView, R.string.cine_arch_message_creation_complete_txt,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.cine_arch_button_play_txt, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is looked up again on click, since the bar can outlive it.
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        ArchiveIntents.startPlayerActivity(
                                activity, uri, null, mProjectName, mStorageType, null, "video/*", CinemaProPreferences.getPrivacyPolicyValue(getActivity()));
                    }
                })
                .show();
    }

    /**
     * Collects clip uris in current adapter order, skipping the screen-grab row.
     */
    private ArrayList<Uri> getClipUriList() {
        ArrayList<Uri> list = new ArrayList<>();
        ClipItemAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.get(i) instanceof ClipItem) {
                list.add(((ClipItem) getAdapter().get(i)).uri);
            }
        }
        return list;
    }

    /**
     * The helper's array maps adapter position to a value that is used here as the output index.
     * So the array follows the order those values give, not grid position, and each value must be
     * a distinct index below the count.
     */
    private ClipItem[] getCheckedItems() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int length = checkedItems.size();
        ClipItem[] checked = new ClipItem[length];
        for (int i = 0; i < length; i++) {
            int position = checkedItems.keyAt(i);
            checked[checkedItems.valueAt(i)] = (ClipItem) adapter.get(position);
        }
        return checked;
    }

    /**
     * Same position-to-index placement as getCheckedItems, but returns only uris.
     */
    private Uri[] getCheckedItemUri() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int length = checkedItems.size();
        Uri[] checked = new Uri[length];
        for (int i = 0; i < length; i++) {
            int position = checkedItems.keyAt(i);
            checked[checkedItems.valueAt(i)] = ((ClipItem) adapter.get(position)).uri;
        }
        return checked;
    }

    /**
     * Counts flagged clips among the checked positions. Casting is safe here only because
     * screen-grab rows are excluded from choice.
     */
    private int getSelectedFavoriteCount() {
        ClipItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int size = checkedItems.size();
        int favoriteCount = 0;
        for (int i = 0; i < size; i++) {
            int position = checkedItems.keyAt(i);
            ClipItem clipItem = (ClipItem) adapter.get(position);
            if (clipItem.flagged) {
                favoriteCount++;
            }
        }
        return favoriteCount;
    }

    /**
     * Finishes the mode and clears the reference at once, without waiting for onDestroyActionMode.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Called from onStart, so tasks that outlived a stop or recreation report to the current
     * observers again.
     */
    private void startActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.registerProgressObserver(mDeleteProgressObserver);
        }
        if (mDeleteProjectActionTask != null) {
            mDeleteProjectActionTask.registerProgressObserver(mDeleteProjectProgressObserver);
        }
        if (mProgressDialogHelper != null && !mProgressDialogHelper.isShowing()) {
            mProgressDialogHelper.show();
        }
    }

    /**
     * Mirrors startActionTaskObserver on stop. The rename callbacks also call it to dismiss the
     * dialog.
     */
    private void stopActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.unregisterProgressObserver();
        }
        if (mDeleteProjectActionTask != null) {
            mDeleteProjectActionTask.unregisterProgressObserver();
        }
        if (mProgressDialogHelper != null && mProgressDialogHelper.isShowing()) {
            mProgressDialogHelper.dismiss();
        }
    }

    private boolean isDataNotFound() {
        // Returns false while either result is unknown. For example, with an empty clip map and a
        // null screen-grab result the screen stays open.
        if (mClipItems == null || !mClipItems.isEmpty()) {
            return false;
        } else if (mScreenGrabItem == null || mScreenGrabItem.numberOfScreenGrabs != 0) {
            return false;
        } else if (projectInfoExists()) {
            return false;
        }
        return true;
    }

    private boolean projectInfoExists() {
        if (mProjectName == null) {
            return false;
        }

        // The info file sits next to the project path with the .project_info suffix.
        String filename = ProjectPathUtils.getProjectRelativePath(mProjectName) + ".project_info";
        return FileUtils.exists(getContext(), mStorageType, filename);
    }

    private void syncAdapter() {
        // A detached fragment, or a missing result from either loader, leaves the adapter
        // untouched.
        if (getContext() == null) {
            return;
        }
        if (mScreenGrabItem == null || mClipItems == null) {
            return;
        }

        // A grab item with zero grabs is replaced by null, so no tile appears.
        if (mScreenGrabItem.numberOfScreenGrabs == 0) {
            getAdapter().setScreenGrabItem(null);
        } else {
            getAdapter().setScreenGrabItem(mScreenGrabItem);
        }

        getAdapter().syncTo(mClipItems);
        // Only the first row is refreshed after the sync. With 3 columns and 2 items, 2 positions
        // are refreshed; with 3 columns and 40 items, 3.
        getAdapter().notifyItemRangeChanged(0, Math.min(getGridColumns(getContext()), getAdapter().getItemCount()));
    }

    private boolean needToLoadUnacquiredCaptureRate() {
        // Rebuilds the pending map from the current selection each call. An uncached clip is one
        // whose capture-rate cache key returns null.
        ClipItem[] checkedItems = getCheckedItems();
        mRemainingLoadClipItems.clear();
        boolean needToLoad = false;
        for (ClipItem clipItem : checkedItems) {
            // Stops once 1000 clips are queued and returns true, since those entries were added.
            // Later clips are picked up on the pass that runs after this batch completes.
            if (mRemainingLoadClipItems.size() >= CAPTURE_RATE_LOADER_CAPACITY) {
                return needToLoad;
            }
            Object cache = getCacheManager().get(clipItem.getCaptureRateCacheKey());
            if (cache == null) {
                mRemainingLoadClipItems.put(clipItem.getContentKey(), clipItem);
                needToLoad = true;
            }
        }
        return needToLoad;
    }

    private void loadUnacquiredCaptureRate() {
        // The manager is resumed in case an earlier cancellation paused it.
        mCaptureRateLoader.resume();
        // A copy is iterated because completions remove entries from the map.
        ArrayList<ClipItem> cloneList = new ArrayList<>(mRemainingLoadClipItems.values());
        for (ClipItem clipItem : cloneList) {
            LazyLoader loader = clipItem.createCaptureRateLoader(getContext());
            clipItem.loadCaptureRate(mCaptureRateLoader, loader, getCaptureRateLoaderCallbacks(),
                    CAPTURE_RATE_LOADER_TAG);
        }
    }

    private LazyLoaderManager.LazyLoaderCallbacks<ClipItem> getCaptureRateLoaderCallbacks() {
        return new LazyLoaderManager.LazyLoaderCallbacks<ClipItem>() {
            @Override
            public void onLoadCompleted(LazyLoader loader, ClipItem data) {
                // Each completion caches the rate, so the next needToLoadUnacquiredCaptureRate
                // pass skips this clip, and the loaded item replaces the stale one in mClipItems.
                getCacheManager().put(data.getCaptureRateCacheKey(),
                        new ClipItemCaptureRate(data.captureRate));
                mClipItems.put(data.getContentKey(), data);
                mRemainingLoadClipItems.remove(data.getContentKey());

                // Only the last completion resyncs and retries the combine, and only while a mode
                // is still open. If the user left the mode, the results are just cached.
                if (mRemainingLoadClipItems.isEmpty()) {
                    if (mActionMode != null) {
                        syncAdapter();
                        checkAndStartCombine();
                    }
                }
            }

            @Override
            public void onLoadCanceled() {
                // A cancelled load pauses the manager, drops the progress and ends the mode,
                // showing the different-rate dialog instead of combining.
                mCaptureRateLoader.pause();
                hideLoadingProgress();
                showCombineDifferentFpsDialog();
                finishActionMode();
            }
        };
    }

    private boolean isSameFpsSelected() {
        boolean isSame = true;
        ClipItem[] checkedItems = getCheckedItems();

        // Each clip's capture rate is compared with the first clip's. An empty or single selection
        // counts as same; a null rate equals only another null.
        for (int i=0; i<checkedItems.length; ++i) {
            if (i > 0 && !TextUtils.equals(checkedItems[0].captureRate, checkedItems[i].captureRate)) {
                isSame = false;
                break;
            }
        }
        return isSame;
    }

    /**
     * DATE_TAKEN, with the file path as tie-breaker. Descending is the normal order and matches
     * the unreversed adapter callback.
     */
    private String getSortOrder() {
        String order;
        if (mIsOrderReversed) {
            order = MediaStore.Video.Media.DATE_TAKEN + " ASC , " + MediaStore.Video.Media.DATA + " ASC ";
        } else {
            order = MediaStore.Video.Media.DATE_TAKEN + " DESC , " + MediaStore.Video.Media.DATA + " DESC ";
        }
        return order;
    }

    private void inflateMenu(ActionMode mode, Menu menu, @MenuRes int resourceId) {
        // A ToolbarActionMode inflates into its own toolbar; other modes use the menu given to the
        // callback.
        if (mode instanceof ToolbarActionMode) {
            ((ToolbarActionMode) mode).inflateMenu(resourceId);
        } else {
            mode.getMenuInflater().inflate(resourceId, menu);
        }
    }

}
