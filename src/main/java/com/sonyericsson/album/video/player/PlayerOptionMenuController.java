package com.sonyericsson.album.video.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.ShareManager;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.database.CinemaFlagUpdateTask;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Controller for the player option menu.
 */
public class PlayerOptionMenuController {

    private final Activity mActivity;

    private final PlayerOptionMenuSettings mSettings;

    private MenuItem mItemThrowOption;

    private MenuItem mItemShareOption;

    private MenuItem mItemEditMovie;

    private MenuItem mItemVideoEditor;

    private MenuItem mItemCinemaFlag;

    private MenuItem mItemDelete;

    private MenuItem mItemSoundSettings;

    private MenuItem mItemDisplaySettings;

    private MenuItem mItemDetails;

    private final IOptionMenuActionListener mListener;

    private Capability mCapability;

    private VideoMetadata mVideoMetadata;

    /**
     * Callback interface for option menu actions.
     */
    public interface IOptionMenuActionListener {

        /**
         * Called when a delete option (delete menu or delete button) is
         * selected.
         */
        void onDeleteSelected();

        /**
         * Called when a details option (details menu or details button) is
         * selected.
         */
        void onDetailsSelected();

        /**
         * Called when a sound setting option (sound setting menu) is selected.
         */
        void selectSoundSettings();

        /**
         * Called when the Video Editor option is selected on Player.
         */
        void onVideoEditorSelected();
    }

    /**
     * Instantiates a new player option menu.
     *
     * @param activity The activity.
     * @param listener The option menu action listener.
     * @throws IllegalArgumentException If the activity is null.
     */
    public PlayerOptionMenuController(Activity activity, IOptionMenuActionListener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        mActivity = activity;
        mListener = listener;
        mSettings = new PlayerOptionMenuSettings();
    }

    /**
     * Initiate the option menu on creation of the activity Called on
     * onCreateOptionsMenu method of the activity.
     *
     * @param menu The Menu object in which to place the player options.
     * @return True if you have added menu items to menu, false otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding a second copy of every item when the
        // menu is rebuilt.
        menu.clear();
        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.player, menu);
        // Each of these stays null if the inflated menu lacks that id, which is why
        // updateMenusImpl checks each one before use.
        mItemThrowOption = menu.findItem(R.id.menu_throw_option);
        mItemShareOption = menu.findItem(R.id.menu_share_option);
        mItemSoundSettings = menu.findItem(R.id.menu_sound_settings_option);
        mItemDisplaySettings = menu.findItem(R.id.menu_display_settings_option);
        mItemEditMovie = menu.findItem(R.id.actionbar_edit_movie);
        mItemVideoEditor = menu.findItem(R.id.actionbar_video_editor);
        mItemCinemaFlag = menu.findItem(R.id.actionbar_cinema_flag);
        mItemDelete = menu.findItem(R.id.actionbar_delete);
        mItemDetails = menu.findItem(R.id.menu_details);
        return true;
    }

    /**
     * To initiate the option once when a option is selected. Called when
     * onOptionsItemSelected method is called in the activity.
     *
     * @param itemId        The ID of selected menu option.
     * @param metadata      The metadata of the currently playing movie.
     * @param audioSessionId The audio session ID of the current player.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    public boolean onOptionsItemSelected(int itemId, VideoMetadata metadata, int audioSessionId) {
        // Unknown ids return false so the activity's normal menu handling still runs; every
        // handled id consumes the event, even when the action itself does nothing.
        if (itemId == R.id.menu_share_option) {
            startShare(metadata);
        } else if (itemId == R.id.menu_sound_settings_option) {
            onOptionSoundSettingsSelected(audioSessionId);
        } else if (itemId == R.id.menu_display_settings_option) {
            onOptionDisplaySettingsSelected();
        } else if (itemId == R.id.actionbar_edit_movie) {
            onOptionEditMovieSelected(metadata);
        } else if (itemId == R.id.actionbar_video_editor) {
            onOptionVideoEditorSelected();
        } else if (itemId == R.id.actionbar_cinema_flag) {
            onOptionFavoriteSelected(metadata);
        } else if (itemId == R.id.actionbar_delete) {
            onOptionDeleteSelected(metadata);
        } else if (itemId == R.id.menu_details) {
            onOptionDetailsSelected(metadata);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The listener is told first, even when no transition manager is found and nothing is
     * launched.
     */
    private void onOptionSoundSettingsSelected(int audioSessionId) {
        if (mListener != null) {
            mListener.selectSoundSettings();
        }

        // PlayerTransitionManager.start routes this action to its sound enhancement handler, which
        // reads the session id under the same "key_audio_session_id" key.
        Intent soundIntent = new Intent("com.sonyericsson.album.video.action.SOUND_SETTINGS");

        Bundle args = new Bundle();
        args.putInt("key_audio_session_id", audioSessionId);
        soundIntent.putExtras(args);

        // When the activity provides no transition manager, the sound settings screen is not
        // opened.
        PlayerTransitionManager playerTransitionManager = PlayerTransitionManagerAccessible.Accessor
                .get(mActivity);
        if (playerTransitionManager != null) {
            playerTransitionManager.start(mActivity, soundIntent);
        }
    }

    private void onOptionDisplaySettingsSelected() {
        Intent displayIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);

        // startActivity throws ActivityNotFoundException when nothing resolves the intent, so
        // availability is checked first and only a warning is logged.
        if (IntentHelper.isIntentAvailable(mActivity, displayIntent)) {
            mActivity.startActivity(displayIntent);
        } else {
            Logger.w("Display setting is not available. May be restricted");
        }
    }

    private void onOptionEditMovieSelected(VideoMetadata metadata) {
        // A null metadata does nothing. The error is logged only when the edit app could not be
        // started.
        if (metadata != null && !IntentHelper.startEditMovie(mActivity, metadata.getMediaStoreUri(),
                metadata.getMimeType())) {
            Logger.e("Can't find movie edit app");
        }
    }

    private void onOptionVideoEditorSelected() {
        if (mListener != null) {
            mListener.onVideoEditorSelected();
        }
    }

    /**
     * The favorite event is tracked only when going from unflagged to flagged, and only when a
     * relative path is known.
     */
    private void onOptionFavoriteSelected(VideoMetadata metadata) {
        if (!metadata.getCinemaFlagged()) {
            String path = metadata.getRelativePath();
            if (path != null) {
                IddCinemaHelper.trackFavoriteEventIfNeeded(path, true);
            }
        }
        // The flag is toggled in memory and the menu refreshed before persisting, so the icon
        // changes at once. updateMenus reads mVideoMetadata, so the icon follows this toggle only
        // if the same object was passed in.
        metadata.setCinemaFlagged(!metadata.getCinemaFlagged());
        updateMenus();

        // The database write runs off the calling thread. shutdown() still lets the queued task
        // finish but accepts no further work.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new CinemaFlagUpdateTask(mActivity, metadata));
        executorService.shutdown();
    }

    private void onOptionDeleteSelected(VideoMetadata metadata) {
        if (mListener != null) {
            mListener.onDeleteSelected();
        }
    }

    private void onOptionDetailsSelected(VideoMetadata metadata) {
        if (mListener != null) {
            mListener.onDetailsSelected();
        }
    }

    private void startShare(VideoMetadata metadata) {
        // Sharing needs a content URI. Without metadata or a URI, nothing is shared.
        if (metadata == null) {
            return;
        }

        Uri uri = metadata.getContentUri();
        if (uri == null) {
            Logger.e("Uri must not be null!");
            return;
        }

        ShareManager.startShare(mActivity, uri, metadata.getMimeType(), metadata.getRelativePath());
    }

    /**
     * Sets the mode used for the option menu items visibility.
     *
     * @param mode One of {@link PlayerOptionMenuSettings#PLAYER_MODE} or
     *             {@link PlayerOptionMenuSettings#CINEMA_MODE}.
     */
    public void setMode(int mode) {
        mSettings.setMode(mode);
    }

    /**
     * Update the current capability. NOTICE! This method does not update the
     * menu state. To achieve that, call {@link #updateMenus()}.
     *
     * @param capability The capability.
     */
    public void updateCapability(Capability capability) {
        mCapability = capability;
    }

    /**
     * Update the current metadata. NOTICE! This method does not update the menu
     * state. To achieve that, call {@link #updateMenus()}.
     *
     * @param metadata The metadata.
     */
    public void updateMetadata(VideoMetadata metadata) {
        mVideoMetadata = metadata;
    }

    /**
     * Update the menus items state based on current conditions. This has to be
     * executed in the UI thread.
     */
    public void updateMenus() {
        // This posts to the main looper so it can be called from any thread. The menu changes
        // later, not before this method returns.
        new Handler(mActivity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateMenusImpl();
            }
        });
    }

    /**
     * Before onCreateOptionsMenu has run, all items are null and nothing here has an effect.
     */
    private void updateMenusImpl() {
    	if (mItemEditMovie != null) {
            if (mSettings.isEditMovieEnabled()) {
                mItemEditMovie.setVisible(isMenuEditMovieEnable());
            } else {
                mItemEditMovie.setVisible(false);
            }
        }

        // When the video is not editable, the video editor and cinema flag items are left as they
        // were, neither shown nor hidden here.
        if (mItemVideoEditor != null && isEditable()) {
            if (mSettings.isVideoEditorEnabled()) {
                mItemVideoEditor.setVisible(isMenuVideoEditorEnable());
            } else {
                mItemVideoEditor.setVisible(false);
            }
        }

        if (mItemCinemaFlag != null && isEditable()) {
            if (mSettings.isCinemaFlagEnabled()) {
                // mVideoMetadata is non-null here because isEditable returned true.
                if (!mVideoMetadata.getCinemaFlagged()) {
                    // Unflagged content shows the "add flag" icon and title, and flagged content
                    // shows "delete flag".
                    mItemCinemaFlag.setIcon(R.drawable.actionbar_no_flag_icon);
                    mItemCinemaFlag.setTitle(R.string.mv_acbar_add_flag_txt);
                } else {
                    mItemCinemaFlag.setIcon(R.drawable.actionbar_flag_icon);
                    mItemCinemaFlag.setTitle(R.string.mv_acbar_delete_flag_txt);
                }
                mItemCinemaFlag.setVisible(true);
            } else {
                mItemCinemaFlag.setVisible(false);
            }
        }

        if (mItemThrowOption != null) {
            if (mSettings.isThrowEnabled()) {
                // isThrowEnable always returns false, so this item is hidden in every mode.
                mItemThrowOption.setVisible(isThrowEnable());
            } else {
                mItemThrowOption.setVisible(false);
            }
        }

        if (mItemShareOption != null) {
            if (mSettings.isShareEnabled()) {
                mItemShareOption.setVisible(isSharable());
            } else {
                mItemShareOption.setVisible(false);
            }
        }

        if (mItemSoundSettings != null) {
            if (mSettings.isSoundSettingsEnabled()) {
                mItemSoundSettings.setVisible(isSoundSettingsEnable());
            } else {
                mItemSoundSettings.setVisible(false);
            }
        }

        if (mItemDisplaySettings != null) {
            mItemDisplaySettings.setVisible(mSettings.isDisplaySettingsEnabled());
        }

        if (mItemDelete != null) {
            // Delete needs both the mode setting and the current capability.
            mItemDelete.setVisible(mSettings.isDeleteEnabled() && isDeletable());
        }

        if (mItemDetails != null) {
            mItemDetails.setVisible(mSettings.isDetailsEnabled());
        }
    }

    /**
     * The status of the HQ (High Quality) button.
     *
     * @return Always false in the album application.
     */
    public boolean isHqButtonEnabled() {
        return false;
    }

    /**
     * Determines if the option menu EditMovie Item be enabled under certain
     * conditions.
     *
     * @return true if valid edit movie app exist.
     */
    private boolean isMenuEditMovieEnable() {
        // Edit movie is offered only for camera content whose capability allows it and that has
        // both a MediaStore URI and a MIME type. Only then is the installed app queried.
        if (mVideoMetadata != null && mCapability != null) {
            if (!mCapability.isEnableEditMovie()) {
                return false;
            }
            if (!mVideoMetadata.isCameraContent()) {
                return false;
            }
            if (mVideoMetadata.getMediaStoreUri() == null || mVideoMetadata.getMimeType() == null) {
                return false;
            }
            return IntentHelper.isEditAppInstalled(mActivity, mVideoMetadata.getMediaStoreUri(),
                    mVideoMetadata.getMimeType());
        }
        return false;
    }

    /**
     * Determines if the option menu VideoEditor Item be enabled under certain
     * conditions.
     *
     * @return true if valid video editor app exist.
     */
    private boolean isMenuVideoEditorEnable() {
        // This uses the same gate as edit movie, including isEnableEditMovie, but it looks for a
        // video editor app instead.
        if (mVideoMetadata != null && mCapability != null) {
            if (!mCapability.isEnableEditMovie()) {
                return false;
            }
            if (!mVideoMetadata.isCameraContent()) {
                return false;
            }
            if (mVideoMetadata.getMediaStoreUri() == null || mVideoMetadata.getMimeType() == null) {
                return false;
            }
            return IntentHelper.isVideoEditorAppInstalled(mActivity,
                    mVideoMetadata.getMediaStoreUri(), mVideoMetadata.getMimeType());
        }
        return false;
    }

    /**
     * Determines if the option menu Share Item be enabled under certain
     * conditions.
     *
     * @return true if the share action has to be enabled.
     */
    private boolean isSharable() {
        // Sharing needs both a content URI and a MediaStore URI, and the content must come from
        // MediaStore.
        if (mCapability != null && mCapability.isSharable() && mVideoMetadata != null) {
            Uri contentUri = mVideoMetadata.getContentUri();
            if (contentUri == null || mVideoMetadata.getMediaStoreUri() == null) {
                return false;
            }
            if (VideoTypeChecker.isNotMediaStoreContent(contentUri)) {
                return false;
            }
            return ShareManager.isUriSharable(mActivity, contentUri);
        }

        return false;
    }

    /**
     * Determines if the option menu Throw Item be enabled under certain
     * conditions.
     *
     * @return true if the throw action has to be enabled.
     */
    private boolean isThrowEnable() {
        return false;
    }

    /**
     * Determines if the option menu SoundSettings Item be enabled under certain
     * conditions.
     *
     * @return true if the option menu has to be enabled.
     */
    private boolean isSoundSettingsEnable() {
        return IntentHelper.ExternalApp.AUDIO_EFFECT_CONTROL_PANEL.isAvailable(mActivity);
    }

    private boolean isDeletable() {
        // With no capability set yet, the video is treated as not deletable.
        return mCapability != null && mCapability.isDeletable();
    }

    /**
     * Check the metadata is editable or not.
     *
     * @return Return true if metadata exists and the storage access of its
     * volume is granted.
     */
    private boolean isEditable() {
        if (mVideoMetadata == null) {
            return false;
        }
        // The storage type is derived from the video's volume name, and access must be granted for
        // that storage.
        StorageType storageType = StorageUtil.getStorageTypeFromVolumeName(mVideoMetadata
                .getVolumeName());
        return StorageUtil.isStorageAccessGranted(mActivity, storageType);
    }
}
