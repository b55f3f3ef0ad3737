package com.velnenor.album.cinema.idd.event;

import com.google.gson.annotations.SerializedName;
import com.velnenor.cinemapro.common.util.idd.value.IddRotateDirection;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

public class IddActionRotateEvent {
    private static final String EVENT_NAME = "CinemaArchiveActionRotate";
    /**
     * The JSON key stays "rotation" even if the field is renamed.
     */
    @SerializedName("rotation")
    private String mDirection;

    /**
     * Starts with a null direction, which goes through IddValues.toString with UNKNOWN as its
     * fallback.
     */
    public static IddActionRotateEvent create() {
        return new IddActionRotateEvent(null);
    }

    /**
     * @param direction Rotate direction
     */
    public IddActionRotateEvent(IddRotateDirection direction) {
        mDirection = IddValues.toString(direction, IddRotateDirection.UNKNOWN);
    }

    public IddActionRotateEvent setDirection(IddRotateDirection direction) {
        mDirection = IddValues.toString(direction, IddRotateDirection.UNKNOWN);
        return this;
    }

    public void send() {
    }
}
