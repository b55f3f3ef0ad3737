package com.sonyericsson.album.video.player;

/**
 * Manages the visibility settings of the option menu items.
 */
public class PlayerOptionMenuSettings {

    /**
     * Player mode.
     */
    public static final int PLAYER_MODE = 0;

    /**
     * Cinema mode.
     */
    public static final int CINEMA_MODE = 1;

    /**
     * This sizes the settings array and bounds setMode. The mode constants serve as indices, so
     * they must stay in 0 to NUM_OF_MODE - 1.
     */
    private static final int NUM_OF_MODE = 2;

    /**
     * This defaults to 0, which is PLAYER_MODE, until setMode is called.
     */
    private int mMode;

    private final VisibilitySetting[] mSettings;

    PlayerOptionMenuSettings() {
        mSettings = new VisibilitySetting[NUM_OF_MODE];

        // Each slot is stored before it is filled. An override of either setter runs from this
        // constructor, before a subclass's own field initializers.
        VisibilitySetting modePlayer = new VisibilitySetting();
        mSettings[PLAYER_MODE] = modePlayer;
        setPlayerModeSetting(modePlayer);

        VisibilitySetting modeCinema = new VisibilitySetting();
        mSettings[CINEMA_MODE] = modeCinema;
        setCinemaModeSetting(modeCinema);
    }

    /**
     * Sets the visibility settings for player mode.
     *
     * @param vs Visibility setting.
     */
    protected void setPlayerModeSetting(VisibilitySetting vs) {
        // Player mode hides cinema flag, video editor, delete and details, and offers edit movie.
        vs.mIsCinemaFlagEnabled = false;
        vs.mIsVideoEditorEnabled = false;
        vs.mIsEditMovieEnabled = true;
        vs.mIsDeleteEnabled = false;
        vs.mIsThrowEnabled = true;
        vs.mIsShareEnabled = true;
        vs.mIsAudioTrackEnabled = true;
        vs.mIsSubtitleTrackEnabled = true;
        vs.mIsSoundSettingsEnabled = true;
        vs.mIsDisplaySettingsEnabled = true;
        vs.mIsMoviesSettingsEnabled = true;
        vs.mIsDetailsEnabled = false;
    }

    /**
     * Sets the visibility settings for cinema mode.
     *
     * @param vs Visibility setting.
     */
    protected void setCinemaModeSetting(VisibilitySetting vs) {
        // Cinema mode is the reverse of player mode for those five items. The rest are the same in
        // both modes.
        vs.mIsCinemaFlagEnabled = true;
        vs.mIsVideoEditorEnabled = true;
        vs.mIsEditMovieEnabled = false;
        vs.mIsDeleteEnabled = true;
        vs.mIsThrowEnabled = true;
        vs.mIsShareEnabled = true;
        vs.mIsAudioTrackEnabled = true;
        vs.mIsSubtitleTrackEnabled = true;
        vs.mIsSoundSettingsEnabled = true;
        vs.mIsDisplaySettingsEnabled = true;
        vs.mIsMoviesSettingsEnabled = true;
        vs.mIsDetailsEnabled = true;
    }

    /**
     * Set the menu mode.
     *
     * @param mode One of {@link #PLAYER_MODE} or {@link #CINEMA_MODE}.
     * @throws IllegalArgumentException If the mode is illegal.
     */
    void setMode(int mode) {
        // An out-of-range mode throws and leaves the current mode unchanged.
        if (mode < 0 || mode >= NUM_OF_MODE) {
            throw new IllegalArgumentException("invalid mode number");
        }
        mMode = mode;
    }

    int getMode() {
        return mMode;
    }

    /**
     * Get Cinema Flag setting.
     *
     * @return Return true if cinema flag is allowed, else false.
     */
    boolean isCinemaFlagEnabled() {
        // Indexing by mMode is always in range, because setMode rejects any other value.
        return mSettings[mMode].mIsCinemaFlagEnabled;
    }

    /**
     * Get Video Editor setting
     *
     * @return Return true if video editor is allowed, else false
     */
    boolean isVideoEditorEnabled() {
        return mSettings[mMode].mIsVideoEditorEnabled;
    }

    boolean isEditMovieEnabled() {
        return mSettings[mMode].mIsEditMovieEnabled;
    }

    boolean isDeleteEnabled() {
        return mSettings[mMode].mIsDeleteEnabled;
    }

    boolean isThrowEnabled() {
        return mSettings[mMode].mIsThrowEnabled;
    }

    boolean isShareEnabled() {
        return mSettings[mMode].mIsShareEnabled;
    }

    boolean isAudioTrackEnabled() {
        return mSettings[mMode].mIsAudioTrackEnabled;
    }

    boolean isSubtitleTrackEnabled() {
        return mSettings[mMode].mIsSubtitleTrackEnabled;
    }

    boolean isSoundSettingsEnabled() {
        return mSettings[mMode].mIsSoundSettingsEnabled;
    }

    boolean isDisplaySettingsEnabled() {
        return mSettings[mMode].mIsDisplaySettingsEnabled;
    }

    boolean isMoviesSettingsEnabled() {
        return mSettings[mMode].mIsMoviesSettingsEnabled;
    }

    boolean isDetailsEnabled() {
        return mSettings[mMode].mIsDetailsEnabled;
    }

    /**
     * Visibility flags of the option menu items for one mode.
     */
    protected static class VisibilitySetting {
        protected boolean mIsCinemaFlagEnabled;
        protected boolean mIsVideoEditorEnabled;
        protected boolean mIsEditMovieEnabled;
        protected boolean mIsDeleteEnabled;
        protected boolean mIsThrowEnabled;
        protected boolean mIsShareEnabled;
        protected boolean mIsAudioTrackEnabled;
        protected boolean mIsSubtitleTrackEnabled;
        protected boolean mIsSoundSettingsEnabled;
        protected boolean mIsDisplaySettingsEnabled;
        protected boolean mIsMoviesSettingsEnabled;
        protected boolean mIsDetailsEnabled;
    }
}
