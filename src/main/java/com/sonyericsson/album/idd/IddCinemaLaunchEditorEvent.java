package com.sonyericsson.album.idd;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.idd.common.IddEvent;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;

/**
 * Cinema launch editor IDD event.
 */
public class IddCinemaLaunchEditorEvent {

    private static final String EVENT_NAME = "CinemaArchiveLaunchEditor";

    /**
     * This marker string is public and is not read anywhere in this class.
     */
    public static final String TRIMMED_VIDEO = "-edited-";

    private boolean mIsFirstTrim;

    /**
     * Creates a new CinemaArchiveLaunchEditorEvent instance.
     * @return CinemaArchiveLaunchEditorEvent object.
     */
    public static IddCinemaLaunchEditorEvent create() {
        // A new event defaults to a first trim. Callers reporting a repeat launch must call
        // setIsFirstTrim(false) before tracking.
        return new IddCinemaLaunchEditorEvent(true);
    }

    public IddCinemaLaunchEditorEvent(boolean isFirstTrim) {
        mIsFirstTrim = isFirstTrim;
    }

    /**
     * Is this the editor first launch or not.
     * @param isFirstTrim Is this the editor first launch or not.
     * @return The updated IddCinemaLaunchEditorEvent instance.
     */
    public IddCinemaLaunchEditorEvent setIsFirstTrim(boolean isFirstTrim) {
        mIsFirstTrim = isFirstTrim;
        return this;
    }

    /**
     * Creates an IDD compatible event.
     * @return IDD compatible event.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveEditorLaunched.Builder builder =
                    CinemaProArchive.CinemaArchiveEditorLaunched.newBuilder();

            builder.setIsFirstTrim(mIsFirstTrim);

            return builder.build();

        } catch (Throwable e) {
            // Any failure is logged here and an empty message is returned instead, so tracking
            // never throws. This log text differs from EVENT_NAME.
            DataSenderManager.getInstance().log("CinemaArchiveLaunchEditorEvent build failure!");
            return CinemaProArchive.CinemaArchiveEditorLaunched.newBuilder().build();
        }
    }

    /**
     * Creates an IDD compatible dump.
     * @return IDD compatible dump.
     */
    public String createProbeDump() {
        // This is the readable counterpart sent with the probe message.
        return "\nIDD: start"
                + "\nIDD: type: " + EVENT_NAME + " "
                + "\nIDD: is_first_trim: " + mIsFirstTrim + " "
                + "\nIDD: end";
    }

    /**
     * Tracks the IDD event.
     */
    public void trackEvent() {
        // Both forms are built at send time from the current flag value.
        DataSenderManager.getInstance().sendEvent(new IddEvent(
                createProbeEvent(), createProbeDump()));
    }
}
