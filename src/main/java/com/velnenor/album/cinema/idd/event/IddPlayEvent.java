/*
 * Builds a playback analytics event. The content type is stored as a string through IddValues with
 * UNKNOWN as the fallback, and the storage destination is stored as a protobuf enum that starts at
 * EMMC. Setters chain by returning this. createProbeEvent() turns the fields into a
 * contents-played message whose source app is fixed to CINEMA, and createProbeDump() renders the
 * same values as text. send() builds both at call time and passes them together to IddManager.
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;
import com.velnenor.cinemapro.common.util.storage.StorageType;

/**
 * IDD play event.
 */
public class IddPlayEvent {
    private static final String EVENT_NAME = "CinemaArchivePlayEvent";
    private static final String EMPTY_STRING = "";
    private static final String PREFIX_IDD = "\nIDD: ";

    private String mContentType;
    /**
     * Never null: it is set to EMMC in the constructor and only ever reassigned to an enum
     * constant, which createProbeDump() relies on when it calls toString().
     */
    private CinemaProArchive.CinemaArchiveCommon.DestinationToSave mDestinationToSave;

    /**
     * Creates an instance.
     * @return an instance
     */
    public static IddPlayEvent create() {
        return new IddPlayEvent(null);
    }

    public IddPlayEvent(IddContentType contentType) {
        // Both the constructor and contentType() route a null type to the UNKNOWN fallback.
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mDestinationToSave = CinemaProArchive.CinemaArchiveCommon.DestinationToSave.EMMC;
    }

    /**
     * Set the IDD content type.
     * @param contentType the IDD content type
     */
    public IddPlayEvent contentType(IddContentType contentType) {
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        return this;
    }

    /**
     * Sets destination to save.
     *
     * @param storageType Storage
     */
    public IddPlayEvent destinationToSave(StorageType storageType) {
        // A null storage type leaves the previous destination unchanged, whereas any non-null type
        // other than EXTERNAL_CARD resets it to EMMC.
        if (storageType != null) {
            switch (storageType) {
                // EXTERNAL_CARD is the only storage type that maps to SDCARD.
                case EXTERNAL_CARD:
                    mDestinationToSave = CinemaProArchive.CinemaArchiveCommon.DestinationToSave.SDCARD;
                    break;
                default:
                    mDestinationToSave = CinemaProArchive.CinemaArchiveCommon.DestinationToSave.EMMC;
                    break;
            }
        }
        return this;
    }

    /**
     * Get protobuffer class.
     * @return created object
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveContentsPlayed.Builder probeEvent = CinemaProArchive.CinemaArchiveContentsPlayed.newBuilder();
            // Falls back to the literal "unknown" lookup if the stored string is null.
            if (mContentType != null) {
                probeEvent.setContentType(IddManager.getProbeContentType(mContentType));
            } else {
                probeEvent.setContentType(IddManager.getProbeContentType("unknown"));
            }
            // The source app cannot be configured; the message and the dump both use the CINEMA
            // constant.
            probeEvent.setFrom(CinemaProArchive.CinemaArchiveContentsPlayed.LaunchAppName.CINEMA);
            probeEvent.setDestinationToSave(mDestinationToSave);
            return probeEvent.build();
        } catch (Throwable throwable) {
            // A failure is logged and an empty message is returned, so send() still has a non-null
            // event to pass on.
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveContentsPlayed.newBuilder().build();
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
        dump.append(PREFIX_IDD + "from: " + CinemaProArchive.CinemaArchiveContentsPlayed.LaunchAppName.CINEMA + " ");
        // Prints the enum constant name, e.g. "destination_to_save: SDCARD" after
        // destinationToSave(EXTERNAL_CARD).
        dump.append(PREFIX_IDD + "destination_to_save: " + mDestinationToSave.toString() + " ");
        dump.append(PREFIX_IDD + "end");
        return dump.toString();
    }

    /**
     * Send.
     */
    public void send() {
        // The message and the dump are both built here from the current fields, so setters must be
        // called first.
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

}
