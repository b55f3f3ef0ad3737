package com.velnenor.cinemapro.configuration;

/**
 * Constructor arguments are: saved, common to all modes, category, title text id. Every key starts
 * saved, and only LENS is common.
 */
public enum UserSettingKey {

    /*
     Description of each UserSettingKey.
    */

    /**
     * Used to change the capturing mode setting
     */
    CAPTURING_MODE(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change the focus mode setting
     */
    FOCUS_MODE(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change the ISO and value used for image sensor amplification
     */
    ISO(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change official naming of the image size via resolution in this application
     */
    VIDEO_SIZE(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change category for the High Dynamic Range image setting
     */
    VIDEO_HDR(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change category for the Multi Frame High Dynamic Range image setting
     */
    VIDEO_MFHDR(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change the video stabilizer setting
     */
    VIDEO_STABILIZER(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Sets image white balance to eliminate unreal color cast
     */
    WHITE_BALANCE(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Sets the White Balance mode
     */
    WB_MODE(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Sets the current white balance lock.
     */
    AWB_LOCK(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change the video codec
     */
    VIDEO_CODEC(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to set the Shutter Speed exposure value
     */
    SHUTTER_SPEED(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to display the Focus Range in video recording
     */
    FOCUS_RANGE(true, false, ParameterCategory.CAPTURING_MODE, 0),

    /**
     * Used to set the Capture Frame rate
     */
    CAPTURE_FPS(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change the FPS value used while recording video
     */
    FPS(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to display the histogram
     */
    HISTOGRAM(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to set the lens
     */
    LENS(true, true, ParameterCategory.COMMON, -1),

    /**
     * Used to set the look
     */
    LOOK(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to set the metered manual setting
     */
    METERED_MANUAL(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to set the iris
     */
    IRIS(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to change the zoom, portion that will be reflected in the resulted records
     */
    ZOOM_RATIO(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to highlight what is in focus
     */
    PEAKING(true, false, ParameterCategory.CAPTURING_MODE, -1),

    /**
     * Used to set the color of the highlight in focus parts of the video
     */
    PEAKING_COLOR(true, false, ParameterCategory.CAPTURING_MODE, -1);

    public static final String TAG = "UserSettingKey";

    /**
     * Defines if setting is saved
     */
    private boolean mIsSaved;

    /**
     * Defines if setting is the same for all modes
     */
    private final boolean mIsCommon;

    /**
     * Defines what category the setting belongs to
     */
    private final ParameterCategory mCategory;

    /**
     * Defines what title of the setting
     */
    private final int mTitleTextId;

    /**
     * Selectability of the setting
     */
    private UserSettingSelectability mSelectability;

    /**
     * The common flag, category and title id are fixed per constant. The saved flag is only the
     * initial value, since setSaved can change it later.
     */
    UserSettingKey(boolean isSaved, boolean isCommon, ParameterCategory category, int aTitleTextId) {
        mIsSaved = isSaved;
        mIsCommon = isCommon;
        mCategory = category;
        mTitleTextId = aTitleTextId;
    }

    public boolean isSaved() {
        return mIsSaved;
    }

    /**
     * Enum constants are single process-wide instances, so this changes the flag for every user of
     * the key until the process ends.
     */
    public void setSaved(boolean isSaved) {
        mIsSaved = isSaved;
    }

    public boolean isCommon() {
        return mIsCommon;
    }

    public ParameterCategory getCategory() {
        return mCategory;
    }

    public int getTitleTextId() {
        return mTitleTextId;
    }

    /**
     * Also shared process-wide. Selectability stays null until first set, and until then
     * isSelectable and isInvalid both return false.
     */
    public void setSelectability(UserSettingSelectability selectability) {
        mSelectability = selectability;
    }

    public UserSettingSelectability getSelectability() {
        return mSelectability;
    }

    /**
     * A null or any other selectability gives false, so not selectable does not imply invalid.
     */
    public boolean isSelectable() {
        return (getSelectability() == UserSettingSelectability.SELECTABLE);
    }

    public boolean isInvalid() {
        return (getSelectability() == UserSettingSelectability.INVALID);
    }
}
