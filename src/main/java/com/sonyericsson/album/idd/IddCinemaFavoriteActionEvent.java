package com.sonyericsson.album.idd;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.idd.common.IddEvent;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;

/**
 * Cinema favorite action IDD event.
 */
public class IddCinemaFavoriteActionEvent {

    private static final String EVENT_NAME = "CinemaArchiveAddFlagsEvent";
    private static final String EMPTY_STRING = "";

    private String mScreenName;
    private int mNumberOfContents;
    private String mContentType;

    /**
     * Creates a new CinemaArchiveAddFlagsEvent instance.
     * @return CinemaArchiveAddFlagsEvent object.
     */
    public static IddCinemaFavoriteActionEvent create() {
        // The null arguments fall back to "unknown" through IddCinemaHelper.toString, so a fresh
        // event holds "unknown", 0 and "unknown".
        return new IddCinemaFavoriteActionEvent(null, 0, null);
    }

    public IddCinemaFavoriteActionEvent(IddCinemaScreenName screenName, int numberOfContents, IddCinemaContentType contentType) {
        // The fields store strings rather than enums, and they are never null after this because
        // null falls back to UNKNOWN.
        mScreenName = IddCinemaHelper.toString(screenName, IddCinemaScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
    }

    /**
     * The screen name.
     * @param screenName The screen name.
     * @return The updated IddCinemaFavoriteActionEvent instance.
     */
    public IddCinemaFavoriteActionEvent from(IddCinemaScreenName screenName) {
        mScreenName = IddCinemaHelper.toString(screenName, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    /**
     * The added flag to file contents.
     * @param contentType The flagged file type.
     * @param numberOfContents The number of flagged files.
     * @return The updated IddCinemaFavoriteActionEvent instance.
     */
    public IddCinemaFavoriteActionEvent contents(IddCinemaContentType contentType,
                                                 int numberOfContents) {
        mContentType = IddCinemaHelper.toString(contentType, IddCinemaContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Creates an IDD compatible event.
     * @return IDD compatible event.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveFlagAdded.Builder builder =
                    CinemaProArchive.CinemaArchiveFlagAdded.newBuilder();

            // Screen name
            if (mScreenName != null) {
                // The constructor and from() never leave the field null, so the "unknown" branch
                // below is only a guard.
                builder.setScreen(DataSenderManager.getInstance().getProbeScreenName(mScreenName));
            } else {
                builder.setScreen(
                        DataSenderManager.getInstance()
                                .getProbeScreenName("unknown"));
            }

            // Number of contents
            builder.setNumberOfContents(mNumberOfContents);

            // Content type
            if (mContentType != null) {
                builder.setContentType(
                        DataSenderManager.getInstance().getProbeContentType(mContentType));
            } else {
                builder.setContentType(
                        DataSenderManager.getInstance()
                                .getProbeContentType(IddCinemaContentType.UNKNOWN.toString()));
            }

            return builder.build();

        } catch (Throwable e) {
            // Any failure, including errors from the builder or the probe lookups, is logged here.
            // An empty message is returned instead, so the caller's flag action is never
            // interrupted.
            DataSenderManager.getInstance().log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveFlagAdded.newBuilder().build();
        }
    }

    /**
     * Creates an IDD compatible dump.
     * @return IDD compatible dump.
     */
    public String createProbeDump() {
        // This is the readable counterpart sent with the probe message; it shows the stored
        // lowercase strings.
        return "\nIDD: start"
            + "\nIDD: type: " + EVENT_NAME + " "
            + "\nIDD: screen: " + mScreenName +  " "
            + "\nIDD: number_of_contents: " + mNumberOfContents + " "
            + "\nIDD: content_type: " + mContentType + " "
            + "\nIDD: end";
    }

    /**
     * Tracks the IDD event.
     */
    public void trackEvent() {
        // Both forms are built at send time, so changes made to this instance afterwards affect
        // only later sends.
        DataSenderManager.getInstance().sendEvent(
                new IddEvent(createProbeEvent(),
                        createProbeDump()));
    }
}
