package com.sonyericsson.album.idd;

import android.content.ComponentName;
import android.net.Uri;
import android.util.Pair;

import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.velnenor.cinemapro.common.util.Constants;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * Class for handling IDD tracking in album
 */
public class IddCinemaHelper {
    public static final String CINEMA_PRO_PACKAGE = "com.velnenor.cinemapro";

    private static final String PROJECT_DIR = "/PROJECTS";
    private static final String SCREEN_GRAB_DIR = "/SCREEN_GRABS";
    /**
     * All Cinema detection keys off this prefix. Paths outside it map to no screen or content
     * type.
     */
    private static final String CINEMA_DCIM_DIR = Constants.CINEMA_DCIM_PATH;

    /**
     * Get names and contents of the file.
     *
     * @param path full path of the file
     * @return pair of screen name and content type
     */
    public static Pair<IddCinemaScreenName, IddCinemaContentType> getContentTypes(String path) {
        // A null or non-Cinema path returns null, which every track method treats as "not Cinema
        // content" and answers false.
        if (path != null && path.startsWith(CINEMA_DCIM_DIR)) {
            if (path.startsWith(CINEMA_DCIM_DIR + PROJECT_DIR)) {
                // This uses contains rather than startsWith, so SCREEN_GRABS at any depth below
                // PROJECTS counts. For example, the Cinema path plus
                // "/PROJECTS/a/SCREEN_GRABS/x.jpg" gives a clip screen grab.
                if (path.contains(SCREEN_GRAB_DIR)) {
                    return Pair.create(IddCinemaScreenName.CLIP_SCREEN_GRAB_PLAYER,
                            IddCinemaContentType.CLIP_SCREEN_GRAB);
                } else {
                    return Pair.create(IddCinemaScreenName.CLIP_PLAYER,
                            IddCinemaContentType.CLIP);
                }
            } else {
                // Anything under the Cinema directory but outside PROJECTS is classed as final
                // film, or as a final film screen grab.
                if (path.contains(SCREEN_GRAB_DIR)) {
                    return Pair.create(IddCinemaScreenName.FINAL_FILM_SCREEN_GRAB_PLAYER,
                            IddCinemaContentType.FINAL_FILM_SCREEN_GRAB);
                } else {
                    return Pair.create(IddCinemaScreenName.FINAL_FILM_PLAYER,
                            IddCinemaContentType.FINAL_FILM);
                }
            }
        }
        return null;
    }

    /**
     * Returns IDD app name depending on view intent Uri. Defaults to CINEMA.
     *
     * @param uri intent Uri
     * @return IddCinemaLaunchAppName value.
     */
    private static IddCinemaLaunchAppName getLaunchAppName(Uri uri) {
        if (VideoTypeChecker.isPhotosUri(uri)) {
            return IddCinemaLaunchAppName.PHOTOS;
        } else if (VideoTypeChecker.isOfflinePhotosUri(uri)) {
            return IddCinemaLaunchAppName.OFFLINE_PHOTOS;
        } else {
            // By default it is Cinema app if this helper is used.
            return IddCinemaLaunchAppName.CINEMA;
        }
    }

    /**
     * Sends CinemaArchiveAddFlagsEvent IDD if passing in video path is from the Cinema archive.
     *
     * @param path video/image path.
     * @param isFlagSet images flag status, i.e. flag set (true) or unset (false).
     *
     * @return True if the path is from the Cinema archive, otherwise false.
     */
    public static boolean trackFavoriteEventIfNeeded(String path, boolean isFlagSet) {
        Pair<IddCinemaScreenName, IddCinemaContentType> names = IddCinemaHelper.getContentTypes(path);
        if (names != null) {
            // Clearing a flag sends nothing but still returns true, because the result reports
            // whether the path is Cinema content.
            if (isFlagSet) {
                IddCinemaFavoriteActionEvent.create().from(names.first).contents(names.second, 1)
                        .trackEvent();
            }
            return true;
        }
        return false;
    }

    /**
     * Sends CinemaArchiveDeleteEvent IDD if passing in video path is from the Cinema archive.
     *
     * @param path video/image path.
     *
     * @return True if CinemaArchiveDeleteEvent IDD was send, otherwise false.
     */
    public static boolean trackDeleteEventIfNeeded(String path) {
        Pair<IddCinemaScreenName, IddCinemaContentType> names = IddCinemaHelper.getContentTypes(path);
        if (names != null) {
            // Each call reports exactly one deleted item.
            IddCinemaDeleteActionEvent.create().from(names.first).contents(names.second, 1)
                    .trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Sends CinemaArchiveShareEvent IDD if passing in video path is from the Cinema archive.
     *
     * @param path video/image path.
     * @param toComponent calling application's components name, used as ToAppName parameter.
     *
     * @return True if CinemaArchiveShareEvent IDD was send, otherwise false.
     */
    public static boolean trackShareEventIfNeeded(String path, ComponentName toComponent) {
        Pair<IddCinemaScreenName, IddCinemaContentType> names = IddCinemaHelper.getContentTypes(path);
        if (names != null) {
            IddCinemaShareActionEvent.create().from(names.first).to(toComponent).contents(
                    names.second, 1).trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Sends CinemaArchivePlayEvent IDD if passing in video path is from the Cinema archive.
     *
     * @param path video/image path.
     * @param uri intent Uri to get the caller application.
     * @param type storage type of the file.
     * @param isHighRefreshRateChanged whether watching status of high refresh rate has changed.
     *
     * @return True if CinemaArchivePlayEvent IDD was send, otherwise false.
     */
    public static boolean trackPlayEventIfNeeded(String path, Uri uri, StorageType type,
            boolean isHighRefreshRateChanged) {
        IddCinemaLaunchAppName launch;
        Pair<IddCinemaScreenName, IddCinemaContentType> names = IddCinemaHelper.getContentTypes(path);

        // The launch app is resolved even for non-Cinema paths; in that case the result goes
        // unused.
        launch = getLaunchAppName(uri);

        if (names != null) {
            IddCinemaPlayEvent.create()
                    .contentType(names.second)
                    .from(launch)
                    .destinationToSave(type)
                    .setIsHighRefreshRateChanged(isHighRefreshRateChanged)
                    .trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Sends CinemaArchiveScreenEvent IDD if passing in video path is from the Cinema archive.
     *
     * @param path video/image path.
     *
     * @return True if CinemaArchiveScreenEvent IDD was send, otherwise false.
     */
    public static boolean trackScreenGrabEventIfNeeded(String path) {
        Pair<IddCinemaScreenName, IddCinemaContentType> names = IddCinemaHelper.getContentTypes(path);
        if (names == null) {
            return false;
        }

        // Only the two player screens map to an editor screen. Screen-grab content returns false
        // without sending anything.
        switch (names.first) {
            case CLIP_PLAYER:
                IddCinemaScreenEvent.create().to(IddCinemaScreenName.CLIP_EDITOR).trackEvent();
                return true;
            case FINAL_FILM_PLAYER:
                IddCinemaScreenEvent.create().to(IddCinemaScreenName.FINAL_FILM_EDITOR).trackEvent();
                return true;
            default:
                // Do nothing.
                break;
        }

        return false;
    }

    /**
     * Sends IddCinemaPlayerClosedEvent IDD if passing in video path is from the Cinema archive.
     *
     * @param path video/image path.
     * @param closedBy player is closed by which operation.
     *
     * @return True if IddCinemaPlayerClosedEvent IDD was send, otherwise false.
     */
    public static boolean trackPlayerClosedEventIfNeeded(String path, IddUtilCommon.ClosedBy closedBy) {
        Pair<IddCinemaScreenName, IddCinemaContentType> names = IddCinemaHelper.getContentTypes(path);

        if (names != null) {
            IddPlayerClosedEvent.create().contentType(names.second).closedBy(closedBy).trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Handle null case when converted the passing in enum to string.
     *
     * @param value enum value which need to convert to string.
     * @param defaultValue if value is null, return this default string.
     *
     * @return string value of enum or default string if enum is null.
     */
    public static <T> String toString(T value, T defaultValue) {
        // When value is null, defaultValue must be non-null, or this throws NullPointerException.
        return value != null ? value.toString() : defaultValue.toString();
    }
}
