/*
 * Shows the video in a ViewPager whose adapter builds one Page per playlist position, each a
 * FrameLayout holding a SurfaceView. The current page's surface is handed to the shared Params
 * when it is created or when a page is selected. Touches reach handleTouch through the pager's own
 * intercept and touch overrides, which feed the scale and gesture detectors only while touch is
 * observed. A zoom, pan or swipe to close takes the touch away from page swiping.
 * moveCurrentPagePosition sets the page count and current item with mIsMovingByCode raised, so
 * onPageSelected tells the controller rather than the listener; init must run before the rest, and
 * destroy undoes it.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;

/**
 * The video views: a pager with one video surface per item of the playlist. A swipe across moves
 * to another item; on the current item the video can be zoomed and panned, stretched, and swiped
 * up or down to close the player.
 */
class PlayerViewsController {

    /** The largest zoom. */
    private static final float MAX_SCALE = 4f;

    /** The zoom a double tap goes to. */
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Part of the height a vertical swipe must cover to close the player. */
    private static final float CLOSE_DISTANCE_RATIO = 0.25f;

    /** Speed, in pixels per second, of a vertical fling that closes the player. */
    private static final float CLOSE_VELOCITY = 3000f;

    /**
     * Told of what happens on the video views.
     */
    interface Listener {
        /**
         * Called on each pinch step with that step's factor, not the total zoom, and the pinch's
         * focus point.
         */
        void onScaling(float scaleFactor, float focusX, float focusY);

        /**
         * Gets the total zoom after clamping, from 1 to MAX_SCALE.
         */
        void onScaleEnd(float scale);

        /**
         * @param isAllowedToToggle false while a gesture that is not a tap goes on.
         * @param isTouchedArea true when the tap was on the video.
         */
        void onSingleTapConfirmed(boolean isAllowedToToggle, boolean isTouchedArea);

        /**
         * Gets the zoom after the double tap has toggled it: DOUBLE_TAP_SCALE or 1.
         */
        void onDoubleTap(float scale);

        /**
         * Called only while panning a zoomed video; this class passes 0 for both velocities.
         */
        void onScroll(float distanceX, float distanceY, float velocityX, float velocityY,
                float scale);

        /**
         * The user moved to another item.
         * @param position its position in the playlist.
         * @param surfaceHolder the surface of its page.
         */
        void onPagePositionChanged(int position, SurfaceHolderWrapper surfaceHolder);

        /**
         * Called with true, and only for the current page's surface.
         */
        void onSurfaceCreated(boolean hasSurface);

        /**
         * Called when the metadata of the fitted page gives a size that differs from the cached
         * one.
         */
        void onVideoSizeChanged(int videoWidth, int videoHeight);

        /**
         * Called when a pinch or double tap starts from scale 1.
         */
        void onZoomStarted();

        /**
         * Called when the zoom is back at 1: at pinch end, on a double tap that resets, or when
         * scaling is turned off.
         */
        void onZoomFinish();

        /**
         * Called when a drag of the pager starts; onPageScrollFinished follows when it settles to
         * idle.
         */
        void onPageScrollStarted();

        void onPageScrollFinished();

        /**
         * Called for each scroll step while the pager sits between two pages.
         */
        void onPageScrolling();

        /**
         * A vertical swipe went far enough to close the player.
         */
        void onScrollEnd(float velocityX, float velocityY);

        /**
         * A vertical swipe started.
         */
        void onScrollStart();
    }

    /**
     * The page of one item.
     */
    private final class Page implements SurfaceHolder.Callback {
        private final FrameLayout mView;
        private final SurfaceView mSurfaceView;
        /**
         * Not final, because moveCurrentPagePosition moves the placeholder page to the item's
         * position.
         */
        private int mPosition;
        /**
         * Read by onPageSelected and hasSurface, so that a holder is handed out only once its
         * surface exists.
         */
        private boolean mIsSurfaceCreated;

        /**
         * Reads mIsScreenCaptureAllowed, so pages must be built after init has set it.
         */
        Page(Context context, int position) {
            mPosition = position;
            mView = new FrameLayout(context);
            mSurfaceView = new SurfaceView(context);
            // Keeps this surface's content out of screenshots when capture is not allowed.
            mSurfaceView.setSecure(!mIsScreenCaptureAllowed);
            mView.addView(mSurfaceView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            // Brings the surface's create and destroy callbacks to this page.
            mSurfaceView.getHolder().addCallback(this);
        }

        SurfaceHolder getHolder() {
            return mSurfaceView.getHolder();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Set before the current-page check so that a later selection of this page finds the
            // surface ready.
            mIsSurfaceCreated = true;
            // Only the current page's surface goes to the player; other pages wait for
            // onPageSelected.
            if (isCurrent(this)) {
                mParams.setSurfaceHolder(holder);
                mListener.onSurfaceCreated(true);
            }
        }

        /**
         * Ignored; the surface's size is set through its layout params in fitScreenToFullScreen.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mIsSurfaceCreated = false;
            // Params loses the holder only if it belongs to the current page, so a page leaving
            // the screen does not clear another page's surface.
            if (isCurrent(this)) {
                mParams.setSurfaceHolder(null);
            }
        }
    }

    private final Listener mListener;
    private final VideoPlayerControllerWrapper mController;
    private final VideoPlayerControllerWrapper.Params mParams;
    /**
     * Holds only the pages the pager has built, keyed by pager position; positions it has
     * destroyed are missing.
     */
    private final SparseArray<Page> mPages = new SparseArray<>();

    private Activity mActivity;
    private ViewGroup mPagerContainer;
    private ViewPager mPager;
    private View mCenterBufferingIcon;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    /**
     * Starts at 1 so that a single placeholder page exists before the playlist is known.
     */
    private int mCount = 1;
    private boolean mIsScreenCaptureAllowed = true;
    private boolean mIsMovingByCode;
    private boolean mIsPageScrollEnabled;
    private boolean mIsScalingEnabled;
    /**
     * While false, handleTouch feeds no detector, so taps, zoom and swipe to close are all off.
     */
    private boolean mIsObservingTouch;
    private boolean mIsStretched;
    private boolean mIsRemote;
    private boolean mIsSwipingToClose;
    private boolean mIsScaling;
    /**
     * A value of 1 means not zoomed; setScale keeps it between 1 and MAX_SCALE.
     */
    private float mScale = 1f;
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * @param listener told of what happens on the views.
     * @param controller the player, told of the surface of the current page.
     * @param params given the surface of the current page.
     */
    PlayerViewsController(Listener listener, VideoPlayerControllerWrapper controller,
            VideoPlayerControllerWrapper.Params params) {
        mListener = listener;
        mController = controller;
        mParams = params;
    }

    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each built page is stored so that selection and fitting can find it by position.
            Page page = new Page(container.getContext(), position);
            mPages.put(position, page);
            container.addView(page.mView);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Page page = (Page) object;
            container.removeView(page.mView);
            // Removes the entry only if it still maps to this page, since the placeholder page may
            // have been stored under a new position.
            if (mPages.get(page.mPosition) == page) {
                mPages.remove(page.mPosition);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Page) object).mView == view;
        }

        // After notifyDataSetChanged, pages inside the new count keep their place and later ones
        // are dropped; for example, when the count goes from 5 to 3, the page at 4 gets
        // POSITION_NONE.
        @Override
        public int getItemPosition(Object object) {
            int position = ((Page) object).mPosition;
            return position < mCount ? position : POSITION_NONE;
        }
    };

    private final ViewPager.OnPageChangeListener mPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                    // An offset of 0 means the pager rests exactly on a page, which is not
                    // reported as scrolling.
                    if (positionOffset != 0) {
                        mListener.onPageScrolling();
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Every selection starts the newly shown video unzoomed.
                    resetZoom();
                    Page page = mPages.get(position);
                    // The holder is null until the page's surface exists; surfaceCreated then
                    // hands it over.
                    SurfaceHolder holder = page != null && page.mIsSurfaceCreated
                            ? page.getHolder() : null;
                    mParams.setSurfaceHolder(holder);
                    // The wrapper gets the page's holder even before its surface is created, so
                    // the receiver can tell surfaces apart.
                    SurfaceHolderWrapper wrapper = new SurfaceHolderWrapper(
                            page != null ? page.getHolder() : null);
                    if (mIsMovingByCode) {
                        // The player is already at this item; it only moves to this surface.
                        mController.setPlaylistPosition(position, wrapper);
                    } else {
                        mListener.onPagePositionChanged(position, wrapper);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        mListener.onPageScrollStarted();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        mListener.onPageScrollFinished();
                    }
                }
            };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Returning false makes the detector drop this pinch, so nothing zooms.
                    if (!mIsScalingEnabled) {
                        return false;
                    }
                    mIsScaling = true;
                    // Reports a zoom start only when starting from no zoom, not when a zoom
                    // continues.
                    if (mScale == 1f) {
                        mListener.onZoomStarted();
                    }
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Multiplies the current zoom by the step; for example, 3.5 × 1.5 = 5.25,
                    // which is clamped to 4.
                    setScale(mScale * detector.getScaleFactor());
                    mListener.onScaling(detector.getScaleFactor(), detector.getFocusX(),
                            detector.getFocusY());
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    mIsScaling = false;
                    mListener.onScaleEnd(mScale);
                    // A pinch that ends at the clamp floor of 1 counts as the end of the zoom.
                    if (mScale == 1f) {
                        mListener.onZoomFinish();
                    }
                }
            };

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A tap may toggle the controls only when no pinch or swipe to close is going
                    // on.
                    mListener.onSingleTapConfirmed(!mIsScaling && !mIsSwipingToClose,
                            isOnVideo(e));
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Returning false leaves the double tap unhandled when zooming is off.
                    if (!mIsScalingEnabled) {
                        return false;
                    }
                    // The double tap toggles: from 1 it goes to DOUBLE_TAP_SCALE, and from any
                    // zoom it goes back to 1.
                    if (mScale == 1f) {
                        mListener.onZoomStarted();
                        setScale(DOUBLE_TAP_SCALE);
                    } else {
                        resetZoom();
                        mListener.onZoomFinish();
                    }
                    mListener.onDoubleTap(mScale);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    View surface = getCurrentSurfaceView();
                    // While pinching, movement belongs to the zoom, not to the pan.
                    if (surface == null || mIsScaling) {
                        return false;
                    }
                    // The distances are the previous point minus the current one, so subtracting
                    // them moves the video with the finger on both axes.
                    if (mScale > 1f) {
                        surface.setTranslationX(surface.getTranslationX() - distanceX);
                        surface.setTranslationY(surface.getTranslationY() - distanceY);
                        mListener.onScroll(distanceX, distanceY, 0, 0, mScale);
                        return true;
                    }
                    // At scale 1, a swipe to close starts when the drag so far is more vertical
                    // than horizontal; for example, 10 px across and 40 px down starts it.
                    if (!mIsSwipingToClose && e1 != null
                            && Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {
                        mIsSwipingToClose = true;
                        mListener.onScrollStart();
                    }
                    if (mIsSwipingToClose) {
                        // Only the vertical position follows the finger while swiping to close.
                        surface.setTranslationY(surface.getTranslationY() - distanceY);
                        return true;
                    }
                    // Mostly horizontal drags return false and are left to the pager.
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    // A vertical fling faster than CLOSE_VELOCITY closes at once. It runs inside
                    // handleTouch's feeding of the up event, so the distance check after it finds
                    // the swipe already ended.
                    if (mIsSwipingToClose && Math.abs(velocityY) > CLOSE_VELOCITY) {
                        endSwipeToClose(velocityX, velocityY, true);
                        return true;
                    }
                    return false;
                }
            };

    /**
     * Sets up the views in the player's root view.
     *
     * @param activity the player activity.
     * @param root the player's root view.
     * @param isScreenCaptureAllowed false keeps the video out of screenshots.
     */
    void init(Activity activity, ViewGroup root, boolean isScreenCaptureAllowed) {
        mActivity = activity;
        // Must be set before setAdapter below, since that is when the pages read it.
        mIsScreenCaptureAllowed = isScreenCaptureAllowed;
        if (!isScreenCaptureAllowed) {
            // Also marks the whole window secure, on top of the secure surfaces.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        mPagerContainer = (ViewGroup) root.findViewById(R.id.player_pager_container);
        mPager = new ViewPager(activity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // The down event is left out of handleTouch here, so a down that also reaches
                // onTouchEvent is not fed twice. When a zoom, pan or swipe takes an event, the
                // pager intercepts it without asking super. Page swiping may intercept only when
                // enabled, unzoomed and not swiping to close.
                return (ev.getActionMasked() != MotionEvent.ACTION_DOWN && handleTouch(ev))
                        || (mIsPageScrollEnabled && mScale == 1f
                        && !mIsSwipingToClose && super.onInterceptTouchEvent(ev));
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                boolean handled = handleTouch(ev);
                // When page swiping is blocked, returning true still keeps the rest of the gesture
                // coming here.
                if (mIsPageScrollEnabled && mScale == 1f && !mIsSwipingToClose) {
                    return super.onTouchEvent(ev) || handled;
                }
                return true;
            }
        };
        mPager.setId(R.id.player_pager);
        mPager.setFocusable(true);
        mScaleDetector = new ScaleGestureDetector(activity, mScaleListener);
        mGestureDetector = new GestureDetector(activity, mGestureListener);
        // Resets to one placeholder page before the adapter is attached.
        mCount = 1;
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(mPageChangeListener);
        mPagerContainer.addView(mPager, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Feeds the gestures of the current page; true when a zoom, pan or swipe to close takes the
     * event.
     */
    private boolean handleTouch(MotionEvent ev) {
        if (!mIsObservingTouch) {
            return false;
        }
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // On lift, the swipe closes when the video has moved more than a quarter of the pager's
        // height; for a height of 1920 that is more than 480 px. Otherwise it springs back.
        if (mIsSwipingToClose
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            View surface = getCurrentSurfaceView();
            float distance = surface != null ? Math.abs(surface.getTranslationY()) : 0;
            endSwipeToClose(0, 0,
                    distance > mPager.getHeight() * CLOSE_DISTANCE_RATIO);
            return true;
        }
        // Tells the pager to hold the event while any of these gestures owns the touch.
        return mIsScaling || mScale > 1f || mIsSwipingToClose;
    }

    private void endSwipeToClose(float velocityX, float velocityY, boolean close) {
        // The guard makes a second call a no-op, so a fling followed by the up event ends the
        // swipe once.
        if (!mIsSwipingToClose) {
            return;
        }
        mIsSwipingToClose = false;
        // On close, the surface stays where it was dragged, and the listener takes over.
        if (close) {
            mListener.onScrollEnd(velocityX, velocityY);
        } else {
            View surface = getCurrentSurfaceView();
            if (surface != null) {
                // A swipe that did not go far enough animates the video back to its place.
                surface.animate().translationY(0).start();
            }
        }
    }

    private boolean isCurrent(Page page) {
        // Is false before init and after destroy, when there is no pager.
        return mPager != null && page.mPosition == mPager.getCurrentItem();
    }

    private Page getCurrentPage() {
        return mPager != null ? mPages.get(mPager.getCurrentItem()) : null;
    }

    private SurfaceView getCurrentSurfaceView() {
        Page page = getCurrentPage();
        return page != null ? page.mSurfaceView : null;
    }

    private boolean isOnVideo(MotionEvent e) {
        View surface = getCurrentSurfaceView();
        if (surface == null) {
            return false;
        }
        // Undoes the pan and the scaling about the pivot. For example, with width 1000, left 0,
        // pivot 500, scale 2 and no pan, a touch at x = 0 maps to 500, inside the scaled width of
        // 2000.
        float x = e.getX() - surface.getLeft() - surface.getTranslationX()
                - surface.getPivotX() * (1f - surface.getScaleX());
        float y = e.getY() - surface.getTop() - surface.getTranslationY()
                - surface.getPivotY() * (1f - surface.getScaleY());
        return x >= 0 && y >= 0 && x <= surface.getWidth() * surface.getScaleX()
                && y <= surface.getHeight() * surface.getScaleY();
    }

    private void setScale(float scale) {
        // Clamps to [1, MAX_SCALE]. Only the current page's surface is scaled.
        mScale = Math.max(1f, Math.min(scale, MAX_SCALE));
        View surface = getCurrentSurfaceView();
        if (surface != null) {
            surface.setScaleX(mScale);
            surface.setScaleY(mScale);
            // At scale 1, the pan is cleared so that the video returns to its fitted place.
            if (mScale == 1f) {
                surface.setTranslationX(0);
                surface.setTranslationY(0);
            }
        }
    }

    private void resetZoom() {
        // Clears zoom and pan on every built page, not only the current one.
        for (int i = 0; i < mPages.size(); i++) {
            SurfaceView surface = mPages.valueAt(i).mSurfaceView;
            surface.setScaleX(1f);
            surface.setScaleY(1f);
            surface.setTranslationX(0);
            surface.setTranslationY(0);
        }
        mScale = 1f;
    }

    View getPager() {
        return mPager;
    }

    /**
     * @return true when the current page's surface exists.
     */
    boolean hasSurface() {
        Page page = getCurrentPage();
        return page != null && page.mIsSurfaceCreated;
    }

    /**
     * Shows the surfaces that {@link #destroySurface()} took away; they are created again by the
     * system.
     *
     * @return true when the current page's surface exists now.
     */
    boolean prepareSurfaceIfNecessary() {
        // Visibility is set back at once, but surfaces come later through surfaceCreated, so the
        // result can still be false. The later creation is reported through onSurfaceCreated.
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).mSurfaceView.setVisibility(View.VISIBLE);
        }
        return hasSurface();
    }

    /**
     * Takes the surfaces away, as when the player is not in front.
     */
    void destroySurface() {
        // A SurfaceView set to GONE loses its surface, and surfaceDestroyed then clears the holder
        // in Params.
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).mSurfaceView.setVisibility(View.GONE);
        }
    }

    void fitScreenToFullScreen() {
        if (mPager != null) {
            fitScreenToFullScreen(mPager.getCurrentItem());
        }
    }

    /**
     * Sizes the page's video to fill the screen with the video's aspect ratio, or the whole screen
     * when stretched.
     */
    void fitScreenToFullScreen(int position) {
        fitScreenToFullScreen(position, true);
    }

    private void fitScreenToFullScreen(int position, boolean takeVideoSize) {
        // With takeVideoSize false, the metadata is skipped and the cached video size is used.
        VideoMetadata metadata = mController.getVideoMetadata();
        // Metadata applies only to the page whose position equals its track number.
        if (takeVideoSize && metadata != null && metadata.getTrackNumber() == position
                && (metadata.getWidth() != mVideoWidth || metadata.getHeight() != mVideoHeight)) {
            mVideoWidth = metadata.getWidth();
            mVideoHeight = metadata.getHeight();
            mListener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
        }
        Page page = mPages.get(position);
        if (page == null || mPagerContainer == null) {
            return;
        }
        int screenWidth = mPagerContainer.getWidth();
        int screenHeight = mPagerContainer.getHeight();
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) page.mSurfaceView.getLayoutParams();
        // Fills the container when stretched, remote, or when either size is still unknown.
        if (mIsStretched || mIsRemote || mVideoWidth <= 0 || mVideoHeight <= 0
                || screenWidth <= 0 || screenHeight <= 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if ((long) mVideoWidth * screenHeight > (long) screenWidth * mVideoHeight) {
            params.width = screenWidth;
            params.height = (int) ((long) screenWidth * mVideoHeight / mVideoWidth);
        } else {
            params.width = (int) ((long) screenHeight * mVideoWidth / mVideoHeight);
            params.height = screenHeight;
        }
        params.gravity = Gravity.CENTER;
        page.mSurfaceView.setLayoutParams(params);
    }

    void moveCurrentPagePosition(VideoMetadata metadata) {
        moveCurrentPagePosition(metadata, false);
    }

    /**
     * Makes the pages those of the item's playlist and shows the item's page.
     *
     * @param metadata the item.
     * @param isCreated true for the first item of a new player: its page is also fitted.
     */
    void moveCurrentPagePosition(VideoMetadata metadata, boolean isCreated) {
        if (metadata == null || mPager == null) {
            return;
        }
        // Keeps at least one page and a valid position; with 0 tracks and track number 3, the
        // count is 1 and the position is 0.
        int count = Math.max(1, metadata.getNumOfAllTracks());
        int position = Math.max(0, Math.min(metadata.getTrackNumber(), count - 1));
        // Makes onPageSelected move the player to the page's surface instead of reporting a user
        // swipe.
        mIsMovingByCode = true;
        try {
            if (count != mCount) {
                // The page made before the playlist was known becomes the item's page.
                if (mCount == 1 && mPages.size() == 1) {
                    Page page = mPages.valueAt(0);
                    mPages.clear();
                    page.mPosition = position;
                    mPages.put(position, page);
                }
                mCount = count;
                // Makes the pager re-ask getItemPosition and getCount.
                mAdapter.notifyDataSetChanged();
            }
            if (mPager.getCurrentItem() != position) {
                // Jumps without smooth scrolling.
                mPager.setCurrentItem(position, false);
            }
        } finally {
            // Cleared in finally so that later user swipes are reported even if moving fails.
            mIsMovingByCode = false;
        }
        if (isCreated) {
            // The listener takes the new player's metadata after this, and its video size with
            // the fit that follows once the surface is prepared.
            fitScreenToFullScreen(position, false);
        }
    }

    /**
     * @param transparent false covers the video with the background.
     */
    void setScreenTransparent(boolean transparent) {
        if (mPagerContainer != null) {
            mPagerContainer.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.BLACK);
        }
    }

    void setScalingEnable(boolean enable) {
        mIsScalingEnabled = enable;
        // Turning scaling off while zoomed also ends the zoom and reports it.
        if (!enable && mScale != 1f) {
            resetZoom();
            mListener.onZoomFinish();
        }
    }

    void setPageScrollEnable(boolean enable) {
        mIsPageScrollEnabled = enable;
    }

    void setStretchVideo(boolean stretch) {
        mIsStretched = stretch;
        // Refits the current page at once with the new stretch mode.
        fitScreenToFullScreen();
    }

    boolean isVideoStretched() {
        return mIsStretched;
    }

    void setIsRemote(boolean isRemote) {
        mIsRemote = isRemote;
    }

    /**
     * @param root the player's root view, which holds the icon.
     * @param isRemote true while playing on another device.
     */
    void setupCenterBufferingIcon(ViewGroup root, boolean isRemote) {
        mCenterBufferingIcon = root.findViewById(R.id.center_buffering_icon);
        // The icon starts hidden.
        setCenterBufferingIconVisibility(View.GONE);
    }

    void setCenterBufferingIconVisibility(int visibility) {
        if (mCenterBufferingIcon != null) {
            mCenterBufferingIcon.setVisibility(visibility);
        }
    }

    /**
     * Puts the current video back to its fitted size and place, as for a new item.
     */
    void resetVideoSurfaceView() {
        resetZoom();
        // Clearing the cached size makes the next fit with matching metadata report the size again
        // through onVideoSizeChanged.
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    void centeringVideoSurfaceView() {
        resetZoom();
        fitScreenToFullScreen();
    }

    /**
     * The screen changed size; the video is fitted again.
     */
    void updateScreenDimensions(int width, int height) {
        // The fit reads the container's own size.
        fitScreenToFullScreen();
    }

    void startObservePagerOnTouch() {
        mIsObservingTouch = true;
    }

    void stopObservePagerOnTouch() {
        mIsObservingTouch = false;
        // Also drops any swipe to close in progress, so it cannot go on blocking page swiping.
        mIsSwipingToClose = false;
    }

    void destroy() {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageChangeListener);
            mPager.setAdapter(null);
            if (mPagerContainer != null) {
                mPagerContainer.removeView(mPager);
            }
        }
        // Brings the page map, count, zoom and video size back to their starting values, so init
        // can run again.
        mPages.clear();
        mPager = null;
        mPagerContainer = null;
        mCenterBufferingIcon = null;
        mActivity = null;
        mCount = 1;
        mScale = 1f;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }
}
