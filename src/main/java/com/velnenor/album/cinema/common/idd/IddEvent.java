package com.velnenor.album.cinema.common.idd;

import androidx.annotation.NonNull;

import com.google.protobuf.GeneratedMessageLite;

/**
 * IddEvent is the event that is sent to {@link IddManager#send(IddEvent)}.
 *
 */
public class IddEvent {

    /**
     * The protobuf message handed to Idd.addEvent(). The dump string is only written to logcat,
     * and only when IddManager logging is enabled.
     */
    private GeneratedMessageLite mData;
    private String mDump;

    /**
     * Constructor.
     *
     * @param event The base event which extended from GeneratedMessageLite and complied in protobuf
     * @param dump The dump of an event
     */
    public IddEvent(@NonNull GeneratedMessageLite event, @NonNull String dump) {
        mData = event;
        mDump = dump;
    }

    /**
     * @return the GeneratedMessageLite
     */
    public GeneratedMessageLite getProbeEvent() {
        return mData;
    }

    /**
     * @return the dump of an event
     */
    public String getProbeDump() {
        return mDump;
    }
}
