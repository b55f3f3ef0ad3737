package com.sonyericsson.album.video.player.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The clients attached to the service's player controller.
 */
class VideoPlayerServiceListenerNotifier {

    private final List<VideoPlayerServiceListener> mListeners = new ArrayList<>();

    synchronized void addListener(VideoPlayerServiceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    synchronized void removeListener(VideoPlayerServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return a copy of the attached listeners.
     */
    synchronized List<VideoPlayerServiceListener> getListeners() {
        return new ArrayList<>(mListeners);
    }

    synchronized boolean isEmpty() {
        return mListeners.isEmpty();
    }

    /**
     * Detaches every client. Listeners removed here are told nothing more.
     */
    synchronized void clearListeners() {
        mListeners.clear();
    }
}
