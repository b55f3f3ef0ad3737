/*
 * Builds the analytics event for closing the player, holding the content type as a string and the
 * closing method as a protobuf enum. The closing method starts at BACK_KEY. closedBy() maps the
 * app's own ClosedBy value onto the protobuf one, and only SWIPE is reported as a swipe.
 * createProbeEvent() converts the fields into a player-closed message, logging and returning an
 * empty message if building fails. send() passes that message and its text dump to IddManager.
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

/**
 * IDD player closed event.
 */
public class IddPlayerClosedEvent {
    private static final String EVENT_NAME = "CinemaArchivePlayerClosed";
    private static final String PREFIX_IDD = "\nIDD: ";

    private String mContentType;
    private CinemaProArchive.CinemaArchivePlayerClosed.ClosedBy mClosedBy;

    /**
     * Creates an instance.
     * @return an instance
     */
    public static IddPlayerClosedEvent create() {
        return new IddPlayerClosedEvent(null, null);
    }

    public IddPlayerClosedEvent(IddContentType contentType, String videoAspect) {
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        // Defaulting to BACK_KEY means the closing method is set on the message even when
        // closedBy() is never called.
        mClosedBy = CinemaProArchive.CinemaArchivePlayerClosed.ClosedBy.BACK_KEY;
    }

    /**
     * Set the IDD content type.
     * @param contentType the IDD content type
     */
    public IddPlayerClosedEvent contentType(IddContentType contentType) {
        // A null content type is passed with UNKNOWN as the IddValues fallback.
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        return this;
    }

    /**
     * Set the player-closing method.
     * @param closedBy the player-closing method
     */
    public IddPlayerClosedEvent closedBy(IddUtilCommon.ClosedBy closedBy) {
        // A null value and any value other than SWIPE both map to BACK_KEY, so mClosedBy always
        // holds one of the two constants.
        if (closedBy != null) {
            switch (closedBy) {
                case SWIPE:
                    mClosedBy = CinemaProArchive.CinemaArchivePlayerClosed.ClosedBy.SWIPE;
                    break;
                default:
                    mClosedBy = CinemaProArchive.CinemaArchivePlayerClosed.ClosedBy.BACK_KEY;
                    break;
            }
        } else {
            mClosedBy = CinemaProArchive.CinemaArchivePlayerClosed.ClosedBy.BACK_KEY;
        }
        return this;
    }

    /**
     * Get protobuffer class.
     * @return created object
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchivePlayerClosed.Builder probeEvent = CinemaProArchive.CinemaArchivePlayerClosed.newBuilder();
            // If the stored string is null, the literal "unknown" is used for the content-type
            // lookup.
            if (mContentType != null) {
                probeEvent.setContentType(IddManager.getProbeContentType(mContentType));
            } else {
                probeEvent.setContentType(IddManager.getProbeContentType("unknown"));
            }
            // Written unconditionally because the field is never null.
            probeEvent.setClosedBy(mClosedBy);
            return probeEvent.build();
        } catch (Throwable throwable) {
            // A build failure is logged, and an empty message keeps the send path going.
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchivePlayerClosed.newBuilder().build();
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
        dump.append(PREFIX_IDD + "content_type: " + mContentType + " ");
        // Prints the enum constant name, e.g. "closed_by: SWIPE".
        dump.append(PREFIX_IDD + "closed_by: " + mClosedBy + " ");
        dump.append(PREFIX_IDD + "end");
        return dump.toString();
    }

    /**
     * Send.
     */
    public void send() {
        // The message and the dump are built at call time from the fields set so far.
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

}
