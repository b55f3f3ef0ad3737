/*
 * Defines every message dialog the app can request as one enum constant, each holding a priority,
 * resource ids for the title, message, icon and the two button labels, two three-state cancel
 * flags, and an optional "do not show again" setting key. The constructor only stores these
 * values, and all fields are final, so each definition is fixed once the enum loads. Code in the
 * same package reads the fields directly; only the check-box key has a public getter. A value of
 * -1 marks an absent resource and null marks no check box, so any consumer has to test for those
 * before loading resources or reading settings.
 */
package com.velnenor.cinemapro.view.messagedialog;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;

/**
 * This enum class is used to specify a dialog and the resources it is built from.
 *
 * <ul>
 *  <li>Message priority
 *  <p>The priority of the dialog, see {@link MessagePriority}.</p>
 *  </li>
 *  <li>Title
 *  <p>Specify the string resource for a dialog title. It is -1 when there is no title.</p>
 *  </li>
 *  <li>Message string
 *  <p>Specify the string resource for dialog message. It is -1 when there is no message.</p>
 *  </li>
 *  <li>Icon resource
 *  <p>Specify the drawable resource for the dialog icon. It is -1 when there is no icon.</p>
 *  </li>
 *  <li>Positive button
 *  <p>Specify the string resource for the positive button label, or -1.</p>
 *  </li>
 *  <li>Negative button
 *  <p>Specify the string resource for the negative button label, or -1.</p>
 *  </li>
 *  <li>Is cancelable
 *  <p>Whether this dialog is cancelable or not is specified by this resource.</p>
 *  </li>
 *  <li>Check box for 'do not show this dialog again' mode
 *  <p>The key defined in CinemaSettingKeys class for this check box, or null.</p>
 *  </li>
 * </ul>
 */
public enum DialogId {

    /**
     * One OK button and no icon; cancelable is TRUE while touch-outside is USE_DEFAULT, so outside
     * touches are left to the dialog's default instead of being fixed here.
     */
    ERROR_RECORDING_EXTERNAL_APP(MessagePriority.NORMAL,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_external_rec_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Unlike the entry above, touch-outside is FALSE: the dialog may be cancelled, but a touch
     * outside it is not meant to cancel it. Most NORMAL entries below use this TRUE/FALSE pairing.
     */
    MAX_CLIP_NUMBER_REACHED_FOR_RECORDING(MessagePriority.NORMAL,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_max_file_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Shares its title id with MEMORY_UNAVAILABLE_FATAL, MEMORY_UNAVAILABLE, MAX_FILESIZE_REACHED,
     * MEMORY_FULL_SD and UNMOUNTED_SD, so the title alone cannot tell these dialogs apart; compare
     * the constant itself.
     */
    MEMORY_FULL(MessagePriority.NORMAL,
            R.string.cinema_rec_memory_error_dialog_title_txt,
            R.string.cinema_rec_memory_error_dialog_full_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Passes exactly the same arguments as MEMORY_UNAVAILABLE below, so every field matches. Only
     * the constant's identity separates the two, and a resource change made in one entry does not
     * carry over to the other.
     */
    MEMORY_UNAVAILABLE_FATAL(MessagePriority.NORMAL,
            R.string.cinema_rec_memory_error_dialog_title_txt,
            R.string.cinema_rec_memory_error_dialog_unavailable_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Because its content equals the fatal variant, any difference in handling has to come from
     * code that tests which of the two constants it received.
     */
    MEMORY_UNAVAILABLE(MessagePriority.NORMAL,
            R.string.cinema_rec_memory_error_dialog_title_txt,
            R.string.cinema_rec_memory_error_dialog_unavailable_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * The most restrictive entry: IMMEDIATELY priority, positive and negative labels both -1, and
     * FALSE for both cancel flags, so this definition gives the user no button and no cancel path.
     */
    THERMAL_CRITICAL_ON_LAUNCH(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_high_temp_launch_txt,
            -1,
            -1,
            -1,
            Cancelable.FALSE,
            Cancelable.FALSE,
            null),

    /**
     * Uses the note title instead of the error title. Unlike the launch variant, it has an OK
     * button and is cancelable.
     */
    THERMAL_CRITICAL(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_note_title_txt,
            R.string.cinema_rec_error_dialog_high_temp_shutting_down_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * The two low-battery entries differ only in the message id (idle versus in-recording text).
     * Priority, title, OK button and flags are identical.
     */
    LOW_BATTERY_CRITICAL_ON_IDLE(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_low_batt_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    LOW_BATTERY_CRITICAL_ON_RECORDING(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_low_batt_in_recording_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Has no buttons but stays cancelable (TRUE), so cancelling is the only way out that this
     * definition provides.
     */
    ERROR_USE_OF_CAMERA_RESTRICTED(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_not_authorized_txt,
            -1,
            -1,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Shares its title and message with ERROR_UNKNOWN below. The two differ only in isCancelable,
     * which is TRUE here and FALSE there.
     */
    ERROR_IN_USE_BY_ANOTHER_APPLICATION(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_not_available_txt,
            -1,
            -1,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * One of exactly three entries with isCancelable FALSE, together with
     * THERMAL_CRITICAL_ON_LAUNCH and MAX_DURATION_REACHED. Like the thermal launch entry, it also
     * has no buttons.
     */
    ERROR_UNKNOWN(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_not_available_txt,
            -1,
            -1,
            -1,
            Cancelable.FALSE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Has an OK button, but isCancelable is FALSE and touch-outside is USE_DEFAULT, so dismissal
     * is expected to go through the button.
     */
    MAX_DURATION_REACHED(MessagePriority.NORMAL,
            R.string.cinema_rec_error_dialog_note_title_txt,
            R.string.cinema_rec_error_dialog_max_recording_time_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.FALSE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Grouped with the memory errors by its title id, even though its message id concerns file
     * size.
     */
    MAX_FILESIZE_REACHED(MessagePriority.NORMAL,
            R.string.cinema_rec_memory_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_max_file_size_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * The text id sits in the title slot and the message is -1, so this entry's only text is
     * passed in the title position. PERSONAL_DATA follows the same pattern.
     */
    SOFTWARE_LICENSE(MessagePriority.NORMAL,
            R.string.cinema_rec_dialog_sw_license_txt,
            -1,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Same title, OK button and flags as MAX_CLIP_NUMBER_REACHED_FOR_RECORDING; only the message
     * id differs.
     */
    MAX_CLIP_NUMBER_REACHED_FOR_CAPTURE(MessagePriority.NORMAL,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_max_file_grab_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Standard error layout: error title, one message, OK button, cancelable, with touch-outside
     * FALSE.
     */
    PROJECT_LOAD_FAILED(MessagePriority.NORMAL,
            R.string.cinema_rec_error_dialog_title_txt,
            R.string.cinema_rec_error_dialog_loading_project_info_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * From here on, many entries have title -1 and carry only a message and an OK button. A
     * consumer must skip the title when its id is -1 rather than pass -1 to a resource lookup.
     */
    UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_restriction_resolution_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * In this entry the close label fills the positive slot and the create-project label fills the
     * negative slot. The positive result therefore corresponds to closing, and the negative result
     * to creating a project.
     */
    UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING_AFTER_REC(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_restriction_resolution_after_txt,
            -1,
            R.string.cine_arch_dialog_button_close_txt,
            R.string.cinema_rec_dialog_button_create_project_txt,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Uses the generic selection-error message. Unlike the resolution and project-fps variants, it
     * has no two-button after-recording counterpart.
     */
    UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_selected_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Single-button form of the project-fps restriction; the next constant is its after-recording
     * variant.
     */
    UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_restriction_project_fps_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Same close/create-project button layout as the resolution after-recording entry, so the
     * positive and negative results mean the same in both.
     */
    UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING_AFTER_REC(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_restriction_project_fps_after_txt,
            -1,
            R.string.cine_arch_dialog_button_close_txt,
            R.string.cinema_rec_dialog_button_create_project_txt,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Third entry with the close/create-project pair, used with a message about changing project
     * settings after recording.
     */
    UNABLE_TO_SELECT_PROJECT_SETTING_DUE_TO_AFTER_REC(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_after_rec_change_txt,
            -1,
            R.string.cine_arch_dialog_button_close_txt,
            R.string.cinema_rec_dialog_button_create_project_txt,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * The first of exactly three entries with a non-null checkBoxKey. For this constant,
     * getCheckBoxKey returns KEY_DO_NOT_SHOW_AGAIN_SLOW_VIDEO_RESTRICTION.
     */
    SLOW_VIDEO_RESTRICTION(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_audio_available_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_SLOW_VIDEO_RESTRICTION),

    /**
     * Message-only entry with an OK button and the same flags as the other UNABLE_TO_SELECT
     * entries.
     */
    UNABLE_TO_SELECT_FPS_DUE_TO_PROJECT_FPS_120(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_restriction_120fps_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * This entry and DECLINE_PRIVACY_POLICY share the title, the accept and decline labels, and
     * the flags. Only the message id differs, so switching between them changes the text but not
     * the buttons.
     */
    ACCEPT_PRIVACY_POLICY(MessagePriority.NORMAL,
            R.string.cinema_rec_dialog_title_privacy_policy_txt,
            R.string.cinema_rec_accept_privacy_policy_txt,
            -1,
            R.string.cinema_rec_button_accept_txt,
            R.string.cinema_rec_button_decline_txt,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Accept stays in the positive slot and decline in the negative slot here as well, so results
     * map the same way in both privacy dialogs.
     */
    DECLINE_PRIVACY_POLICY(MessagePriority.NORMAL,
            R.string.cinema_rec_dialog_title_privacy_policy_txt,
            R.string.cinema_rec_decline_privacy_policy_txt,
            -1,
            R.string.cinema_rec_button_accept_txt,
            R.string.cinema_rec_button_decline_txt,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * This entry, the next one and UNABLE_TO_RECORDING_DUE_TO_4K_60FPS are SD-card restriction
     * messages with distinct message ids and identical flags.
     */
    UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_error_sd_card_120_fps_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    UNABLE_TO_SELECT_FPS_DUE_TO_RECORDING_SD_CARD(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_error_sd_card_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Its message id differs from UNABLE_TO_CHANGE_STABILIZER_WITH_DYNAMIC_RANGE, which covers the
     * stabilizer case combined with dynamic range.
     */
    UNABLE_TO_CHANGE_STABILIZER(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_disable_stabilizer_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Keeps touch-outside USE_DEFAULT, like MEMORY_FULL, rather than the FALSE used by most NORMAL
     * entries.
     */
    MEMORY_FULL_SD(MessagePriority.NORMAL,
            R.string.cinema_rec_memory_error_dialog_title_txt,
            R.string.cinema_rec_dialog_memory_full_sd_card_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * Puts its text id in the title slot and leaves the message -1, the same pattern as
     * SOFTWARE_LICENSE.
     */
    PERSONAL_DATA(MessagePriority.NORMAL,
            R.string.cinema_rec_personal_data_txt,
            -1,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Title, message and icon are all -1, so the only resource this entry supplies is the OK
     * label.
     */
    ACCESSIBILITY(MessagePriority.NORMAL,
            -1,
            -1,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Memory title with an SD-card insertion message; it shares the USE_DEFAULT touch-outside flag
     * with the other memory errors.
     */
    UNMOUNTED_SD(MessagePriority.NORMAL,
            R.string.cinema_rec_memory_error_dialog_title_txt,
            R.string.cinema_rec_dialog_error_sd_card_insert_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null),

    /**
     * This entry, UNABLE_TO_SELECT_SETTING_DUE_TO_EXTERNAL_MIC and
     * UNABLE_TO_SELECT_IRIS_SETTING_IN_CURRENT_LENS reuse the same cannot-change message, so the
     * text does not reveal which condition triggered it.
     */
    UNAVAILABLE_CHANGE_SETTINGS_DUE_TO_UNMOUNTED_SD(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_cannot_change_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    UNABLE_TO_RECORDING_DUE_TO_4K_60FPS(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_error_sd_card_4k_60_fps_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    UNABLE_TO_SELECT_SETTING_DUE_TO_EXTERNAL_MIC(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_cannot_change_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    UNABLE_TO_SELECT_IRIS_SETTING_IN_CURRENT_LENS(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_cannot_change_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * The only entry whose drawable id is not -1. It also has a check-box key, so it is the one
     * definition that uses both optional parts together.
     */
    HIGH_TEMP_WARNING(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_error_dialog_high_temp_warning_txt,
            R.drawable.cine_dialog_high_temp_icn,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_HIGH_TEMP_WARNING),

    /**
     * Like ACCESSIBILITY, this entry and the loaded-successfully entry below supply no title,
     * message or icon, only an OK label.
     */
    MEMORY_RECALL_SETTING_SAVED_SUCCESSFUL(MessagePriority.NORMAL,
            -1,
            -1,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    MEMORY_RECALL_SETTING_LOADED_SUCCESSFUL(MessagePriority.NORMAL,
            -1,
            -1,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Unlike the two success entries above, this failure case does supply a message id.
     */
    MEMORY_RECALL_SETTING_LOAD_FAILED(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_error_dialog_mr_saved_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    UNABLE_TO_CHANGE_HDR_QUALITY(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_selected_hdr_quality_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * The third and last entry with a check-box key, KEY_DO_NOT_SHOW_AGAIN_HDR_HIGH_QUALITY.
     */
    MULTI_FRAME_HDR_DESCRIPTION(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_dialog_detail_hdr_quality_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            CinemaSettingKeys.KEY_DO_NOT_SHOW_AGAIN_HDR_HIGH_QUALITY),

    UNABLE_TO_CHANGE_STABILIZER_WITH_DYNAMIC_RANGE(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_description_error_disable_stabilizer_with_dynamic_range_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * Message-only restriction entry with an OK button and touch-outside FALSE.
     */
    UNABLE_TO_TAKE_GRAB_DUE_TO_PEAKING(MessagePriority.NORMAL,
            -1,
            R.string.cinema_rec_error_dialog_peaking_txt,
            -1,
            R.string.cinema_rec_dialog_button_ok_txt,
            -1,
            Cancelable.TRUE,
            Cancelable.FALSE,
            null),

    /**
     * The last constant, ending with the semicolon that closes the list; a new constant added
     * after it needs that semicolon moved. It has a title only, with no message and no buttons,
     * and it is cancelable.
     */
    ERROR_IN_USE_BY_SD_CARD(MessagePriority.IMMEDIATELY,
            R.string.cinema_rec_error_dialog_title_txt,
            -1,
            -1,
            -1,
            -1,
            Cancelable.TRUE,
            Cancelable.USE_DEFAULT,
            null);

    /**
     * Returns the stored key unchanged. Only SLOW_VIDEO_RESTRICTION, HIGH_TEMP_WARNING and
     * MULTI_FRAME_HDR_DESCRIPTION give a non-null key; for example, MEMORY_FULL.getCheckBoxKey()
     * returns null, so callers must test for null before reading the setting.
     */
    public CinemaSettingKeys.Key<Boolean> getCheckBoxKey() {
        return checkBoxKey;
    }

    /**
     * Only NORMAL and IMMEDIATELY appear in the definitions; eight constants use IMMEDIATELY.
     */
    final MessagePriority  messagePriority;
    /**
     * Package-private like the fields below, with no getter, so only code in this package reads
     * it; -1 means no title.
     */
    final int titleResourceID;
    final int messageResourceID;
    /**
     * -1 in every entry except HIGH_TEMP_WARNING.
     */
    final int drawableResourceID;
    /**
     * -1 means no positive button. THERMAL_CRITICAL_ON_LAUNCH, ERROR_USE_OF_CAMERA_RESTRICTED,
     * ERROR_IN_USE_BY_ANOTHER_APPLICATION, ERROR_UNKNOWN and ERROR_IN_USE_BY_SD_CARD use it.
     */
    final int positiveButtonResourceID;
    /**
     * Not -1 only in the three after-recording entries and the two privacy-policy entries.
     */
    final int negativeButtonResourceID;
    /**
     * A three-state value, not a boolean: USE_DEFAULT defers to the dialog's own default instead
     * of forcing either answer.
     */
    final Cancelable isCancelable;
    /**
     * Set independently of isCancelable. For example, MAX_DURATION_REACHED has FALSE for
     * isCancelable but USE_DEFAULT here.
     */
    final Cancelable isCancelableOnTouchOutside;
    /**
     * The check box key for 'do not show this dialog' message and it can be null.
     */
    final CinemaSettingKeys.Key<Boolean> checkBoxKey;

    /**
     * The definition for DialogId with the string resources.
     *
     * @param messagePriority The message priority see {@link MessagePriority}.
     * @param titleResourceID The message title resource id.
     * @param messageResourceID The message resource id.
     *
     * @param drawableResourceID The message icon id.
     * @param positiveButtonResourceID The positive button string id.
     * @param negativeButtonResourceID The negative button string id.
     * @param isCancelable This denotes whether this dialog would be cancelable or not.
     * @param isCancelableOnTouchOutside This denotes whether this dialog would be cancelable or not
     *   when user touches on outside of the dialog.
     * @param checkBoxKey The key for the 'do not show again' check box, or null.
     */
    private DialogId(
            final MessagePriority  messagePriority,
            final int titleResourceID,
            final int messageResourceID,
            final int drawableResourceID,
            final int positiveButtonResourceID,
            final int negativeButtonResourceID,
            final Cancelable isCancelable,
            final Cancelable isCancelableOnTouchOutside,
            final CinemaSettingKeys.Key<Boolean> checkBoxKey
            ) {
        // Stores each argument exactly as given, with no validation, so the -1 sentinels and the
        // null check-box key reach the fields unchanged.
        this.messagePriority = messagePriority;
        this.titleResourceID = titleResourceID;
        this.messageResourceID = messageResourceID;
        this.drawableResourceID = drawableResourceID;
        this.positiveButtonResourceID = positiveButtonResourceID;
        this.negativeButtonResourceID = negativeButtonResourceID;
        this.isCancelable = isCancelable;
        this.isCancelableOnTouchOutside = isCancelableOnTouchOutside;
        this.checkBoxKey = checkBoxKey;
    }
}
