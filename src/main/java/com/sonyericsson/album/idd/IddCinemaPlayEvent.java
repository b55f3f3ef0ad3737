/*
 * Records how a piece of content was played and reports it as an analytics probe. Callers get an
 * instance from create() or the constructor, adjust it through chained setters that each return
 * the same object, then call trackEvent(). trackEvent turns the four stored fields into both a
 * protobuf CinemaArchiveContentsPlayed message and a readable text dump, and hands the pair to the
 * DataSenderManager singleton. Content type and launch source are kept as strings and mapped to
 * probe enums only when the message is built.
 */
package com.sonyericsson.album.idd;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.idd.common.IddEvent;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveCommon.DestinationToSave;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveContentsPlayed;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveContentsPlayed.LaunchAppName;
import com.velnenor.cinemapro.common.util.storage.StorageType;

public class IddCinemaPlayEvent {

    private static final String EVENT_NAME = "CinemaArchivePlayEvent";

    private static final String EMPTY_STRING = "";

    private String mContentType;

    private String mFrom;

    private DestinationToSave mDestinationToSave;

    private boolean mIsHighRefreshRate = false;

    /**
     * Starts with no content type or source, so both get their UNKNOWN fallback; storage starts on
     * EMMC and the refresh-rate flag starts off.
     */
    public static IddCinemaPlayEvent create() {
        return new IddCinemaPlayEvent(null, null, false);
    }

    public IddCinemaPlayEvent(IddCinemaContentType contentType, IddCinemaLaunchAppName from,
                              boolean isHighRefreshRateChanged) {
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
        mFrom = IddCinemaHelper.toString(from, IddCinemaLaunchAppName.UNKNOWN);
        // Internal memory is the default; only destinationToSave can switch it to SD card.
        mDestinationToSave = DestinationToSave.EMMC;
        mIsHighRefreshRate = isHighRefreshRateChanged;
    }

    public IddCinemaPlayEvent contentType(IddCinemaContentType type) {
        mContentType = IddCinemaHelper.toString(type, IddCinemaContentType.UNKNOWN);
        return this;
    }

    public IddCinemaPlayEvent from(IddCinemaLaunchAppName from) {
        mFrom = IddCinemaHelper.toString(from, IddCinemaLaunchAppName.UNKNOWN);
        return this;
    }

    /**
     * A null type leaves the current destination unchanged. EXTERNAL_CARD maps to SDCARD, and
     * every other storage type maps to EMMC.
     */
    public IddCinemaPlayEvent destinationToSave(final StorageType type) {
        if (type != null) {
            switch (type) {
                case EXTERNAL_CARD:
                    mDestinationToSave = DestinationToSave.SDCARD;
                    break;
                default:
                    mDestinationToSave = DestinationToSave.EMMC;
                    break;
            }
        }
        return this;
    }

    public IddCinemaPlayEvent setIsHighRefreshRateChanged(boolean isHighRefreshRateChanged) {
        mIsHighRefreshRate = isHighRefreshRateChanged;
        return this;
    }

    /**
     * Null string fields are sent as "unknown" rather than left unset. Any Throwable during the
     * build, including one from the DataSenderManager lookups, is logged and answered with an
     * empty message, so a failed build does not stop trackEvent from sending.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaArchiveContentsPlayed.Builder builder
                    = CinemaArchiveContentsPlayed.newBuilder();
            if (mContentType != null) {
                builder.setContentType(DataSenderManager.getInstance()
                        .getProbeContentType(mContentType));
            } else {
                builder.setContentType(DataSenderManager.getInstance()
                        .getProbeContentType("unknown"));
            }
            if (mFrom != null) {
                builder.setFrom(getProbeLaunchAppName(mFrom));
            } else {
                builder.setFrom(getProbeLaunchAppName("unknown"));
            }

            builder.setDestinationToSave(mDestinationToSave);
            builder.setHighRefreshRateChanged(mIsHighRefreshRate);

            return builder.build();
        } catch (Throwable e) {
            DataSenderManager.getInstance().log(EVENT_NAME + " build failure!");
            return CinemaArchiveContentsPlayed.newBuilder().build();
        }
    }

    /**
     * Gives a text form of the same fields for logging. A null field prints as "null" here,
     * whereas the message substitutes "unknown".
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();

        dump.append("\n").append("IDD: start")
                .append("\n").append("IDD: type: ").append(EVENT_NAME)
                .append(" \n").append("IDD: content_type: ").append(mContentType)
                .append(" \n").append("IDD: from: ").append(mFrom)
                .append(" \n").append("IDD: destination_to_save: ").append(mDestinationToSave)
                .append(" \n").append("IDD: high_refresh_rate_changed: ")
                .append(mIsHighRefreshRate)
                .append("\n").append("IDD: end");

        return dump.toString();
    }

    public void trackEvent() {
        // The message and the dump are both taken from the fields as they are now, so the setters
        // must be called before this.
        IddEvent event = new IddEvent(createProbeEvent(), createProbeDump());
        DataSenderManager.getInstance().sendEvent(event);
    }

    /**
     * Matches without regard to case, so "Photos" becomes "photos" and maps to PHOTOS, while an
     * unrecognized name such as "gallery" falls to UNKNOWN. It is only called with a non-null
     * string, because createProbeEvent substitutes "unknown" for null.
     */
    private LaunchAppName getProbeLaunchAppName(String pkgName) {
        LaunchAppName app = LaunchAppName.UNKNOWN;

        switch (pkgName.toLowerCase()) {
            case "cinema":
                app = LaunchAppName.CINEMA;
                break;
            case "photos":
                app = LaunchAppName.PHOTOS;
                break;
            case "offline_photos":
                app = LaunchAppName.OFFLINE_PHOTOS;
                break;
            case "unknown":
            default:
                app = LaunchAppName.UNKNOWN;
                break;
        }

        return app;
    }

}
