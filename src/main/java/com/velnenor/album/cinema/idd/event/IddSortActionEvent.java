package com.velnenor.album.cinema.idd.event;

import com.google.gson.annotations.SerializedName;
import com.velnenor.cinemapro.common.util.idd.value.IddSortKey;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

public class IddSortActionEvent {
    private static final String EVENT_NAME = "CinemaArchiveActionSort";
    @SerializedName("sort_key")
    private String mSortKey;

    /**
     * Starts with a null key, which goes through IddValues.toString with UNKNOWN as its fallback.
     */
    public static IddSortActionEvent create() {
        return new IddSortActionEvent(null);
    }

    /**
     * @param sortKey Sort key
     */
    public IddSortActionEvent(IddSortKey sortKey) {
        mSortKey = IddValues.toString(sortKey, IddSortKey.UNKNOWN);
    }

    public IddSortActionEvent setSortKey(IddSortKey sortKey) {
        mSortKey = IddValues.toString(sortKey, IddSortKey.UNKNOWN);
        return this;
    }

    /**
     * The probe has no message for sorting, so nothing is sent.
     */
    public void send() {
    }
}
