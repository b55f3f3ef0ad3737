package com.velnenor.cinemapro.controller.launcher;

/**
 * It manages request code for a request to start an activity.
 */
public class RequestCode {

    // Not ready.
    public static final int NONE = -1;

    // REQUEST_CODE for playback.
    public static final int PLAYBACK = 1;

    // REQUEST_CODE for the viewer.
    public static final int VIEWER = 8;

    // REQUEST_CODE for the viewer on lock screen.
    public static final int VIEWER_SECURE = 9;

    // REQUEST_CODE for capturing mode select.
    public static final int REQUEST_KEY_CAPTURING_MODE_SELECT = 10;

    // REQUEST_CODE for requesting mandatory permissions.
    public static final int REQUEST_MANDATORY_PERMISSIONS = 12;

    // REQUEST_CODE for requesting optional permissions.
    public static final int REQUEST_OPTIONAL_PERMISSIONS = 13;

    // REQUEST_CODE for cropping a captured image.
    public static final int CROP_IMAGE_CAPTURE = 7;

    // REQUEST_CODE for background defocus.
    public static final int BACKGROUND_DEFOCUS = 16;

    // REQUEST_CODE for monochrome.
    public static final int MONOCHROME = 17;

    // REQUEST_CODE for portrait selfie.
    public static final int PORTRAIT_SELFIE = 18;

    // REQUEST_CODE for Add-ons app.
    public static final int ADDONS = 19;

    // REQUEST_CODE for requesting permission to access SD card.
    public static final int REQUEST_SD_CARD_PERMISSION = 20;

    // REQUEST_CODE for loading project.
    public static final int REQUEST_PROJECT_LOAD = 21;

    // REQUEST_CODE for spirit level calibration.
    public static final int REQUEST_SPIRIT_LEVEL_CALIBRATION = 23;

    // REQUEST_CODE for storage access permission.
    public static final int REQUEST_STORAGE_ACCESS_PERMISSION = 24;

    // REQUEST_CODE for save current.
    public static final int REQUEST_SAVE_CURRENT_SETTINGS = 25;

    // REQUEST_CODE for memory recall setting.
    public static final int REQUEST_MEMORY_RECALL_SETTINGS = 26;
}
