package com.sonyericsson.album.video.player.service;

/**
 * Holds the one player controller of the service, with the service's own listener added to it.
 */
class VideoPlayerControllerHolder {

    private final VideoPlayerControllerListener mListener;

    private volatile VideoPlayerController mPlayerController;

    /**
     * @param listener the service's listener, added to every controller held.
     */
    VideoPlayerControllerHolder(VideoPlayerControllerListener listener) {
        mListener = listener;
    }

    /**
     * @return the controller, or null when there is none.
     */
    VideoPlayerController getPlayerController() {
        return mPlayerController;
    }

    /**
     * Replaces the controller. The previous one loses the service's listener; it is not released
     * here.
     */
    synchronized void setPlayerController(VideoPlayerController controller) {
        VideoPlayerController previous = mPlayerController;
        if (previous != null) {
            previous.removeListener(mListener);
        }
        mPlayerController = controller;
        if (controller != null) {
            controller.addListener(mListener);
        }
    }
}
