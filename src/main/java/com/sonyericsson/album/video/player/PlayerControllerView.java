/*
 * Builds and drives the on-screen video player controls: a play/pause button, the title and
 * optional date-taken text, a seek bar with timing text, an expandable panel with flash buttons,
 * and a feedback overlay. init must run once before anything else works. It validates its
 * arguments, registers mMediaPlayerListener on the player controller, inflates the layout, creates
 * the seek bar, expand and feedback sub-controllers, and syncs the button with the current play
 * state. Player callbacks then update the button, seek bar and flash buttons, while user actions
 * are forwarded to IPlayerControllerViewListener as events. mIsInitialized gates most handlers and
 * public methods; destroy unregisters the listener and drops the sub-controllers, after which late
 * callbacks only log.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListener;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListenerWrapper;
import com.sonyericsson.album.video.widget.ExpandController;

/**
 * The class for the component which shows the controller.
 */
public class PlayerControllerView extends RelativeLayout {

    /**
     * The same object as mPlayPauseButton once setupViews has run, used through the plain View API
     * for clicks, focus and visibility. destroy clears mPlayPauseButton but leaves this reference
     * in place.
     */
    private View mPlayButton;
    private PlayPauseButton mPlayPauseButton;
    private TextView mVideoTitle;
    /**
     * Looked up only for cinema clips in setupCinemaDateTaken; for other clips it stays null, so
     * every use checks for null first.
     */
    private TextView mCinemaDateTaken;
    /**
     * Takes the height passed to setMinimumHeight instead of this layout taking it.
     */
    private View mVideoOverlayBackground;
    /**
     * Builds the displayed title from the video metadata and the intent extra metadata.
     */
    private PlayerControllerTitleInfo mTitleInfo;
    private View mTitleAreaView;
    /**
     * Null when there is neither an anchor seek bar nor one in the layout, and cleared by destroy;
     * users check it before each call.
     */
    private SeekBarController mSeekBarController;
    private TextView mTimingInfoView;
    private ImageView mExpandButton;
    private View mExpandButtonSelector;
    /**
     * Found in the layout, but init is called on it only when metadata, the seek bar controller
     * and the views controller all exist.
     */
    private PlayerControllerExpandView mExpandViewContoller;
    /**
     * Created only when the expand view, the expand icon, its selector and the panel are all
     * found.
     */
    private ExpandController mExpandController;
    /**
     * Created only when the capability enables flash, so feedback calls are skipped otherwise.
     */
    private FeedbackController mFeedbackController;

    /**
     * Set by init and nulled by destroy; its play state decides the button icon and the flash
     * button states.
     */
    private VideoPlayerControllerWrapper mController;
    private Capability mCapability;
    private VideoMetadata mVideoMetadata;
    private IntentExtraMetadata mExtraMetadata;
    private IPlayerControllerViewListener mListener;
    /**
     * Layout resource already inflated into this view, or -1 before the first inflation. It
     * survives destroy, so a later init does not inflate the same layout a second time.
     */
    private int mInflatedViewId = -1;
    /**
     * Looked up at the end of init; visible only between the START_SEEK and STOP_SEEK events of
     * the seek bar.
     */
    private TextView mProgressText;
    /**
     * True between the onStartWinding and onStopWinding callbacks; a pause that arrives while it
     * is set also stops the winding.
     */
    private boolean mWinding;
    /**
     * True from the end of init until destroy; most callbacks and public methods return early
     * while it is false.
     */
    private boolean mIsInitialized;
    /**
     * When true, the end of playback is handled like a pause followed by a seek to position 0.
     */
    private boolean mNeedRewindOnPlaybackEnd;

    /**
     * Turns clicks and touches in the expand panel into listener events.
     */
    private final PlayerControllerExpandView.IPlayerControllerExpandViewListener mExpandViewListener =
            new PlayerControllerExpandView.IPlayerControllerExpandViewListener() {

        @Override
        public void onClick(PlayerControllerExpandView.ButtonType type) {
            // With no listener registered, clicks are dropped.
            if (mListener == null) {
                return;
            }

            if (PlayerControllerExpandView.ButtonType.PlayMode.equals(type)) {
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_PLAY_MODE, -1, true);
            } else if (PlayerControllerExpandView.ButtonType.ManualRotate.equals(type)) {
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_MANUAL_ROTATE, -1, true);
            }
            // Sent after every button type, including types not matched above, so any click in the
            // panel also asks the listener to show the controller.
            mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
        }

        @Override
        public void onTouch(MotionEvent ev) {
            // Touches go through showController, which maps ACTION_DOWN and ACTION_UP to different
            // events.
            showController(ev);
        }
    };

    /**
     * Toggles playback and tells the listener which state is being requested.
     */
    private OnClickListener mOnClickListenerPlayButton = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The requested state is the opposite of the current one, read before the toggle:
                // if the player is playing, the listener gets false.
                mListener.onTogglePlayPause(!mController.isPlaying());
            }
            if (!mController.isPlaying()) {
                mController.play();
            } else {
                mController.pause();
            }
            // The flash button states depend on isPlaying, so they are recomputed after the
            // toggle.
            setFlashButtonEnabled();
        }
    };

    /**
     * Registered on the player controller in init and removed in destroy. onBuffering,
     * onPlayableRangeUpdated and onRelease only log when destroyed; the winding and flash
     * callbacks have no initialization check at all.
     */
    private final VideoPlayerControllerListener mMediaPlayerListener =
            new VideoPlayerControllerListenerWrapper() {

        @Override
        public void onPlaybackStarted() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            // Animated, so the marquee on the title and date is stopped until the button animation
            // ends.
            changePlayState(true, true);
            setFlashButtonEnabled();
        }

        @Override
        public void onPlaybackPaused() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            if (mWinding) {
                // Pausing during fast winding also tells the controller to stop winding.
                mController.stopWinding();
            }
            changePlayState(false, true);
            setFlashButtonEnabled();
        }

        @Override
        public void onProgressUpdated(int progress) {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            if (mSeekBarController != null) {
                // Skipped when no seek bar controller was created.
                mSeekBarController.onProgressUpdated(progress);
            }
        }

        @Override
        public void onBuffering() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
            }
        }

        @Override
        public void onDurationChange(int duration) {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            if (mSeekBarController != null) {
                mSeekBarController.setDuration(duration);
            }
            if (mExpandViewContoller != null) {
                // A new duration can change which flash buttons are shown, so their visibility is
                // refreshed here.
                mExpandViewContoller.updateFlashButtonsVisibility();
            }
        }

        @Override
        public void onPlayableRangeUpdated(int position) {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
            }
        }

        @Override
        public void onRelease() {
            if (!mIsInitialized) {
                Logger.e("already destroyed");
            }
        }

        @Override
        public void onStartWinding(float speed, boolean isForward) {
            // Only sets the flag and notifies the listener; speed and direction are not used here.
            mWinding = true;
            if (mListener != null) {
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_START_WIND, 0, false);
            }
        }

        @Override
        public void onStopWinding() {
            mWinding = false;
            if (mListener != null) {
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_STOP_WIND, 0, false);
            }
        }

        @Override
        public void onWinding() {
            // Winding shows the playing state, with animation.
            changePlayState(true, true);
        }

        @Override
        public void onFlashCompleted(int type, boolean isFlashSelected) {
            // A negative type is ignored. When feedback exists it is shown, and then one flash
            // button is forced on while the other keeps its state: if isFlashSelected is true,
            // backward becomes enabled and forward is unchanged; otherwise forward becomes enabled
            // and backward is unchanged.
            if (type < 0) {
                return;
            }
            if (mFeedbackController != null) {
                mFeedbackController.showFlashFeedback(type, isFlashSelected);
                if (mExpandViewContoller != null) {
                    if (isFlashSelected) {
                        mExpandViewContoller.setFlashButtonEnabled(true, mExpandViewContoller.isFlashForwardButtonEnabled());
                    } else {
                        mExpandViewContoller.setFlashButtonEnabled(mExpandViewContoller.isFlashBackwardButtonEnabled(), true);
                    }
                }
            }
        }

        @Override
        public void onMediaPlaybackControlAction(int action) {
            // Only these four action codes ask the listener to show the controller; any other code
            // is ignored.
            if ((action == 4
                    || action == 5
                    || action == 9
                    || action == 10)) {
                if (mListener != null) {
                    mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, 0, false);
                }
            }
        }

        @Override
        public void onTrackChangeStarted() {
            if (!mIsInitialized) {
                Logger.w("already destroyed");
                return;
            }
            // While a track change runs, the play/pause button and the feedback overlay are
            // hidden.
            hideCenterButtons();
        }


        @Override
        public void onPlaybackFinished() {
            // Reuses the pause handling, which stops any winding and shows the paused state,
            // before seeking back to the start.
            if (mNeedRewindOnPlaybackEnd) {
                onPlaybackPaused();
                mController.seekTo(0);
            }
        }
    };

    /**
     * Hides the play/pause button while feedback is shown and brings it back when the feedback
     * hides.
     */
    private final FeedbackController.IFeedbackControllerListener mFeedbackControllerListener =
            new FeedbackController.IFeedbackControllerListener() {
        @Override
        public void onHideFeedback() {
            // The button is not restored during a seek, because STOP_SEEK restores it. Without a
            // seek bar controller it stays hidden.
            if (mSeekBarController != null && !mSeekBarController.isSeeking()) {
                setPlayPauseButtonVisibility(true);
            }
            setFlashButtonEnabled();
        }

        @Override
        public void onShowFeedback() {
            setPlayPauseButtonVisibility(false);
        }

        @Override
        public void onChangeFeedbackType(FeedbackController.FeedbackType type) {
            // Flash feedback types skip the refresh and keep the states that onFlashCompleted set;
            // any other type recomputes them from the play state.
            if (!FeedbackController.FeedbackType.FlashBackwardFeedback.equals(type)
                    && !FeedbackController.FeedbackType.FlashForwardFeedback.equals(type)) {
                setFlashButtonEnabled();
            }
        }
    };
    /**
     * changePlayState turns the marquee off before animating; this restores it once the animation
     * ends, but only while this view is visible.
     */
    private final PlayPauseButton.OnAnimationListener mOnAnimationListener = new PlayPauseButton.OnAnimationListener() {

        @Override
        public void onAnimationEnd() {
            if (mVideoTitle != null && getVisibility() == VISIBLE) {
                mVideoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
            if (mCinemaDateTaken != null && getVisibility() == VISIBLE) {
                mCinemaDateTaken.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        }
    };

    /**
     * Maps seek bar events onto the progress text, the play button, the feedback overlay and the
     * listener.
     */
    private final SeekBarController.SeekBarControllerListener mSeekBarControllerListener =
            new SeekBarController.SeekBarControllerListener() {

        @Override
        public void onEvent(SeekBarController.SeekBarControllerListener.Event event, int progressMs,
                boolean fromUser) {
            switch (event) {
            case PROGRESS_CHANGE:
                // Each progress change rewrites the floating progress text.
                updateProgress(progressMs, fromUser);
                break;
            case START_SEEK:
                // During a seek the progress text is shown, the play button and feedback are
                // hidden, the listener is notified, and both flash buttons are enabled.
                mProgressText.setVisibility(View.VISIBLE);
                setPlayPauseButtonVisibility(false);
                hideFeedback();
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_START_SEEK, progressMs, fromUser);
                if (mExpandViewContoller != null) {
                    mExpandViewContoller.setFlashButtonEnabled(true, true);
                }
                break;
            case STOP_SEEK:
                // Ends the seek view state; the flash buttons are left as START_SEEK set them.
                mProgressText.setVisibility(View.INVISIBLE);
                setPlayPauseButtonVisibility(true);
                mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_STOP_SEEK, progressMs, fromUser);
                break;
            default:
                break;
            }

        }
    };

    /**
     * Constructor.
     *
     * @param context The context to use
     */
    public PlayerControllerView(Context context) {
        // The constructors only create the empty layout; no child views or controllers exist until
        // init runs.
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context The Context to use
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PlayerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context The Context to use
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style
     *            resource that supplies default values for the view. Can be 0 to not look for
     *            defaults.
     */
    public PlayerControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initialize the controller.
     *
     * @param videoPlayerManager The player controller to use
     * @param capability The Capability instance
     * @param listener The IPlayerControllerViewListener to use
     * @param metadata The metadata of content
     * @param extraMetadata The extra details of content
     * @param resumeParams The resume parameters to use
     * @param viewsController viewsController
     * @param fromType   from type
     * @param anchorView The seek bar to use, or null to use the one in the layout
     * @param needRewindOnPlaybackEnd true: seek to the start when playback finishes.
     */
    public void init(VideoPlayerControllerWrapper videoPlayerManager, Capability capability,
            IPlayerControllerViewListener listener,
            VideoMetadata metadata,
            IntentExtraMetadata extraMetadata,
            PlayerResumeParams resumeParams,
            PlayerViewsController viewsController,
            int fromType,
            SeekBar anchorView,
            boolean fromEdit,
            boolean isThreeSixtyDegrees,
            boolean needRewindOnPlaybackEnd) {

        // metadata, resumeParams, viewsController and anchorView may be null; only these four
        // arguments are required.
        if (videoPlayerManager == null
                || capability == null
                || listener == null
                || extraMetadata == null) {
            throw new IllegalArgumentException("No arguments can be null");
        }
        // A second call logs and changes nothing; destroy must run before the view can be
        // initialized again.
        if (mIsInitialized) {
            Logger.w("already initialized");
            return;
        }

        mController = videoPlayerManager;
        // The listener is registered before the views exist, but callbacks that check
        // mIsInitialized drop their work until it is set at the end of init.
        mController.addListener(mMediaPlayerListener);
        mCapability = capability;
        mExtraMetadata = extraMetadata;

        mVideoMetadata = metadata;
        mTitleInfo = new PlayerControllerTitleInfo(getContext());

        mNeedRewindOnPlaybackEnd = needRewindOnPlaybackEnd;

        // The layout has to be inflated before setupViews, which finds every child by id.
        inflateChildView();

        mListener = listener;
        // Builds the title area, seek bar controller, expand panel, play button and, when flash is
        // enabled, the feedback controller.
        setupViews(mVideoMetadata, viewsController, fromType, anchorView, isThreeSixtyDegrees);
        // Resume parameters fill the seek bar with the saved duration and position before any
        // player callback arrives.
        if (mSeekBarController != null && resumeParams != null) {
            mSeekBarController.setDuration(resumeParams.getDuration());
            mSeekBarController.onProgressUpdated(resumeParams.getPlayPosition());
        }
        // Shows the current play state without animation, so the marquee is not interrupted.
        changePlayState(mController.isPlaying(), false);
        prepare(mVideoMetadata, mExtraMetadata);
        // Applies the saved expanded state and the focus chain, then the flash button states for
        // the current play state.
        setExpandEnabled();
        setFlashButtonEnabled();
        mProgressText = (TextView) findViewById(R.id.progress_text);

        // Set last, so guarded methods and callbacks run only once every part is built.
        mIsInitialized = true;
    }

    /**
     * Destroy the controller.
     */
    public void destroy() {
        // Does nothing when the view was never initialized or is already destroyed.
        if (!mIsInitialized) {
            return;
        }
        if (mPlayPauseButton != null) {
            mPlayPauseButton.clearButtonAnimation();
            mPlayPauseButton = null;
        }

        if (mController != null) {
            // Unregisters from the player so it stops sending callbacks to this view.
            mController.removeListener(mMediaPlayerListener);
            mController = null;
        }
        if (mExpandViewContoller != null) {
            mExpandViewContoller.setOnTouchListener(null);
            mExpandViewContoller.destroy();
            mExpandViewContoller = null;
        }
        if (mExpandController != null) {
            mExpandController.destroy();
            mExpandController = null;
        }
        // Called while mIsInitialized is still true, since disableUserInput returns early
        // otherwise; at this point it can still disable the seek bar controller.
        disableUserInput();
        mExtraMetadata = null;
        mSeekBarController = null;
        mFeedbackController = null;
        mIsInitialized = false;
    }

    /**
     * Enable user input.
     */
    public void enableUserInput() {
        // Does nothing before init or after destroy.
        if (!mIsInitialized) {
            Logger.w("already destroyed");
            return;
        }

        // Reattaches the click listener that disableUserInput removed and makes the button
        // focusable again.
        mPlayButton.setOnClickListener(mOnClickListenerPlayButton);
        mPlayButton.setEnabled(true);
        mPlayButton.setFocusable(true);
        if (mSeekBarController != null) {
            mSeekBarController.enable();
        }
        if (mExpandViewContoller != null) {
            mExpandViewContoller.setEnabled(true);
        }
    }

    /**
     *  Disable user input.
     */
    public void disableUserInput() {
        if (!mIsInitialized) {
            Logger.w("already destroyed");
            return;
        }
        // Removing the click listener and disabling the button both keep clicks from toggling
        // playback.
        mPlayButton.setOnClickListener(null);
        mPlayButton.setEnabled(false);
        mPlayButton.setFocusable(false);
        if (mSeekBarController != null) {
            mSeekBarController.disable();
        }
        if (mExpandViewContoller != null) {
            mExpandViewContoller.setEnabled(false);
        }
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        // Needs init first, because the overlay background is only looked up in setupViews.
        mVideoOverlayBackground.setMinimumHeight(minHeight);
    }

    /**
     * Request Focus on the play button.
     */
    public void playButtonRequestFocus() {
        // Does nothing before init or after destroy.
        if (!mIsInitialized) {
            return;
        }
        mPlayButton.requestFocus();
    }

    public void setNextFocus(View previous) {
        if (!mIsInitialized) {
            return;
        }
        // Links focus both ways: left and right from the play button go to the given view, and up
        // and down from that view come back to the play button.
        mPlayButton.setNextFocusLeftId(previous.getId());
        mPlayButton.setNextFocusRightId(previous.getId());
        previous.setNextFocusUpId(mPlayButton.getId());
        previous.setNextFocusDownId(mPlayButton.getId());
    }

    /**
     * The method is run when the animation ends.
     */
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // The marquee runs only while this view is visible; when it is hidden, ellipsizing is
        // removed.
        if (mVideoTitle != null) {
            if (getVisibility() != VISIBLE) {
                mVideoTitle.setEllipsize(null);
            } else {
                mVideoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        }
        if (mCinemaDateTaken != null) {
            if (getVisibility() != VISIBLE) {
                mCinemaDateTaken.setEllipsize(null);
            } else {
                mCinemaDateTaken.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                if (mCinemaDateTaken.getVisibility() == VISIBLE) {
                    // Posted so it runs after layout, when getLayout returns the measured text. If
                    // the first line is cut off, the left padding of the date and timing views is
                    // removed and the date view is selected, since a TextView marquee scrolls only
                    // while selected.
                    mCinemaDateTaken.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCinemaDateTaken.getLayout().getEllipsisCount(0) > 0) {
                                mCinemaDateTaken.setPadding(0, mCinemaDateTaken.getPaddingTop(),
                                        mTimingInfoView.getPaddingRight(), mTimingInfoView.getPaddingBottom());
                                mTimingInfoView.setPadding(0, mTimingInfoView.getPaddingTop(),
                                        mTimingInfoView.getPaddingRight(), mTimingInfoView.getPaddingBottom());
                                mCinemaDateTaken.setSelected(true);
                            }
                        }
                    });
                }
            }
        }
    }

    public boolean isWinding() {
        return mWinding;
    }

    public boolean isSeeking() {
        if (mSeekBarController != null) {
            return mSeekBarController.isSeeking();
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        return mController != null ? mController.isPlaying() : false;
    }

    /**
     * Returns 0 when there is no seek bar controller.
     */
    int getCurrentProgress() {
        return mSeekBarController != null ? mSeekBarController.getCurrentProgress() : 0;
    }

    private void inflateChildView() {
        final int resourceId = R.layout.video_controller;

        // The existing children are removed first, so a different layout replaces the old one
        // instead of being added next to it.
        if (mInflatedViewId != resourceId) {
            if (getChildCount() > 0) {
                removeAllViews();
            }
            View.inflate(getContext(), resourceId, this);
            mInflatedViewId = resourceId;
        }
    }

    /**
     * The title is written only when it is non-empty, so an empty result keeps the current text.
     */
    private void prepare(VideoMetadata metadata, IntentExtraMetadata extraMetadata) {
        if (mTitleInfo != null) {
            String title = mTitleInfo.getTitle(metadata, extraMetadata);
            if (mVideoTitle != null && !TextUtils.isEmpty(title)) {
                mVideoTitle.setText(title);
            }
        }
        setCinemaDateTakenText(metadata);
    }

    private void setupViews(VideoMetadata metadata, PlayerViewsController viewsController,
            int fromType, SeekBar anchorView, boolean fromEdit) {
        // Runs first, because it creates the seek bar controller and the expand view that later
        // steps and setExpandEnabled rely on.
        setupTitleArea(metadata, anchorView, fromType, viewsController, fromEdit);

        mPlayPauseButton = (PlayPauseButton) findViewById(R.id.video_play_button);
        mPlayPauseButton.setOnAnimationListener(mOnAnimationListener);
        mPlayButton = mPlayPauseButton;
        mPlayButton.setVisibility(VISIBLE);
        mVideoOverlayBackground = findViewById(R.id.video_overlay_background);
        mVideoOverlayBackground.setFocusable(false);
        // Feedback is only created when the capability enables flash.
        if (mCapability.isEnableSecFlash()) {
            createFeedbackController();
        }
    }


    private void changePlayState(boolean playing, boolean animate) {
        if (mPlayPauseButton != null) {
            // Animated changes stop the marquee first; mOnAnimationListener and onAnimationEnd
            // turn it back on.
            if (animate) {
                if (mVideoTitle != null) {
                    mVideoTitle.setEllipsize(null);
                }
                if (mCinemaDateTaken != null) {
                    mCinemaDateTaken.setEllipsize(null);
                }
            }
            mPlayPauseButton.setPlaying(playing, animate);
        } else {
            int resourceId = playing ? R.drawable.movie_playview_stop : R.drawable.movie_playview_play;
            ((ImageButton) mPlayButton).setImageResource(resourceId);
            mPlayButton.animate().start();
        }
        // The content description names the action the button will take: pause while playing, play
        // while paused.
        if (playing) {
            mPlayButton.setContentDescription(getContext().getString(R.string.mvp_accessibility_pause_txt));
        } else {
            mPlayButton.setContentDescription(getContext().getString(R.string.mvp_accessibility_play_txt));
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    private void updateTitle(String title) {
        if (mVideoTitle != null) {
            mVideoTitle.setText(title);
        }
    }

    private void setTitleVisibility(boolean visibility) {
        if (mVideoTitle != null) {
            if (visibility) {
                mVideoTitle.setVisibility(View.VISIBLE);
            } else {
                mVideoTitle.setVisibility(View.GONE);
            }
        }
    }

    private void setCinemaDateTakenText(VideoMetadata videoMetadata) {
        if (videoMetadata != null) {
            long dateTaken = videoMetadata.getDateTaken();
            // A date of zero or less leaves the text unchanged; otherwise the timestamp is passed
            // as the argument of the format string.
            if (mCinemaDateTaken != null && dateTaken > 0) {
                mCinemaDateTaken.setText(getContext()
                        .getString(R.string.cine_arch_dnt_clip_taken_date_format_txt, dateTaken));
            }
        }
    }

    private void setCinemaDateTakenVisibility(boolean visibility) {
        if (mCinemaDateTaken != null) {
            if (visibility) {
                mCinemaDateTaken.setVisibility(View.VISIBLE);
            } else {
                mCinemaDateTaken.setVisibility(View.GONE);
            }
        }
    }

    private void setPlayPauseButtonVisibility(boolean visibility) {
        if (mPlayButton != null) {
            // GONE, not INVISIBLE, so the hidden button takes no space in the layout.
            if (visibility) {
                mPlayButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * update metadata on top of PlayerView.
     * @param metadata The metadata.
     */
    public void updateMetadata(VideoMetadata metadata) {
        // A null metadata is ignored, and the stored metadata is kept.
        if (metadata != null) {
            mVideoMetadata = metadata;

            if (mTitleInfo != null) {
                // Unlike prepare, an empty title is written through here and replaces the old
                // text.
                updateTitle(mTitleInfo.getTitle(metadata, mExtraMetadata));
            }
            setCinemaDateTakenText(metadata);
        }
    }

    private void setFlashButtonEnabled() {
        if (mExpandViewContoller != null) {
            // While playing, both flash buttons are enabled. Otherwise their current states are
            // passed back to the expand view unchanged.
            if (mController.isPlaying()) {
                mExpandViewContoller.setFlashButtonEnabled(true, true);
            } else {
                boolean prev = mExpandViewContoller.isFlashBackwardButtonEnabled();
                boolean next = mExpandViewContoller.isFlashForwardButtonEnabled();
                mExpandViewContoller.setFlashButtonEnabled(prev, next);
            }
        }
    }

    private void setExpandEnabled() {
        // Expansion is allowed only if the panel reports it is expandable; the initial expanded
        // state comes from the user setting.
        if (mExpandController != null && mExpandViewContoller != null) {
            boolean expandable = mExpandViewContoller.isExpandable();
            mExpandController.setEnable(expandable);
            mExpandController.expand(UserSetting.getInstance(getContext()).isOpenPlayerControllerExpand());
            setExpandButtonNextFocus(expandable);
        }
    }

    private void setExpandButtonNextFocus(boolean expandable) {
        View seekBar = mSeekBarController != null ? mSeekBarController.getSeekBar() : null;
        // Needs the play button, the selector and the seek bar; if any is missing the focus links
        // are left as they are.
        if ((mPlayButton != null) && (mExpandButtonSelector != null) && (seekBar != null)) {
            // With expansion the focus chain runs play button, then expand selector, then seek
            // bar, the last step only while the seek bar is visible. -1 clears a link, so focus
            // falls back to the default search.
            if (expandable) {
                mPlayButton.setNextFocusDownId(mExpandButtonSelector.getId());
                mExpandButtonSelector.setNextFocusUpId(mPlayButton.getId());
                if (seekBar.getVisibility() == View.VISIBLE) {
                    mExpandButtonSelector.setNextFocusDownId(seekBar.getId());
                    seekBar.setNextFocusUpId(mExpandButtonSelector.getId());
                } else {
                    mExpandButtonSelector.setNextFocusDownId(-1);
                }
            } else {
                // Without expansion, the down link from the play button and the up link from the
                // seek bar are removed.
                mPlayButton.setNextFocusDownId(-1);
                seekBar.setNextFocusUpId(-1);
            }
        }
    }

    private void setExpandControllerEnable(boolean enable) {
        if (mExpandController != null) {
            // Also rebuilds the focus chain, so focus does not move to a disabled selector.
            mExpandController.setEnable(enable);
            setExpandButtonNextFocus(enable);
        }
    }

    private void hideFeedback() {
        if (mFeedbackController != null) {
            mFeedbackController.hideFeedback();
        }
    }

    private void setUpExpandButton(View parent, VideoMetadata data, int fromType,
            PlayerViewsController viewsController, boolean fromEdit) {
        // The panel is initialized only when metadata, the seek bar controller and the views
        // controller exist; otherwise it stays in the layout uninitialized.
        mExpandViewContoller = (PlayerControllerExpandView) findViewById(R.id.player_controller_expand_view);
        if (mExpandViewContoller != null && data != null
                && mSeekBarController != null && viewsController != null) {
            mExpandViewContoller.init(mCapability, mExpandViewListener,
                    mSeekBarController, mController, viewsController, fromType, fromEdit);
            mExpandViewContoller.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns true, so every touch on the panel is consumed; only ACTION_DOWN asks
                    // the listener to show the controller.
                    if (mListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                        mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
                    }
                    return true;
                }
            });
        }

        // The icon and selector are searched within the title area, while the panel is searched in
        // the whole view.
        mExpandButton = (ImageView) parent.findViewById(R.id.player_expand_icon);
        mExpandButtonSelector = parent.findViewById(R.id.player_expand_icon_selector);
        View panel = findViewById(R.id.video_controller_panel);
        if (mExpandViewContoller != null && mExpandButton != null && mExpandButtonSelector != null
                && panel != null) {
            mExpandButtonSelector.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showController(event);
                    // Returns false, so the touch is not consumed and the selector's normal touch
                    // handling still runs after the controller event is sent.
                    return false;
                }
            });
            ExpandController.OnExpandListener expandListener = new ExpandController.OnExpandListener() {
                @Override
                public void onExpand(boolean expanded, boolean fromUser) {
                    // Only user-driven expand changes notify the listener and save the new state
                    // asynchronously in the user setting.
                    if (fromUser) {
                        if (mListener != null) {
                            mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
                        }
                        UserSetting.getInstance(getContext()).writeAsync(
                                "is_open_player_controller_expand_prefs", expanded);
                    }
                }
            };

            // Scrolls the panel open and closed, switching between the less and more icons and
            // their accessibility strings, and starts in the saved expanded state.
            mExpandController = new ExpandController(getContext(),
                    ExpandController.ExpandType.SCROLL, mExpandButton,
                    mExpandViewContoller, panel, mExpandButtonSelector,
                    R.drawable.mvp_controller_less_icn, R.string.mvp_accessibility_less_txt,
                    R.drawable.mvp_controller_more_icn, R.string.mvp_accessibility_more_txt,
                    expandListener, UserSetting.getInstance(getContext()).isOpenPlayerControllerExpand());
        }
    }

    private void showController(MotionEvent ev) {

        if (mListener == null) {
            return;
        }
        int action = ev.getAction();
        // ACTION_DOWN asks the listener to keep the controller shown, and ACTION_UP asks it to
        // show the controller. Moves and other actions are ignored.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_KEEP_SHOWING_CONTROLLER, -1, true);
            break;
        case MotionEvent.ACTION_UP:
            mListener.onEvent(IPlayerControllerViewListener.Event.EVENT_SHOW_CONTROLLER, -1, true);
            break;
        default:
            break;
        }
    }

    /**
     * Leaves only the seek bar usable: it hides the title, date, play button and feedback, and
     * turns off expansion and both flash buttons.
     */
    void showSeekBarOnly() {
        setTitleVisibility(false);
        setCinemaDateTakenVisibility(false);
        if (mVideoMetadata != null) {
            setExpandControllerEnable(false);
        }
        if (mExpandViewContoller != null) {
            mExpandViewContoller.setFlashButtonEnabled(false, false);
        }
        setPlayPauseButtonVisibility(false);
        hideFeedback();
    }

    /**
     * Reverses showSeekBarOnly; expansion is enabled again only if the panel is expandable, and
     * the flash buttons follow the play state.
     */
    void showAllController() {
        setTitleVisibility(true);
        setCinemaDateTakenVisibility(true);
        if (mVideoMetadata != null && mExpandViewContoller != null) {
            setExpandControllerEnable(mExpandViewContoller.isExpandable());
        }
        setFlashButtonEnabled();
        setPlayPauseButtonVisibility(true);
    }

    void updateExpand(boolean expand) {
        // Ignored until metadata is set and the expand controller exists.
        if (mVideoMetadata != null && mExpandController != null) {
            mExpandController.expand(expand);
        }
    }

    private void setupTitleArea(VideoMetadata metadata, SeekBar anchorView, int fromType,
            PlayerViewsController viewsController, boolean fromEdit) {
        setupTitleAreaWithStandard(metadata, anchorView, fromType, viewsController, fromEdit);

        // With an expandable panel, the bottom of the title group is aligned to the bottom of the
        // timing group.
        if (mExpandViewContoller.isExpandable()) {
            alignTitleBottomEdge(mTitleAreaView, R.id.title_view_group, R.id.timing_view_group);
        }

        setTimingViewGroupWidth(mTitleAreaView);
    }

    private void setupTitleAreaWithStandard(VideoMetadata metadata, SeekBar anchorView, int fromType,
            PlayerViewsController viewsController, boolean fromEdit) {
        // Uses the title area already in the layout; if there is none, it inflates one and adds
        // it.
        mTitleAreaView = findViewById(R.id.video_controller_title_area);
        if (mTitleAreaView == null) {
            int layoutId = R.layout.video_controller_title_area;
            mTitleAreaView = addTitleAreaView(layoutId);
        }
        if (mTitleAreaView != null) {
            mTitleAreaView.setVisibility(View.VISIBLE);
            // The seek bar controller is created before the expand button, because
            // setUpExpandButton needs it.
            setupSeekBar(mTitleAreaView, R.id.video_timing_info, anchorView);
            setUpExpandButton(mTitleAreaView, metadata, fromType, viewsController, fromEdit);
            setupTitle(mTitleAreaView, R.id.video_title);
            setupCinemaDateTaken(metadata, mTitleAreaView, R.id.cinema_datetaken);
        }
    }

    private View addTitleAreaView(int layoutId) {
        View ret = null;
        // Returns null when the upper container is missing. Index 0 puts the new view first among
        // the container's children.
        ViewGroup root = (ViewGroup) findViewById(R.id.player_controller_upper);
        if (root != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ret = inflater.inflate(layoutId, null, false);
            if (ret != null) {
                root.addView(ret, 0);
            }
        }
        return ret;
    }

    private void setupTitle(View parent, int resId) {
        mVideoTitle = (TextView) parent.findViewById(resId);
        if (mVideoTitle != null) {
            mVideoTitle.setVisibility(View.VISIBLE);
            // Left unselected, so the marquee does not scroll until later code selects it.
            mVideoTitle.setSelected(false);
        }
    }

    private void setupCinemaDateTaken(VideoMetadata metadata, View parent, int resId) {
        // Only cinema clips get date-taken text; for other clips the field is not set here.
        if (Utils.isCinemaClip(metadata)) {
            mCinemaDateTaken = (TextView) parent.findViewById(resId);
            if (mCinemaDateTaken != null) {
                mCinemaDateTaken.setVisibility(View.VISIBLE);
                mCinemaDateTaken.setSelected(false);
            }
        }
    }

    private void alignTitleBottomEdge(View parent, int topChildId, int bottomChildId) {
        if (parent != null && parent instanceof RelativeLayout) {
            View topChild = parent.findViewById(topChildId);
            View bottomChild = parent.findViewById(bottomChildId);
            if (topChild != null && bottomChild != null && mExpandViewContoller != null) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) topChild.getLayoutParams();
                if (layoutParams != null) {
                    // Adds an ALIGN_BOTTOM rule on the top child that refers to the bottom child,
                    // and sets the params again so the change is applied.
                    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bottomChildId);
                    topChild.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void setTimingViewGroupWidth(View parent) {
        View view = parent.findViewById(R.id.timing_view_group);
        if (view != null && view.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The timing group is always made wrap-content wide, whatever the layout declares.
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
        }
    }

    private void setupSeekBar(View rootView, int timingResource, SeekBar anchorView) {
        // The anchor seek bar is preferred over the layout's own. With neither one, no seek bar
        // controller or timing view is set up.
        SeekBar seekBarForPlayer = anchorView;
        if (seekBarForPlayer == null) {
            seekBarForPlayer = (SeekBar) findViewById(R.id.video_seekbar);
            if (seekBarForPlayer == null) {
                return;
            }
        }
        mTimingInfoView = (TextView) rootView.findViewById(timingResource);
        mSeekBarController = new SeekBarController(getContext(), mController, mCapability,
                seekBarForPlayer, mTimingInfoView, mSeekBarControllerListener);
    }

    private void createFeedbackController() {
        // Created once; later calls keep the existing controller.
        if (mFeedbackController != null) {
            return;
        }
        mFeedbackController = new FeedbackController(getContext(),
                findViewById(R.id.feedback_with_icon_layout),
                (TextView) findViewById(R.id.feed_back_text),
                (ImageView) findViewById(R.id.feedback_icon),
                mFeedbackControllerListener);
    }

    private void updateProgress(int progressMs, boolean fromUser) {
        // Milliseconds become whole seconds by integer division, so 65432 ms shows as 65 seconds.
        // The format is chosen by whether the total duration is under one hour.
        String info = Utils.formatDuration(progressMs / 1000,
                Utils.isLessThanOneHour(mController.getDuration()));
        mProgressText.setText(info);
    }

    private void hideCenterButtons() {
        // Hides the play/pause button and the feedback overlay together.
        setPlayPauseButtonVisibility(false);
        hideFeedback();
    }
}
