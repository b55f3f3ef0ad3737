package com.velnenor.cinemapro.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.MimeTypeFilter;

import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import java.util.ArrayList;

/**
 * Provides helper methods to show content(video/image) items.
 */
public class ArchiveIntents {

    public static final String ACTION_MIGRATE_CINEMA_PROJECT =
        "com.velnenor.album.cinema.intent.action.MIGRATE_CINEMA_PROJECT";

    private static final String ACTION_TOP_CINEMA_PROJECT =
        "com.velnenor.album.cinema.intent.action.LAUNCH_ARCHIVE_TOP";
    private static final String ACTION_VIEW_CINEMA_PROJECT =
        "com.velnenor.album.cinema.intent.action.VIEW_CINEMA_PROJECT";
    private static final String ACTION_PICK_CINEMA_PROJECT =
        "com.velnenor.album.cinema.intent.action.PICK_CINEMA_PROJECT";

    private static final String PLAYER_ACTIVITY_ACTION_VIEW =
        "com.sonyericsson.album.video.action.VIEW";
    private static final String PLAYER_ACTIVITY_EXTRA_SCREEN_ORIENTATION_SENSOR =
        "screen_orientation_sensor";
    private static final String PLAYER_ACTIVITY_EXTRA_VIEW_MODE = "view_mode";
    private static final String VIEW_MODE_CINEMA_VIEW = "cinema_view";
    private static final boolean SCREEN_ORIENTATION_SENSOR = true;

    public static final String EXTRA_PLAY_LIST_KEY = "play_list";
    public static final String EXTRA_PROJECT_NAME_KEY =
        "com.velnenor.album.cinema.intent.extra.PROJECT_NAME";

    private static final String EXTRA_SUGGEST_SHORTCUT =
        "com.velnenor.album.cinema.intent.extra.SUGGEST_SHORTCUT";
    public static final String EXTRA_PLAY_LIST_ORDER_KEY = "play_list_order";
    private static final int PLAY_LIST_NUM_LIMIT = 1000;

    private static final String MIME_TYPE_IMAGES = "image/*";
    private static final String MIME_TYPE_VIDEOS = "video/*";

    private static final String ACTION_VIEW_SCREEN_GRAB =
        "com.velnenor.album.cinema.intent.action.VIEW_SCREEN_GRAB";
    private static final String EXTRA_IS_SHOW_OTHER_CONTENT =
        "com.velnenor.album.cinema.intent.extra.IS_SHOW_OTHER_CONTENT";

    private static final String EXTRA_ACCEPT_CTA_PRIVACY_POLICY_KEY =
        "accept_cta_privacy_policy";

    public static final String EXTRA_STORAGE_TYPE =
        "com.velnenor.album.cinema.intent.extra.STORAGE_TYPE";

    /**
     * Start an activity to show item(image / video) contents.
     * @param context A context to start.
     * @param itemUri Uri of the item to show.
     * @param playList array of all items in the project.
     * @param projectName name of the project to show.
     * @param storageType type of the storage where the project is stored.
     * @param playListOrder order of items to play if clip contains both images and videos.
     * @param mimeType media(image / video) type.
     * @param acceptCtaPrivacyPolicy of agree CTA.
     */
    public static void startPlayerActivity(Context context,
        Uri itemUri, ArrayList<Uri> playList, String projectName,
        StorageType storageType, String playListOrder,
        String mimeType, boolean acceptCtaPrivacyPolicy) {
        if (MimeTypeFilter.matches(mimeType, MIME_TYPE_VIDEOS)) {
            Intent intent = new Intent(PLAYER_ACTIVITY_ACTION_VIEW);
            intent.setDataAndType(itemUri, mimeType);
            intent.putExtra(PLAYER_ACTIVITY_EXTRA_SCREEN_ORIENTATION_SENSOR,
                SCREEN_ORIENTATION_SENSOR);
            intent.putExtra(PLAYER_ACTIVITY_EXTRA_VIEW_MODE, VIEW_MODE_CINEMA_VIEW);
            // The video player gets the orientation and view-mode extras. The screen-grab viewer
            // instead gets the project name and screen/content tags and is told not to show other
            // content.
            intent.putParcelableArrayListExtra(EXTRA_PLAY_LIST_KEY,
                trimPlaylist(itemUri, playList));
            intent.putExtra(EXTRA_PLAY_LIST_ORDER_KEY, playListOrder);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_ACCEPT_CTA_PRIVACY_POLICY_KEY, acceptCtaPrivacyPolicy);
            intent.putExtra(EXTRA_STORAGE_TYPE, storageType);
            context.startActivity(intent);
        } else if (MimeTypeFilter.matches(mimeType, MIME_TYPE_IMAGES)) {
            Intent intent = new Intent(ACTION_VIEW_SCREEN_GRAB);
            intent.setDataAndType(itemUri, mimeType);
            intent.putExtra(EXTRA_PROJECT_NAME_KEY, projectName);
            intent.putExtra(EXTRA_STORAGE_TYPE, storageType);
            intent.putExtra(
                "com.velnenor.album.cinema.intent.extra.SCREEN_NAME",
                IddScreenName.CLIP_SCREEN_GRAB_PLAYER);
            intent.putExtra(
                "com.velnenor.album.cinema.intent.extra.CONTENT_TYPE",
                IddContentType.CLIP_SCREEN_GRAB);
            intent.putExtra(EXTRA_IS_SHOW_OTHER_CONTENT, false);
            intent.putParcelableArrayListExtra(EXTRA_PLAY_LIST_KEY,
                trimPlaylist(itemUri, playList));
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_ACCEPT_CTA_PRIVACY_POLICY_KEY, acceptCtaPrivacyPolicy);
            context.startActivity(intent);
        }
    }

    /**
     * Start an activity to view Cinema! project contents.
     * @param context A context to start.
     * @param projectName name of the CinemaPRO project.
     * @param storageType type of the storage where the project is stored.
     */
    public static void startProjectActivity(Context context,
        String projectName, StorageType storageType) {
        Intent intent = new Intent(ACTION_VIEW_CINEMA_PROJECT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PROJECT_NAME_KEY, projectName);
        intent.putExtra(EXTRA_STORAGE_TYPE, storageType);
        context.startActivity(intent);
    }

    /**
     * Start an activity to pick Cinema! project by calling
     * {@link android.app.Activity#startActivityForResult(Intent, int)}.
     * @param activity An activity to start Cinema! picker.
     * @param requestCode If >= 0, this code will be returned in
     *     onActivityResult() when the activity exits.
     * @param storageType type of the storage where the project is stored.
     */
    public static void startProjectPickerActivityForResult(Activity activity,
        int requestCode, StorageType storageType) {
        Intent intent = new Intent(ACTION_PICK_CINEMA_PROJECT);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_STORAGE_TYPE, storageType);

        activity.startActivityForResult(intent, requestCode);
    }

   /**
     * Start an activity to navigate to Cinema! landing Screen.
     * @param activity An activity to start from.
     * @param storageType type of the storage where the project is stored.
     */
    public static void startTopActivity(Activity activity,
            StorageType storageType) {
        Intent intent = new Intent(ACTION_TOP_CINEMA_PROJECT);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_SUGGEST_SHORTCUT, true);
        intent.putExtra(EXTRA_STORAGE_TYPE, storageType);

        activity.startActivity(intent);
    }


    /** Trims uris to contain 1000 uris. */
    public static ArrayList<Uri> trimPlaylist(Uri contentUri, ArrayList<Uri> allPlayListUris) {
        if (allPlayListUris == null) {
            return null;
        }
        int firstPos = allPlayListUris.indexOf(contentUri);
        if (firstPos == -1) {
            return null;
        }

        if (allPlayListUris.size() <= PLAY_LIST_NUM_LIMIT) {
            return allPlayListUris;
        }

        int halfLimit = PLAY_LIST_NUM_LIMIT / 2;
        int from;
        int to;

        // The window is centred when the item has 500 entries before it and more than 500 after
        // it. For example, size 3000 with the item at index 1200 gives the range 700..1700, so the
        // item sits at index 500 of the result.
        if (firstPos >= halfLimit && allPlayListUris.size() - firstPos > halfLimit) {
            from = firstPos - halfLimit;
            to = firstPos + halfLimit;
        } else if (firstPos < halfLimit) {
            from = 0;
            to = PLAY_LIST_NUM_LIMIT;
        } else {
            // Near the end, the window is pinned to the last 1000 entries. For example, size 3000
            // with the item at index 2800 gives 2000..3000.
            from = allPlayListUris.size() - PLAY_LIST_NUM_LIMIT;
            to = allPlayListUris.size();
        }

        // The range is copied into a new list, so the result does not depend on the source list.
        return new ArrayList<>(allPlayListUris.subList(from, to));
    }
}
