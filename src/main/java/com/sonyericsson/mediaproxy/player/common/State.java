package com.sonyericsson.mediaproxy.player.common;

/**
 * The states of a player, as in the state diagram of android.media.MediaPlayer.
 */
public enum State {
    Idle,
    Initialized,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    PlaybackCompleted,
    Error,
    End;

    /**
     * Tells whether a call is allowed in this state, following the valid and invalid states that
     * android.media.MediaPlayer documents for each call.
     *
     * @param method the call.
     * @return true if the call may be made in this state.
     */
    public boolean isValid(Method method) {
        switch (method) {
            case Start:
                return is(Prepared, Started, Paused, PlaybackCompleted);
            case Pause:
                return is(Started, Paused, PlaybackCompleted);
            case Stop:
                return is(Prepared, Started, Stopped, Paused, PlaybackCompleted);
            case SeekTo:
                return is(Prepared, Started, Paused, PlaybackCompleted);
            case Prepare:
            case PrepareAsync:
                return is(Initialized, Stopped);
            case SetDataSource:
                return this == Idle;
            case GetDuration:
            case GetVideoWidth:
            case GetVideoHeight:
            case GetTrackInfo:
            case SelectTrack:
            case DeselectTrack:
            case SetPlaySpeed:
                return is(Prepared, Started, Paused, Stopped, PlaybackCompleted);
            case GetCurrentPosition:
            case IsPlaying:
                return is(Idle, Initialized, Prepared, Started, Paused, Stopped,
                        PlaybackCompleted);
            case Release:
            case Reset:
                return true;
            case GetErrorDetail:
                return this != End;
            default:
                // The setters and queries not listed above are valid in any state but End.
                return this != End;
        }
    }

    private boolean is(State... states) {
        for (State state : states) {
            if (this == state) {
                return true;
            }
        }
        return false;
    }
}
