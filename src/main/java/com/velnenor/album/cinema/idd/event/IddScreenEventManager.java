package com.velnenor.album.cinema.idd.event;

import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;

/**
 * Manages IDD screen event.
 */
public interface IddScreenEventManager {

    /**
     * Sends IDD event.
     * @param numberOfContents The number of contents
     */
    void onContentShown(final Integer numberOfContents);

    /**
     * Sets screen name of the argument
     *
     * @param iddScreenName IDD event parameter
     */
    void setScreenName(final IddScreenName iddScreenName);

    /**
     * Sets source screen name.
     * @param iddScreenName IDD event parameter
     */
    void setLaunchedFrom(final IddScreenName iddScreenName);

    /**
     * Notifies that an overlay activity is started.
     */
    void onStartOverlayActivity();
}
