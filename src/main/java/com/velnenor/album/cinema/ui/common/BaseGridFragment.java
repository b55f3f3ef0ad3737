/*
 * Base fragment that shows a RecyclerView adapter as a grid with an empty view; subclasses supply
 * the layout and the adapter. It owns a lazy loader sized from the column count and paused between
 * onStop and onStart, and a memory cache cleared on destruction outside configuration changes. It
 * also owns an executor for action work that is rebuilt with each view, and a child DialogManager.
 * An adapter data observer keeps the empty view in step with the item count, and a database copy
 * listener shows a memory error dialog on the UI thread when the notifier reports an error. Click
 * callbacks and dialog results are no-ops here, for subclasses to override.
 */
package com.velnenor.album.cinema.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.dialog.DialogManager;
import com.velnenor.album.cinema.common.dialog.LoadingProgressFragment;
import com.velnenor.album.cinema.common.dialog.OnDialogResultListener;
import com.velnenor.album.cinema.common.view.Dimensions;
import com.velnenor.album.cinema.common.widget.GridOffsetItemDecoration;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.project.MemoryCacheManager;
import com.velnenor.cinemapro.common.util.project.ProjectDatabaseCopyResultNotifier;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * GridList fragment.
 */
public class BaseGridFragment<A extends RecyclerView.Adapter> extends Fragment
        implements OnDialogResultListener, ItemClickHelper.OnItemClickListener {

    /**
     * Dialog tag for the memory error dialog shown by the database copy listener.
     */
    public static final String REQUEST_MEMORY_ERROR = "REQUEST_MEMORY_ERROR";

    protected static final String THREAD_NAME = "ActionTask";

    private static final String LOADING_PROGRESS_TAG = "progress";

    private static final String CACHE_TAG = "com.velnenor.album.cinema.ui.common.BaseGridFragment:cache";

    private static final int GRID_COLUMNS = 2;

    /**
     * Number of loads the lazy loader may run in parallel.
     */
    private static final int LOADER_PARALLEL = 5;

    /**
     * Loader capacity is the column count times this factor.
     */
    private static final int LOADER_CAPACITY_FACTOR = 15;

    protected View mEmptyView;

    private A mAdapter;

    private RecyclerView mRecyclerView;

    private LazyLoaderManager mLazyLoader;

    private MemoryCacheManager mCacheManager;

    private final ItemClickHelper mItemClickHelper = new ItemClickHelper(this);

    private DialogManager mDialogManager;

    private ProjectDatabaseCopyResultNotifier.DatabaseCopyResultListener mDatabaseCopyResultListener =
            new ProjectDatabaseCopyResultNotifier.DatabaseCopyResultListener() {
        @Override
        public void onError() {
            // With no activity attached, the error is dropped. The dialog is posted through
            // runOnUiThread because the callback is not assumed to run on the UI thread.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDialogManager().showDialog(
                            CinemaDialogs.newMemoryErrorDialog(getContext()), REQUEST_MEMORY_ERROR);
                }
            });
        }
    };

    /**
     * Each kind of adapter change re-evaluates the empty view, so subclasses need not call
     * setEmptyViewVisibility after updating data.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver
            = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            setEmptyViewVisibility();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            setEmptyViewVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            setEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            setEmptyViewVisibility();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            setEmptyViewVisibility();
        }
    };

    /**
     * Executor for background action work. It is built in onCreateView when null and shut down and
     * nulled in onDestroyView, so it exists only while a view does.
     */
    protected ExecutorService mActionExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the default 2 columns, capacity is 2 * 15 = 30 with 5 parallel loads. The columns
        // come from the overridable getGridColumns, read before any view exists.
        mLazyLoader = LazyLoaderManager.Factory.newLoaderManager(
                getGridColumns(getContext()) * LOADER_CAPACITY_FACTOR, LOADER_PARALLEL);
        // The cache is obtained from the activity and is cleared in onDestroy only when the
        // activity is not changing configuration.
        mCacheManager = MemoryCacheManager.getInstance(getActivity(), CACHE_TAG);
        // Registered here and unregistered in onDestroy, so copy errors are reported for the
        // fragment's whole created lifetime.
        ProjectDatabaseCopyResultNotifier.registerListener(mDatabaseCopyResultListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created only when absent. Because onDestroyView nulls it, each new view gets a fresh
        // executor.
        if (mActionExecutor == null) {
            mActionExecutor = ThreadUtil.buildExecutor(getActivity().getApplicationContext(), THREAD_NAME);
        }
        // getLayoutId returns 0 in this class, so subclasses must override it.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(
                new GridLayoutManager(getContext(), getGridColumns(getContext()))
        );
        GridOffsetItemDecoration gridOffsetItemDecoration = new GridOffsetItemDecoration(
                getContext(), getGridColumns(getContext())
        );
        // Gives the first column a 2dp offset on top of the decoration's spacing.
        gridOffsetItemDecoration.setFirstColumnOffset(Dimensions.dp(2));
        mRecyclerView.addItemDecoration(gridOffsetItemDecoration);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, an updated item rebinds in place instead of cross-fading
        // between two holders.
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(itemAnimator);

        mEmptyView = view.findViewById(android.R.id.empty);

        // Attaches any adapter set before the view existed; setAdapter pushes later adapters while
        // the view is alive.
        mRecyclerView.setAdapter(mAdapter);
        mItemClickHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Overridable. The value sizes the layout manager and the item decoration, and in onCreate the
     * loader capacity.
     */
    public int getGridColumns(Context context) {
        return GRID_COLUMNS;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dialogs live in the child fragment manager. getDialogManager returns null until this
        // method has run.
        mDialogManager = DialogManager.from(getChildFragmentManager());
        mDialogManager.setOnDialogResultListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading resumes while the fragment is started and pauses in onStop.
        mLazyLoader.resume();
    }

    @Override
    public void onStop() {
        mLazyLoader.pause();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the view being destroyed. mAdapter and its observer stay
        // registered, so the next view gets the same adapter in onViewCreated.
        mRecyclerView.setAdapter(null);
        mItemClickHelper.detachFromRecyclerView();
        mRecyclerView = null;
        mEmptyView = null;
        if (mActionExecutor != null) {
            mActionExecutor.shutdown();
            mActionExecutor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The loader is shut down only here, so it outlives view recreation.
        mLazyLoader.shutdown();
        // requireNonNull throws if the fragment has no activity at this point. Otherwise the cache
        // is kept across a configuration change and cleared in every other case.
        if (!Objects.requireNonNull(getActivity()).isChangingConfigurations()) {
            mCacheManager.clear();
        }
        ProjectDatabaseCopyResultNotifier.unregisterListener(mDatabaseCopyResultListener);
        super.onDestroy();
    }

    @Override
    public boolean onItemClick(RecyclerView recyclerView, RecyclerView.ViewHolder vh, View child) {
        return false;
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, RecyclerView.ViewHolder vh, View child) {
        return false;
    }

    @Override
    public boolean onItemTouch(RecyclerView recyclerView, RecyclerView.ViewHolder vh, View child,
                               MotionEvent ev) {
        return false;
    }

    @Override
    public void onDialogResult(String tag, int which, Intent data) {
    }


    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    public DialogManager getDialogManager() {
        return mDialogManager;
    }

    /**
     * Moves the data observer from the old adapter to the new one, so only the current adapter
     * drives the empty view. Null is accepted and leaves nothing observed. The empty view itself
     * is not updated here; it changes on the next adapter notification.
     */
    public void setAdapter(A adapter) {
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
    }

    public A getAdapter() {
        return mAdapter;
    }

    public LazyLoaderManager getLazyLoader() {
        return mLazyLoader;
    }

    public MemoryCacheManager getCacheManager() {
        return mCacheManager;
    }

    protected void setEmptyViewVisibility() {
        // A null adapter or zero items shows the empty view; one or more items hide it.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            setEmptyViewVisibility(View.GONE);
        } else {
            setEmptyViewVisibility(View.VISIBLE);
        }
    }

    protected void setEmptyViewVisibility(int visibility) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(visibility);
        }
    }

    protected int getLayoutId() {
        return 0;
    }

    protected void showLoadingProgress(boolean cancelable) {
        // Ignored unless the fragment is resumed, because showNow commits at once and fails after
        // state is saved. An existing progress dialog is dismissed first, so only one is shown
        // under the tag.
        if (!isResumed()) {
            return;
        }
        hideLoadingProgress();
        final FragmentManager fm = getChildFragmentManager();
        LoadingProgressFragment f = LoadingProgressFragment.newInstance();
        f.setCancelable(cancelable);
        f.showNow(fm, LOADING_PROGRESS_TAG);
    }

    protected void hideLoadingProgress() {
        FragmentManager fm = getChildFragmentManager();
        // Finds the dialog that showLoadingProgress added to the child fragment manager; nothing
        // happens if none is present.
        LoadingProgressFragment progress
                = (LoadingProgressFragment) fm.findFragmentByTag(LOADING_PROGRESS_TAG);
        if (progress != null) {
            progress.dismiss();
        }
    }
}
