/*
 * Shows screen grab images as horizontally paged full-screen pages and runs share, favorite,
 * delete, rotate and detail actions on whichever page is snapped into view. A loader turns the uri
 * list from the fragment arguments into a keyed map of items, which is synced into the adapter.
 * The snap helper's current view holder is the single source of "the current item" for every
 * action and for the menu state. Background actions run on an executor that exists only while the
 * view does (created in onCreateView, shut down in onDestroyView). Tapping a page toggles the
 * system bars, and the bottom action menu fades in or out to follow them.
 */
package com.velnenor.album.cinema.ui.screengrab;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.DialogManager;
import com.velnenor.album.cinema.common.dialog.OnDialogResultListener;
import com.velnenor.album.cinema.common.os.Bundles;
import com.velnenor.album.cinema.common.widget.ActionMenuViewWrapper;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.album.cinema.common.widget.ItemSnapHelper;
import com.velnenor.album.cinema.common.widget.OffsetItemDecoration;
import com.velnenor.album.cinema.common.widget.ScreenGrabCustomImageView;
import com.velnenor.album.cinema.idd.event.IddActionRotateEvent;
import com.velnenor.album.cinema.idd.event.IddDeleteActionEvent;
import com.velnenor.album.cinema.idd.event.IddFavoriteActionEvent;
import com.velnenor.album.cinema.idd.event.IddPlayEvent;
import com.velnenor.album.cinema.idd.event.IddPlayerClosedEvent;
import com.velnenor.album.cinema.idd.event.IddScreenEventDelegate;
import com.velnenor.album.cinema.ui.action.DeleteActionTask;
import com.velnenor.album.cinema.ui.action.FavoriteActionTask;
import com.velnenor.album.cinema.ui.action.ProgressActionTask;
import com.velnenor.album.cinema.ui.action.RotateActionTask;
import com.velnenor.album.cinema.ui.common.CinemaDialogs;
import com.velnenor.album.cinema.util.AndroidIntents;
import com.velnenor.album.cinema.util.CinemaArchivePreferences;
import com.velnenor.album.cinema.util.PackageUtils;
import com.velnenor.album.cinema.util.ViewAnimatorUtils;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddRotateDirection;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * A fragment that pages through screen grab images.
 */
public class ScreenGrabPagerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Map<String, ScreenGrabItem>>,
        ItemSnapHelper.OnSnapItemChangedListener, ActionMenuView.OnMenuItemClickListener,
        OnDialogResultListener {

    /**
     * Thread name given to ThreadUtil.buildExecutor for the executor that runs delete, favorite
     * and rotate tasks.
     */
    private static final String THREAD_NAME = "ActionTask";

    /**
     * Only id accepted by onCreateLoader; any other id throws IllegalArgumentException.
     */
    private static final int LOADER = 101;
    private ScreenGrabPagerAdapter mAdapter;
    /**
     * Overwritten in onCreate with the "play_list" argument and handed to the loader on every
     * (re)start.
     */
    private List<Uri> mGrabUriList = new ArrayList<>();
    /**
     * Its path is the adapter key used to jump to the opened grab the first time data arrives.
     */
    private Uri mContentUri;
    private StorageType mStorageType;
    private RecyclerView mRecyclerView;
    private ExecutorService mActionExecutor;
    private boolean mIsOtherShowContent = false;
    private DialogManager mDialogManager;

    private static final String EXTRA_SCREEN_GRAB_DIR = "com.velnenor.album.cinema.intent.extra.screen_grab_dir";
    private static final String EXTRA_IS_SHOW_OTHER_CONTENT = "com.velnenor.album.cinema.intent.extra.is_show_other_content";

    /**
     * Tag for the delete confirmation; onDialogResult acts only on this tag.
     */
    private static final String REQUEST_CONFIRM_DELETE_ITEMS = "REQUEST_CONFIRM_DELETE_ITEMS";
    private static final String REQUEST_VIEW_ITEM_DETAILS = "REQUEST_VIEW_ITEM_DETAILS";

    /**
     * PagerSnapHelper snaps exactly one page per fling; the wrapper reports snap state changes
     * back to onSnapItemChanged and exposes the currently snapped view holder.
     */
    private final ItemSnapHelper mItemSnapHelper = new ItemSnapHelper(new PagerSnapHelper(), this);
    /**
     * A tap on a page toggles the system bars; the resulting insets change drives the fade of the
     * action menu in onViewCreated.
     */
    private final ItemClickHelper mItemClickHelper = new ItemClickHelper(new ItemClickHelper.SimpleOnItemClickListener() {
        @Override public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
            // Returning false when detached leaves the click unconsumed, since there is no window
            // to change.
            if (getActivity() == null) {
                return false;
            }

            WindowInsetsController controller = getActivity().getWindow().getDecorView().getWindowInsetsController();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            WindowInsets insets = wm.getCurrentWindowMetrics().getWindowInsets();
            boolean isStatusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
            boolean isNavigationBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
            if(controller != null) {
                // If either bar is showing, both are hidden; only when both are hidden are both
                // shown again, so the two bars always end up in the same state.
                if (isStatusBarVisible || isNavigationBarVisible) {
                    controller.hide(WindowInsets.Type.statusBars());
                    controller.hide(WindowInsets.Type.navigationBars());
                } else {
                    controller.show(WindowInsets.Type.statusBars());
                    controller.show(WindowInsets.Type.navigationBars());
                }
            }
            return true;
        }
    });

    /**
     * Re-evaluates the empty view after every kind of adapter change, so it tracks loads, syncs
     * and clears without the callers doing it themselves.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() {
            setEmptyViewVisibility();
        }

        @Override public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            setEmptyViewVisibility();
        }

        @Override public void onItemRangeInserted(int positionStart, int itemCount) {
            setEmptyViewVisibility();
        }

        @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
            setEmptyViewVisibility();
        }

        @Override public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            setEmptyViewVisibility();
        }
    };

    /**
     * Given to the adapter so each page's image view can report gesture state back to the pager.
     */
    private final ScreenGrabCustomImageView.OnStateChangedListener mStateChangedListener = new ScreenGrabCustomImageView.OnStateChangedListener() {
        @Override public void onStateChanged(ScreenGrabCustomImageView.ImageState state) {
            // While an image is being translated (dragged inside its page) the RecyclerView layout
            // is frozen, which stops the pager from scrolling at the same time; any other state
            // unfreezes it.
            if (state == ScreenGrabCustomImageView.ImageState.TRANSLATING) {
                mRecyclerView.setLayoutFrozen(true);
            } else {
                mRecyclerView.setLayoutFrozen(false);
            }
        }

        // A finished swipe-down closes the viewer: the close is logged with SWIPE as the reason
        // before the activity finishes.
        @Override public void onSwipeDownFinished() {
            IddPlayerClosedEvent.create()
                    .closedBy(IddUtilCommon.ClosedBy.SWIPE)
                    .contentType(getContentType())
                    .send();
            getActivity().finish();
        }

        @Override public void onSwipeDownStarted() {
            // Bars are hidden as soon as the swipe-down begins.
            WindowInsetsController controller = getActivity().getWindow().getDecorView().getWindowInsetsController();
            controller.hide(WindowInsets.Type.statusBars());
            controller.hide(WindowInsets.Type.navigationBars());
        }
    };

    //rotate action request code
    private static final int ACTION_ID_ROTATE = 1000;

    //this is target rotate value
    private int mRotate;
    /**
     * Non-null while a rotation is in progress; startRotateAction refuses to start another while
     * it is set, and it is cleared on FINISHED or in onStop.
     */
    private RotateActionTask mRotateActionTask;

    /**
     * Observes the rotate task; only the FINISHED status is handled.
     */
    private final ProgressActionTask.ProgressObserver mRotateProgressObserver = new ProgressActionTask.ProgressObserver() {
        @Override
        public void onProgress(ProgressActionTask.Status status, int progress, int max) {

            if (status == ProgressActionTask.Status.FINISHED) {
                RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
                if (holder != null) {
                    // The position is captured first because initRecyclerView installs a fresh
                    // layout manager and view pool, which forces every page to be rebound (showing
                    // the rotated image) but lays out from the first item again; scrollToPosition
                    // then returns to the rotated page.
                    int pos = holder.getAdapterPosition();
                    int scrollPos = pos;
                    initRecyclerView(mRecyclerView);
                    mRecyclerView.scrollToPosition(scrollPos);

                    if (mRotateActionTask != null) {
                        mRotateActionTask.unregisterProgressObserver();
                        mRotateActionTask = null;
                    }
                }
            }
        }
    };

    /**
     * Returns a new instance of this fragment with specific arguments.
     *
     * @param projectName the project name
     * @param grabUri the screen grab uri
     * @param pagerList the list of screen grab uris
     * @param storageType the StorageType that represents storage to save data
     * @return a fragment instance
     */
    public static ScreenGrabPagerFragment newInstance(String projectName, Uri grabUri, ArrayList<Uri> pagerList, StorageType storageType) {
        // Argument keys written here are the same ones read back in onCreate; the uri list goes
        // under "play_list".
        Bundle args = new Bundle();
        args.putString("com.velnenor.album.cinema.intent.extra.PROJECT_NAME", projectName);
        args.putParcelable(EXTRA_SCREEN_GRAB_DIR, grabUri);
        args.putParcelableArrayList("play_list", pagerList);
        args.putSerializable("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", storageType);
        ScreenGrabPagerFragment fragment = new ScreenGrabPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment contributes to the options menu, and setRetainInstance keeps this instance,
        // including the adapter and its loaded items, across activity recreation.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // The adapter is created before any view exists, so setAdapter only registers the data
        // observer here; it is attached to the RecyclerView in onViewCreated.
        setAdapter(new ScreenGrabPagerAdapter(mStateChangedListener));

        mProjectName = Bundles.getString(getArguments(), "com.velnenor.album.cinema.intent.extra.PROJECT_NAME");
        mGrabUriList = Bundles.getParcelableArrayList(getArguments(), Uri.class, "play_list");
        mContentUri = Bundles.getParcelable(getArguments(), EXTRA_SCREEN_GRAB_DIR, Uri.class, null);
        mStorageType = (StorageType) getArguments().getSerializable("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE");
        mIsOtherShowContent = Bundles.getBoolean(getArguments(), EXTRA_IS_SHOW_OTHER_CONTENT, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilt whenever it is null because onDestroyView shuts it down and clears it, while the
        // retained fragment may get a new view afterwards.
        if (mActionExecutor == null) {
            mActionExecutor = ThreadUtil.buildExecutor(getActivity().getApplicationContext(), THREAD_NAME);
        }
        return inflater.inflate(R.layout.fragment_screengrab_pager, container, false);
    }

    private String mProjectName;
    private View mEmptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout supplies the standard list and empty ids.
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        initRecyclerView(mRecyclerView);
        // Layout manager, decoration, animator and pool are installed before the adapter is
        // attached.
        mRecyclerView.setAdapter(mAdapter);

        mItemSnapHelper.attachToRecyclerView(mRecyclerView);
        mItemClickHelper.attachToRecyclerView(mRecyclerView);

        // The action menu fades in when either system bar becomes visible and fades out to GONE
        // when both are hidden; the insets are returned unchanged so other views still receive
        // them.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                boolean isStatusBarVisible = insets.isVisible(WindowInsets.Type.statusBars());
                boolean isNavigationBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
                if (isStatusBarVisible || isNavigationBarVisible) {
                    ViewAnimatorUtils.createFadeInAnimator(getView().findViewById(R.id.action_menu_wrapper)).start();
                } else {
                    ViewAnimatorUtils.createFadeOutAnimator(getView().findViewById(R.id.action_menu_wrapper), View.GONE).start();
                }
                return insets;
            }
        });

        ActionMenuViewWrapper menuView = (ActionMenuViewWrapper) getView().findViewById(R.id.action_menu_wrapper);
        // Action view clicks go through onMenuItemClick into onOptionsItemSelected, so both menus
        // share one dispatch.
        menuView.getActionMenuView().setOnMenuItemClickListener(this);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dialogs are hosted by the child fragment manager, and their results come back through
        // onDialogResult.
        mDialogManager = DialogManager.from(getChildFragmentManager());
        mDialogManager.setOnDialogResultListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses an existing loader if there is one; onResume then restarts it so every
        // return to the foreground reloads items from mGrabUriList.
        getLoaderManager().initLoader(LOADER, new Bundle(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setEmptyViewVisibility();
        getLoaderManager().restartLoader(LOADER, new Bundle(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropping the observer stops a rotation that finishes later from rebuilding the list
        // while stopped, and clearing the reference lets a new rotation start later.
        if (mRotateActionTask != null) {
            mRotateActionTask.unregisterProgressObserver();
            mRotateActionTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter releases the view from the retained adapter, which outlives this
        // view.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        mEmptyView = null;

        mItemSnapHelper.detachFromRecyclerView();
        mItemClickHelper.detachFromRecyclerView();

        // ExecutorService.shutdown lets already submitted tasks finish but rejects new ones; a new
        // executor is built in the next onCreateView.
        if (mActionExecutor != null) {
            mActionExecutor.shutdown();
            mActionExecutor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The same menu resource is inflated twice: the options menu keeps only the option group,
        // while the bottom action view keeps only the action group.
        inflater.inflate(R.menu.fragment_screengrab_pager, menu);
        menu.removeGroup(R.id.menu_group_action);

        ActionMenuViewWrapper menuView = (ActionMenuViewWrapper) getView().findViewById(R.id.action_menu_wrapper);
        Menu subMenu = menuView.getActionMenuView().getMenu();
        // Clearing first keeps items from being added again each time the options menu is
        // recreated.
        subMenu.clear();
        inflater.inflate(R.menu.fragment_screengrab_pager, subMenu);
        subMenu.removeGroup(R.id.menu_group_option);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        ActionMenuViewWrapper menuView = (ActionMenuViewWrapper) getView().findViewById(R.id.action_menu_wrapper);
        Menu subMenu = menuView.getActionMenuView().getMenu();

        // Exactly one of add/remove favorite is visible, chosen by the snapped item's flagged
        // value; with no snapped item they keep their previous visibility.
        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null) {
            ScreenGrabItem item = mAdapter.get(holder.getAdapterPosition());
            subMenu.findItem(R.id.action_add_favorite).setVisible(!item.flagged);
            subMenu.findItem(R.id.action_remove_favorite).setVisible(item.flagged);
        }

        // The latest-share shortcut appears only when a destination was remembered and an activity
        // still resolves for an image send intent to it; its icon is that activity's icon at
        // action bar icon size.
        ComponentName latestDestination = CinemaArchivePreferences.getLatestSendActionDestination(getContext());
        Intent intent = AndroidIntents.createSendActionIntent(null, "image/*").setComponent(latestDestination);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.cine_arch_action_bar_icon_size);
        if (latestDestination != null && PackageUtils.isActivityAvailable(getContext(), intent)) {
            subMenu.findItem(R.id.action_latest_share).setVisible(true);
            subMenu.findItem(R.id.action_latest_share).setIcon(PackageUtils.getActivityIcon(getContext(), latestDestination, iconSize));
        } else {
            subMenu.findItem(R.id.action_latest_share).setVisible(false);
        }

        // The wrapper is laid out again because item visibility or icons may have changed.
        menuView.relayout();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no activity nothing is handled, so false is returned.
        if (getActivity() == null) {
            return false;
        }

        int id = item.getItemId();
        if (R.id.action_share == id) {
            startShareAction();
            return true;
        } else if (R.id.action_latest_share == id) {
            startLatestShareAction();
            return true;
        } else if (R.id.action_add_favorite == id) {
            startAddFavoriteAction();
            return true;
        } else if (R.id.action_remove_favorite == id) {
            startRemoveFavoriteAction();
            return true;
        } else if (R.id.action_delete == id) {
            // Deletion only asks for confirmation here, for a count of one item; the delete task
            // runs from onDialogResult.
            mDialogManager.showDialogForResult(CinemaDialogs.newDeleteDialog(getContext(), 1), REQUEST_CONFIRM_DELETE_ITEMS);
            return true;
        } else if (R.id.action_use_as == id) {
            startUseAsAction();
            return true;
        } else if (R.id.action_rotate_right == id) {
            // Each rotate item passes its degrees together with the matching direction: right is
            // 90, upside down is 180, left is 270.
            startRotateAction(90, IddRotateDirection.RIGHT);
            return true;
        } else if (R.id.action_rotate_180 == id) {
            startRotateAction(180, IddRotateDirection.UPSIDE_DOWN);
            return true;
        } else if (R.id.action_rotate_left == id) {
            startRotateAction(270, IddRotateDirection.LEFT);
            return true;
        } else if (R.id.action_detail == id) {
            // Details are shown with showDialog rather than for a result, and onDialogResult
            // ignores this tag anyway.
            RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
            if (holder != null) {
                ScreenGrabItem item2 = mAdapter.get(holder.getAdapterPosition());
                mDialogManager.showDialog(CinemaDialogs.newDetailDialog(getContext(), item2.dateTaken, item2.size, item2.uri,item2.width,item2.height, item2.contentRecordSettingsItem), REQUEST_VIEW_ITEM_DETAILS);
            }
            return true;
        }

        // Unknown ids fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSnapItemChanged(RecyclerView parent, RecyclerView.ViewHolder holder, int state) {
        if (getActivity() == null) {
            return;
        }

        ActionMenuViewWrapper menuView = (ActionMenuViewWrapper) getView().findViewById(R.id.action_menu_wrapper);
        Menu menu = menuView.getActionMenuView().getMenu();
        int count = menu.size();
        // Action items are disabled while a fling settles so nothing acts on a page that is still
        // moving; at idle they are re-enabled, the menu is invalidated so onPrepareOptionsMenu
        // refreshes the favorite toggle for the new page, and a play event is logged. The dragging
        // state changes nothing.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            for (int i = 0; i < count; i++) {
                menu.getItem(i).setEnabled(true);
            }
            getActivity().invalidateOptionsMenu();
            IddPlayEvent.create()
                    .contentType(getContentType())
                    .destinationToSave(mStorageType)
                    .send();
        } else if (state == RecyclerView.SCROLL_STATE_SETTLING) {
            for (int i = 0; i < count; i++) {
                menu.getItem(i).setEnabled(false);
            }
        }
    }

    @Override
    public Loader<Map<String, ScreenGrabItem>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER) {
            // The loader is built from the project name, uri list and storage type taken from the
            // arguments.
            return new ScreenGrabItemLoader(getContext(), mProjectName, mGrabUriList, mStorageType);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ScreenGrabItem>> loader, Map<String, ScreenGrabItem> data) {
        // An empty result, such as after the last grab is deleted, closes the viewer instead of
        // showing an empty pager.
        if (data.isEmpty()) {
            getActivity().finish();
        } else {
            // The snapped holder and the emptiness flag are read before syncTo because both change
            // once the new data is applied.
            RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
            boolean empty = mAdapter.isEmpty();
            mAdapter.syncTo(data);
            if (mRecyclerView != null) {
                // An adapter that was empty means this is the first load, so the pager jumps to
                // the opened grab by its path key. Otherwise the current position is clamped: with
                // 5 items viewing index 4, deleting it leaves 4 items, 4 >= 4, so it scrolls to
                // index 3.
                if (empty) {
                    mRecyclerView.scrollToPosition(mAdapter.indexOfKey(mContentUri.getPath()));
                } else if (holder != null && holder.getAdapterPosition() >= mAdapter.getItemCount()) {
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                }
            }
            // Menu state depends on the current item, which may have changed.
            getActivity().invalidateOptionsMenu();

            IddScreenEventDelegate.get(getActivity()).onContentShown(data.size());
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ScreenGrabItem>> loader) {
        // Clearing the adapter triggers the observer, which shows the empty view.
        mAdapter.clear();
    }

    @Override
    public void onDialogResult(String tag, int result, Intent data) {
        switch (tag) {
            case REQUEST_CONFIRM_DELETE_ITEMS:
                // Only the positive button deletes, and only the currently snapped item; the
                // layout is unfrozen first in case a translation had frozen it.
                if (result == Dialog.BUTTON_POSITIVE) {
                    RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
                    mRecyclerView.setLayoutFrozen(false);
                    if (holder != null) {
                        DeleteActionTask deleteActionTask = new DeleteActionTask(getContext(), mStorageType, mAdapter.get(holder.getAdapterPosition()));

                        mActionExecutor.submit(deleteActionTask);

                        // Screen name and content type for the log event come from the host
                        // activity's intent extras, read with the typed getSerializableExtra
                        // overload.
                        IddScreenName screenName = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", IddScreenName.class);
                        IddContentType contentType = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", IddContentType.class);

                        IddDeleteActionEvent.create().from(screenName)
                                .contents(contentType, 1)
                                .send();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the access request launched from onContentsAccessFailed; when the user
            // allows it, the rotation is retried with the saved degrees and the direction is
            // recomputed from them (90 RIGHT, 180 UPSIDE_DOWN, 270 LEFT, anything else UNKNOWN).
            case ACTION_ID_ROTATE:
                if (resultCode == Activity.RESULT_OK) {
                    IddRotateDirection direction = IddRotateDirection.UNKNOWN;
                    if (mRotate == 90) {
                        direction = IddRotateDirection.RIGHT;
                    } else if (mRotate == 180) {
                        direction = IddRotateDirection.UPSIDE_DOWN;
                    } else if (mRotate == 270) {
                        direction = IddRotateDirection.LEFT;
                    }
                    startRotateAction(mRotate, direction);
                }
                break;
        }
    }

    private void startShareAction() {
        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null) {
            IddScreenName screenName = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", IddScreenName.class);
            IddContentType contentType = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", IddContentType.class);
            AndroidIntents.startSendChooserActivity(getContext(), mAdapter.get(holder.getAdapterPosition()).uri, "image/*", screenName, contentType);
        }
    }

    /**
     * Sends straight to the remembered destination; onPrepareOptionsMenu shows this item only when
     * that destination resolves.
     */
    private void startLatestShareAction() {
        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null) {
            IddScreenName screenName = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", IddScreenName.class);
            IddContentType contentType = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", IddContentType.class);
            AndroidIntents.startSendActivity(getActivity(),
                    CinemaArchivePreferences.getLatestSendActionDestination(getContext()),
                    mAdapter.get(holder.getAdapterPosition()).uri, "image/*", screenName, contentType);
        }
    }

    /**
     * Submits a favorite task with true to flag the snapped item, then logs one favorite action.
     */
    private void startAddFavoriteAction() {
        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null) {
            FavoriteActionTask favoriteActionTask = new FavoriteActionTask(getContext(), true, mStorageType, mAdapter.get(holder.getAdapterPosition()));
            mActionExecutor.submit(favoriteActionTask);

            IddScreenName screenName = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", IddScreenName.class);
            IddContentType contentType = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", IddContentType.class);

            IddFavoriteActionEvent.create()
                    .from(screenName)
                    .contents(contentType, 1)
                    .send();
        }
    }

    /**
     * Same task with false to unflag; no event is logged for removal.
     */
    private void startRemoveFavoriteAction() {
        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null) {
            FavoriteActionTask favoriteActionTask = new FavoriteActionTask(getContext(), false, mStorageType, mAdapter.get(holder.getAdapterPosition()));
            mActionExecutor.submit(favoriteActionTask);
        }
    }

    /**
     * Opens an attach-data chooser titled with the "use as" string for the snapped grab.
     */
    private void startUseAsAction() {
        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null) {
            IddScreenName screenName = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.SCREEN_NAME", IddScreenName.class);
            IddContentType contentType = getActivity().getIntent().getSerializableExtra("com.velnenor.album.cinema.intent.extra.CONTENT_TYPE", IddContentType.class);
            AndroidIntents.startAttachDataChooserActivity(
                    getContext(),
                    getContext().getResources().getText(R.string.cinema_arch_menu_use_as_txt),
                    mAdapter.get(holder.getAdapterPosition()).uri,
                    "image/*", screenName, contentType);
        }
    }

    /**
     * Only one rotation runs at a time; further requests are dropped until mRotateActionTask is
     * cleared.
     */
    private void startRotateAction(int value, IddRotateDirection direction) {
        //There is already rotate action task.
        if (mRotateActionTask != null) {
            return;
        }

        mRecyclerView.setLayoutFrozen(false);

        RecyclerView.ViewHolder holder = mItemSnapHelper.getSnapItemViewHolder();
        if (holder != null && getContext() != null) {
            // Saved so onActivityResult can repeat the same rotation after access is granted.
            mRotate = value;
            mRotateActionTask = new RotateActionTask(getContext(), new RotateActionTask.Callback() {
                @Override
                public void onContentsAccessFailed(IntentSender intentSender) {
                    try {
                        startIntentSenderForResult(
                                intentSender,
                                ACTION_ID_ROTATE,
                                null,
                                0,
                                0,
                                0, null);
                    } catch (IntentSender.SendIntentException e) {
                        CamLog.e("Failed to rotate the contents. message:" + e);
                    }
                }
            }, Pair.create(mAdapter.get(holder.getAdapterPosition()).uri, value));

            // The observer is registered before the task is handed to the executor, so it is
            // already in place when the task starts reporting progress.
            mRotateActionTask.registerProgressObserver(mRotateProgressObserver);
            mActionExecutor.execute(mRotateActionTask);

            // The rotate event is logged when the task starts, not when it finishes.
            IddActionRotateEvent.create()
                    .setDirection(direction).send();
        }
    }

    /**
     * Moves the data observer from the old adapter to the new one and refreshes the empty view,
     * whether or not a RecyclerView exists yet.
     */
    private void setAdapter(ScreenGrabPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        setEmptyViewVisibility();
    }

    private void initRecyclerView(RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        // A horizontal, non-reversed linear layout makes each page one item in a row.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new OffsetItemDecoration(context, 0));

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Change animations are off so rebinding an item, such as after a favorite change, redraws
        // it in place without a crossfade.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);

        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        // A pool that keeps zero views of type 0 means pages scrolled away are not reused, and
        // every page that comes into view gets a newly created view.
        pool.setMaxRecycledViews(0, 0);
        recyclerView.setRecycledViewPool(pool);
        recyclerView.setHasFixedSize(true);
    }

    private void setEmptyViewVisibility() {
        if (mEmptyView != null) {
            // The empty view shows when there is no adapter or no items, and becomes INVISIBLE
            // (keeping its layout space) otherwise.
            if (mAdapter == null || mAdapter.getItemCount() <= 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns null when detached; the cast requires the host to be a ScreenGrabPagerActivity.
     */
    private IddContentType getContentType() {
        IddContentType contentType = null;
        if (getActivity() != null) {
            ScreenGrabPagerActivity activity = (ScreenGrabPagerActivity) getActivity();
            contentType = activity.getContentType();
        }
        return contentType;
    }
}
