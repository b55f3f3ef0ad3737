/*
 * Describes a move between screens as an analytics probe. A caller sets the destination screen,
 * and optionally the source screen and a content count, through chained setters. trackEvent then
 * builds a CinemaArchiveScreenChanged protobuf message plus a text dump and passes both to the
 * DataSenderManager singleton. Screen names are held as strings and converted to probe values only
 * while the message is built.
 */
package com.sonyericsson.album.idd;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.idd.common.IddEvent;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveScreenChanged;

public class IddCinemaScreenEvent {
    private static final String EVENT_NAME = "CinemaArchiveScreenEvent";
    private static final String UNKNOWN_PACKAGE = "unknown";
    private static final String EMPTY_STRING = "";

    private String mScreenTo;

    /**
     * The constructor does not set this, so it stays null until from() is called; it is then
     * reported as "unknown".
     */
    private String mScreenFrom;

    /**
     * Boxed so that "no count" can be told apart from zero. A null count is not written to the
     * message at all.
     */
    private Integer mNumberOfContents;

    /**
     * Both the target and the count start empty; the target falls back to UNKNOWN.
     */
    public static IddCinemaScreenEvent create() {
        return new IddCinemaScreenEvent(null, null);
    }

    public IddCinemaScreenEvent(IddCinemaScreenName to, Integer number) {
        mScreenTo = IddCinemaHelper.toString(to, IddCinemaScreenName.UNKNOWN);
        mNumberOfContents = number;
    }

    public IddCinemaScreenEvent to(IddCinemaScreenName name) {
        mScreenTo = IddCinemaHelper.toString(name, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    public IddCinemaScreenEvent from(IddCinemaScreenName name) {
        mScreenFrom = IddCinemaHelper.toString(name, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    public IddCinemaScreenEvent contentNum(Integer number) {
        mNumberOfContents = number;
        return this;
    }

    /**
     * Null screen names become "unknown". A Throwable anywhere in the build is logged and replaced
     * by an empty message, so the event can still be sent.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaArchiveScreenChanged.Builder builder
                    = CinemaArchiveScreenChanged.newBuilder();

            if (mScreenTo != null) {
                builder.setScreenTo(
                        DataSenderManager.getInstance().getProbeScreenName(mScreenTo));
            } else {
                builder.setScreenTo(DataSenderManager.getInstance()
                            .getProbeScreenName("unknown"));
            }

            if (mScreenFrom != null) {
                builder.setScreenFrom(
                        DataSenderManager.getInstance().getProbeScreenName(mScreenFrom));
            } else {
                builder.setScreenFrom(DataSenderManager.getInstance()
                        .getProbeScreenName("unknown"));
            }

            if (mNumberOfContents != null) {
                builder.setNumberOfContents(mNumberOfContents);
            }
            return builder.build();
        } catch (Throwable e) {
            DataSenderManager.getInstance().log(EVENT_NAME + " build failure!");
            return CinemaArchiveScreenChanged.newBuilder().build();
        }
    }

    /**
     * A null count or source screen prints as "null" in the dump.
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();

        dump.append("\n").append("IDD: start")
                .append("\n").append("IDD: type: ").append(EVENT_NAME)
                .append(" \n").append("IDD: screen_to: ").append(mScreenTo)
                .append(" \n").append("IDD: screen_from: ").append(mScreenFrom)
                .append(" \n").append("IDD: number_of_contents: ").append(mNumberOfContents)
                .append(" \n").append("IDD: end");

        return dump.toString();
    }

    public void trackEvent() {
        IddEvent event = new IddEvent(createProbeEvent(), createProbeDump());
        DataSenderManager.getInstance().sendEvent(event);
    }
}
