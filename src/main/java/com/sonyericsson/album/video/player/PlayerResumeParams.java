package com.sonyericsson.album.video.player;

/**
 * Where playback stood, so that a rebuilt controller view and a new player start from it.
 */
class PlayerResumeParams {

    private int mPlayPosition;

    private int mDuration;

    private int mDownloadPercent;

    private boolean mIsNeedToPlayPositionUpdate;

    int getPlayPosition() {
        return mPlayPosition;
    }

    void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    int getDuration() {
        return mDuration;
    }

    void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * @param downloadPercent how much of the item can be played without waiting.
     */
    void setDownloadPercent(int downloadPercent) {
        mDownloadPercent = downloadPercent;
    }

    /**
     * @return true if the stored position is stale and must be reset before use.
     */
    boolean isNeedToPlayPositionUpadte() {
        return mIsNeedToPlayPositionUpdate;
    }

    void setIsNeedToPlayPositionUpadte(boolean isNeedToPlayPositionUpdate) {
        mIsNeedToPlayPositionUpdate = isNeedToPlayPositionUpdate;
    }

    /**
     * Forgets everything, as for a new item.
     */
    void clearAll() {
        mPlayPosition = 0;
        mDuration = 0;
        mDownloadPercent = 0;
        mIsNeedToPlayPositionUpdate = false;
    }
}
