/*
 * Shows a grid of cinema items, with an optional screen-grab entry, on the chosen storage. Two
 * loaders fill it, and syncAdapter merges their results only once both have arrived. The toolbar
 * menu or a long click starts one of four action modes, which share a single ItemChoiceHelper and
 * the mActionMode field. The checked items feed the favorite, share and delete actions. A delete
 * first needs a confirmed dialog, then runs as a DeleteActionTask whose progress is shown in a
 * dialog while the fragment is started. The fragment is retained across activity recreation, so
 * the action mode and dialog helper are rebuilt for each new activity.
 */
package com.velnenor.album.cinema.ui.cinemalist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.ProgressDialogHelper;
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
import com.velnenor.album.cinema.ui.common.ScreenGrabItem;
import com.velnenor.album.cinema.ui.common.ScreenGrabItemLoader;
import com.velnenor.album.cinema.ui.screengrab.ScreenGrabListActivity;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.CinemaProPreferences;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment that displays a list of cinemas ({@link CinemaItem}).
 */
public class CinemaGridFragment extends BaseGridFragment<CinemaItemAdapter> {

    /**
     * Loader ids; each callback object accepts only its own id in onCreateLoader and throws
     * IllegalArgumentException for any other.
     */
    private static final int LOADER_CINEMA_ITEM = 101;
    private static final int LOADER_SCREEN_GRAB_ITEM = 102;

    /** Request code for displaying a confirmation dialog when deleting the selected items. */
    public static final String REQUEST_CONFIRM_DELETE_ITEMS = "REQUEST_CONFIRM_DELETE_ITEMS";

    /**
     * Shared by all four action modes: each mode switches it to multiple choice when created and
     * back to none when destroyed. The screen-grab view type is excluded from choices in onCreate.
     */
    private final ItemChoiceHelper mItemChoiceHelper = new ItemChoiceHelper();
    /**
     * Non-null only while an action mode is active; onResume, onItemClick and onItemLongClick
     * branch on it.
     */
    private ActionMode mActionMode;
    /**
     * Number of checked items that are flagged. It is recounted in full when a mode is created or
     * on select-all, and adjusted by one in doSelectItem. Comparing it with the checked count
     * decides whether add or remove favorite is offered.
     */
    private int mSelectedFavorites;

    /**
     * Each result is null until its loader delivers and is set back to null by reloadListItems;
     * syncAdapter does nothing until both are non-null.
     */
    private Map<String, CinemaItem> mCinemaItems = null;
    private ScreenGrabItem mScreenGrabItem = null;

    /**
     * Storage handed to both loaders, the action tasks and the player; a new value reaches the
     * loaders only when they are next created, for example by reloadListItems.
     */
    private StorageType mStorageType = StorageType.INTERNAL;

    /**
     * Bound to an activity, so it is replaced in onActivityCreated after the retained fragment
     * gets a new one.
     */
    private ProgressDialogHelper mProgressDialogHelper;
    /**
     * Kept so onStart can attach a new progress observer to a delete that is still running after
     * the fragment was stopped.
     */
    private DeleteActionTask mDeleteActionTask;

    private final LoaderManager.LoaderCallbacks<Map<String, CinemaItem>> mCinemaItemLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Map<String, CinemaItem>>() {
                @NonNull
                @Override
                public Loader<Map<String, CinemaItem>> onCreateLoader(int id, @Nullable Bundle args) {
                    if (id == LOADER_CINEMA_ITEM) {
                        // The loader is built with the storage type current at creation time.
                        return new CinemaItemLoader(getContext(), mStorageType, "");
                    }
                    throw new IllegalArgumentException();
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Map<String, CinemaItem>> loader, Map<String, CinemaItem> result) {
                    // Stores the map, reports its size as the amount of shown content, then tries
                    // to merge it with the screen-grab result.
                    mCinemaItems = result;
                    IddScreenEventDelegate.get(getActivity()).onContentShown(result.size());
                    syncAdapter();
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Map<String, CinemaItem>> loader) {
                    // Only the adapter is cleared; mCinemaItems keeps its last value until the
                    // next result or a reload.
                    getAdapter().clear();
                }
            };

    private final LoaderManager.LoaderCallbacks<ScreenGrabItem> mScreenGrabItemLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<ScreenGrabItem>() {
                @NonNull
                @Override
                public Loader<ScreenGrabItem> onCreateLoader(int id, @Nullable Bundle args) {
                    if (id == LOADER_SCREEN_GRAB_ITEM) {
                        return new ScreenGrabItemLoader(getContext(), mStorageType, "");
                    }
                    throw new IllegalArgumentException();
                }

                @Override
                public void onLoadFinished(@NonNull Loader<ScreenGrabItem> loader, ScreenGrabItem result) {
                    mScreenGrabItem = result;
                    syncAdapter();
                }

                @Override
                public void onLoaderReset(@NonNull Loader<ScreenGrabItem> loader) {
                    // Removes the screen-grab entry from the grid.
                    getAdapter().setScreenGrabItem(null);
                }
            };

    /**
     * Callback for selecting/deselecting multiple items.
     */
    private ActionMode.Callback mMultiSelectActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_cinema_list_multi_select);
            // The tag holds this callback, so onActivityCreated can restart the same kind of mode
            // for a new activity.
            mode.setTag(this);
            // Counts the flagged items among those already checked, because later updates in
            // doSelectItem are only incremental.
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int count = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(count));
            boolean something = count > 0;
            // With 3 checked items and mSelectedFavorites 3, only remove favorite shows; with 2
            // favorites among 3, only add shows. With nothing checked, every action is hidden.
            boolean selectedAllFavorites = (count != 0 && count == mSelectedFavorites);
            menu.findItem(R.id.action_add_favorite).setVisible(!selectedAllFavorites && something);
            menu.findItem(R.id.action_remove_favorite).setVisible(selectedAllFavorites && something);
            menu.findItem(R.id.action_share).setVisible(something);
            menu.findItem(R.id.action_delete).setVisible(something);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
                mode.finish();
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
                mode.finish();
            } else if (R.id.action_share == item.getItemId()) {
                startShareAction();
                mode.finish();
            } else if (R.id.action_delete == item.getItemId()) {
                // The mode stays open here; onDialogResult finishes it only on confirmation, so
                // cancelling the dialog keeps the selection.
                showDeleteDialog();
            } else if (R.id.action_select_all == item.getItemId()) {
                // A bulk check bypasses doSelectItem, so the favorite count is recomputed, and
                // invalidate refreshes the title and menu.
                mItemChoiceHelper.allChoices(getAdapter().size(), true);
                mSelectedFavorites = getSelectedFavoriteCount();
                mActionMode.invalidate();
            } else {
                // Unknown ids return false so the click is not consumed.
                return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode lets onResume reload the cinema list again and makes taps open
            // items instead of toggling them.
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    /**
     * Callback for marking/un-marking multiple items.
     */
    private ActionMode.Callback mFavoriteActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_favorite);
            mode.setTag(this);
            mSelectedFavorites = getSelectedFavoriteCount();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int count = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(count));
            boolean something = count > 0;

            MenuItem addFavoriteItem = menu.findItem(R.id.action_add_favorite);
            MenuItem removeFavoriteItem = menu.findItem(R.id.action_remove_favorite);

            // Unlike the multi-select mode, both items stay in the menu but are disabled with no
            // selection. With zero checked, selectedAllFavorites is false, so add is the visible
            // one.
            addFavoriteItem.setEnabled(something);
            removeFavoriteItem.setEnabled(something);

            boolean selectedAllFavorites = (count != 0 && count == mSelectedFavorites);
            addFavoriteItem.setVisible(!selectedAllFavorites);
            removeFavoriteItem.setVisible(selectedAllFavorites);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (R.id.action_add_favorite == item.getItemId()) {
                startAddFavoriteAction();
            } else if (R.id.action_remove_favorite == item.getItemId()) {
                startRemoveFavoriteAction();
            }
            // The mode ends after any item click, including ids that match neither branch.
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
     * Callback for sharing multiple items.
     */
    private ActionMode.Callback mShareActionMode = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_share);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int count = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(count));
            // The share button is disabled, not hidden, until something is checked.
            menu.findItem(R.id.action_share).setEnabled(count > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu is not inspected; any item click shares the checked items and ends the
            // mode.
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
     * Callback for deleting multiple items.
     */
    private ActionMode.Callback mDeleteActionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_MULTIPLE);
            inflateMenu(mode, menu, R.menu.action_mode_delete);
            mode.setTag(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int count = mItemChoiceHelper.getCheckedItemCount();
            mode.setTitle(String.valueOf(count));
            menu.findItem(R.id.action_delete).setEnabled(count > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any item click only asks for confirmation; the task starts and the mode ends in
            // onDialogResult.
            showDeleteDialog();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mItemChoiceHelper.setChoiceMode(ItemChoiceHelper.CHOICE_MODE_NONE);
            mActionMode = null;
        }
    };

    @Override
    public int getGridColumns(Context context) {
        // Read from resources for the given context; syncAdapter also uses it to size the range of
        // items it refreshes.
        return context.getResources().getInteger(R.integer.cine_arch_column_num_cinema_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps loaders' results, the selection, the action mode field and
        // a running delete task across activity recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Must happen before the adapter is created, so screen-grab entries can never be checked;
        // getCheckedItems and getSelectedFavoriteCount cast every checked entry to CinemaItem.
        mItemChoiceHelper.addExcludeItemViewType(CinemaItemAdapter.VIEW_TYPE_SCREEN_GRAB_ITEM);
        setAdapter(new CinemaItemAdapter(getLazyLoader(), getCacheManager()));
        getAdapter().setItemChoiceHelper(mItemChoiceHelper);
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cinema_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained fragment outlives its activity, so the dialog helper is bound to the
        // current one.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
        // A non-null mode here was carried over by the retained fragment from the previous
        // activity. It is restarted with the callback stored in its tag, and the returned mode
        // replaces it.
        if (mActionMode != null) {
            ActionMode.Callback callback = (ActionMode.Callback) mActionMode.getTag();
            mActionMode = getAppCompatActivity().startSupportActionMode(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses existing loaders and their results; the observer is reattached in case
        // a delete started before the last stop is still running.
        getLoaderManager().initLoader(LOADER_CINEMA_ITEM, new Bundle(), mCinemaItemLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_SCREEN_GRAB_ITEM, new Bundle(), mScreenGrabItemLoaderCallbacks);
        startActionTaskObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen-grab count is refreshed on every resume. The cinema list is reloaded only
        // outside an action mode, so the positions of checked items keep matching the list during
        // a selection.
        getLoaderManager().restartLoader(LOADER_SCREEN_GRAB_ITEM, new Bundle(), mScreenGrabItemLoaderCallbacks);
        if (mActionMode == null) {
            getLoaderManager().restartLoader(LOADER_CINEMA_ITEM, new Bundle(), mCinemaItemLoaderCallbacks);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the progress observer and hides the dialog while stopped; onStart attaches a
        // new observer.
        stopActionTaskObserver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_cinema_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A click is ignored when ClickTicker.tick() returns true or the fragment has no activity.
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }

        if (R.id.action_select == item.getItemId()) {
            // Each option starts its own action mode and stores it, so later clicks are treated as
            // selection.
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
            return true;
        } else if (R.id.action_favorite == item.getItemId()) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mFavoriteActionMode);
            return true;
        } else if (R.id.action_share == item.getItemId()) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mShareActionMode);
            return true;
        } else if (R.id.action_delete == item.getItemId()) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mDeleteActionMode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogResult(String requestCode, int resultCode, Intent data) {
        // The default case forwards other request codes to the base class; only the delete
        // confirmation is handled here.
        switch (requestCode) {
            default:
                super.onDialogResult(requestCode, resultCode, data);
                break;
            case REQUEST_CONFIRM_DELETE_ITEMS:
                // Only the positive button acts. The items are gathered before finishActionMode
                // ends the selection.
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    CinemaItem[] items = getCheckedItems();
                    mDeleteActionTask = new DeleteActionTask(getContext(), mStorageType, items);
                    mActionExecutor.execute(mDeleteActionTask);
                    // The observer is registered right away so the progress dialog can appear for
                    // this new task.
                    startActionTaskObserver();
                    finishActionMode();
                    IddDeleteActionEvent
                            .create()
                            .from(IddScreenName.FINAL_FILM_LIST)
                            .contents(IddContentType.FINAL_FILM, items.length)
                            .send();
                }
                break;
        }
    }

    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        // Holders without a valid adapter position, such as -1 during layout changes, are ignored.
        if (getActivity() == null || holder.getAdapterPosition() <= -1) {
            return false;
        }
        // While a mode is active, taps toggle selection and are not throttled by ClickTicker.
        if (mActionMode != null) {
            // In multi-select mode
            doSelectItem(holder.getAdapterPosition());
            return true;
        }
        if (ClickTicker.tick()) {
            return true;
        }

        // View type 0 is the screen grab item, 1 a cinema item
        switch (holder.getItemViewType()) {
            case CinemaItemAdapter.VIEW_TYPE_SCREEN_GRAB_ITEM:
                // The screen-grab entry opens its own list screen.
                ScreenGrabListActivity.startCinemaScreenGrabListActivity(getActivity(), "");
                break;
            case CinemaItemAdapter.VIEW_TYPE_CINEMA_ITEM:
                final CinemaItem item = (CinemaItem) getAdapter().get(holder.getAdapterPosition());
                // Plays the tapped clip and passes the URIs of every cinema item in the grid as
                // the list to move through.
                ArchiveIntents.startPlayerActivity(getActivity(), item.uri, getClipUriList(), "",
                        mStorageType, null, item.mimeType, CinemaProPreferences.getPrivacyPolicyValue(getActivity()));
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        if (ClickTicker.tick() || getActivity() == null) {
            return false;
        }
        // A long click opens multi-select if no mode is active, then toggles the pressed item in
        // whichever mode is running.
        if (mActionMode == null) {
            mActionMode = getAppCompatActivity().startSupportActionMode(mMultiSelectActionMode);
        }
        doSelectItem(holder.getAdapterPosition());
        return true;
    }

    @Override
    protected void setEmptyViewVisibility() {
        super.setEmptyViewVisibility();

        if (getContext() != null && mEmptyView != null) {
            // When the storage is not mounted, the empty view explains the missing card instead of
            // saying there is no content.
            if (StorageUtil.isStorageMounted(getContext(), mStorageType)) {
                mEmptyView.findViewById(R.id.no_sd_card).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.no_contents).setVisibility(View.VISIBLE);
            } else {
                mEmptyView.findViewById(R.id.no_sd_card).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.no_contents).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finishes the action mode and reloads all items of the list.
     */
    public void reloadListItems() {
        finishActionMode();
        // Both results are cleared so syncAdapter waits for fresh results from both restarted
        // loaders instead of merging one new result with an old one.
        setEmptyViewVisibility(View.GONE);
        mScreenGrabItem = null;
        mCinemaItems = null;
        getLoaderManager().restartLoader(LOADER_SCREEN_GRAB_ITEM, new Bundle(), mScreenGrabItemLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_CINEMA_ITEM, new Bundle(), mCinemaItemLoaderCallbacks);
    }

    /**
     * Sets storage type to display.
     * @param storageType to be displayed.
     */
    public void setStorageType(StorageType storageType) {
        mStorageType = storageType;
    }

    /**
     * Update item state on the grid when just item is clicked or long-clicked.
     * @param position that is clicked or long-clicked
     */
    private void doSelectItem(int position) {
        Object entry = getAdapter().get(position);
        // Entries other than cinema items, such as the screen-grab entry, cannot be selected.
        if (!(entry instanceof CinemaItem)) {
            return;
        }
        mItemChoiceHelper.toggleItemChecked(position);
        // Only flagged items change the counter: with two flagged items checked, unchecking one
        // leaves 1.
        if (((CinemaItem) entry).flagged) {
            if (mItemChoiceHelper.isItemChecked(position)) {
                mSelectedFavorites++;
            } else {
                mSelectedFavorites--;
            }
        }
        // Re-runs onPrepareActionMode so the title count and menu items follow the new selection.
        mActionMode.invalidate();
    }

    private void startAddFavoriteAction() {
        CinemaItem[] items = getCheckedItems();
        // The true argument makes the task mark the items as favorites; startRemoveFavoriteAction
        // passes false.
        mActionExecutor.execute(new FavoriteActionTask(getContext(), true, mStorageType, items));
        IddFavoriteActionEvent
                .create()
                .from(IddScreenName.FINAL_FILM_LIST)
                .contents(IddContentType.FINAL_FILM, items.length)
                .send();
    }

    private void startRemoveFavoriteAction() {
        CinemaItem[] items = getCheckedItems();
        mActionExecutor.execute(new FavoriteActionTask(getContext(), false, mStorageType, items));
    }

    private void startShareAction() {
        Uri[] items = getCheckedItemUri();
        // Shares the checked URIs through a chooser with a generic video MIME type.
        AndroidIntents.startSendChooserActivity(getContext(), items, "video/*",
                IddScreenName.FINAL_FILM_LIST, IddContentType.FINAL_FILM);
    }

    private void showDeleteDialog() {
        // The dialog is built with the number of checked items.
        int count = mItemChoiceHelper.getCheckedItemCount();
        getDialogManager().showDialogForResult(CinemaDialogs.newDeleteDialog(getContext(), count),
                REQUEST_CONFIRM_DELETE_ITEMS);
    }

    /**
     * Returns items selected by the ItemChoiceHelper.
     *
     * @return Selected items in a contiguous array ordered by the logical selection position of the adapter.
     */
    private CinemaItem[] getCheckedItems() {
        CinemaItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        // Keys are adapter positions and values are selection indexes. Each item is placed at its
        // index, so positions 5 (index 0) and 2 (index 1) give the item at 5 first. This needs the
        // values to be the distinct indexes 0 to count-1.
        int checkedCount = checkedItems.size();
        CinemaItem[] items = new CinemaItem[checkedCount];
        for (int i = 0; i < checkedCount; i++) {
            int position = checkedItems.keyAt(i);
            int index = checkedItems.valueAt(i);
            items[index] = (CinemaItem) adapter.get(position);
        }
        return items;
    }

    /**
     * Returns uris of all cinema items.
     *
     * @return Uris of all cinema items.
     */
    private ArrayList<Uri> getClipUriList() {
        ArrayList<Uri> items = new ArrayList<>();
        CinemaItemAdapter adapter = getAdapter();
        // Walks every adapter position and skips the screen-grab entry, so the list holds cinema
        // URIs in grid order.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.get(i) instanceof CinemaItem) {
                items.add(((CinemaItem) getAdapter().get(i)).uri);
            }
        }
        return items;
    }

    /**
     * Returns uris selected by the ItemChoiceHelper.
     *
     * @return Uris of selected items in a contiguous array ordered by the logical selection position of the adapter.
     */
    private Uri[] getCheckedItemUri() {
        CinemaItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int checkedCount = checkedItems.size();
        Uri[] items = new Uri[checkedCount];
        // Same ordering as getCheckedItems, but only each item's URI is collected.
        for (int i = 0; i < checkedCount; i++) {
            int position = checkedItems.keyAt(i);
            int index = checkedItems.valueAt(i);
            items[index] = ((CinemaItem) adapter.get(position)).uri;
        }
        return items;
    }

    private void finishActionMode() {
        // Does nothing when no mode is active, so callers need no check of their own.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    private int getSelectedFavoriteCount() {
        int count = 0;
        CinemaItemAdapter adapter = getAdapter();
        SparseIntArray checkedItems = mItemChoiceHelper.getCheckedItems();
        int checkedCount = checkedItems.size();
        for (int i = 0; i < checkedCount; i++) {
            int position = checkedItems.keyAt(i);
            // The cast relies on the screen-grab view type being excluded from choices.
            CinemaItem item = (CinemaItem) adapter.get(position);
            if (item.flagged) {
                count++;
            }
        }
        return count;
    }

    private void startActionTaskObserver() {
        if (mDeleteActionTask != null) {
            mDeleteActionTask.registerProgressObserver(new ProgressActionTask.ProgressObserver() {
                @Override
                public void onProgress(ProgressActionTask.Status status, int progress, int max) {
                    // The dialog appears only while the task is running with at least 10 steps:
                    // deleting 20 items shows a bar set to progress out of 20, while deleting 5
                    // never shows it. Any other status hides the dialog.
                    if (status == ProgressActionTask.Status.RUNNING && max >= 10) {
                        if (!mProgressDialogHelper.isShowing()) {
                            mProgressDialogHelper.showWithHorizontalBar(R.string.cine_arch_dialog_delete_progress_txt);
                        }
                        mProgressDialogHelper.setProgress(progress, max);
                    } else {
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
        // Dismissed even when no task exists, so no dialog stays up while stopped.
        mProgressDialogHelper.dismiss();
    }

    private void syncAdapter() {
        // Waits until both loaders have delivered; the first result alone changes nothing.
        if (mScreenGrabItem == null || mCinemaItems == null) {
            return;
        }
        // A result with zero screen grabs hides the entry instead of showing an empty one.
        if (mScreenGrabItem.numberOfScreenGrabs == 0) {
            getAdapter().setScreenGrabItem(null);
        } else {
            getAdapter().setScreenGrabItem(mScreenGrabItem);
        }
        getAdapter().syncTo(mCinemaItems);
        // Refreshes only the first row: with 3 columns and 10 items, positions 0 to 2; with 2
        // items, positions 0 and 1.
        getAdapter().notifyItemRangeChanged(0, Math.min(getGridColumns(getContext()), getAdapter().getItemCount()));
    }

    private void inflateMenu(ActionMode mode, Menu menu, int menuResId) {
        // A ToolbarActionMode inflates into its own toolbar; any other mode inflates through its
        // inflater into the given menu.
        if (mode instanceof ToolbarActionMode) {
            ((ToolbarActionMode) mode).inflateMenu(menuResId);
        } else {
            mode.getMenuInflater().inflate(menuResId, menu);
        }
    }
}
