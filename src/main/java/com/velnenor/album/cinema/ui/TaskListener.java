package com.velnenor.album.cinema.ui;

/**
 * Receives the result of a top-item task on the main thread.
 */
interface TaskListener {

    /**
     * @param topItem the loaded item, or null when nothing can be shown
     */
    void onSuccess(TopItem topItem);
}
