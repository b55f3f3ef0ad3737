/*
 * Pairs a protobuf probe message with a text dump of it; DataSenderManager logs the dump and
 * submits the message.
 */
package com.sonyericsson.album.idd.common;

import com.google.protobuf.GeneratedMessageLite;

public class IddEvent {
    private GeneratedMessageLite mData;
    private String mDump;

    public IddEvent(GeneratedMessageLite data, String dump){
        mData = data;
        mDump = dump;
    }

    public GeneratedMessageLite getProbeEvent() {
        return mData;
    }

    public String getProbeDump() {
        return mDump;
    }
}
