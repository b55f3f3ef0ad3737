/*
 * Shows the screen grabs of one project and storage type in a grid, loading them through a loader
 * whose map result is synced into the adapter, and closes the activity when that result is empty.
 * Tapping an item opens a pager over every grab, while a long press or the options menu starts one
 * of four action modes that share one ItemChoiceHelper and a running count of checked favorites.
 * Those modes lead to favorite, share or delete work, and deletion first passes through a
 * confirmation dialog. The instance is retained, so the delete task and action mode outlive the
 * activity and are re-bound to each new one. Screen name and content type for the events and the
 * pager choice come from the hosting activity's intent.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
import com.velnenor.album.cinema.common.os.Bundles;
import com.velnenor.album.cinema.common.view.ClickTicker;
import com.velnenor.album.cinema.common.view.ToolbarActionMode;
import com.velnenor.album.cinema.common.widget.ItemChoiceHelper;
import com.velnenor.album.cinema.idd.event.IddDeleteActionEvent;
import com.velnenor.album.cinema.idd.event.IddFavoriteActionEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.ui.action.DeleteActionTask;
import com.velnenor.album.cinema.ui.action.FavoriteActionTask;
import com.velnenor.album.cinema.ui.action.ProgressActionTask;
import com.velnenor.album.cinema.ui.common.BaseGridFragment;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;
import java.util.Map;

/**
 * UI Fragment for showing the list of screen grabs
 */
public class ScreenGrabListFragment extends BaseGridFragment<ScreenGrabListAdapter>
        implements LoaderManager.LoaderCallbacks<Map<String, ScreenGrabItem>> {

    private static final String EXTRA_SCREEN_GRAB_DIR =
            "com.velnenor.album.cinema.intent.extra.screen_grab_dir";

    /**
     * Tag handed to the dialog manager with the delete confirmation; onDialogResult matches it to
     * know which dialog answered.
     */
    private static final String REQUEST_CONFIRM_DELETE_ITEMS = "REQUEST_CONFIRM_DELETE_ITEMS";

    /**
     * Loader id; onCreateLoader builds a loader only for this id and throws for any other.
     */
    private static final int LOADER = 101;

    /**
     * Holds the checked positions for every action mode; each mode switches it to multiple choice
     * on create and back to none on destroy.
     */
    private final ItemChoiceHelper mItemChoiceHelper = new ItemChoiceHelper();
    /**
     * Number of checked items whose flagged field is set, kept in step by doSelectItem and
     * recomputed when a mode starts or select-all runs. The menus compare it with the checked
     * count to choose between add and remove favorite.
     */
    private int mSelectedFavorites;
    /**
     * Non-null only while one of the four action modes is active; each callback's
     * onDestroyActionMode sets it back to null. Its state also decides whether clicks select items
     * and whether onResume reloads.
     */
    private ActionMode mActionMode;
    private StorageType mStorageType;
    private String mProjectName;
    /**
     * Kept in a field, unlike the favorite tasks, so its progress observer can be attached again
     * in onStart after the fragment was stopped or its activity recreated.
     */
    private DeleteActionTask mDeleteActionTask;
    private ProgressDialogHelper mProgressDialogHelper;

    /**
     * create instance.
     *
     * @return fragment object
     */
    public static ScreenGrabListFragment newInstance(String projectName, StorageType storageType) {
        // Both values go into the fragment arguments and are read back under the same keys in
        // onCreate.
        Bundle args = new Bundle();
        args.putString("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName);
        args.putSerializable("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", storageType);
        ScreenGrabListFragment fragment = new ScreenGrabListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getGridColumns(Context context) {
        return context.getResources().getInteger(R.integer.cine_arch_column_num_screengrab_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields, such as the running delete task and the current
        // action mode, across activity recreation. That is why onActivityCreated has to re-bind
        // them to the new activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Falls back to an empty project name when the argument is absent.
        mProjectName = Bundles.getString(getArguments(),
                "com.velnenor.album.cinema.intent.extra.PROJECT_NAME", "");

        mStorageType = (StorageType) getArguments()
                .getSerializable("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE");
        // The adapter gets the choice helper so it can show which positions are checked.
        setAdapter(new ScreenGrabListAdapter(getLazyLoader(), getCacheManager()));
        getAdapter().setItemChoiceHelper(mItemChoiceHelper);
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screengrab_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained fragment outlives its activity, so the dialog helper is bound to the
        // current one.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());

        // A mode left from the previous activity is started again on the new one. Its callback is
        // taken from the tag that every onCreateActionMode stores with mode.setTag(this).
        if (mActionMode != null) {
            ActionMode.Callback callback = (ActionMode.Callback) mActionMode.getTag();
            mActionMode = getAppCompatActivity().startSupportActionMode(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this fragment as the loader callback; a loader that already exists is reused,
        // not rebuilt.
        getLoaderManager().initLoader(LOADER, new Bundle(), this);
        // Attaches the progress dialog again to a delete task that was still running while the
        // fragment was stopped.
        startActionTaskObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded only when no selection is active, so checked positions in the
        // choice helper are not shifted by a re-sync under them.
        if (mActionMode == null) {
            getLoaderManager().restartLoader(LOADER, new Bundle(), this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the delete observer and closes the dialog while stopped; onStart attaches them
        // again.
        stopActionTaskObserver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_screengrab_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When ClickTicker.tick() returns true, or the fragment has no activity, the menu click is
        // ignored and false is returned.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        // Each of the four menu items starts a different action mode callback. The returned mode
        // is kept in mActionMode, which changes how item clicks behave.
        if (R.id.action_select == item.getItemId()) {
            mActionMode =
                    getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
            return true;
        } else if (R.id.action_favorite == item.getItemId()) {
            mActionMode =
                    getAppCompatActivity().startSupportActionMode(mFavoriteActionMode);
            return true;
        } else if (R.id.action_share == item.getItemId()) {
            mActionMode =
                    getAppCompatActivity().startSupportActionMode(mShareActionMode);
            return true;
        } else if (R.id.action_delete == item.getItemId()) {
            mActionMode =
                    getAppCompatActivity().startSupportActionMode(mDeleteActionMode);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDialogResult(String tag, int which, Intent data) {
        switch (tag) {
            case REQUEST_CONFIRM_DELETE_ITEMS:
                // Only the positive button acts; any other answer leaves the mode and the
                // selection as they were.
                if (which == Dialog.BUTTON_POSITIVE) {
                    // The checked items are read before finishActionMode runs, because its
                    // onDestroyActionMode callback resets the choice mode.
                    ScreenGrabItem[] items = getCheckedItems();
                    mDeleteActionTask = new DeleteActionTask(getContext(), mStorageType, items);
                    mActionExecutor.execute(mDeleteActionTask);
                    // Attaches the progress dialog to the task just started.
                    startActionTaskObserver();
                    finishActionMode();

                    IddScreenName screenName = getActivity().getIntent()
                            .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME",
                                    IddScreenName.class);
                    IddContentType contentType = getActivity().getIntent()
                            .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE",
                                    IddContentType.class);
                    // Reports the deletion with the number of items passed to the task.
                    IddDeleteActionEvent.create().from(screenName).contents(
                            contentType, items.length).send();
                }
                break;
            default:
                super.onDialogResult(tag, which, data);
                break;
        }
    }

    @Override
    public Loader<Map<String, ScreenGrabItem>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER:
                return new ScreenGrabItemLoader(getContext(), mProjectName, mStorageType);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ScreenGrabItem>> loader,
            Map<String, ScreenGrabItem> data) {
        // An empty result, for example after every grab was deleted, closes the hosting activity
        // instead of showing an empty grid.
        if (data.isEmpty()) {
            getActivity().finish();
        } else {
            getAdapter().syncTo(data);

            // Refreshes only the first row. The count is capped by the item count, so 3 columns
            // with 2 items notifies positions 0 and 1.
            getAdapter().notifyItemRangeChanged(0,
                    Math.min(getGridColumns(getContext()), getAdapter().getItemCount()));

            IddScreenEventDelegate.get(getActivity()).onContentShown(data.size());
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ScreenGrabItem>> loader) {
        // Empties the adapter so it holds no items from a loader that has been reset.
        getAdapter().clear();
    }

    @Override
    public boolean onItemClick(RecyclerView recyclerView, RecyclerView.ViewHolder vh, View v) {
        // A holder no longer bound to the adapter reports position -1, so the click is dropped.
        if (getActivity() == null || vh.getAdapterPosition() <= -1) {
            return false;
        }
        // While an action mode is active, a tap toggles the item's check state instead of opening
        // it.
        if (mActionMode != null) {
            doSelectItem(vh.getAdapterPosition());
        } else {
            if (!ClickTicker.tick()) {
                Uri uri = getAdapter().get(vh.getAdapterPosition()).uri;
                IddContentType contentType = getActivity().getIntent()
                        .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE",
                                IddContentType.class);
                // The pager is chosen by the content type in the activity intent; for any other
                // type, the tap opens nothing but is still reported as handled.
                if (contentType == IddContentType.CLIP_SCREEN_GRAB) {
                    // Passes the URIs of all items in adapter order, so the pager can page from
                    // the tapped grab to the others.
                    ScreenGrabPagerActivity.startClipScreenGrabPlayerActivity(getContext(),
                            mProjectName, uri, getGrabUriList());
                } else if (contentType == IddContentType.FINAL_FILM_SCREEN_GRAB) {
                    ScreenGrabPagerActivity.startCinemaScreenGrabPlayerActivity(getContext(),
                            mProjectName, uri, getGrabUriList());
                }
            }
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.ViewHolder vh,
            View v) {
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        // A long press starts multi-select only when no mode is active; otherwise it toggles the
        // item inside the current mode.
        if (mActionMode == null) {
            mActionMode =
                    getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
        }
        // mActionMode is set by this point, which doSelectItem needs for invalidate().
        doSelectItem(vh.getAdapterPosition());
        return true;
    }

    /**
     * General selection mode offering favorite, share, delete and select-all in one menu.
     */
    private final ActionMode.Callback mMultiSelectActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // multiple choice
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_screengrab_list_multi_select);
            // Stores the callback on the mode so onActivityCreated can restart this same mode on a
            // recreated activity.
            mode.setTag(this);
            //init favorite count
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            int selectCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectCount));
            boolean selected = selectCount > 0;
            // All checked items count as favorites only when at least one is checked and each one
            // is flagged. For example, 3 checked with 3 flagged shows remove only, 3 checked with
            // 2 flagged shows add only, and 0 checked hides both.
            boolean allItemFavorite = selectCount != 0 && selectCount == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!allItemFavorite && selected);
            menu.findItem(R.id.action_remove_favorite).setVisible(allItemFavorite && selected);
            menu.findItem(R.id.action_share).setVisible(selected);
            menu.findItem(R.id.action_delete).setVisible(selected);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem menuItem) {
            if (R.id.action_add_favorite == menuItem.getItemId()) {
                startAddFavoriteAction();
                // Favorite and share actions end the mode at once, while delete keeps it open
                // until the dialog is answered.
                mode.finish();
                return true;
            } else if (R.id.action_remove_favorite == menuItem.getItemId()) {
                startRemoveFavoriteAction();
                mode.finish();
                return true;
            } else if (R.id.action_share == menuItem.getItemId()) {
                startShareAction();
                mode.finish();
                return true;
            } else if (R.id.action_delete == menuItem.getItemId()) {
                // The mode stays open here; onDialogResult finishes it only after a positive
                // answer.
                showDeleteDialog();
                return true;
            } else if (R.id.action_select_all == menuItem.getItemId()) {
                // Checks every position, so the favorite count has to be computed again from
                // scratch instead of adjusted step by step.
                mItemChoiceHelper.allChoices(getAdapter().size(), true);
                mSelectedFavorites = getSelectedFavoriteCount();
                // Calls onPrepareActionMode again to update the title and menu visibility.
                mActionMode.invalidate();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // no choice
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Favorite-only mode: one of add or remove is always visible, and both are disabled while
     * nothing is checked.
     */
    private final ActionMode.Callback mFavoriteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_favorite);
            mode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            int selectCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectCount));
            boolean selected = selectCount > 0;
            menu.findItem(R.id.action_add_favorite).setEnabled(selected);
            menu.findItem(R.id.action_remove_favorite).setEnabled(selected);
            // With nothing checked, allItemFavorite is false, so add is shown but stays disabled.
            boolean allItemFavorite = selectCount != 0 && selectCount == mSelectedFavorites;
            menu.findItem(R.id.action_add_favorite).setVisible(!allItemFavorite);
            menu.findItem(R.id.action_remove_favorite).setVisible(allItemFavorite);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem menuItem) {
            if (R.id.action_add_favorite == menuItem.getItemId()) {
                startAddFavoriteAction();
            } else if (R.id.action_remove_favorite == menuItem.getItemId()) {
                startRemoveFavoriteAction();
            }
            // Any action item ends the mode, even one that matches neither favorite id.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Share-only mode; its single action sends the checked items and ends the mode.
     */
    private final ActionMode.Callback mShareActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_share);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            int selectCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectCount));
            menu.findItem(R.id.action_share).setEnabled(selectCount > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem menuItem) {
            // The clicked menu item isn't checked, because this mode's menu exists only to trigger
            // sharing.
            startShareAction();
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Delete-only mode. Its action opens the confirmation dialog and leaves the mode to be
     * finished by onDialogResult.
     */
    private final ActionMode.Callback mDeleteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_delete);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            int selectCount = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(selectCount));
            menu.findItem(R.id.action_delete).setEnabled(selectCount > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem menuItem) {
            showDeleteDialog();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Toggles the check state and then adjusts mSelectedFavorites by one only if the item is
     * flagged, matching the new state. For example, checking a flagged item raises the count from
     * 1 to 2.
     */
    private void doSelectItem(int position) {
        mItemChoiceHelper.toggleItemChecked(position);
        if (getAdapter().get(position).flagged) {
            if (mItemChoiceHelper.isItemChecked(position)) {
                mSelectedFavorites++;
            } else {
                mSelectedFavorites--;
            }
        }
        // Calls onPrepareActionMode again so the title count and the favorite menu items follow
        // the new selection.
        mActionMode.invalidate();
    }

    private void startAddFavoriteAction() {
        ScreenGrabItem[] items = getCheckedItems();
        // Runs the favorite task with true to add; startRemoveFavoriteAction passes false to
        // remove.
        mActionExecutor.execute(new FavoriteActionTask(
                getContext(), true, mStorageType, items));

        IddScreenName screenName = getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME",
                        IddScreenName.class);
        IddContentType contentType = getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE",
                        IddContentType.class);
        IddFavoriteActionEvent.create().from(screenName).contents(
                contentType, items.length).send();
    }

    private void startRemoveFavoriteAction() {
        mActionExecutor.execute(new FavoriteActionTask(
                getContext(), false, mStorageType, getCheckedItems()));
    }

    private void startShareAction() {
        IddScreenName screenName = getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME",
                        IddScreenName.class);
        IddContentType contentType = getActivity().getIntent()
                .getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE",
                        IddContentType.class);
        // Sends the checked items' URIs as images through a chooser, with the screen name and
        // content type taken from the activity intent.
        AndroidIntents.startSendChooserActivity(getContext(), getCheckedItemUri(), "image/*",
                screenName, contentType);
    }

    private void showDeleteDialog() {
        int selectCount = mItemChoiceHelper.getCheckedItemCount();
        getDialogManager().showDialogForResult(
                CinemaDialogs.newDeleteDialog(getContext(), selectCount),
                REQUEST_CONFIRM_DELETE_ITEMS);
    }

    /**
     * Gathers the URIs of all adapter items in adapter order, not just the checked ones.
     */
    private ArrayList<Uri> getGrabUriList() {
        ArrayList<Uri> uris = new ArrayList<>();
        ScreenGrabListAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ScreenGrabItem item = adapter.get(i);
            uris.add(item.uri);
        }
        return uris;
    }

    /**
     * Each checked item is placed at the array index given by the value the choice helper stores
     * for its position. The array length equals the number of checked entries.
     */
    private ScreenGrabItem[] getCheckedItems() {
        ScreenGrabListAdapter adapter = getAdapter();
        SparseIntArray items = mItemChoiceHelper.getCheckedItems();
        final int size = items.size();
        final ScreenGrabItem[] grabs = new ScreenGrabItem[size];
        for (int i = 0; i < size; i++) {
            int position = items.keyAt(i);
            grabs[items.valueAt(i)] = adapter.get(position);
        }
        return grabs;
    }

    /**
     * Builds the same layout as getCheckedItems, holding only URIs.
     */
    private Uri[] getCheckedItemUri() {
        ScreenGrabListAdapter adapter = getAdapter();
        SparseIntArray items = mItemChoiceHelper.getCheckedItems();
        final int size = items.size();
        final Uri[] uris = new Uri[size];
        for (int i = 0; i < size; i++) {
            int position = items.keyAt(i);
            uris[items.valueAt(i)] = adapter.get(position).uri;
        }
        return uris;
    }

    /**
     * Counts flagged items among the checked positions. It is used to set mSelectedFavorites when
     * a mode starts and after select-all.
     */
    private int getSelectedFavoriteCount() {
        ScreenGrabListAdapter adapter = getAdapter();
        SparseIntArray items = mItemChoiceHelper.getCheckedItems();
        final int size = items.size();
        int selectedFavorite = 0;
        for (int i = 0; i < size; i++) {
            int position = items.keyAt(i);
            if (adapter.get(position).flagged) {
                selectedFavorite++;
            }
        }
        return selectedFavorite;
    }

    /**
     * Finishing the mode runs its onDestroyActionMode, which resets the choice mode. Null is set
     * here too so the field is cleared even if that callback does not run.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Has an effect only after a delete has been started; it registers an observer that turns the
     * task's progress into the progress dialog.
     */
    private void startActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.registerProgressObserver(
                    new ProgressActionTask.ProgressObserver() {
                        @Override
                        public void onProgress(ProgressActionTask.Status status, int current,
                                int total) {
                            // A bar is shown only for a running delete of at least 10 items. For
                            // example, 12 items show 5 of 12 when five are done, while 4 items
                            // never open the dialog.
                            if (status == ProgressActionTask.Status.RUNNING && total >= 10) {
                                if (!mProgressDialogHelper.isShowing()) {
                                    mProgressDialogHelper.showWithHorizontalBar(
                                            R.string.cine_arch_dialog_delete_progress_txt);
                                }
                                mProgressDialogHelper.setProgress(current, total);
                            } else {
                                // Any other status, or a total under 10, closes the dialog if it
                                // is showing.
                                if (mProgressDialogHelper.isShowing()) {
                                    mProgressDialogHelper.dismiss();
                                }
                            }
                        }
                    });
        }
    }

    private void stopActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.unregisterProgressObserver();
        }
        // Runs even when no delete was started, so mProgressDialogHelper must already exist, which
        // onCreate ensures.
        mProgressDialogHelper.dismiss();
    }

    private void inflateMenu(ActionMode mode, android.view.Menu menu, int actionModeMenuId) {
        // A ToolbarActionMode inflates the menu into its own toolbar; any other mode uses its
        // inflater on the menu the framework passed in.
        if (mode instanceof ToolbarActionMode) {
            ((ToolbarActionMode) mode).inflateMenu(actionModeMenuId);
        } else {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(actionModeMenuId, menu);
        }
    }
}
