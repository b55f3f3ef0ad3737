package com.sonyericsson.album.video.player.controller;

/**
 * What the media buttons and the media session may do to the player.
 */
public class MediaButtonControl {

    private final boolean mIsEnableWinding;

    private MediaButtonControl(boolean isEnableWinding) {
        mIsEnableWinding = isEnableWinding;
    }

    /**
     * @return true if fast forward and rewind wind the position.
     */
    public boolean isEnableWinding() {
        return mIsEnableWinding;
    }

    /**
     * Builds a {@link MediaButtonControl}; winding is off unless set.
     */
    public static class Builder {

        private boolean mIsEnableWinding;

        public Builder setIsEnableWinding(boolean isEnableWinding) {
            mIsEnableWinding = isEnableWinding;
            return this;
        }

        public MediaButtonControl build() {
            return new MediaButtonControl(mIsEnableWinding);
        }
    }
}
