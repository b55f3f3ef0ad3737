/*
 * Describes a screen transition for analytics: a destination screen and a source screen kept as
 * strings, plus an optional content count. The destination passes through IddValues with UNKNOWN
 * as the fallback from the constructor on, while the source stays null until from() is called.
 * createProbeEvent() puts both screens on a screen-changed message, substituting the "unknown"
 * lookup for a null screen, and adds the count only when it is set. send() pairs that message with
 * the text dump and hands both to IddManager.
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

/**
 * IDD screen event.
 */
public class IddScreenEvent {
    private static final String EVENT_NAME = "CinemaArchiveScreenEvent";
    private static final String EMPTY_STRING = "";
    private static final String PREFIX_IDD = "\nIDD: ";

    private String mScreenTo;
    /**
     * Null until from() is called; in that case the dump prints null while the message uses the
     * "unknown" screen lookup.
     */
    private String mScreenFrom;
    /**
     * Null means no count, and the message then leaves the field unset.
     */
    private Integer mNumberOfContents;

    /**
     * Creates an instance.
     * @return an instance
     */
    public static IddScreenEvent create() {
        return new IddScreenEvent(null, null);
    }

    /**
     * create() passes nulls, so the destination starts from the UNKNOWN fallback and the count
     * starts as null.
     */
    public IddScreenEvent(IddScreenName screenName, Integer numberOfContents) {
        mScreenTo = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    /**
     * Set destination screen.
     * @param screenName destination screen name
     */
    public IddScreenEvent to(IddScreenName screenName) {
        mScreenTo = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Set source screen.
     * @param screenName source screen name
     */
    public IddScreenEvent from(IddScreenName screenName) {
        // Uses the same UNKNOWN fallback as to(), so a null argument still makes the source
        // non-null, unlike leaving from() uncalled.
        mScreenFrom = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Set number of contents in view.
     * @param numberOfContents number of contents in view
     */
    public IddScreenEvent contentNum(Integer numberOfContents) {
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Get protobuffer class.
     * @return created object
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveScreenChanged.Builder probeEvent = CinemaProArchive.CinemaArchiveScreenChanged.newBuilder();
            if (mScreenTo != null) {
                probeEvent.setScreenTo(IddManager.getProbeScreenName(mScreenTo));
            } else {
                probeEvent.setScreenTo(IddManager.getProbeScreenName("unknown"));
            }
            // A source screen is set on every message; a null source is sent as the "unknown"
            // lookup rather than left out.
            if (mScreenFrom != null) {
                probeEvent.setScreenFrom(IddManager.getProbeScreenName(mScreenFrom));
            } else {
                probeEvent.setScreenFrom(IddManager.getProbeScreenName("unknown"));
            }
            // The count is written only when non-null, so an event without contentNum() carries
            // the protobuf default.
            if (mNumberOfContents != null) {
                probeEvent.setNumberOfContents(mNumberOfContents);
            }
            return probeEvent.build();
        } catch (Throwable throwable) {
            // A failure is logged and an empty screen-changed message is returned.
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveScreenChanged.newBuilder().build();
        }
    }

    /**
     * Get debug text.
     * @return Debug text
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();
        dump.append(PREFIX_IDD + "start");
        dump.append(PREFIX_IDD + "type: " + EVENT_NAME + " ");
        dump.append(PREFIX_IDD + "screen_to: " + mScreenTo + " ");
        dump.append(PREFIX_IDD + "screen_from: " + mScreenFrom + " ");
        dump.append(PREFIX_IDD + "number_of_contents: " + mNumberOfContents + " ");
        dump.append(PREFIX_IDD + "end");
        return dump.toString();
    }

    /**
     * Send.
     */
    public void send() {
        // Sends whatever to(), from() and contentNum() have set by this point.
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

}
