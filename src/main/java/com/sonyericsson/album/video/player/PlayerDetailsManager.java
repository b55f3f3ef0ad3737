/*
 * Turns a VideoMetadata into labelled detail rows for the details dialog. setMetadata clears the
 * rows and refills a TreeMap keyed by the Key constants, so getDetails returns rows in key order
 * whatever the insertion order. The rows come from the content URI (path, saved-to, size), the
 * duration and date taken, and optional recording settings whose raw strings are mapped to
 * localized resources or formatted by helper utilities. After destroy, setMetadata must not be
 * called, because the context is gone.
 */
package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class responsible for compiling and formatting various metadata fields for displaying on
 * PlayerDetails dialog.
 */
public class PlayerDetailsManager {

    private static final int NOT_SET = -1;

    /**
     * A sorted map: DATETIME (1) is listed before SIZE (2) even though SIZE is put first in
     * setMetadata. Putting the same key again replaces that row.
     */
    private final Map<Integer, PlayerDetailsItem> mDetails;
    private final DateFormatter mDateFormatter;
    /**
     * Not final, because destroy clears it.
     */
    private Context mContext;

    /**
     * Keys which specify which details are retrieved for the video item.
     */
    private interface Key {
        /**
         * These values serve both as map keys and as the display order. Only the keys that
         * setMetadata actually puts appear in the list.
         */
        int TITLE = 0;
        int DATETIME = 1;
        int SIZE = 2;
        int SAVED_TO = 3;
        int PATH = 4;
        int DURATION = 5;
        int RESOLUTION = 6;
        int PROJECT_FPS = 7;
        int FPS = 8;
        int LOOK = 9;
        int LENS = 10;
        int STABILIZER = 11;
        int WHITE_BALANCE = 12;
        int ISO = 13;
        int SHUTTER_ANGLE = 14;
        int FOCUS = 15;
        int AUDIO_LEVEL = 16;
    }

    /**
     * Creates a new PlayerDetailsManager.
     *
     * @param context Context to use.
     */
    public PlayerDetailsManager(Context context) {
        mDetails = new TreeMap<Integer, PlayerDetailsItem>();
        mDateFormatter = new DateFormatter(context);
        mContext = context;
    }

    /**
     * Releases the resources used.
     */
    public void destroy() {
        mContext = null;
        mDetails.clear();
    }

    /**
     * Returns details for this view item.
     *
     * @return List of available details as PlayerDetailsItem.
     */
    public List<PlayerDetailsItem> getDetails() {
        // Copies the values in ascending key order, so callers can keep or change the list without
        // affecting this manager.
        List<PlayerDetailsItem> details = new ArrayList<PlayerDetailsItem>();
        details.addAll(mDetails.values());
        return details;
    }

    /**
     * Sets the metadata for the video item.
     *
     * @param data Metadata of the video item.
     */
    public void setMetadata(VideoMetadata data) {
        // Clears first, so rows from earlier metadata never remain, even on the early returns
        // below.
        mDetails.clear();

        if (data == null) {
            return;
        }

        // If getResources returns null, the map stays empty.
        Resources res = mContext.getResources();
        if (res == null) {
            return;
        }

        Uri uri = data.getContentUri();
        // Path, saved-to and size all depend on the content URI. Without a URI these rows are
        // absent.
        if (uri != null) {
            String value;
            PlayerDetailsItem detailsItem;
            mDetails.put(Key.PATH, new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_file_path_txt),
                    ContentRecordSettingsItemUtils.generateFilePathDetailDialogValue(mContext, uri)));

            mDetails.put(Key.SAVED_TO, new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_saved_to_txt),
                    ContentRecordSettingsItemUtils.generateSavedToDetailDialogValue(mContext,
                            data.getVolumeName())));

            long size = MediaUtils.getSizeMediaItem(mContext, uri);
            // A size of zero or less is treated as unknown and leaves the row out. formatFileSize
            // picks units and number format for the context's locale.
            if (size > 0) {
                value = Formatter.formatFileSize(mContext, size);
                detailsItem = new PlayerDetailsItem(res
                        .getString(R.string.cine_common_dialog_detail_size_txt), value);
                mDetails.put(Key.SIZE, detailsItem);
            }
        }

        long duration = data.getDuration();
        // A zero duration leaves the row out.
        if (duration != 0) {
            String value = getDuration(duration);
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(
                    res.getString(R.string.cine_common_dialog_detail_duration_txt),
                    value);
            mDetails.put(Key.DURATION, detailsItem);
        }

        // Unlike size and duration, the date row is added with no value check. It joins the user's
        // long date format and time format with a space.
        long dateTime = data.getDateTaken();
        PlayerDetailsItem item = new PlayerDetailsItem(
                res.getString(R.string.cine_common_dialog_detail_date_txt),
                DateFormat.getLongDateFormat(mContext).format(dateTime) + " "
                        + DateFormat.getTimeFormat(mContext).format(dateTime));
        mDetails.put(Key.DATETIME, item);

        ContentRecordSettingsItem crs = data.getContentRecordSettingsItem();
        // Without recording settings, only the basic rows above remain.
        if (crs == null) {
            return;
        }

        String resolution = crs.getResolution();
        if (resolution != null) {
            // Resolution.getStringResId maps the stored setting string to a string resource id.
            // Look, Stabilizer, Focus, AudioLevel and ProjectFps are used the same way below.
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_resolution_txt),
                    res.getString(Resolution.getStringResId(resolution)));
            mDetails.put(Key.RESOLUTION, detailsItem);
        }

        String projectFps = crs.getProjectFps();
        if (projectFps != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_project_fps_txt),
                    res.getString(ProjectFps.getStringResId(projectFps)));
            mDetails.put(Key.PROJECT_FPS, detailsItem);
        }

        String fps = crs.getFps();
        if (fps != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_fps_txt),
                    ContentRecordSettingsItemUtils.generateFpsDetailDialogValue(mContext, fps, projectFps));
            mDetails.put(Key.FPS, detailsItem);
        }

        String look = crs.getLook();
        if (look != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_look_txt),
                    res.getString(Look.getStringResId(look)));
            mDetails.put(Key.LOOK, detailsItem);
        }

        String lens = crs.getLens();
        if (lens != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_lens_txt),
                    lens);
            mDetails.put(Key.LENS, detailsItem);
        }

        String stabilizer = crs.getStabilizer();
        if (stabilizer != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_stabilizer_txt),
                    res.getString(Stabilizer.getStringResId(stabilizer)));
            mDetails.put(Key.STABILIZER, detailsItem);
        }

        String whiteBalance = crs.getWhiteBalance();
        if (whiteBalance != null) {
            // Uses the four-argument form: the visible value and a separate talkback description
            // are both derived from the mode, temperature, ab and gm values.
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_white_balance_txt),
                    ContentRecordSettingsItemUtils.generateWhiteBalanceDetailDialogValue(mContext,
                            whiteBalance, crs.getTemperature(), crs.getAb(), crs.getGm()),
                    res.getString(R.string.cine_common_dialog_detail_white_balance_description_txt),
                    ContentRecordSettingsItemUtils.generateWhiteBalanceDetailDialogDescription(mContext,
                            whiteBalance, crs.getTemperature(), crs.getAb(), crs.getGm()));
            mDetails.put(Key.WHITE_BALANCE, detailsItem);
        }

        int iso = crs.getIso();
        // An ISO of zero counts as not recorded.
        if (iso != 0) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_iso_txt),
                    String.valueOf(iso));
            mDetails.put(Key.ISO, detailsItem);
        }

        float shutterAngle = crs.getShutterAngle();
        if (shutterAngle != 0.0F) {
            // The shutter angle text depends on the fps setting, which supplies both a drop-frame
            // flag and an integer frame rate.
            boolean isDropFrame = Fps.isDropFrame(fps);
            int frameRate = Fps.getIntValue(fps);
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_shutter_angle_txt),
                    ContentRecordSettingsItemUtils.generateShutterAngleDetailDialogValue(
                            shutterAngle, isDropFrame, frameRate));
            mDetails.put(Key.SHUTTER_ANGLE, detailsItem);
        }

        String focus = crs.getFocus();
        if (focus != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_focus_txt),
                    res.getString(Focus.getStringResId(focus)));
            mDetails.put(Key.FOCUS, detailsItem);
        }

        String audioLevel = crs.getAudioLevel();
        if (audioLevel != null) {
            PlayerDetailsItem detailsItem = new PlayerDetailsItem(res
                    .getString(R.string.cine_common_dialog_detail_audio_level_txt),
                    res.getString(AudioLevel.getStringResId(audioLevel)));
            mDetails.put(Key.AUDIO_LEVEL, detailsItem);
        }
    }

    /**
     * Formats the duration of the video item as "[h:]mm:ss".
     *
     * @param duration Duration in milliseconds.
     * @return Formatted duration of the video.
     */
    private static String getDuration(long duration) {
        // Hours appear only when non-zero. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms
        // gives "01:05". Hours are not wrapped, so 25 hours prints as "25:00:00".
        StringBuilder sb = new StringBuilder();

        // For example, with 3,725,000 ms: 3,725 s % 60 = 5 s, 62 min % 60 = 2 min, and 1 h, all
        // using integer division.
        long s = duration / 1000 % 60;
        long m = duration / (1000 * 60) % 60;
        long h = duration / (1000 * 60 * 60);

        if (h > 0) {
            sb.append(h).append(":");
        }
        // Locale.US keeps ASCII digits and two-digit zero padding whatever the device locale.
        sb.append(String.format(Locale.US, "%02d", m)).append(":");
        sb.append(String.format(Locale.US, "%02d", s));
        return sb.toString();
    }
}
