/*
 * Holds the listeners of one player and passes its events on to them. The setters and clear() all
 * lock this object. Each notify method reads its listener under that lock and then calls it after
 * the lock is released. This lets a listener call back into the notifier, for example to replace
 * itself, without deadlock, and a slow listener never blocks the setters. One result is that a
 * listener removed while a notify is running can still get the one call that had already read it.
 */
package com.sonyericsson.mediaproxy.player.common;

import com.sonyericsson.mediaproxy.player.IPlayer;

/**
 * Holds the listeners of one player and calls them on its behalf. Each notify does nothing when
 * its listener is not set.
 */
public class PlayerNotifier {

    /**
     * Passed as the first argument of every callback. DefaultPlayer passes itself, so listeners
     * see the IPlayer, not the platform player underneath.
     */
    private final IPlayer mPlayer;

    /**
     * Each listener is null until its setter is called. The fields are read and written only while
     * holding this object's lock.
     */
    private IPlayer.OnCompletionListener mOnCompletionListener;
    private IPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IPlayer.OnInfoListener mOnInfoListener;
    private IPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IPlayer.OnErrorListener mOnErrorListener;
    private IPlayer.OnPreparedListener mOnPreparedListener;
    private IPlayer.OnAutoStartedListener mOnAutoStartedListener;
    private IPlayer.OnAutoPausedListener mOnAutoPausedListener;

    /**
     * @param player the player passed to every listener.
     */
    public PlayerNotifier(IPlayer player) {
        mPlayer = player;
    }

    /**
     * Drops every listener.
     */
    public synchronized void clear() {
        // After this, every notify method does nothing until a setter is called again.
        // DefaultPlayer calls it in release() so that later platform callbacks reach no app
        // listener.
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnInfoListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnPreparedListener = null;
        mOnAutoStartedListener = null;
        mOnAutoPausedListener = null;
    }

    /**
     * Replaces any listener set before; passing null removes it.
     */
    public synchronized void setOnCompletionListener(IPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public synchronized void setOnBufferingUpdateListener(
            IPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public synchronized void setOnInfoListener(IPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public synchronized void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public synchronized void setOnVideoSizeChangedListener(
            IPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public synchronized void setOnErrorListener(IPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public synchronized void setOnPreparedListener(IPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public synchronized void setOnAutoStartedListener(IPlayer.OnAutoStartedListener listener) {
        mOnAutoStartedListener = listener;
    }

    public synchronized void setOnAutoPausedListener(IPlayer.OnAutoPausedListener listener) {
        mOnAutoPausedListener = listener;
    }


    /**
     * The same pattern is used in every notify method: copy the field under the lock, then call
     * outside it. The callback runs on whatever thread calls the notify method.
     */
    public void notifyCompletion() {
        IPlayer.OnCompletionListener listener;
        synchronized (this) {
            listener = mOnCompletionListener;
        }
        if (listener != null) {
            listener.onCompletion(mPlayer);
        }
    }

    public void notifyBufferingUpdate(int percent) {
        IPlayer.OnBufferingUpdateListener listener;
        synchronized (this) {
            listener = mOnBufferingUpdateListener;
        }
        if (listener != null) {
            listener.onBufferingUpdate(mPlayer, percent);
        }
    }

    public void notifyInfo(int what, int extra) {
        IPlayer.OnInfoListener listener;
        synchronized (this) {
            listener = mOnInfoListener;
        }
        if (listener != null) {
            // The listener's boolean result is discarded, so whether it handled the info has no
            // effect here.
            listener.onInfo(mPlayer, what, extra);
        }
    }

    public void notifySeekComplete() {
        IPlayer.OnSeekCompleteListener listener;
        synchronized (this) {
            listener = mOnSeekCompleteListener;
        }
        if (listener != null) {
            listener.onSeekComplete(mPlayer);
        }
    }

    public void notifyVideoSizeChanged(int width, int height) {
        IPlayer.OnVideoSizeChangedListener listener;
        synchronized (this) {
            listener = mOnVideoSizeChangedListener;
        }
        if (listener != null) {
            listener.onVideoSizeChanged(mPlayer, width, height);
        }
    }

    public void notifyError(int what, int extra) {
        IPlayer.OnErrorListener listener;
        synchronized (this) {
            listener = mOnErrorListener;
        }
        if (listener != null) {
            // The result of onError is discarded too. DefaultPlayer returns true to the platform
            // player whatever the app listener answers.
            listener.onError(mPlayer, what, extra);
        }
    }

    public void notifyPrepared() {
        IPlayer.OnPreparedListener listener;
        synchronized (this) {
            listener = mOnPreparedListener;
        }
        if (listener != null) {
            listener.onPrepared(mPlayer);
        }
    }

    /**
     * Playback was started by the player itself.
     */
    public void notifyStarted() {
        // Nothing in DefaultPlayer calls this method or notifyPaused(). Only a player that starts
        // or pauses by itself would call them.
        IPlayer.OnAutoStartedListener listener;
        synchronized (this) {
            listener = mOnAutoStartedListener;
        }
        if (listener != null) {
            listener.onAutoStarted(mPlayer);
        }
    }

    /**
     * Playback was paused by the player itself.
     */
    public void notifyPaused() {
        IPlayer.OnAutoPausedListener listener;
        synchronized (this) {
            listener = mOnAutoPausedListener;
        }
        if (listener != null) {
            listener.onAutoPaused(mPlayer);
        }
    }
}
