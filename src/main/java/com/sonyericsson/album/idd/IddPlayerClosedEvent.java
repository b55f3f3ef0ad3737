/*
 * Reports how a player screen was closed and what kind of content it showed, as an analytics
 * probe. After create() or the constructor, callers set the content type and the close method with
 * chained setters and then call trackEvent. trackEvent builds a CinemaArchivePlayerClosed protobuf
 * message and a text dump and sends both through the DataSenderManager singleton.
 */
package com.sonyericsson.album.idd;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.idd.common.IddEvent;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchivePlayerClosed;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchivePlayerClosed.ClosedBy;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;

public class IddPlayerClosedEvent {

    private static final String EVENT_NAME = "CinemaArchivePlayerClosed";

    private String mContentType;

    private ClosedBy mClosedBy;

    public static IddPlayerClosedEvent create() {
        return new IddPlayerClosedEvent(null, null);
    }

    public IddPlayerClosedEvent(IddCinemaContentType contentType, String targetApp) {
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
        // Closing by back key is the default until closedBy says otherwise.
        mClosedBy = ClosedBy.BACK_KEY;
    }


    public IddPlayerClosedEvent contentType(IddCinemaContentType type) {
        mContentType = IddCinemaHelper.toString(type, IddCinemaContentType.UNKNOWN);
        return this;
    }

    /**
     * Maps the shared IddUtilCommon close reason onto the probe enum. SWIPE stays SWIPE; every
     * other value, and null, becomes BACK_KEY, so passing null resets an earlier choice rather
     * than keeping it.
     */
    public IddPlayerClosedEvent closedBy(IddUtilCommon.ClosedBy closedBy) {
        if (closedBy != null) {
            switch (closedBy) {
                case SWIPE:
                    mClosedBy = ClosedBy.SWIPE;
                    break;
                default:
                    mClosedBy = ClosedBy.BACK_KEY;
                    break;
            }
        } else {
            mClosedBy = ClosedBy.BACK_KEY;
        }

        return this;
    }

    /**
     * A null content type is sent as "unknown". If building throws, the failure is logged and an
     * empty message is returned in its place.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaArchivePlayerClosed.Builder builder
                    = CinemaArchivePlayerClosed.newBuilder();
            if (mContentType != null) {
                builder.setContentType(DataSenderManager.getInstance()
                        .getProbeContentType(mContentType));
            } else {
                builder.setContentType(DataSenderManager.getInstance()
                        .getProbeContentType("unknown"));
            }

            builder.setClosedBy(mClosedBy);

            return builder.build();
        } catch (Throwable e) {
            DataSenderManager.getInstance().log(EVENT_NAME + " build failure!");
            return CinemaArchivePlayerClosed.newBuilder().build();
        }
    }

    /**
     * Gives a text form of the stored fields for logging; a null content type prints as "null"
     * here rather than "unknown".
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();

        dump.append("\n").append("IDD: start")
                .append("\n").append("IDD: type: ").append(EVENT_NAME)
                .append(" \n").append("IDD: content_type: ").append(mContentType)
                .append(" \n").append("IDD: closed_by: ").append(mClosedBy)
                .append(" \n").append("IDD: end");

        return dump.toString();
    }

    public void trackEvent() {
        IddEvent event = new IddEvent(createProbeEvent(), createProbeDump());
        DataSenderManager.getInstance().sendEvent(event);
    }

}
