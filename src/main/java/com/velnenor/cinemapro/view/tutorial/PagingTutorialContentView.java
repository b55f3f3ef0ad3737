/*
 * Shows a paged tutorial: a ViewPager whose pages come from a PagingTutorialContent, a navigator
 * that tracks the current page, and one image icon or looping video area that follows the selected
 * page. onUpdateViewContent reads the content, builds the pager adapter, inflates the navigator
 * into its container, moves both to the stored page index, and only then registers the page
 * listeners. The page listener finds the icon and video views lazily, swaps between them on
 * selection, and starts video through a surface texture listener that calls createMediaPlayer. The
 * content subclasses fill parallel per-page resource lists, either from one TutorialType or by
 * concatenating several contents.
 */
package com.velnenor.cinemapro.view.tutorial;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.CamLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tutorial view of paging the content with a number of contents.
 */
public class PagingTutorialContentView extends TutorialContentView {

    private static final String TAG = PagingTutorialContentView.class.getSimpleName();
    private static final boolean TRACE = false;

    /**
     * Y-axis rotation used to mirror the navigator when the layout direction is right-to-left.
     */
    private static final float REVERSE_DEGREE = 180;

    private static void trace(final String message) {
        CamLog.d(message);
    }

    /**
     * Recreated on every onUpdateViewContent call; it is also registered as a page change listener
     * so its page indicator follows swipes.
     */
    private PagingTutorialNavigator mNavigator;
    private ViewPager               mPager;
    private ImageView               mIcon;
    /**
     * mIcon and mVideo stay null until the first onPageScrolled finds that the content has at
     * least one media resource of the matching type; onPageSelected checks both for null before
     * use.
     */
    private TutorialVideoView       mVideo;

    /**
     * Non-null only between the video texture becoming available and being destroyed; while set, a
     * MediaPlayer can be created at once instead of waiting for the texture listener.
     */
    private SurfaceTexture          mSurfaceTexture;
    /**
     * At most one player exists at a time, because createMediaPlayer clears the previous one
     * before creating another.
     */
    private MediaPlayer             mMediaPlayer;

    /**
     * Constructs a new view type.
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public PagingTutorialContentView(final Context context) {
        super(context);
    }

    /**
     * Constructs a new view type.
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for the
     *        view. Can be 0 to not look for defaults.
     */
    public PagingTutorialContentView(final Context context,
            final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructs a new view type.
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PagingTutorialContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onUpdateViewContent() {
        // Without content nothing is inflated or registered, so the page listeners below never run
        // with null content.
        PagingTutorialContent content = getContent();
        if (null == content) {
            return;
        }
        mPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        // The adapter's page count is the size of mPageResources, the same list used for the
        // navigator's page size below, so the indicator and the pager agree.
        mPager.setAdapter(new PageContentsAdapter(content));

        ViewGroup container = (ViewGroup) findViewById(R.id.tutorial_paging_navigator_container);
        // Inflated with no parent and then added, so the container owns the navigator view.
        final View navigatorView = inflate(getContext(), R.layout.paging_tutorial_navigator, null);
        container.addView(navigatorView);

        mNavigator = (PagingTutorialNormalNavigator) navigatorView;
        mNavigator.setViewController(new PagingTutorialController());
        mNavigator.setPageSize(content.mPageResources.size());

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mNavigator.setRotationY(REVERSE_DEGREE);
        }
        // The pager is moved to the stored index before the listeners are attached, so this jump
        // does not reach mOnPageChangeListener and does not rewrite mPageIndex; the first media
        // for that page is set up in onPageScrolled instead.
        mNavigator.onPageSelected(content.mPageIndex);
        mPager.setCurrentItem(content.mPageIndex);

        mPager.addOnPageChangeListener(mNavigator);
        mPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != mPager) {
            // Drops both the navigator and mOnPageChangeListener from the pager once this view
            // leaves the window.
            mPager.clearOnPageChangeListeners();
        }
    }

    /**
     * Gets the content of the paging tutorial.
     * @return The content of the paging tutorial.
     */
    private PagingTutorialContent getContent() {
        // Casts the base class's mContent; any content that is not a PagingTutorialContent throws
        // ClassCastException here.
        return (PagingTutorialContent) mContent;
    }

    private final ViewPager.OnPageChangeListener mOnPageChangeListener =
            new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(
                final int position, final float positionOffset, final int positionOffsetPixels) {
            PagingTutorialContent content = getContent();
            if (null != content.mMediaContentsResourceId) {
                // Expects a media entry for every page index, which the content subclasses provide
                // by adding one per page.
                MediaContentsResource resource = content.mMediaContentsResourceId.get(position);
                // Runs only until mIcon is found; the view is looked up only if some page has an
                // IMAGE resource, so when none does mIcon stays null and the current resource
                // cannot be an IMAGE either.
                if (null == mIcon) {
                    for (MediaContentsResource res : content.mMediaContentsResourceId) {
                        if (res.getType() == MediaContentsResourceType.IMAGE) {
                            mIcon = (ImageView) findViewById(R.id.tutorial_page_icon);
                            break;
                        }
                    }
                    if (resource.getType() == MediaContentsResourceType.IMAGE) {
                        mIcon.setVisibility(VISIBLE);
                        mIcon.setImageResource(resource.getId());
                    }
                }
                // Same lazy lookup for the video view; for a VIDEO page playback starts later,
                // when the texture listener reports the surface and calls createMediaPlayer for
                // this position.
                if (null == mVideo) {
                    for (MediaContentsResource res : content.mMediaContentsResourceId) {
                        if (res.getType() == MediaContentsResourceType.VIDEO) {
                            mVideo = (TutorialVideoView) findViewById(R.id.tutorial_page_video);
                            break;
                        }
                    }
                    if (resource.getType() == MediaContentsResourceType.VIDEO) {
                        mVideo.setSurfaceTextureListener(createSurfaceTextureListener(position));
                        mVideo.setVisibility(VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(final int position) {
            final PagingTutorialContent content = getContent();
            // Stores the selected page so the controller's back and next moves and
            // getCurrentTutorialPageInfo work from it.
            content.mPageIndex = position;
            if (null != content.mMediaContentsResourceId) {
                MediaContentsResource resource = content.mMediaContentsResourceId.get(position);
                // For an image page the video is hidden and its player released so no clip keeps
                // playing behind the icon.
                if (null != mIcon && resource.getType() == MediaContentsResourceType.IMAGE) {
                    mIcon.setImageResource(resource.getId());
                    if (null != mVideo) {
                        mVideo.setVisibility(View.GONE);
                        clearMediaPlayer();
                    }
                    mIcon.setVisibility(VISIBLE);
                } else if (null != mVideo && resource.getType() == MediaContentsResourceType.VIDEO) {
                    // If a texture already exists the player for this page is created now;
                    // otherwise creation waits for onSurfaceTextureAvailable with this position.
                    if (null != mSurfaceTexture) {
                        createMediaPlayer(position);
                    } else {
                        mVideo.setSurfaceTextureListener(createSurfaceTextureListener(position));
                    }
                    if (null != mIcon) {
                        mIcon.setVisibility(View.GONE);
                    }
                    mVideo.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // Playback pauses while the user drags and restarts when the pager settles to idle;
            // the settling state leaves the player as it is.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    resume();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    suspend();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The position is captured, so the player opened when the surface appears plays the clip of
     * the page that installed this listener.
     */
    private TextureView.SurfaceTextureListener createSurfaceTextureListener(final int position) {
        return new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface,
                    final int width, final int height) {
                mSurfaceTexture = surface;
                createMediaPlayer(position);
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                    final SurfaceTexture surface, final int width, final int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                // The player is released before the texture goes away, and clearing
                // mSurfaceTexture makes the next video page wait for a new texture.
                clearMediaPlayer();
                mSurfaceTexture = null;
                // Returning true tells the TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) { }
        };
    }

    private void createMediaPlayer(final int position) {
        // Releases any previous player first, keeping at most one alive.
        clearMediaPlayer();

        MediaContentsResource resource = getContent().mMediaContentsResourceId.get(position);
        // MediaPlayer.create returns a player that has already been prepared from the raw resource
        // id.
        mMediaPlayer = MediaPlayer.create(getContext(), resource.getId());
        // Height over width as a float, e.g. a 1920x1080 clip gives 1080 / 1920 = 0.5625; the cast
        // avoids integer division, which would give 0.
        mVideo.setVideoAspectRatio((float) mMediaPlayer.getVideoHeight() / mMediaPlayer.getVideoWidth());

        Surface surface = new Surface(mSurfaceTexture);
        mMediaPlayer.setSurface(surface);
        // The local Surface wrapper is released right after being handed to the player.
        surface.release();
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setLooping(resource.isLooping());
        // Scaling and start are done at once below because create has already prepared the player;
        // this listener repeats both if a prepared callback arrives.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(final MediaPlayer mp) {
                mVideo.updateScale();
                mMediaPlayer.start();
            }
        });
        mVideo.updateScale();
        mMediaPlayer.start();
    }

    /**
     * Does nothing when no player exists, so it may be called on every page change or surface
     * loss; the field is nulled so resume and suspend skip it afterwards.
     */
    private void clearMediaPlayer() {
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Starts the current player after a swipe settles, whether or not it had been paused.
     */
    private void resume() {
        if (null != mMediaPlayer) {
            mMediaPlayer.start();
        }
    }

    /**
     * Pauses only a playing player, so a drag while the clip is not playing has no effect.
     */
    private void suspend() {
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Logs the error codes and player hash; returning false reports the error as unhandled, so the
     * player goes on to its completion callback.
     */
    MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            CamLog.e("onError() : " + "MediaPlayer = " + mp.hashCode() + " what = " + what + " extra = " + extra);
            return false;
        }
    };

    /**
     * Controller for navigating the page.
     */
    protected final class PagingTutorialController {
        /**
         * Sets the current page to the back page.
         */
        public void movePageToBack() {
            // Steps back from the stored index; at page 0 this asks for -1, which ViewPager clamps
            // to the first page.
            mPager.setCurrentItem(getContent().mPageIndex - 1);
        }

        /**
         * Sets the current page to the next page.
         */
        public void movePageToNext() {
            // Steps forward from the stored index; past the last page ViewPager clamps to the last
            // one.
            mPager.setCurrentItem(getContent().mPageIndex + 1);
        }

        /**
         * Close the tutorial view.
         * @param view The clicked view.
         */
        public void closeTutorial(final View view) {
            // Hands the clicked view to notifyOnDoneClicked of the base view.
            notifyOnDoneClicked(view);
        }
    }

    /**
     * The content of the paging tutorial.
     */
    abstract static class PagingTutorialContent extends TutorialContent {

        /**
         * Parallel lists: the type at index i describes the content at index i, and
         * getCurrentTutorialPageInfo walks them together.
         */
        protected List<TutorialType>                    mTutorialTypes;
        protected List<TutorialContent>                 mTutorialContents;

        /**
         * The resource ids of the "View".
         */
        protected ArrayList<Integer>                    mPageResources;
        /**
         * These lists are indexed by global page number: entry i of titles, descriptions and media
         * belongs to the page whose layout is mPageResources.get(i).
         */
        protected ArrayList<Integer>                    mTitleResourceId;
        protected ArrayList<Integer>                    mDescriptionResourceId;
        protected ArrayList<MediaContentsResource>      mMediaContentsResourceId;
        /**
         * Current page, written by onPageSelected and read when the view is rebuilt and by the
         * controller.
         */
        protected int                                   mPageIndex = 0;

        /**
         * Constructs a {@code TutorialContent} object.
         */
        protected PagingTutorialContent() {
        }

        /**
         * Constructs a {@code TutorialContent} object.
         */
        protected PagingTutorialContent(final TutorialType tutorialType) {
            super(tutorialType);
        }

        @Override
        protected TutorialPageInfo getCurrentTutorialPageInfo(int pageIndex) {
            int pageSize;
            int remind;
            int pageCount = 0;
            int index;
            int maxIndex;

            // Maps a global page index to the tutorial owning it and the page inside it. With
            // contents of 3 and 2 pages and pageIndex 4: index 0 gives pageCount 3 and remind 1;
            // index 1 gives pageCount 5, 4 <= 4, so it returns types[1] with page 1.
            remind = pageIndex;
            maxIndex = mTutorialTypes.size();
            pageSize = maxIndex;

            // The loop runs over the types list, so mTutorialContents needs at least as many
            // entries as mTutorialTypes.
            for (index = 0; index < maxIndex; index++) {
                int pages = mTutorialContents.get(index).getPages();
                pageCount += pages;

                if (pageIndex <= pageCount - 1) {
                    return new TutorialPageInfo(mTutorialTypes.get(index), remind);
                }
                remind -= pages;
            }
            // This magic code is to get the last position if Contents are
            // wrong.
            return new TutorialPageInfo(mTutorialTypes.get(pageSize - 1), remind);
        }

        @Override
        protected TutorialPageInfo getCurrentTutorialPageInfo() {
            return getCurrentTutorialPageInfo(mPageIndex);
        }

        @Override
        protected List<TutorialType> getTutorialTypes() {
            return mTutorialTypes;
        }

        @Override
        protected void setupResource() {
            // Replaces all four lists with empty ones, so subclasses call this first and then fill
            // them; any earlier entries are dropped.
            mPageResources = new ArrayList<Integer>();
            mTitleResourceId = new ArrayList<Integer>();
            mDescriptionResourceId = new ArrayList<Integer>();
            mMediaContentsResourceId = new ArrayList<PagingTutorialContentView.MediaContentsResource>();
            mLayoutId = R.layout.paging_tutorial_layout;
        }

        /**
         * Gets the view of the page content.
         * @param context The context.
         * @param index The page index.
         * @return The constructed view of the page content.
         */
        protected ViewGroup getPageContentView(final Context context, final int index) {
            ViewGroup pageView;

            // Inflates the layout with no parent; the pager adapter adds the returned view to its
            // container.
            pageView = (ViewGroup) inflate(context, mPageResources.get(index), null);

            TextView titleView = getTitleView(pageView);
            titleView.setText(mTitleResourceId.get(index));
            // The content description is set to the same resolved string so accessibility services
            // read the title.
            titleView.setContentDescription(
                    pageView.getResources().getString(mTitleResourceId.get(index)));

            TextView descView = getDescriptionView(pageView);
            descView.setText(mDescriptionResourceId.get(index));
            descView.setContentDescription(
                    pageView.getResources().getString(mDescriptionResourceId.get(index)));
            descView.setVerticalScrollBarEnabled(true);
            // Makes long descriptions scroll; the key listener below keeps left and right presses
            // from being taken by that scrolling.
            descView.setMovementMethod(ScrollingMovementMethod.getInstance());
            descView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
                    // Acts on the non-down event of a left or right D-pad press, posting a focus
                    // move from the root view so it runs after the current key dispatch; returning
                    // true consumes the key, while other keys return false so up and down still
                    // scroll the text.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            view.post(new Runnable() {
                                @Override public void run() {
                                    view.getRootView().requestFocus(FOCUS_LEFT);
                                }
                            });
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            view.post(new Runnable() {
                                @Override public void run() {
                                    view.getRootView().requestFocus(FOCUS_RIGHT);
                                }
                            });
                            return true;
                        }
                    }
                    return false;
                }
            });

            return pageView;
        }

        /**
         * Gets the title view.
         * @param view The page view of the paging tutorial.
         * @return The title view.
         */
        protected TextView getTitleView(final ViewGroup view) {
            return (TextView) view.findViewById(R.id.tutorial_page_title);
        }

        /**
         * Gets the description view.
         * @param view The page view of the paging tutorial.
         * @return The description view.
         */
        protected TextView getDescriptionView(final ViewGroup view) {
            return (TextView) view.findViewById(R.id.tutorial_page_description);
        }

        /**
         * Gets the page resource ids.
         * @return The page resource ids.
         */
        public final List<Integer> getPageResources() {
            return mPageResources;
        }

        /**
         * Gets the title resource ids.
         * @return The title resource ids.
         */
        public final List<Integer> getTitleResources() {
            return mTitleResourceId;
        }

        /**
         * Gets the description resource ids.
         * @return The description resource ids.
         */
        public final List<Integer> getDescriptionResources() {
            return mDescriptionResourceId;
        }

        /**
         * Gets the media contents ids.
         * @return The media contents ids.
         */
        public final List<MediaContentsResource> getMediaContentsResources() {
            return mMediaContentsResourceId;
        }

        @Override
        protected int getPages() {
            // One page per page layout resource.
            return mPageResources.size();
        }
    }

    private static final class PageContentsAdapter extends PagerAdapter {
        private PagingTutorialContent mContent;

        public PageContentsAdapter(final PagingTutorialContent content) {
            mContent = content;
        }

        @Override
        public int getCount() {
            return mContent.mPageResources.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The item object returned by instantiateItem is the page view itself, so a page
            // matches only its own view.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Each page view is built when the pager asks for it and removed again in destroyItem.
            ViewGroup child = mContent.getPageContentView(container.getContext(), position);
            container.addView(child);
            return child;
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position,
                final Object object) {
            // For CINEMA_WIZARD tutorials the title of every page after the first sends a focus
            // accessibility event so its title is announced; the type comes from the content's
            // stored page, not from position.
            if (mContent.getCurrentTutorialPageInfo().type == TutorialType.CINEMA_WIZARD) {
                View titleView = ((View) object).findViewById(R.id.tutorial_page_title);
                if (position > 0) {
                    titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }
    };

    /**
     * The type of media contents.
     */
    public enum MediaContentsResourceType {
        IMAGE,
        VIDEO,
    }

    /**
     * Immutable description of one page's media: a resource id, whether it is an image or a video,
     * and whether a video loops.
     */
    private static class MediaContentsResource {
        private final int mResourceId;
        private final MediaContentsResourceType mType;
        private final boolean mIsLooping;

        MediaContentsResource(final int resourceId, final MediaContentsResourceType type,
                final boolean loop) {
            mResourceId = resourceId;
            mType = type;
            mIsLooping = loop;
        }

        public int getId() {
            return mResourceId;
        }

        public MediaContentsResourceType getType() {
            return mType;
        }

        public boolean isLooping() {
            return mIsLooping;
        }
    }

    /**
     * The content of the custom tutorial.
     */
    protected static final class CustomTutorialContent extends PagingTutorialContent {

        /**
         * Constructor by list of tutorials.
         * @param tutorials
         * @param contents
         */
        public CustomTutorialContent(final List<TutorialType> tutorials,
                List<TutorialContent> contents) {
            // Keeps the given lists and appends their children's page data to this content's own
            // lists.
            mTutorialTypes = tutorials;
            mTutorialContents = contents;
            mergeContents(mTutorialContents);
        }

        @Override
        protected void setupResource() {
            super.setupResource();

            // With no child contents the lists stay empty, giving zero pages.
            if (null == mTutorialContents) {
                return;
            }

            final Iterator<TutorialContent> cntIter = mTutorialContents.iterator();
            while (cntIter.hasNext()) {
                TutorialContent tmpTutorialContent = cntIter.next();
                // Each child rebuilds its own lists first, so the merge below reads fresh data
                // into the lists just emptied by super.setupResource, without duplicates.
                tmpTutorialContent.setupResource();
            }

            mergeContents(mTutorialContents);
        }

        @Override
        protected ViewGroup getPageContentView(final Context context, final int index) {
            return super.getPageContentView(context, index);
        }

        private void mergeContents(final List<TutorialContent> tutorialContents) {
            // Concatenates in list order and skips children that are not paging contents; children
            // of 3 and 2 pages yield 5 entries, pages 0 to 2 from the first and 3 to 4 from the
            // second, which matches getCurrentTutorialPageInfo.
            for (TutorialContent tutorialContent : tutorialContents) {
                if (tutorialContent instanceof PagingTutorialContent) {
                    PagingTutorialContent content = (PagingTutorialContent) tutorialContent;

                    for (Integer page : content.getPageResources()) {
                        mPageResources.add(page);
                    }
                    for (Integer title : content.getTitleResources()) {
                        mTitleResourceId.add(title);
                    }
                    for (Integer desc : content.getDescriptionResources()) {
                        mDescriptionResourceId.add(desc);
                    }
                    for (MediaContentsResource media : content.getMediaContentsResources()) {
                        mMediaContentsResourceId.add(media);
                    }
                }
            }
        }
    }

    /**
     * The content of the common tutorial.
     */
    protected static final class CommonTutorialContent extends PagingTutorialContent {

        /**
         * Constructor by common tutorial type.
         * @param tutorial
         */
        protected CommonTutorialContent(final TutorialType tutorial) {
            super(tutorial);
        }

        @Override
        protected void setupResource() {
            super.setupResource();

            // Without a tutorial type all lists stay empty.
            if (null == mTutorialType) {
                return;
            }
            // Adds one page per getPageNum, all using tutorial_page_layout and one media type; the
            // image or video id, looping flag, title and description come from the index-th
            // entries of the type's arrays, which need at least getPageNum entries.
            for (int index = 0; index < mTutorialType.getPageNum(); index++) {
                mPageResources.add(R.layout.tutorial_page_layout);
                mMediaContentsResourceId.add(new MediaContentsResource(
                        mTutorialType.getContentsImageIdList()[index],
                        mTutorialType.getMediaContentsResourceType(),
                        mTutorialType.getContentsCheckLoopingList()[index])
                );
                mTitleResourceId.add(mTutorialType.getContentsTitleIdList()[index]);
                mDescriptionResourceId.add(mTutorialType.getContentsDescriptionIdList()[index]);
            }
        }
    }
}
