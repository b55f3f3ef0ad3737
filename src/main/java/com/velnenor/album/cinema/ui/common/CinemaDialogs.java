/*
 * Builds the dialog fragments the cinema album screens show, each from one static factory that
 * takes a Context to resolve strings and returns an unshown fragment for the caller to display.
 * Most factories configure the shared DialogFragments.alert builder with a title or message and
 * one to three button labels. The two project-name factories use ProjectNameInputDialog instead.
 * The permission and detail factories first assemble multi-line SpannableStringBuilder text and
 * style it with one TextAppearanceSpan. No state is kept between calls, so the factories can be
 * called in any order.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.TextAppearanceSpan;

import androidx.fragment.app.DialogFragment;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.dialog.AlertDialogFragment;
import com.velnenor.album.cinema.common.dialog.DialogFragments;
import com.velnenor.cinemapro.common.util.PermissionUtils;
import com.velnenor.cinemapro.common.util.media.CinemaMediaItemData;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItem;
import com.velnenor.cinemapro.common.util.media.ContentRecordSettingsItemUtils;
import com.velnenor.cinemapro.common.util.media.MediaUtils;
import com.velnenor.cinemapro.common.util.media.parameter.AudioLevel;
import com.velnenor.cinemapro.common.util.media.parameter.Focus;
import com.velnenor.cinemapro.common.util.media.parameter.Fps;
import com.velnenor.cinemapro.common.util.media.parameter.Look;
import com.velnenor.cinemapro.common.util.media.parameter.ProjectFps;
import com.velnenor.cinemapro.common.util.media.parameter.Resolution;
import com.velnenor.cinemapro.common.util.media.parameter.Stabilizer;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * Declared abstract so it cannot be created with new; it only groups the static factories and
 * holds no fields.
 */
public abstract class CinemaDialogs {

    /**
     * The message combines fixed intro and closing text, the permission's display name from
     * PermissionUtils, and the caller's reason string; resId must name a string resource, or
     * getString throws Resources.NotFoundException. The affirmative button is labelled for app
     * info, and the dialog is built with setDismissible(false).
     */
    public static DialogFragment newPermissionDialog(Context context, String permission, int resId) {
        // The single spaces before the permission name and the reason indent those two lines, and
        // each "\n\n" leaves a blank line between paragraphs.
        SpannableStringBuilder message = new SpannableStringBuilder()
                .append(context.getString(R.string.cine_arch_dialog_permission_message_1_txt))
                .append("\n\n")
                .append(" ")
                .append(PermissionUtils.getStoragePermissionName(context, permission))
                .append("\n")
                .append(" ")
                .append(context.getString(resId))
                .append("\n\n")
                .append(context.getString(R.string.cine_arch_dialog_permission_message_3_txt));

        // The span is set after every append because a SPAN_EXCLUSIVE_EXCLUSIVE span does not grow
        // over text added at its end; spanning 0 to length gives the whole message the AppCompat
        // text appearance.
        message.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_AppCompat), 0,
                message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return DialogFragments.alert(context)
                .setTitle(R.string.cine_arch_dialog_permission_title_txt)
                .setMessage(message)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_app_info_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .setDismissible(false)
                .build();
    }

    /**
     * Builds the details text as label and value rows separated by blank lines: six fixed rows
     * (date, size, saved-to volume, file path, width, height), then recording-setting rows from
     * item when item is not null. The date is in epoch milliseconds, and size is in bytes,
     * formatted by Formatter.formatFileSize into a localized unit string.
     */
    public static DialogFragment newDetailDialog(Context context, long date, int size, Uri uri,
                                                 int width, int height,
                                                 ContentRecordSettingsItem item) {

        // The media data is queried by uri, and only its volume name is used, for the saved-to
        // row.
        CinemaMediaItemData data = MediaUtils.getCinemaMediaItems(context, uri);
        // The date row joins the long date format and the time format with one space; both follow
        // the device locale, and the time part also follows the user's 12 or 24 hour setting.
        SpannableStringBuilder detailMessage = new SpannableStringBuilder()
                .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                        context.getString(R.string.cine_common_dialog_detail_date_txt),
                        DateFormat.getLongDateFormat(context).format(date) + " "
                                + DateFormat.getTimeFormat(context).format(date)))
                .append("\n\n")
                .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                        context.getString(R.string.cine_common_dialog_detail_size_txt),
                        Formatter.formatFileSize(context, size)))
                .append("\n\n")
                .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                        context.getString(R.string.cine_common_dialog_detail_saved_to_txt),
                        ContentRecordSettingsItemUtils.generateSavedToDetailDialogValue(context,
                                data.getVolumeName())))
                .append("\n\n")
                .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                        context.getString(R.string.cine_common_dialog_detail_file_path_txt),
                        ContentRecordSettingsItemUtils.generateFilePathDetailDialogValue(context,
                                uri)))
                .append("\n\n")
                .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                        context.getString(R.string.cine_common_dialog_detail_width_txt),
                        String.valueOf(width)))
                .append("\n\n")
                .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                        context.getString(R.string.cine_common_dialog_detail_height_txt),
                        String.valueOf(height)));

        // With a null item, only the six fixed rows appear. Otherwise, each setting adds a row
        // only when present: string settings when non-null, ISO and shutter angle when nonzero.
        if (item != null) {
            // All values are read up front because some rows combine several of them: fps with
            // project fps, white balance with temperature, ab and gm, and shutter angle with fps.
            String recResolution = item.getResolution();
            String recProjectFps = item.getProjectFps();
            String recFps = item.getFps();
            String recLook = item.getLook();
            String recLens = item.getLens();
            String recStabilizer = item.getStabilizer();
            String recWb = item.getWhiteBalance();
            String recWbTemperature = item.getTemperature();
            float ab = item.getAb();
            float gm = item.getGm();
            int iso = item.getIso();
            float shutterAngle = item.getShutterAngle();
            String recFocus = item.getFocus();
            String recAudioLevel = item.getAudioLevel();

            // The stored resolution string is mapped by Resolution to a string resource id, so the
            // row shows a localized label instead of the raw value; look, stabilizer, focus and
            // audio level use the same pattern below.
            if (recResolution != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(
                                        R.string.cine_common_dialog_detail_resolution_txt),
                                context.getString(Resolution.getStringResId(recResolution))));
            }

            // Project fps is shown on its own row here and is also passed into the fps row that
            // follows.
            if (recProjectFps != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_project_fps_txt),
                                context.getString(ProjectFps.getStringResId(recProjectFps))));
            }

            // The fps value is formatted together with the project fps read above, and
            // recProjectFps is passed whether or not it is null.
            if (recFps != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_fps_txt),
                                ContentRecordSettingsItemUtils.generateFpsDetailDialogValue(context,
                                        recFps, recProjectFps)));
            }

            if (recLook != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_look_txt),
                                context.getString(Look.getStringResId(recLook))));
            }

            // Lens is the one setting appended as its stored text, with no resource lookup.
            if (recLens != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_lens_txt),
                                recLens));
            }

            if (recStabilizer != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_stabilizer_txt),
                                context.getString(Stabilizer.getStringResId(recStabilizer))));
            }

            // Only the white balance mode decides whether this row appears; the temperature string
            // and the ab and gm offsets are handed to the formatter as they are.
            if (recWb != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_white_balance_txt),
                                ContentRecordSettingsItemUtils.generateWhiteBalanceDetailDialogValue(
                                        context, recWb, recWbTemperature, ab, gm)));
            }

            // An ISO of 0 counts as not recorded, so no row is added for it.
            if (iso != 0) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_iso_txt),
                                String.valueOf(iso)));
            }

            // A shutter angle of exactly 0 is skipped. Otherwise, the value is formatted with the
            // drop-frame flag and integer frame rate that Fps derives from recFps, so this row
            // depends on the fps string as well as the angle.
            if (shutterAngle != 0) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_shutter_angle_txt),
                                ContentRecordSettingsItemUtils.generateShutterAngleDetailDialogValue(
                                        shutterAngle,
                                        Fps.isDropFrame(recFps), Fps.getIntValue(recFps))));
            }

            if (recFocus != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_focus_txt),
                                context.getString(Focus.getStringResId(recFocus))));
            }

            if (recAudioLevel != null) {
                detailMessage
                        .append("\n\n")
                        .append(ContentRecordSettingsItemUtils.generateDetailDialogText(
                                context.getString(R.string.cine_common_dialog_detail_audio_level_txt),
                                context.getString(AudioLevel.getStringResId(recAudioLevel))));
            }
        }

        // Styled last, for the same reason as in the permission dialog, so the span also covers
        // the optional setting rows.
        detailMessage.setSpan(
                new TextAppearanceSpan(context, R.style.TextAppearance_AppCompat), 0,
                detailMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only a close button is set; the detail dialog has no dismissive action.
        return DialogFragments.alert(context)
                .setTitle(R.string.cinema_arch_dialog_message_detail_title_txt)
                .setMessage(detailMessage)
                .setAffirmativeAction(R.string.cinema_arch_dialog_button_close_txt)
                .build();
    }

    /**
     * count both selects the plural form and fills the format argument, so in English 1 picks the
     * singular text and 3 picks the plural text with 3 in it.
     */
    public static DialogFragment newDeleteDialog(Context context, int count) {
        String message = context.getResources().getQuantityString(
                R.plurals.cine_arch_dialog_delete_txt, count, count
        );
        // This dialog has no title; its question text comes from the plural string alone.
        return DialogFragments.alert(context)
                .setMessage(message)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_delete_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    /**
     * Uses fixed title and message resources, so its wording does not depend on how many projects
     * are affected.
     */
    public static DialogFragment newDeleteProjectDialog(Context context) {
        return DialogFragments.alert(context)
                .setTitle(R.string.cine_arch_dialog_delete_project_title_txt)
                .setMessage(R.string.cine_arch_dialog_delete_project_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_delete_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    /**
     * Shares its builder setup with newProjectCreateDialog and differs only in the title and in
     * starting from the current project name; storageType is passed on to the input dialog.
     */
    public static DialogFragment newRenameProjectDialog(
            Context context, String currentProjectName, StorageType storageType) {
        return ProjectNameInputDialog.create(context)
                .setTitle(R.string.cine_arch_dialog_rename_project_title_txt)
                .setMessage(R.string.cine_arch_dialog_project_name_subtitle_txt)
                .setDefaultProjectName(currentProjectName)
                .setStorageType(storageType)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    /**
     * An informational dialog with a single OK button, explaining combining recordings with
     * different frame rates.
     */
    public static DialogFragment newCombineDifferentFpsDescriptionDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cinema_arch_rec_description_different_fps_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .build();
    }

    /**
     * Shows the common creation error text with only an OK button.
     */
    public static DialogFragment newCombineErrorDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cine_arch_error_dialog_creation_common_error_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .build();
    }

    /**
     * Shares the OK-only layout of newMemoryErrorDialog but uses a different memory error string
     * resource.
     */
    public static DialogFragment newCombineStorageFullErrorDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cine_arch_error_dialog_memory_error_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .build();
    }

    /**
     * Returns the concrete ProjectNameInputDialog type, unlike newRenameProjectDialog, so callers
     * can use its own methods without a cast.
     */
    public static ProjectNameInputDialog newProjectCreateDialog(
            Context context, String projectName, StorageType storageType) {
        return ProjectNameInputDialog.create(context)
                .setTitle(R.string.cine_arch_dialog_new_project_title_txt)
                .setMessage(R.string.cine_arch_dialog_project_name_subtitle_txt)
                .setDefaultProjectName(projectName)
                .setStorageType(storageType)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .setDismissiveAction(R.string.cine_arch_dialog_button_cancel_txt)
                .build();
    }

    /**
     * Sets three actions and no dismissive one: the optional action is labelled do not show again,
     * the affirmative is labelled yes, and the alternative is labelled no.
     */
    public static DialogFragment newShortcutSuggestionDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cine_arch_dialog_create_shortcut_title_txt)
                .setOptionalAction(R.string.cine_arch_dialog_do_not_show_again_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_yes_txt)
                .setAlternativeAction(R.string.cine_arch_dialog_button_no_txt)
                .build();
    }

    /**
     * Uses the title-named memory error string as the message, with only an OK button.
     */
    public static DialogFragment newMemoryErrorDialog(Context context) {
        return DialogFragments.alert(context)
                .setMessage(R.string.cine_arch_error_dialog_title_memory_error_txt)
                .setAffirmativeAction(R.string.cine_arch_dialog_button_ok_txt)
                .build();
    }
}
