/*
 * Plays the videos of a playlist through a player service and keeps the controls, option menu,
 * subtitles, loading views and window background in step with playback. onCreate builds the
 * playlist seed and capability from the launch intent. onViewCreated runs a pre-processing task
 * whose success hands the seed to initPlayer, which either creates a new service controller or
 * attaches to the one the service already holds. The service's answers (mPlayerServiceListener)
 * and player events (mMediaPlayerListener) then drive setupPlayer, setPlaybackStatus and the
 * show/hide controller. onStop pauses, saves the seed and detaches, so the next onStart or
 * onResume attaches again; the flags mIsReadyToPlay, mIsError and mIsSavedInstanceStateCalled
 * decide which of these steps may run.
 */
package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.sonyericsson.album.common.util.OrientationManager;
import com.sonyericsson.album.common.util.ScapeModeHelper;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.idd.IddCinemaLaunchEditorEvent;
import com.sonyericsson.album.idd.IddCinemaScreenEventDelegate;
import com.sonyericsson.album.idd.IddCinemaScreenName;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.ActionBarWrapper;
import com.sonyericsson.album.video.common.Constants;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.ResourceUtils;
import com.sonyericsson.album.video.common.ScreenStatusChecker;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.common.WindowSizeChangeNotifier;
import com.sonyericsson.album.video.common.WindowUtils;
import com.sonyericsson.album.video.database.CinemaContentRecordSettingsInfoUpdateTask;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.album.video.player.service.IVideoPlayerController;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListener;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListenerWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceConnectionHandler;
import com.sonyericsson.album.video.player.service.VideoPlayerServiceListener;
import com.sonyericsson.album.video.security.PermissionDenyRequiredDialog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.media.parameter.ProjectFps;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Fragment that plays videos of a playlist seed and manages the player controller UI.
 */
public class PlayerFragment extends Fragment {

    /**
     * The fragment tag for this PlayerFragment instance.
     */
    public static final String FRAGMENT_TAG = "PlayerFragment";
    /**
     * Keys for the saved-state bundle; BUNDLE_AUTO_START is also the argument key written by
     * newInstance, and onCreate reads it from whichever bundle applies.
     */
    private static final String BUNDLE_AUTO_START = "auto_start";
    private static final String BUNDLE_STREAM_METADATA = "stream_metadata";
    private static final String BUNDLE_MIME_TYPE = "mime_type";
    private static final String BUNDLE_VIDEO_METADATA = "video_metadata";
    private static final String BUNDLE_KEY_STRETCH_VIDEO = "stretch_video";
    /**
     * Restoring the error flag makes a re-created fragment return no view from onCreateView and
     * re-show the error dialog in onStart instead of starting playback.
     */
    private static final String BUNDLE_KEY_ERROR_STATE = "bundle_key_error_state";
    /**
     * These two keys are read only from the arguments, so remote mode and HQ availability are
     * fixed for the fragment's life and are not written by onSaveInstanceState.
     */
    private static final String BUNDLE_KEY_IS_REMOTE_PLAYBACK = "is_remote_playback";
    private static final String BUNDLE_KEY_HQ_AVAILABLE = "hq_available";

    /**
     * Set by prepareControllerViewGroup and cleared by destroyControllerView, so every use must
     * allow for null between a track change or rotation and the next setupPlayer.
     */
    private PlayerControllerView mControllerView;
    private IntentExtraMetadata mExtraMetadata;
    private PlaylistSeed mPlaylistSeed;
    /**
     * On first creation this comes from the arguments (default true); after re-creation from saved
     * state. It is cleared once play() has been issued and recomputed by setAutoStartPlayback when
     * the fragment stops.
     */
    private boolean mAutoStartPlayback;
    /**
     * Play position, duration and playable range shared with the controller view;
     * setPlaybackStatus seeks to the stored position, and the values are cleared on a track change
     * and in onDestroy.
     */
    private final PlayerResumeParams mPlayerResumeParams = new PlayerResumeParams();
    private ViewGroup mRootView;
    /**
     * Lives as long as the fragment; only the service controller inside it is swapped in by
     * onAttached/onCreated and dropped by onRelease and detachPlayer.
     */
    private final VideoPlayerControllerWrapper mController = new VideoPlayerControllerWrapper();
    /**
     * Becomes true at the end of setupPlayer and false on release, service change, detach and
     * destroyView; onResume and onStart call initPlayer only while it is false.
     */
    private boolean mIsReadyToPlay;
    /**
     * Set by createPlayer for remote playback; while true, showControllers does nothing, and
     * onPlaybackStarted clears it, shows the controls and hides the loading indicator.
     */
    private boolean mIsStartingRemotePlayback;
    private ScreenRotateController mScreenRotateController;
    /**
     * Last orientation the layout was built for; isConfigurationChanged compares it with the new
     * configuration to decide whether to rebuild the controls.
     */
    private int mOrientation;
    private Capability mCapability;
    private boolean mIsZooming;
    private boolean mIsTrackChanging;
    private ShowHideController mShowHideController;
    /**
     * Set in onStop so that the next initPlayer attaches to the controller the service kept rather
     * than creating a new one; onAttached, onAttachError and onChanged clear it.
     */
    private boolean mShouldAttachVideoPlayerService;
    /**
     * Set by onPlaybackError, which ignores any later error while it is true; view creation,
     * onStart and onResume all skip playback setup when it is set.
     */
    private boolean mIsError;
    private LoadingViewController mLoadingViewController;
    private boolean mIsRemotePlayback;
    private boolean mHQPushAvailable;
    private StorageType mStorageType;
    private WindowSizeChangeNotifier mWindowSizeChangeNotifier;
    private Activity mActivity;
    private OrientationManager mOrientationManager;
    private ActionBarController mActionBarController;
    private final PreProcessTaskManager mPreProcessTaskManager = new PreProcessTaskManager();
    private ScapeModeHelper mScapeModeHelper;
    /**
     * Holds the service interface, the playlist seed and the surface holder handed to the service;
     * createPlayer and attachPlayer do nothing until isReadyToCreate reports true.
     */
    private final VideoPlayerControllerWrapper.Params mPlayerControllerParams =
            new VideoPlayerControllerWrapper.Params();
    /**
     * Keeps the seed of the controller being detached in onStop, keyed by the service, so onStart
     * can resume the same track and onDestroy can remove it.
     */
    private final SavedPlaylistSeedController mSavedPlaylistSeedController =
            new SavedPlaylistSeedController();
    /**
     * Lets OrientationManager show the controls and ask whether they are already showing; with no
     * show/hide controller yet, the UI counts as hidden.
     */
    private final OrientationManager.ShowUiStrategy mShowUiStrategy =
            new OrientationManager.ShowUiStrategy() {
                @Override
                public void showUi() {
                    showControllers(true);
                }

                @Override
                public boolean isUiShowing() {
                    if (mShowHideController == null) {
                        return false;
                    } else {
                        return mShowHideController.isShowing();
                    }
                }
            };

    /**
     * Registered in onStart and removed in onStop; re-applies the navigation-bar margins to the
     * controller group and action bar when the scape mode changes, and does nothing once detached.
     */
    private final ScapeModeHelper.ScapeModeChangeListener mScapeModeChangeListener =
            new ScapeModeHelper.ScapeModeChangeListener() {

                @Override
                public void onScapeModeChanged() {
                    if (mActivity == null) {
                        return;
                    }
                    if (mRootView != null) {
                        RelativeLayout controllerGroup =
                                (RelativeLayout) mRootView.findViewById(R.id.controller_group);
                        if (controllerGroup != null) {
                            WindowUtils.adjustHorizontalMarginForNavibar(controllerGroup,
                                    mActivity);
                        }
                    }
                    if (mActionBarController != null) {
                        mActionBarController.updateHorizontalPaddingForNavibar();
                    }
                }
            };

    /**
     * Forwards real window sizes, so unlike the (-1, -1) call from prepareControllerViewGroup,
     * this path also updates the player's screen dimensions.
     */
    private final WindowSizeChangeNotifier.OnWindowSizeChangeListener mOnWindowSizeChangeListener =
            new WindowSizeChangeNotifier.OnWindowSizeChangeListener() {
                @Override
                public void onWindowSizeChanged(int w, int h) {
                    adjustLayoutWithNavigationBar(w, h);
                }
            };
    private String mMimeType;
    private VideoMetadata mVideoMetadata;
    /**
     * Receives gestures, pager movement and surface events from mPlayerViewsController and turns
     * them into show/hide, background and playback-position changes.
     */
    private final PlayerViewsController.Listener mControllerListener
            = new PlayerViewsController.Listener() {

        // While the user pinches, the play controls are hidden at once and the scale indicator
        // (the extra reverse view) is shown if it is not already up.
        @Override
        public void onScaling(float scaleFactor, float focusX, float focusY) {
            if (mShowHideController != null && mShowHideController.isShowing()) {
                hidePlayController(Constants.NO_DELAY);
            }
            if (mShowHideController != null && !mShowHideController.isShowExtraReverseView()) {
                mShowHideController.showExtraReverseTargetView();
            }
        }

        // A scale of exactly 1 means the video is back to its normal size, so the indicator is
        // hidden at once; any other scale keeps it for 3000 ms before hiding.
        @Override
        public void onScaleEnd(float scale) {
            if (mShowHideController != null) {
                mShowHideController.hideExtraReverseTargetView(
                        (scale == 1) ? 0 : 3000);
            }
        }

        // A tap in the touch area toggles the controls only when the view allows it; a tap outside
        // that area only brings back the navigation bar.
        @Override
        public void onSingleTapConfirmed(boolean isAllowedToToggle, boolean isTouchedArea) {
            if (isTouchedArea) {
                if (mShowHideController != null
                        && isAllowedToToggle) {
                    if (mShowHideController.isShowing()) {
                        hidePlayController(Constants.NO_DELAY);
                    } else {
                        showControllers(true);
                    }
                }
            } else {
                if (mShowHideController != null) {
                    mShowHideController.showNavigation();
                }
            }
        }

        // A double tap that leaves the video zoomed (scale not 1) shows the scale indicator; one
        // that returns to scale 1, or any tap while the indicator is up, hides it at once.
        @Override
        public void onDoubleTap(float scale) {
            if (mIsZooming && mShowHideController != null && mShowHideController.isShowing()) {
                hidePlayController(Constants.NO_DELAY);
            }
            if (mShowHideController != null) {
                if (mIsZooming
                        && !mShowHideController.isShowExtraReverseView()
                        && scale != 1) {
                    mShowHideController.showExtraReverseTargetView();
                } else if (mShowHideController.isShowExtraReverseView()) {
                    mShowHideController.hideExtraReverseTargetView(Constants.NO_DELAY);
                }
            }
        }

        // Panning hides the play controls and flips the indicator and navigation: if the indicator
        // is up, both are hidden after 3000 ms, otherwise both are shown.
        @Override
        public void onScroll(float distanceX, float distanceY, float velocityX, float velocityY,
                float scale) {
            if (mShowHideController != null && mShowHideController.isShowing()) {
                hidePlayController(Constants.NO_DELAY);
            }
            if (mShowHideController != null) {
                if (mShowHideController.isShowExtraReverseView()) {
                    mShowHideController.hideExtraReverseTargetView(3000);
                    mShowHideController.hideNavigation(3000);
                } else {
                    mShowHideController.showExtraReverseTargetView();
                    mShowHideController.showNavigation();
                }
            }
        }

        // Paging is turned off until setupPlayer turns it back on for the new track, so a second
        // swipe cannot start before the service has switched to this position with the page's
        // surface.
        @Override
        public void onPagePositionChanged(int position, SurfaceHolderWrapper surfaceHolder) {
            mPlayerViewsController.setPageScrollEnable(false);
            mController.setPlaylistPosition(position, surfaceHolder);
            mPlayerViewsController.fitScreenToFullScreen(position);
        }

        // A surface that appears before any service controller exists starts creation or
        // attachment; later surfaces are left to the existing controller.
        @Override
        public void onSurfaceCreated(boolean hasSurface) {
            if (hasSurface && !mController.isVideoPlayerControllerAvailable()) {
                initPlayer();
            }
        }

        // Stores the size reported by the player and allows scaling only for local playback with
        // both sides positive. Hiding is allowed unless both sides are 0; for example, a change
        // from 0x0 to 1920x1080 turns hiding on, so the controls are hidden at once, while the
        // reverse change turns it off and shows them.
        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight) {
            mVideoMetadata.setWidth(videoWidth);
            mVideoMetadata.setHeight(videoHeight);
            mPlayerViewsController.setScalingEnable(isPlayingOnDevice() &&
                    isValidVideoSize() ? true : false);

            if (mShowHideController != null) {
                boolean isHideEnabled = mShowHideController.isHideEnabled();
                mShowHideController.enableHide(videoWidth != 0 || videoHeight != 0);
                if (isHideEnabled && !mShowHideController.isHideEnabled()) {
                    showControllers(true);
                } else if (!isHideEnabled && mShowHideController.isHideEnabled()) {
                    hideControllers(Constants.NO_DELAY);
                }
            }
        }

        @Override
        public void onZoomStarted() {
            mIsZooming = true;
        }

        @Override
        public void onZoomFinish() {
            mIsZooming = false;
        }

        // While the pager scrolls, the controller background is requested so the root view keeps
        // its colour; onPageScrollFinished releases it and onPageScrolling re-requests it if
        // something cleared it mid-scroll.
        @Override
        public void onPageScrollStarted() {
            mBGCController.setRequestedForController(true, mRootView.getRootView());
        }

        @Override
        public void onPageScrollFinished() {
            mBGCController.setRequestedForController(false, mRootView.getRootView());
        }

        @Override
        public void onPageScrolling() {
            if (!mBGCController.isRequestForController()) {
                mBGCController.setRequestedForController(true, mRootView.getRootView());
            }
        }

        // A fling that ends the scroll closes the player; the close event is recorded first, while
        // mVideoMetadata still describes the shown video.
        @Override
        public void onScrollEnd(float velocityX, float velocityY) {
            sendPlayerClosedEvent(IddUtilCommon.ClosedBy.SWIPE);
            finishMe();
        }

        @Override
        public void onScrollStart() {
            hidePlayController(Constants.NO_DELAY);
        }
    };
    private final PlayerViewsController mPlayerViewsController
            = new PlayerViewsController(mControllerListener,
            mController, mPlayerControllerParams);
    /**
     * Actions from the option menu: sound settings, editor launch, delete and details.
     */
    private final PlayerOptionMenuController.IOptionMenuActionListener mOptionMenuActionListener
            = new PlayerOptionMenuController.IOptionMenuActionListener() {
        // The flag keeps the controls from auto-hiding when the menu closes and stops the loading
        // indicator from showing; onActivityResult clears it when the sound settings screen
        // returns.
        @Override
        public void selectSoundSettings() {
            if (mControllerView != null) {
                mControllerView.showSeekBarOnly();
            }
            mUserIsNavigatingSoundMenu = true;
        }

        @Override
        public void onVideoEditorSelected() {
            if (mActivity == null || mVideoMetadata == null ||
                    mVideoMetadata.getContentUri() == null) {
                return;
            }
            administrateVideoEdit();
        }

        // Looks up volume, relative path and display name for the content URI and stops if any is
        // missing. The edit folder is the volume path plus a separator plus the relative path; the
        // screen-grab folder is the volume path plus relativePath joined with "SCREEN_GRABS". The
        // editor opens at the current play position, and a launch event counts as a first trim
        // when the display name lacks "-edited-".
        private void administrateVideoEdit() {
            CinemaMediaItemData cinemaMediaItemData = MediaUtils.getCinemaMediaItems(
                    getContext(), mVideoMetadata.getContentUri());
            if (cinemaMediaItemData == null) {
                return;
            }
            String volumeName = cinemaMediaItemData.getVolumeName();
            String relativePath = cinemaMediaItemData.getRelativePath();
            String displayName = cinemaMediaItemData.getDisplayName();
            if (volumeName == null || relativePath == null || displayName == null) {
                return;
            }
            String videoEditDirectory =
                    getEditSavePath(volumeName, File.separator + relativePath);
            String pictureCaptureDirectory =
                    getEditSavePath(volumeName, FileUtils.
                            concat(relativePath, "SCREEN_GRABS"));
            // The fragment registered under FRAGMENT_TAG starts the editor, so its result comes
            // back through onActivityResult with REQUEST_CODE_VIDEO_EDITOR.
            if (!IntentHelper.startVideoEditor(getFragmentManager().findFragmentByTag(FRAGMENT_TAG),
                    mVideoMetadata.getContentUri(), mVideoMetadata.getMimeType(),
                    mPlayerResumeParams.getPlayPosition(),
                    pictureCaptureDirectory, videoEditDirectory)) {
                Logger.e("Can't find photo capture app");
            } else {
                if (IddCinemaHelper.trackScreenGrabEventIfNeeded(relativePath)) {
                    IddCinemaLaunchEditorEvent.create()
                            .setIsFirstTrim(!displayName.contains("-edited-"))
                            .trackEvent();
                }
            }
        }

        // No dialog is shown once state has been saved, because a fragment transaction after
        // onSaveInstanceState is refused by the platform; the relative path is captured now so the
        // delete event can be tracked after the dialog closes the player.
        @Override
        public void onDeleteSelected() {
            if (mIsSavedInstanceStateCalled || mActivity == null || mVideoMetadata == null) {
                return;
            }
            final String relativePath = mVideoMetadata.getRelativePath();
            DeleteDialogCreator creator = new DeleteDialogCreator(mActivity, mVideoMetadata,
                    new DeleteDialogCreator.DeleteDialogListener() {
                        @Override
                        public void onShowDialog(DialogFragment dialog, String tag) {
                            mErrorDialogController.showErrorDialogIfPossible(
                                    getFragmentManager(), dialog, tag, mIsSavedInstanceStateCalled);
                        }

                        @Override
                        public void onFinish() {
                            IddCinemaHelper.trackDeleteEventIfNeeded(relativePath);
                            finishMe();
                        }
                    });
            creator.create();
        }

        // Shows a details dialog for the current metadata; without metadata nothing happens.
        @Override
        public void onDetailsSelected() {
            if (mVideoMetadata == null) {
                return;
            }
            PlayerDetailsFragment fragment = PlayerDetailsFragment.newInstance(mVideoMetadata);
            fragment.show(mActivity.getFragmentManager(), "details_fragment");
        }
    };
    /**
     * Answers from the player service to create and attach requests; each one arrives only after
     * createPlayer or attachPlayer.
     */
    private final VideoPlayerServiceListener mPlayerServiceListener =
            new VideoPlayerServiceListener() {
                // With no surface yet the answer is ignored, and onSurfaceCreated starts again. If
                // this fragment already has metadata and the service's seed differs from its own,
                // a new player is created with the fragment's seed instead of adopting the
                // service's. Otherwise the controller is adopted, listened to, set up and the
                // controls shown; the auto-start and attach flags are cleared.
                @Override
                public void onAttached(IVideoPlayerController controller)
                        throws RemoteException {
                    if (!mPlayerViewsController.hasSurface()) {
                        return;
                    }
                    if (mVideoMetadata != null) {
                        PlaylistSeed playlistSeed = controller.getPlaylistSeed();
                        if (playlistSeed != null && !playlistSeed.isSameSeed(mPlaylistSeed)) {
                            mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
                            createPlayer();
                            return;
                        }
                    }
                    mController.setVideoPlayerController(controller);
                    mController.addListener(mMediaPlayerListener);
                    mPlayerViewsController.moveCurrentPagePosition(mController.getVideoMetadata());
                    mPlayerViewsController.setScreenTransparent(true);
                    setupPlayer(mController);
                    if (prepareSurfaceIfNecessary()) {
                        mPlayerViewsController.setScalingEnable(
                                !(isPlayingOnDevice() && isValidVideoSize()) ? false : true);
                    }

                    if (mShowHideController != null) {
                        if (mShowHideController.isShowing()) {
                            mController.setProgressRefreshInterval(Constants.PROGRESS_REFRESH_INTERVAL);
                        } else if (isPlayingOnDevice()) {
                            mShowHideController.showAndDelayedHide();
                        }
                    }
                    mAutoStartPlayback = false;
                    mShouldAttachVideoPlayerService = false;

                    mPlayerViewsController.startObservePagerOnTouch();
                }

                // Attaching failed, so a fresh player is created with the fragment's own seed.
                @Override
                public void onAttachError() throws RemoteException {
                    mShouldAttachVideoPlayerService = false;
                    mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
                    createPlayer();
                }

                // A new controller was created: the pager jumps to its video, then
                // setPlaybackStatus(true) seeks to any stored position and plays or pauses.
                @Override
                public void onCreated(IVideoPlayerController controller) throws RemoteException {
                    if (!mPlayerViewsController.hasSurface()) {
                        return;
                    }
                    mController.setVideoPlayerController(controller);
                    mPlayerViewsController.moveCurrentPagePosition(mController.getVideoMetadata(),
                            true);
                    mPlayerViewsController.setScreenTransparent(true);
                    setupPlayer(mController);
                    setPlaybackStatus(true);
                    prepareSurfaceIfNecessary();
                }

                // Creation failure shows the same error dialog as a playback error.
                @Override
                public void onCreateError(Bundle args) throws RemoteException {
                    onPlaybackError(args);
                }

                /**
                 * Prepares the surface if needed and fits it to full screen.
                 * @return true if the surface was prepared.
                 */
                private boolean prepareSurfaceIfNecessary() {
                    // onConfigurationChanged does nothing without a surface, so a rotation that
                    // happened while the surface was missing is replayed here before fitting the
                    // video to the screen.
                    if (mPlayerViewsController.prepareSurfaceIfNecessary()) {
                        if (mActivity != null) {
                            Configuration newConfig =
                                    mActivity.getResources().getConfiguration();
                            if (mOrientation != newConfig.orientation) {
                                onConfigurationChanged(newConfig);
                            }
                        }
                        mPlayerViewsController.fitScreenToFullScreen();
                        return true;
                    }
                    return false;
                }

                // Clearing readiness and the attach flag lets the next onResume or onStart call
                // initPlayer, which then creates a player rather than attaching.
                @Override
                public void onChanged(IVideoPlayerController controller) throws RemoteException {
                    mShouldAttachVideoPlayerService = false;
                    mIsReadyToPlay = false;
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            };
    /**
     * Player events that keep resume values, controls, subtitles and paging in step with playback.
     */
    private final VideoPlayerControllerListener mMediaPlayerListener
            = new VideoPlayerControllerListenerWrapper() {
        @Override
        public void onPlayableRangeUpdated(int playableMs) {
            mPlayerResumeParams.setDownloadPercent(playableMs);
        }

        // The stored position is what setPlaybackStatus seeks to after the player is re-created;
        // subtitles are told the position and whether playback is running.
        @Override
        public void onProgressUpdated(int progressMs) {
            mPlayerResumeParams.setPlayPosition(progressMs);
            if (mSubtitleController != null) {
                mSubtitleController.onProgress(progressMs, mController.isPlaying());
            }
        }

        // Scaling stays off until onPlaybackStarted or onPlaybackPaused re-enables it for a valid
        // size.
        @Override
        public void onPlaybackReady(
                VideoMetadata metaData,
                boolean hasVideo, boolean hasAudio, int videoWidth, int videoHeight) {
            mPlayerViewsController.setScalingEnable(false);
            setupPlayer(mController);
            setPlaybackStatus(true);
        }

        @Override
        public void onDurationChange(int durationMs) {
            mPlayerResumeParams.setDuration(durationMs);
        }

        // The service released the player: the controller is dropped, the buffering icon hidden
        // and subtitles stopped, and readiness cleared so start or resume can create a new one.
        @Override
        public void onRelease() {
            if (mController.isVideoPlayerControllerAvailable()) {
                mController.setVideoPlayerController(null);
            }
            mPlayerViewsController.setCenterBufferingIconVisibility(View.GONE);
            mIsReadyToPlay = false;
            if (mSubtitleController != null) {
                mSubtitleController.stop();
            }
        }

        @Override
        public void onPlaybackError(Bundle args) {
            PlayerFragment.this.onPlaybackError(args);
        }

        // Reaching the end while winding pauses instead of finishing. In the cinema review and
        // cinema view modes the controls stay on screen without auto-hide; otherwise the player
        // closes and the stored position is set to the duration.
        @Override
        public void onPlaybackFinished() {
            if ((mControllerView != null) && mControllerView.isWinding()) {
                mController.pause();
            } else if (needRewindOnPlaybackEnd()) {
                showControllers(false);
            } else {
                finishMe();
                mPlayerResumeParams.setPlayPosition(mPlayerResumeParams.getDuration());
            }
        }

        // On pause the controls stay visible and scaling is enabled again for local playback of a
        // valid size.
        @Override
        public void onPlaybackPaused() {
            mPlayerViewsController.setCenterBufferingIconVisibility(View.GONE);
            showControllers(true);
            mPlayerViewsController.setScalingEnable(
                    (isPlayingOnDevice() && isValidVideoSize())
                            ? true : false);
            mPlayerViewsController.startObservePagerOnTouch();
        }

        // Buffering shows the centre icon only when the loading indicator is up; on-device
        // playback also shows the controls.
        @Override
        public void onBuffering() {
            showCenterLoading();
            if (isPlayingOnDevice()) {
                showControllers(true);
            }

        }

        // Local playback hides the controls after the default delay. For remote playback, only the
        // first start after createPlayer shows the controls and removes the loading indicator,
        // because it clears mIsStartingRemotePlayback.
        @Override
        public void onPlaybackStarted() {
            mPlayerViewsController.setScalingEnable(
                    (isPlayingOnDevice() && isValidVideoSize())
                            ? true : false);
            if (isPlayingOnDevice()) {
                hideControllers(Constants.DEFAULT_CONTROLLERS_DELAY);
            } else if (mIsStartingRemotePlayback) {
                mIsStartingRemotePlayback = false;
                showControllers(true);
                hideLoadingIndicator();
            }
            mPlayerViewsController.setCenterBufferingIconVisibility(View.GONE);
            mPlayerViewsController.startObservePagerOnTouch();
        }

        // The flag makes setPlaybackStatus and autoStartPlayback skip until onTrackChanged. Resume
        // values are cleared so the next track starts from 0, and the controller view is destroyed
        // until setupPlayer rebuilds it.
        @Override
        public void onTrackChangeStarted() {
            mIsTrackChanging = true;
            mPlayerViewsController.setPageScrollEnable(false);
            if (mLoadingViewController != null) {
                mLoadingViewController.showLoadingIndicator();
            }
            mPlayerViewsController.resetVideoSurfaceView();
            mPlayerResumeParams.clearAll();
            destroyControllerView();
        }

        // Writes the new track number, database id and the name from getDisplayNameMediaItem into
        // the seed's start position, so a re-created or re-attached player resumes on this track
        // rather than on the first one.
        @Override
        public void onTrackChanged(VideoMetadata metaData) {
            mVideoMetadata = metaData;
            updateVideoMetadataToOptionMenuController(mVideoMetadata);
            PlaylistSeedParams playlistParams = mPlaylistSeed.getParams();
            Uri uri = metaData.getContentUri();
            String bucketId = null;
            if (uri != null) {
                bucketId =
                        MediaUtils.getDisplayNameMediaItem(getContext(), uri);
            }
            playlistParams.updateStartPosition(metaData.getTrackNumber(),
                    metaData.getDatabaseId(), bucketId);
            mIsTrackChanging = false;
            mPlayerViewsController.setStretchVideo(false);
            mPlayerViewsController.moveCurrentPagePosition(mController.getVideoMetadata());
        }

        @Override
        public void onMetadataUpdated(VideoMetadata metaData) {
            updateMetadata(metaData);
        }

        @Override
        public void onFlashCompleted(int videoDatabaseId, boolean isCurrent) {
        }

        @Override
        public void onRequestStreamMetadataCompleted(StreamMetadata streamMetadata) {
        }

        // Null metadata keeps the current values but still refreshes the option menu.
        private void updateMetadata(VideoMetadata metaData) {
            if (metaData != null) {
                mVideoMetadata = metaData;
                if (mControllerView != null) {
                    mControllerView.updateMetadata(mVideoMetadata);
                }
                updateVideoMetadataToOptionMenuController(mVideoMetadata);
            }
            prepareOptionsMenu();
        }

        // While a video loads, paging and pager touch tracking stop; started or paused playback
        // turns touch tracking back on.
        @Override
        public void onLoadingVideo() {
            mPlayerViewsController.stopObservePagerOnTouch();
            mPlayerViewsController.setPageScrollEnable(false);
        }

    };

    /**
     * Events from the controller view's buttons and seek bar.
     */
    private final IPlayerControllerViewListener mControllerViewListener =
            new IPlayerControllerViewListener() {
                @Override
                public void onTogglePlayPause(boolean isPlaying) {
                    showCenterLoading();
                }

                // Before the play-mode dialog pauses playback, the receiver remembers whether it
                // was playing so it can resume after dismissal. Seeking and winding keep the
                // controls up and, when they stop, hide them after the default delay only if still
                // playing.
                @Override
                public void onEvent(Event event, int pos, boolean showControllerDirect) {
                    switch (event) {
                        case EVENT_SHOW_PLAY_MODE:
                            mDialogCallbackReceiver.setShouldPlayAfterDialogDismiss(
                                    mController.isPlaying());
                            new PlayModeSelectDialogFragment().show(getFragmentManager(),
                                    PlayModeSelectDialogFragment.TAG);
                            mController.pause();
                            break;
                        case EVENT_START_SEEK:
                            showControllers(true);
                            break;
                        case EVENT_STOP_SEEK:
                            if (mController.isPlaying()) {
                                hideControllers(Constants.DEFAULT_CONTROLLERS_DELAY);
                            }
                            break;
                        case EVENT_START_WIND:
                            showControllers(true);
                            break;
                        case EVENT_STOP_WIND:
                            if (mController.isPlaying()) {
                                hideControllers(Constants.DEFAULT_CONTROLLERS_DELAY);
                            }
                            break;
                        case EVENT_SHOW_CONTROLLER:
                            showControllers(true);
                            break;
                        case EVENT_KEEP_SHOWING_CONTROLLER:
                            showControllers(false);
                            break;
                        case EVENT_MANUAL_ROTATE:
                            if (mScreenRotateController != null) {
                                mScreenRotateController.requestOrientation();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Kept from onCreateView so onConfigurationChanged can re-inflate the controller layout.
     */
    private LayoutInflater mInflater;
    private PlayerOptionMenuController mOptionMenuController;
    private SubtitleController mSubtitleController;
    /**
     * When the overflow menu closes during playback, the controls hide after the default delay
     * unless the sound menu is open; opening it shows the controls.
     */
    private final ActionBar.OnMenuVisibilityListener mMenuVisibilityListener =
            new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    if (!isVisible) {
                        if (mController.isPlaying() && !mUserIsNavigatingSoundMenu) {
                            hideControllers(Constants.DEFAULT_CONTROLLERS_DELAY);
                        }
                    } else if (mShowHideController != null) {
                        mShowHideController.show();
                    }
                }
            };
    /**
     * Progress is reported at the faster interval while the controls are visible and the slower
     * one while hidden.
     */
    private final ShowHideController.OnShowHideListener mOnShowHideListener =
            new ShowHideController.OnShowHideListener() {

                @Override
                public void onShow() {
                    mController.setProgressRefreshInterval(Constants.PROGRESS_REFRESH_INTERVAL);
                }

                @Override
                public void onHide() {
                    mController.setProgressRefreshInterval(Constants.PROGRESS_REFRESH_INTERVAL_WHEN_HIDE);
                }

                @Override
                public void onRequestBackGroundSettings() {
                    mBGCController.setRequestedForController(true, mRootView.getRootView());
                }

                // The background is cleared only when neither the controls nor the scale indicator
                // are visible.
                @Override
                public void onRequestBackGroundClear() {
                    if (shouldClearBackground()) {
                        mBGCController.setRequestedForController(false, mRootView.getRootView());
                    }
                }

                @Override
                public void onHideAnimationEnd() {
                    // Do nothing.
                }
            };
    /**
     * A service connection made after onCreateView stores the interface and starts initPlayer; a
     * disconnect removes the interface.
     */
    private final VideoPlayerServiceConnectionHandler.Listener
            mServiceConnectionHandlerListener =
            new VideoPlayerServiceConnectionHandler.Listener() {
                @Override
                public void onServiceConnected(IVideoPlayerService service) {
                    mPlayerControllerParams.setPlayerServiceInterface(service);
                    initPlayer();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mPlayerControllerParams.setPlayerServiceInterface(null);
                }
            };
    private final BackGroundColorController mBGCController = new BackGroundColorController();
    /**
     * Both finishing and dismissing the error dialog close the player.
     */
    private final PlaybackErrorFragment.Listener mPlaybackErrorFragmentListener =
            new PlaybackErrorFragment.Listener() {
                @Override
                public void onFinish() {
                    finishMe();
                }

                @Override
                public void onDismiss(DialogInterface dialog, String tag) {
                    finishMe();
                }
            };
    private final PlayerErrorDialogController mErrorDialogController = new
            PlayerErrorDialogController();
    private float mFontScale;
    /**
     * True between onSaveInstanceState and the next onStart; it blocks createPlayer, attachPlayer
     * and dialog transactions in that window.
     */
    private boolean mIsSavedInstanceStateCalled;
    private PlayerDialogCallbackReceiver mDialogCallbackReceiver;
    private boolean mUserIsNavigatingSoundMenu;
    private IddCinemaScreenEventDelegate mCinemaScreenEventDelegate;
    /**
     * Created in onCreateView and shut down in onDestroyView; it runs the record-settings update
     * after the editor returns.
     */
    private ExecutorService mCinemaLookInfoUpdateExecutor;
    private static final String THREAD_NAME = "PF#LookInfoUpdateTask";

    /**
     * Does nothing once detached. After an error the default background colour is forced onto the
     * root so the close transition does not show the player's colour, then the transition manager
     * runs the FINISH_PLAYER intent.
     */
    private void finishMe() {
        if (mActivity == null) {
            return;
        }
        if (mIsError) {
            int backgroundColor =
                    ResourceUtils.getColor(mActivity, R.color.default_background_color);
            mBGCController.forceSetBackGround(mRootView.getRootView(), true, backgroundColor);
        }
        PlayerTransitionManager manager = PlayerTransitionManagerAccessible.Accessor.get(mActivity);
        if (manager != null) {
            Intent intent = new Intent("com.sonyericsson.album.video.action.FINISH_PLAYER");
            manager.start(mActivity, intent);
        }
    }

    /**
     * true shows the controls and hides them again after a delay; false, or an ongoing buffer,
     * keeps them shown. It is skipped until the controller view is initialised and while remote
     * playback is starting, and any visible scale indicator is removed first.
     */
    private void showControllers(final boolean isImmediately) {
        if (mControllerView == null
                || !mControllerView.isInitialized()
                || mIsStartingRemotePlayback) {
            return;
        }
        hideScaleIndicatorViewIfNeed(Constants.NO_DELAY);
        if (mShowHideController != null) {
            if (mController.isBuffering() || !isImmediately) {
                mShowHideController.show();
            } else {
                mShowHideController.showAndDelayedHide();
            }
        }
    }

    /**
     * While buffering, hide requests are dropped so the controls stay up during loading.
     */
    private void hideControllers(int displayTime) {
        if (mController.isBuffering()) {
            return;
        }
        if (mShowHideController != null) {
            mShowHideController.hide(displayTime);
        }
    }

    /**
     * Same buffering rule as hideControllers, but hides only the play controls.
     */
    private void hidePlayController(int displayTime) {
        if (mController.isBuffering()) {
            return;
        }
        if (mShowHideController != null) {
            mShowHideController.hidePlayController(displayTime);
        }
    }

    private void hideScaleIndicatorViewIfNeed(int displayTime) {
        if (mShowHideController != null && mShowHideController.isShowExtraReverseView()) {
            mShowHideController.hideExtraReverseTargetView(displayTime);
        }
    }

    /**
     * After the options menu closes, the controls hide at once during steady playback and are
     * shown (with auto-hide) otherwise.
     */
    private void showControllersIfNeeded() {
        if (mController.isPlaying() && !mController.isBuffering()) {
            hideControllers(Constants.NO_DELAY);
        } else {
            showControllers(true);
        }

    }

    /**
     * The intent is stored under "intent", which the later helpers read back from the arguments;
     * remote, HQ, auto-start and storage type travel alongside it.
     */
    public static PlayerFragment newInstance(Intent videoIntent,
            boolean isRemote, boolean isHQPushAvailable,
            boolean shouldStartPlayback, StorageType storageType) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", videoIntent);
        bundle.putBoolean(BUNDLE_KEY_IS_REMOTE_PLAYBACK, isRemote);
        bundle.putBoolean(BUNDLE_KEY_HQ_AVAILABLE, isHQPushAvailable);
        bundle.putBoolean(BUNDLE_AUTO_START, shouldStartPlayback);
        bundle.putSerializable("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", storageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The activity reference is kept until onDetach; many callbacks test it for null to notice
     * that the fragment was detached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mScapeModeHelper = new ScapeModeHelper(mActivity);
    }

    /**
     * Saved state wins over the arguments for auto start, error state, MIME type, stretch mode and
     * metadata; on a first creation auto start defaults to true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            Logger.e("arguments are null.");
            return;
        }

        mOrientation = mActivity.getResources().getConfiguration().orientation;
        if (savedInstanceState != null) {
            mAutoStartPlayback = savedInstanceState.getBoolean(BUNDLE_AUTO_START);
            mIsError = savedInstanceState.getBoolean(BUNDLE_KEY_ERROR_STATE, false);
            mMimeType = savedInstanceState.getString(BUNDLE_MIME_TYPE);
            mPlayerViewsController.setStretchVideo(
                    savedInstanceState.getBoolean(BUNDLE_KEY_STRETCH_VIDEO, false));
            mVideoMetadata = savedInstanceState.getParcelable(BUNDLE_VIDEO_METADATA);
        } else {
            mMimeType = null;
            mAutoStartPlayback = arguments.getBoolean(BUNDLE_AUTO_START, true);
        }
        mIsRemotePlayback = false;

        // Setting the fragment's class loader lets the intent unmarshal this app's parcelable
        // extras such as the playlist seed and capability.
        Intent intent = (Intent) arguments.get("intent");
        intent.setExtrasClassLoader(this.getClass().getClassLoader());
        mExtraMetadata = new IntentExtraMetadata(intent);
        mIsRemotePlayback = arguments.getBoolean(BUNDLE_KEY_IS_REMOTE_PLAYBACK, false);
        mHQPushAvailable = arguments.getBoolean(BUNDLE_KEY_HQ_AVAILABLE, false);
        mStorageType = (StorageType) arguments.getSerializable(
                "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE");
        // Falls back to the intent's MIME type only when none was restored.
        if (mMimeType == null) {
            mMimeType = intent.getType();
        }

        mPlayerViewsController.setIsRemote(mIsRemotePlayback);
        // The seed is taken from the extra or built from the intent; with neither, creation fails
        // with IllegalArgumentException.
        mPlaylistSeed = intent.getParcelableExtra("playlist_seed", PlaylistSeed.class);
        if (mPlaylistSeed == null) {
            mPlaylistSeed = PlaylistSeed.createFromIntent(intent, mExtraMetadata);
        }
        if (mPlaylistSeed == null) {
            throw new IllegalArgumentException(
                    "must input uri or playlist seed in the Intent");
        }
        // A capability passed in the intent is used as is; otherwise the factory derives one from
        // the intent, remote mode and seed.
        mCapability = intent.getParcelableExtra("capability_prefs", Capability.class);
        if (mCapability == null) {
            mCapability = CapabilityFactory.createCapability(mActivity, intent, mIsRemotePlayback,
                    mPlaylistSeed);
        }

        setHasOptionsMenu(true);

        mScreenRotateController = new ScreenRotateController(mActivity);
        mCinemaScreenEventDelegate = new IddCinemaScreenEventDelegate();
        mDialogCallbackReceiver = new PlayerDialogCallbackReceiver();
        // Screen events are marked as launched from the camera when the intent targets the
        // "com.velnenor.cinemapro" package.
        Intent playerIntent = (Intent) getArguments().get("intent");
        String playerIntentPackage = playerIntent != null ? playerIntent.getPackage() : null;
        if ("com.velnenor.cinemapro".equals(playerIntentPackage)) {
            mCinemaScreenEventDelegate.setLaunchedFrom(IddCinemaScreenName.CAMERA);
        }

        // Enabled here and again in onStart; onStop and onDestroy disable it.
        mOrientationManager = new OrientationManager(getActivity(), mShowUiStrategy);
        mOrientationManager.enable();
    }

    /**
     * Coming back from the background restores the window colour. If no player is ready and
     * nothing blocks it, one is created or attached; otherwise only the surface destroyed in
     * onPause is prepared again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBGCController.isSetBackground()) {
            mBGCController.setIsBackground(false, mRootView.getRootView(), mPlayerViewsController);
        }

        if (!mIsError && !mIsReadyToPlay && mPlayerControllerParams.isReadyToCreate()) {
            initPlayer();
        } else {
            mPlayerViewsController.prepareSurfaceIfNecessary();
        }
    }

    /**
     * Returning null after an error means onViewCreated is not called for this view, so no player
     * or controls are built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mIsError) {
            return null;
        }
        setActionBarTitle();
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Takes the interface from the activity's connection handler; if it is not connected yet,
        // the registered listener calls initPlayer once it is.
        if (mPlayerControllerParams.getPlayerServiceInterface() == null) {
            VideoPlayerServiceConnectionHandler handler =
                    PlayerServiceHandleable.Accessor.get(mActivity);
            handler.addListener(mServiceConnectionHandlerListener);
            mPlayerControllerParams.setPlayerServiceInterface(handler.getService());
        }
        mInflater = inflater;
        View view = inflater.inflate(R.layout.player_fragment, container, false);
        mSubtitleController = new SubtitleController(mActivity,
                (TextView) view.findViewById(R.id.subtitle_view));
        if (savedInstanceState != null) {
            StreamMetadata streamMetadata
                    = savedInstanceState.getParcelable(BUNDLE_STREAM_METADATA);
        }
        // The menu controller is created once and reused across view re-creation, then given the
        // current capability and metadata.
        if (mOptionMenuController == null) {
            mOptionMenuController =
                    new PlayerOptionMenuController(mActivity, mOptionMenuActionListener);
        }
        mOptionMenuController.updateCapability(mCapability);
        mOptionMenuController.updateMetadata(mVideoMetadata);

        mCinemaLookInfoUpdateExecutor = ThreadUtil.buildExecutor(
                getActivity().getApplicationContext(), THREAD_NAME);

        return view;
    }

    /**
     * Tears down in dependency order: listeners and timers, subtitles, dialog receiver, views and
     * surface, then the seed held for creation, so no player is created until startPreProcess sets
     * it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mScreenRotateController != null) {
            mScreenRotateController.stopOnOrientationEventListener();
        }
        if (mWindowSizeChangeNotifier != null) {
            mWindowSizeChangeNotifier.destroy();
            mWindowSizeChangeNotifier = null;
        }
        mPreProcessTaskManager.clear();
        if (mSubtitleController != null) {
            mSubtitleController.destroy();
            mSubtitleController = null;
        }
        if (mShowHideController != null) {
            mShowHideController.cancelShowHideRequest();
        }
        mDialogCallbackReceiver.unregister(mActivity);
        if (mActionBarController != null) {
            mActionBarController.destroy(mMenuVisibilityListener);
        }
        destroyView();
        mShowHideController = null;
        mLoadingViewController = null;
        mPlayerViewsController.destroy();
        mPlayerControllerParams.setPlaylistSeed(null);
        VideoPlayerServiceConnectionHandler handler =
                PlayerServiceHandleable.Accessor.get(mActivity);
        handler.removeListener(mServiceConnectionHandlerListener);
        mActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        if (mCinemaLookInfoUpdateExecutor != null) {
            mCinemaLookInfoUpdateExecutor.shutdown();
            mCinemaLookInfoUpdateExecutor = null;
        }
    }

    /**
     * Clears resume values and removes the seed saved for this service so a later fragment does
     * not resume it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayerResumeParams.clearAll();
        mSavedPlaylistSeedController.removeSavedPlaylistSeed(
                mPlayerControllerParams.getPlayerServiceInterface());
        if (mScreenRotateController != null) {
            mScreenRotateController.destroy();
            mScreenRotateController = null;
        }
        if (mOrientationManager != null) {
            mOrientationManager.disable();
        }
    }

    /**
     * Releases the activity reference before the helper so late callbacks see null and return
     * early.
     */
    @Override
    public void onDetach() {
        mActivity = null;
        mScapeModeHelper.destroy();
        mScapeModeHelper = null;
        super.onDetach();
    }

    /**
     * Stretch mode is saved only while a surface exists. The pre-process task is cancelled and its
     * state saved; onStart restarts it if it was cancelled. The flag then blocks player creation
     * and dialogs until onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_AUTO_START, mAutoStartPlayback);
        outState.putBoolean(BUNDLE_KEY_ERROR_STATE, mIsError);
        outState.putString(BUNDLE_MIME_TYPE, mMimeType);
        if (mPlayerViewsController.hasSurface()) {
            outState.putBoolean(BUNDLE_KEY_STRETCH_VIDEO,
                    mPlayerViewsController.isVideoStretched());
        }

        if (mVideoMetadata != null) {
            outState.putParcelable(BUNDLE_VIDEO_METADATA, mVideoMetadata);
        }
        mPreProcessTaskManager.cancel();
        mPreProcessTaskManager.saveState(outState);
        mIsSavedInstanceStateCalled = true;
    }

    /**
     * Records orientation and font scale as the baseline for isConfigurationChanged, builds the
     * views and show/hide controller, and shows the loading indicator.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mIsError) {
            return;
        }
        mOrientation = mActivity.getResources().getConfiguration().orientation;
        mFontScale = mActivity.getResources().getConfiguration().fontScale;

        if (mScreenRotateController != null) {
            mScreenRotateController.setOrientationDegree(mOrientation);
        }

        if (mOptionMenuController != null) {
            mOptionMenuController.updateMenus();
        }
        mRootView = (ViewGroup) view.findViewById(R.id.player_fragment);
        mWindowSizeChangeNotifier = new WindowSizeChangeNotifier(mRootView, mOnWindowSizeChangeListener);
        mPlayerViewsController.init(mActivity, mRootView,
                mPlaylistSeed.getParams().isScreenCaptureAllowed(mActivity));

        mActionBarController = new ActionBarController(mActivity, mMenuVisibilityListener);
        RelativeLayout controllerGroup =
                (RelativeLayout) view.findViewById(R.id.controller_group);
        initializeControllerViewGroup(controllerGroup);

        initializeShowHideController(true);

        showLoadingIndicator();

        // Unsupported formats go straight to the error dialog without running pre-processing or
        // registering the dialog receiver.
        if (VideoTypeChecker.isUnsupportedFormat(mMimeType)) {
            Bundle args = new Bundle();
            args.putString("error_message",
                    getString(R.string.mv_dialog_body_unsupported_file_txt));
            onPlaybackError(args);
            return;
        }

        mPreProcessTaskManager.clear();
        startPreProcess();
        mDialogCallbackReceiver.register(mActivity, mController);
    }

    /**
     * The callback ignores results once the activity is gone or finishing. Success stores the
     * seed, which allows creation, and starts initPlayer; failure closes the player.
     */
    private void startPreProcess() {
        mPreProcessTaskManager.start(new PreProcessTaskManager.PreProcessTaskCallback() {
            @Override
            public void done(boolean success) {
                if ((mActivity == null) || mActivity.isFinishing()) {
                    return;
                }
                if (success) {
                    mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
                    initPlayer();
                } else {
                    finishMe();
                }
            }
        });
    }

    /**
     * mShouldAttachVideoPlayerService is true only after onStop, so the first start creates a
     * player and later starts attach to the one the service kept.
     */
    private void initPlayer() {
        if (mShouldAttachVideoPlayerService) {
            attachPlayer();
        } else {
            createPlayer();
        }
    }

    /**
     * Sends the seed, a default config, device or remote mode, pause-before-seek (local only),
     * media buttons with winding, both listeners, the surface holder, the capability and the
     * intent. The answer arrives in onCreated or onCreateError; a RemoteException is only logged.
     */
    private void createPlayer() {
        if (mIsSavedInstanceStateCalled) {
            return;
        }
        if (mPlayerControllerParams.isReadyToCreate()) {

            VideoConfig.Builder builderConfig = new VideoConfig.Builder();

            MediaButtonControl.Builder builderMediaButton = new MediaButtonControl.Builder();
            builderMediaButton.setIsEnableWinding(true);

            Intent intent = (Intent) getArguments().get("intent");
            try {
                mPlayerControllerParams.getPlayerServiceInterface().create(
                        mPlayerControllerParams.getPlaylistSeed(),
                        builderConfig.build(),
                        isPlayingOnDevice(),
                        isPauseBeforeSeek(),
                        builderMediaButton.build(),
                        mMediaPlayerListener, mPlayerServiceListener,
                        new SurfaceHolderWrapper(mPlayerControllerParams.getSurfaceHolder()),
                        mCapability, intent);
            } catch (RemoteException e) {
                Logger.e("failed to create VideoPlayerController");
            }
            // For remote playback the controls stay hidden until onPlaybackStarted reports the
            // first start.
            if (!isPlayingOnDevice()) {
                mIsStartingRemotePlayback = true;
            }
            if (mControllerView != null) {
                mControllerView.destroy();
            }
            if (mPlayerViewsController.hasSurface()) {
                showLoadingIndicator();
            }
        }
    }

    /**
     * The service answers through onAttached or onAttachError; nothing is sent while state is
     * saved or creation is not ready.
     */
    private void attachPlayer() {
        if (mIsSavedInstanceStateCalled) {
            return;
        }
        if (mPlayerControllerParams.isReadyToCreate()) {
            try {
                mPlayerControllerParams.getPlayerServiceInterface().attach(mPlayerServiceListener);
            } catch (RemoteException e) {
                Logger.e("failed to attach VideoPlayerController");
            }
        }

    }

    /**
     * Reads duration and metadata from the new controller, stores the resume position, rebuilds
     * the controller view and turns paging back on after onPagePositionChanged or
     * onTrackChangeStarted turned it off. Readiness is set before subtitles and events so a
     * failure there does not block playback.
     */
    private void setupPlayer(VideoPlayerControllerWrapper controller) {
        int duration = controller.getDuration();
        mVideoMetadata = controller.getVideoMetadata();
        updateVideoMetadataToOptionMenuController(mVideoMetadata);

        mPlayerResumeParams.setPlayPosition(getSeekToPosition());
        mPlayerResumeParams.setDuration(duration);
        destroyControllerView();
        mPlayerViewsController.setPageScrollEnable(true);
        prepareControllerViewGroup(mVideoMetadata);
        if (mMimeType == null) {
            mMimeType = mVideoMetadata != null ? mVideoMetadata.getMimeType() : null;
        }
        prepareOptionsMenu();
        mIsReadyToPlay = true;

        if (mVideoMetadata != null) {
            if (mSubtitleController != null) {
                mSubtitleController.load(mVideoMetadata.getContentUri());
            }
            mCinemaScreenEventDelegate.trackScreenEventIfNeed(mVideoMetadata.getRelativePath());
            sendVideoPlaybackEvent(mVideoMetadata);
        }
    }

    /**
     * The play event is tracked only when the content URI still points to an existing file.
     */
    private void sendVideoPlaybackEvent(VideoMetadata videoMetadata) {
        Uri uri = videoMetadata.getContentUri();
        if (FileUtils.exists(getContext(), uri)) {
            IddCinemaHelper.trackPlayEventIfNeeded(videoMetadata.getRelativePath(),
                    mExtraMetadata.getUri(), mStorageType, isHighRefreshRate(mVideoMetadata));
        }
    }

    /**
     * Skipped during a track change. Example: a stored position of 42000 ms with resume true seeks
     * to 42000 and then plays or pauses according to shouldRestart; a stored 0 starts from the
     * beginning without a seek.
     */
    private void setPlaybackStatus(boolean resume) {
        if (!mIsTrackChanging) {
            if (mPlayerResumeParams.getPlayPosition() > 0 && resume) {
                mController.seekTo(mPlayerResumeParams.getPlayPosition());
            }
            if (shouldRestart()) {
                mController.play();
                mAutoStartPlayback = false;
            } else {
                mController.pause();
            }
        }
    }

    /**
     * A hidden fragment never restarts. Behind the lock screen it restarts only if the intent asks
     * to show over the lock screen; in all other cases shouldAutoStart decides.
     */
    private boolean shouldRestart() {
        if (!isVisible()) {
            return false;
        }

        KeyguardManager keyguardMgr = null;
        if (mActivity != null) {
            keyguardMgr = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
        }
        if ((keyguardMgr != null) && keyguardMgr.inKeyguardRestrictedInputMode()) {
            boolean overLockScreen =
                    ((Intent) getArguments().get("intent"))
                            .getBooleanExtra("show_over_lock_screen",
                                    false);
            if (overLockScreen) {
                return shouldAutoStart();
            }
            return false;
        }
        return shouldAutoStart();
    }

    /**
     * Used by onStart for a pending remote start; it plays only when the player is ready, no track
     * change is running and playback is not already on.
     */
    private void autoStartPlayback() {
        if (mIsReadyToPlay && !mIsTrackChanging && shouldAutoStart() && !mController.isPlaying()) {
            mController.play();
            mAutoStartPlayback = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mOptionMenuController != null) {
            mOptionMenuController.onCreateOptionsMenu(menu);
            mOptionMenuController.updateMenus();
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        showControllersIfNeeded();
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Handles key presses forwarded by the activity. The event is never consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false before the view exists. Delete and Escape close the player. A D-pad key
        // shows hidden controls; with controls showing it hides them after the default delay only
        // during playback.
        if (mRootView == null) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ESCAPE:
                finishMe();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mShowHideController != null && mShowHideController.isShowing()) {
                    if (mController.isPlaying()) {
                        hideControllers(Constants.DEFAULT_CONTROLLERS_DELAY);
                    }
                } else {
                    showControllers(true);
                }
                break;
            default:
                break;
        }

        return false;
    }

    boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returning from sound settings restores the full controls. A successful editor result with a
     * URI starts a background task that updates record settings for the current metadata and the
     * returned URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == SoundEnhancementLauncher.REQUEST_CODE_SOUND_SETTINGS) {
            mUserIsNavigatingSoundMenu = false;
            if (mControllerView != null) {
                mControllerView.showAllController();
            }
        } else if (requestCode == IntentHelper.REQUEST_CODE_VIDEO_EDITOR) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            mCinemaLookInfoUpdateExecutor.execute(new CinemaContentRecordSettingsInfoUpdateTask(
                    getContext(), mVideoMetadata, uri));
        }
    }

    /**
     * After an error only the dialog is re-shown. Controls left over from before the player was
     * ready are hidden at once. The saved-state flag is cleared before initPlayer, because
     * createPlayer and attachPlayer return early while it is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        mCinemaScreenEventDelegate.onStart();
        mScapeModeHelper.setScapeModeChangeListener(mScapeModeChangeListener);
        if (mIsError) {
            mErrorDialogController.showErrorDialog(getFragmentManager(), true);
            return;
        }
        if (!mIsReadyToPlay) {
            if (mShowHideController.isShowing()) {
                mShowHideController.enableHide(true);
                hideControllers(Constants.NO_DELAY);
            }
        }
        if (mPreProcessTaskManager.wasCanceled()) {
            mPreProcessTaskManager.clear();
            startPreProcess();
        }
        if ((mRootView != null) && mBGCController.isSetBackground()) {
            mBGCController.setIsBackground(false, mRootView.getRootView(),
                    mPlayerViewsController);
        }
        mIsSavedInstanceStateCalled = false;
        // The seed saved by detachPlayer replaces the fragment's seed; the creation params take it
        // only if they already had a seed, that is, once pre-processing had succeeded.
        PlaylistSeed seed =
                mSavedPlaylistSeedController.getSavedPlaylistSeed(
                        mPlayerControllerParams.getPlayerServiceInterface());
        if (seed != null) {
            mPlaylistSeed = seed;
            if (mPlayerControllerParams.getPlaylistSeed() != null) {
                mPlayerControllerParams.setPlaylistSeed(mPlaylistSeed);
            }
        }
        if (!mIsReadyToPlay && mPlayerControllerParams.isReadyToCreate()) {
            initPlayer();
        }
        if (mIsStartingRemotePlayback) {
            autoStartPlayback();
        }

        if (mOrientationManager != null) {
            mOrientationManager.enable();
        }
    }

    /**
     * setAutoStartPlayback must run before detach, because detach pauses the player and isPlaying
     * would then read false, losing the intent to resume.
     */
    @Override
    public void onStop() {
        super.onStop();
        mCinemaScreenEventDelegate.onStop();
        mScapeModeHelper.setScapeModeChangeListener(null);
        mPlayerViewsController.setScreenTransparent(false);
        if (mRootView != null && !ScreenStatusChecker.isScreenOn(getActivity())) {
            mBGCController.setIsBackground(true, mRootView.getRootView(),
                    mPlayerViewsController);
        }
        setAutoStartPlayback();
        if (mShowHideController != null) {
            mShowHideController.cancelShowHideRequest();
        }
        detach();
        mIsTrackChanging = false;
        mShouldAttachVideoPlayerService = true;
        mPlayerViewsController.stopObservePagerOnTouch();

        if (mOrientationManager != null) {
            mOrientationManager.disable();
        }
    }


    /**
     * The surface is rebuilt in onResume, or by prepareSurfaceIfNecessary when the service
     * answers.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPlayerViewsController.destroySurface();
    }

    /**
     * Runs only when orientation or font scale changed and a surface exists; otherwise
     * prepareSurfaceIfNecessary replays it later. The loading text and show state are kept, and
     * the controller layout is removed and inflated again so resources for the new configuration
     * apply.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isConfigurationChanged(newConfig) && mPlayerViewsController.hasSurface()) {
            mOrientation = newConfig.orientation;
            mFontScale = newConfig.fontScale;

            if (mScreenRotateController != null) {
                mScreenRotateController.setOrientationDegree(mOrientation);
            }

            boolean isImmediately = false;
            boolean isShowingScaleIndicatorOnly = false;
            String loadingText = null;

            if (mLoadingViewController != null) {
                loadingText = mLoadingViewController.getText();
            }
            if (mShowHideController != null) {
                isImmediately = mShowHideController.isShowing();
                isShowingScaleIndicatorOnly = mShowHideController.isShowExtraReverseView();
                mShowHideController.cancelShowHideRequest();
            }

            mPlayerViewsController.fitScreenToFullScreen();
            if (mBGCController.isSetBackground()) {
                mBGCController.clearBackgroundForcibly(mRootView.getRootView(),
                        mPlayerViewsController);
            }
            View controllerGroupView = mRootView.findViewById(R.id.controller_group);
            mRootView.removeView(controllerGroupView);

            destroyControllerView();

            controllerGroupView
                    = mInflater.inflate(R.layout.player_controller, mRootView, false);
            mRootView.addView(controllerGroupView);

            mPlayerViewsController.centeringVideoSurfaceView();

            initializeControllerViewGroup((RelativeLayout) controllerGroupView);
            initializeShowHideController(false);

            if (mLoadingViewController != null && loadingText != null) {
                mLoadingViewController.setText(loadingText);
            }
            // Controls that were showing come back with auto-hide during playback and stay shown
            // while paused; a scale indicator shown alone is hidden.
            if (mIsReadyToPlay && !mIsError) {
                prepareControllerViewGroup(mVideoMetadata);
                if (isImmediately) {
                    if (mController.isPlaying()) {
                        mShowHideController.showAndDelayedHide();
                    } else {
                        mShowHideController.show();
                    }
                }
            }
            if (isShowingScaleIndicatorOnly) {
                mShowHideController.hideExtraReverseTargetView(Constants.NO_DELAY);
            }

            if (mUserIsNavigatingSoundMenu) {
                if (mControllerView != null) {
                    mControllerView.showSeekBarOnly();
                }
            }
            // The orientation listener restarts only when the activity has a locked orientation
            // and auto-rotate is on.
            if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    && mScreenRotateController != null
                    && mScreenRotateController.isAutoRotate()) {
                mScreenRotateController.startOnOrientationEventListener();
            }
        }
    }

    /**
     * Asks the controller for stream metadata each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final VideoPlayerControllerWrapper controller = mController;
        controller.requestStreamMetadata();
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The audio session id lets the menu controller act on the current player's audio.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (mOptionMenuController != null) {
            final VideoPlayerControllerWrapper controller = mController;
            final int audioSessionId = controller.getAudioSessionId();
            result = mOptionMenuController.onOptionsItemSelected(
                    item.getItemId(), mVideoMetadata, audioSessionId);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    boolean isHqButtonEnabled() {
        return mOptionMenuController != null && mOptionMenuController.isHqButtonEnabled();
    }

    boolean getHqPushAvailable() {
        return mHQPushAvailable;
    }

    /**
     * Example: a volume name "abcd" matches a path containing "abcd" or "ABCD". Without metadata
     * the answer is false.
     */
    boolean isUnmountedContents(String mediaPath) {
        if (mVideoMetadata == null) {
            return false;
        }

        String volumeName = mVideoMetadata.getVolumeName();
        return mediaPath.contains(volumeName) ||
                mediaPath.contains(volumeName.toUpperCase(Locale.getDefault()));
    }

    private void destroyControllerView() {
        if (mControllerView != null) {
            mControllerView.destroy();
            mControllerView = null;
        }
    }

    /**
     * The new loading controller keeps whether the indicator was showing, so a rebuild during
     * loading does not drop it; the centre buffering icon is set up for remote or local mode.
     */
    private void initializeControllerViewGroup(RelativeLayout controllerGroup) {
        boolean isShownLoadingIndicator = false;
        if (mLoadingViewController != null) {
            isShownLoadingIndicator = mLoadingViewController.isShownLoadingIndicator();
        }
        mLoadingViewController = new LoadingViewController(mRootView, isShownLoadingIndicator);
        mPlayerViewsController.setupCenterBufferingIcon(mRootView, !isPlayingOnDevice());
    }

    /**
     * Built again after each controller re-inflation; only the first build hides the action bar
     * without animation.
     */
    private void initializeShowHideController(boolean hideActionbar) {
        mShowHideController = new ShowHideController(mActivity, mActionBarController, mRootView,
                mOnShowHideListener);
        mShowHideController.cancelShowHideRequest();
        if (hideActionbar) {
            mShowHideController.hideActionBarWithoutAnimation();
        }
        mShowHideController.initPlayerModeDisplay();
    }

    /**
     * Needs an attached view and a capability. Locally, loading is hidden and the controls shown
     * only in cinema review mode; remotely, both wait for the first start.
     */
    private void prepareControllerViewGroup(VideoMetadata videoMetadata) {
        if (getView() == null || mCapability == null) {
            return;
        }
        PlayerControllerView controllerView =
                (PlayerControllerView) getView().findViewById(R.id.controller_view);
        mControllerView = controllerView;
        controllerView.init(mController, mCapability, mControllerViewListener,
                videoMetadata, mExtraMetadata, mPlayerResumeParams, mPlayerViewsController,
                mOrientation, null, mIsRemotePlayback, isScreenOrientationSensor(),
                needRewindOnPlaybackEnd());
        mShowHideController.setExtraTargetView(controllerView.findViewById(R.id.controller_view_group));
        mShowHideController.setExtraReverseToggleTargetView(
                mRootView.findViewById(R.id.scale_indicator_group));
        controllerView.enableUserInput();
        controllerView.setNextFocus(mPlayerViewsController.getPager());
        if (isPlayingOnDevice()) {
            hideLoadingIndicator();
            if (needShowControllers()) {
                showControllers(true);
            }
        } else if (!mIsStartingRemotePlayback) {
            hideLoadingIndicator();
            showControllers(true);
        }
        // Hiding is disabled only when both sides are 0, for example audio-only content; with no
        // metadata the -1 defaults count as non-zero, so hiding stays enabled.
        int currentVideoHeight = -1;
        int currentVideoWidth = -1;
        if (videoMetadata != null) {
            currentVideoWidth = videoMetadata.getWidth();
            currentVideoHeight = videoMetadata.getHeight();
        }
        mShowHideController.enableHide(currentVideoWidth != 0 || currentVideoHeight != 0);
        if (!mShowHideController.isShowing()) {
            mController.setProgressRefreshInterval(Constants.PROGRESS_REFRESH_INTERVAL_WHEN_HIDE);
            mBGCController.setRequestedForController(false, mRootView.getRootView());
        }
        // Passing -1, -1 applies navigation-bar margins without changing the screen dimensions.
        adjustLayoutWithNavigationBar(-1, -1);
    }

    /**
     * After detachPlayer sets the flag, the next call resets the position to 0 once and clears the
     * flag. A negative position (for example -1 after clearing) becomes 0; 42000 stays 42000.
     */
    private int getSeekToPosition() {
        if (mPlayerResumeParams.isNeedToPlayPositionUpadte()) {
            mPlayerResumeParams.setPlayPosition(0);
            mPlayerResumeParams.setIsNeedToPlayPositionUpadte(false);
        }
        if (mPlayerResumeParams.getPlayPosition() > -1) {
            return mPlayerResumeParams.getPlayPosition();
        } else {
            return 0;
        }
    }

    /**
     * Mode 1 is used for the cinema view modes, photo URIs or the launch check in
     * VideoTypeChecker; every other launch uses mode 0.
     */
    private void prepareOptionsMenu() {
        if (mOptionMenuController == null) {
            return;
        }
        Intent i = (Intent) getArguments().get("intent");
        if (isCinemaOptionsMenu() || isPhotosIntent()
                || VideoTypeChecker.isLaunchedFromMeizu(i)) {
            setModeToOptionMenuController(1);
        } else {
            setModeToOptionMenuController(0);
        }
        mOptionMenuController.updateMenus();
    }

    /**
     * Also drops the surface holder and root view, and clears readiness so the next view starts
     * from scratch.
     */
    private void destroyView() {
        destroyControllerView();
        mPlayerViewsController.destroySurface();
        mPlayerControllerParams.setSurfaceHolder(null);
        mRootView = null;
        mIsReadyToPlay = false;
    }

    /**
     * Without a capability nothing auto-starts; remote playback always does; local playback
     * follows mAutoStartPlayback.
     */
    private boolean shouldAutoStart() {
        if (mCapability == null) {
            return false;
        }
        if (!isPlayingOnDevice()) {
            return true;
        }
        return mAutoStartPlayback;
    }

    /**
     * The seed is saved while the controller is still set, so it reflects the current track;
     * listeners are then removed, a position reset is flagged for the next setupPlayer, and the
     * service is told to detach.
     */
    private void detachPlayer() {
        IVideoPlayerService service = mPlayerControllerParams.getPlayerServiceInterface();
        mSavedPlaylistSeedController.savePlaylistSeed(service, mController);

        mController.removeListener(mMediaPlayerListener);
        mController.setVideoPlayerController(null);
        mPlayerResumeParams.setIsNeedToPlayPositionUpadte(true);
        if (service != null) {
            try {
                service.detach(mPlayerServiceListener);
            } catch (RemoteException e) {
                Logger.e("detachPlayer failed");
            }
        }
    }

    /**
     * Only the first error is handled, and mIsError is set before the permission check, so when
     * the permission dialog is up this error shows no dialog and later errors are ignored too.
     */
    public void onPlaybackError(Bundle args) {
        if ((mActivity == null) || (args == null) || mIsError) {
            return;
        }
        mIsError = true;
        String errorTitle = args.getString("error_title");
        String errorMessage = args.getString("error_message");

        DialogFragment permissionDeniedDialog = (DialogFragment)
                mActivity.getFragmentManager()
                        .findFragmentByTag(PermissionDenyRequiredDialog.TAG_PERMISSION_DENY_REQUIRED_DIALOG);
        if ((permissionDeniedDialog != null)
                && (permissionDeniedDialog.getDialog() != null)
                && permissionDeniedDialog.getDialog().isShowing()) {
            // The permission dialog is still showing.
            return;
        }
        DialogFragment dialog = PlaybackErrorFragment.newInstance(
                mPlaybackErrorFragmentListener, errorTitle, errorMessage, false);
        mErrorDialogController.showErrorDialogIfPossible(getFragmentManager(), dialog,
                "PlaybackErrorFragment", mIsSavedInstanceStateCalled);
    }

    /**
     * Remote playback is the only case treated as off-device; pause-before-seek below uses the
     * same rule.
     */
    private boolean isPlayingOnDevice() {
        return !mIsRemotePlayback;
    }

    private boolean isPauseBeforeSeek() {
        return !mIsRemotePlayback;
    }

    /**
     * Shown only before the player is ready and while the sound menu is closed.
     */
    private void showLoadingIndicator() {
        if (mLoadingViewController != null
                && !mIsReadyToPlay
                && !mUserIsNavigatingSoundMenu) {
            mLoadingViewController.showLoadingIndicator();
        }
    }

    private void hideLoadingIndicator() {
        if (mLoadingViewController != null) {
            mLoadingViewController.hideLoadingIndicator();
        }
    }

    /**
     * Pauses, hides the controls at once, switches to the slow progress interval and destroys the
     * controller view and surface before detaching from the service.
     */
    private void detach() {
        mController.pause();
        if (mShowHideController != null && mShowHideController.isShowing()) {
            mShowHideController.hide(Constants.NO_DELAY);
        }

        mController.setProgressRefreshInterval(Constants.PROGRESS_REFRESH_INTERVAL_WHEN_HIDE);
        if (mControllerView != null) {
            mControllerView.destroy();
        }
        mPlayerViewsController.destroySurface();
        detachPlayer();
        mIsReadyToPlay = false;
    }

    /**
     * The centre icon appears only while the loading indicator is showing; the layout request
     * applies it immediately.
     */
    private void showCenterLoading() {
        if (mLoadingViewController != null && mLoadingViewController.isShownLoadingIndicator()) {
            mPlayerViewsController.setCenterBufferingIconVisibility(View.VISIBLE);
            mRootView.requestLayout();
        }
    }

    private void updateVideoMetadataToOptionMenuController(VideoMetadata videoMetadata) {
        if (mOptionMenuController != null) {
            mOptionMenuController.updateMetadata(videoMetadata);
            mOptionMenuController.updateMenus();
        }
    }

    private void setModeToOptionMenuController(int mode) {
        if (mOptionMenuController != null) {
            mOptionMenuController.setMode(mode);
            mOptionMenuController.updateMenus();
        }
    }

    /**
     * Both sides must be positive; 0x0 (audio-only) or missing metadata disables scaling.
     */
    private boolean isValidVideoSize() {
        return (mVideoMetadata != null
                && mVideoMetadata.getWidth() > 0
                && mVideoMetadata.getHeight() > 0);
    }

    /**
     * A change in orientation or in font scale counts, because either changes the controller
     * layout.
     */
    private boolean isConfigurationChanged(Configuration config) {
        return ((mOrientation != config.orientation)
                || (mFontScale != config.fontScale));
    }

    /**
     * Re-applies navigation-bar margin and padding to the controller group and action bar; screen
     * dimensions are updated only for positive sizes.
     */
    private void adjustLayoutWithNavigationBar(int width, int height) {
        if (mActivity == null) {
            return;
        }

        if (mRootView != null) {
            RelativeLayout controllerGroup =
                    (RelativeLayout) mRootView.findViewById(R.id.controller_group);
            if (controllerGroup != null) {
                WindowUtils.adjustHorizontalMarginForNavibar(controllerGroup, mActivity);
                View upperControllerLayout =
                        controllerGroup.findViewById(R.id.player_controller_upper);
                if (upperControllerLayout != null) {
                    WindowUtils.adjustPaddingBottomForNavibar(upperControllerLayout, mActivity);
                }
            }
        }

        if (mActionBarController != null) {
            mActionBarController.updateHorizontalPaddingForNavibar();
        }

        if (width > 0 && height > 0) {
            mPlayerViewsController.updateScreenDimensions(width, height);
        }
    }

    /**
     * Buffering counts as playing, so a video stopped mid-load restarts on return; without a
     * controller the previous value is kept.
     */
    void setAutoStartPlayback() {
        if (mController.isVideoPlayerControllerAvailable()) {
            mAutoStartPlayback = (mController.isPlaying() || mController.isBuffering());
        }
    }

    /**
     * Clears the title and hides the action bar.
     */
    private void setActionBarTitle() {
        if (mActivity == null) {
            return;
        }
        ActionBarWrapper actionBar = ActionBarWrapper.get(mActivity);
        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.show(false);
        }
    }

    /**
     * Without a show/hide controller the background is kept.
     */
    private boolean shouldClearBackground() {
        if (mShowHideController == null) {
            return false;
        }
        return !mShowHideController.isShowExtraReverseView()
                && !mShowHideController.isShowing();
    }

    /**
     * Read from the intent extra "screen_orientation_sensor", default false.
     */
    private boolean isScreenOrientationSensor() {
        Intent intent = (Intent) getArguments().get("intent");
        return intent != null && intent.getBooleanExtra("screen_orientation_sensor", false);
    }

    /**
     * Check whether or not to show PlayerControllerView by default.
     * @return true if needs to show.
     */
    private boolean needShowControllers() {
        Intent i = (Intent) getArguments().get("intent");
        return i != null
                && "cinema_review".equals(i.getStringExtra("view_mode"));
    }

    /**
     * Judge if the PlayerControllerView should rewind to beginning and show it at the end
     * of the video, instead of finish().
     * @return true or false.
     */
    private boolean needRewindOnPlaybackEnd() {
        Intent i = (Intent) getArguments().get("intent");
        return i != null
                && ("cinema_review".equals(i.getStringExtra("view_mode"))
                || "cinema_view".equals(i.getStringExtra("view_mode")));
    }

    /**
     * @return true if need to show cinema controls.
     */
    private boolean isCinemaOptionsMenu() {
        // Uses the same view-mode check as needRewindOnPlaybackEnd.
        Intent i = (Intent) getArguments().get("intent");
        return i != null
                && ("cinema_review".equals(i.getStringExtra("view_mode"))
                || "cinema_view".equals(i.getStringExtra("view_mode")));
    }

    /**
     * check is photos intent
     *
     * @return true if photos intent
     */
    private boolean isPhotosIntent() {
        Intent intent = (Intent) getArguments().get("intent");
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        return VideoTypeChecker.isPhotosUri(uri) || VideoTypeChecker.isOfflinePhotosUri(uri);
    }

    /**
     * @param volumeName String of volume
     * @param relativePath String of relativePath
     * @return path of the volume followed by the relative path
     */
    private String getEditSavePath(String volumeName, String relativePath) {
        // Plain concatenation: the volume path is joined to relativePath with no separator added,
        // so callers supply it.
        return StorageUtil.getVolumePathFromVolumeName(getContext(), volumeName) + relativePath;
    }

    /**
     * Sending the player closed event to IDD.
     *
     * @param closedBy how the player was closed.
     */
    public void sendPlayerClosedEvent(IddUtilCommon.ClosedBy closedBy) {
        // Nothing is tracked without a content URI or when the media lookup finds no item.
        if (mVideoMetadata == null || mVideoMetadata.getContentUri() == null) {
            return;
        }
        CinemaMediaItemData cinemaMediaItems = MediaUtils.getCinemaMediaItems(getContext(), mVideoMetadata.getContentUri());
        if (cinemaMediaItems == null) {
            return;
        }
        IddCinemaHelper.trackPlayerClosedEventIfNeeded(cinemaMediaItems.getRelativePath(), closedBy);
    }

    /**
     * True when the computed refresh rate is at least the integer value of ProjectFps.FPS_119_88;
     * a null rate or null metadata gives false.
     */
    private boolean isHighRefreshRate(VideoMetadata videoMetadata) {
        if (videoMetadata != null) {
            ContentRecordSettingsItem crSettingsItem = videoMetadata.getContentRecordSettingsItem();
            Float frameRate = MediaUtils.calculatePlayRefreshRate(getContext(), crSettingsItem, videoMetadata.getContentUri());
            return (frameRate != null) && (frameRate >= ProjectFps.getIntValue(ProjectFps.FPS_119_88.toString()));
        } else {
            return false;
        }
    }
}
