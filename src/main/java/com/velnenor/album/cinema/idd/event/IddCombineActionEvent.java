/*
 * Builds a usage record for film creation from an event type and a content count, in two forms: a
 * CinemaArchiveFilmCreated protobuf message and a text dump with one line per field. send() builds
 * both from the current fields and hands them to IddManager together as one IddEvent. The fields
 * are set by the constructor or by the chainable events() method, so one instance can be refilled
 * and sent again.
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.value.IddCombineEventType;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

public class IddCombineActionEvent {

    private static final String EMPTY_STRING = "";
    private static final String EVENT_NAME = "CinemaArchiveCreateFilmEvent";
    private String mEventType;
    private int mNumberOfContents;

    /**
     * Create an empty object.
     */
    public static IddCombineActionEvent create() {
        // Starts with zero contents and a null type, so the type field gets whatever IddValues
        // produces when it is given IddCombineEventType.UNKNOWN as the second argument.
        return new IddCombineActionEvent(null, 0);
    }

    /**
     * @param eventType Event type of the film creation
     * @param numberOfContents The number of media items to be used for film.
     */
    public IddCombineActionEvent(IddCombineEventType eventType,
                                          int numberOfContents) {
        mEventType = IddValues.toString(eventType, IddCombineEventType.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    /**
     * Type and count are always replaced together, so a caller changing only one must pass the
     * other again.
     */
    public IddCombineActionEvent events(IddCombineEventType eventType,
                                        int numberOfContents) {
        this.mEventType = IddValues.toString(eventType, IddCombineEventType.UNKNOWN);
        this.mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Any Throwable while building is logged under EVENT_NAME and answered with a message built
     * with no fields set, so this method returns a message instead of propagating the error.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveFilmCreated.Builder builder =
                    CinemaProArchive.CinemaArchiveFilmCreated.newBuilder();
            builder.setNumberOfContents(mNumberOfContents);
            // A null type takes the literal "unknown", which getProbeEventType maps to UNKNOWN.
            if (mEventType != null) {
                builder.setEventType(getProbeEventType(mEventType));
            } else {
                builder.setEventType(getProbeEventType("unknown"));
            }
            return builder.build();
        } catch (Throwable e) {
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveFilmCreated.newBuilder().build();
        }
    }

    /**
     * Each field becomes an "IDD: name: value " line between the start and end markers; for
     * example, events(type, 3) yields the line "IDD: number_of_contents: 3 ". A null event type
     * prints as "null".
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();
        dump.append("\n");
        dump.append("IDD: start\n");
        dump.append("IDD: ");
        dump.append("type");
        dump.append(": ");
        dump.append(EVENT_NAME);
        dump.append(" \n");
        dump.append("IDD: ");
        dump.append("number_of_contents");
        dump.append(": ");
        dump.append(mNumberOfContents);
        dump.append(" \n");
        dump.append("IDD: ");
        dump.append("event_type");
        dump.append(": ");
        dump.append(mEventType);
        dump.append(" \n");
        dump.append("IDD: end");;
        return dump.toString();
    }

    public void send() {
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

    /**
     * Matches on the lower-cased string, so "Finish" and "FINISH" both give FINISH; any string
     * other than the four names error, finish, cancel and start falls to UNKNOWN.
     */
    private CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType getProbeEventType(String type) {
        switch (type.toLowerCase()) {
            case "error":
                return CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType.ERROR;
            case "finish":
                return CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType.FINISH;
            case "cancel":
                return CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType.CANCEL;
            case "start":
                return CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType.START;
            case "unknown":
                return CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType.UNKNOWN;
            default:
                return CinemaProArchive.CinemaArchiveFilmCreated.CombineEventType.UNKNOWN;
        }
    }
}
