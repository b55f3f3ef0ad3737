package com.sonyericsson.album.video.player.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the service's tasks, in the order they are sent, on the service's thread.
 */
class VideoPlayerServiceTaskHandler extends Handler {

    /**
     * @param context the service.
     * @param looper the looper of the service's thread.
     */
    VideoPlayerServiceTaskHandler(Context context, Looper looper) {
        super(looper);
    }

    void sendTask(final PlayerServiceTask task) {
        post(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }
}
