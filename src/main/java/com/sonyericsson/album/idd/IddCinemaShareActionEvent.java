/*
 * Reports a share action as an analytics probe: the screen it started on, the app shared to, the
 * content type and how many items were shared. Values are set through the constructor or chained
 * setters. trackEvent builds a CinemaArchiveContentsShared protobuf message and a text dump from
 * them and sends both through the DataSenderManager singleton. Screen and content type are stored
 * as strings and mapped to probe values only while building.
 */
package com.sonyericsson.album.idd;

import android.content.ComponentName;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.idd.common.IddEvent;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive.CinemaArchiveContentsShared;

public class IddCinemaShareActionEvent {

    private static final String EVENT_NAME = "CinemaArchiveShareEvent";

    private static final String UNKNOWN_PACKAGE = "unknown";

    private static final String EMPTY_STRING = "";

    private String mScreenName;

    private String mContentType;

    private String mPackageName;

    /**
     * A plain int, so unlike in the screen event the count is always written; create() starts it
     * at 0.
     */
    private int mNumberOfContents;

    public static IddCinemaShareActionEvent create() {
        return new IddCinemaShareActionEvent(null, null, null, 0);
    }

    public IddCinemaShareActionEvent(IddCinemaScreenName screen, String packageName,
                                     IddCinemaContentType type, int numberOfContents) {
        mScreenName = IddCinemaHelper.toString(screen, IddCinemaScreenName.UNKNOWN);
        // Passes "unknown" as the fallback for the package name.
        mPackageName = IddCinemaHelper.toString(packageName, UNKNOWN_PACKAGE);
        mContentType = IddCinemaHelper.toString(type, IddCinemaContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    public IddCinemaShareActionEvent from(IddCinemaScreenName screen) {
        mScreenName = IddCinemaHelper.toString(screen, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    /**
     * Keeps only the package name of the target component; a null component is stored as
     * "unknown".
     */
    public IddCinemaShareActionEvent to(ComponentName pkgName) {
        mPackageName = (null != pkgName) ? pkgName.getPackageName() : UNKNOWN_PACKAGE;
        return this;
    }

    /**
     * Replaces both the content type and the count in one call. The count is stored as given,
     * without a range check.
     */
    public IddCinemaShareActionEvent contents(IddCinemaContentType type, int number) {
        mContentType = IddCinemaHelper.toString(type, IddCinemaContentType.UNKNOWN);
        mNumberOfContents = number;
        return this;
    }

    /**
     * A null screen or content type becomes "unknown", and a null package becomes an empty string.
     * Any Throwable during the build is logged and an empty message is returned instead.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaArchiveContentsShared.Builder builder
                    = CinemaArchiveContentsShared.newBuilder();
            if (mScreenName != null) {
                builder.setScreen(
                        DataSenderManager.getInstance().getProbeScreenName(mScreenName));
            } else {
                builder.setScreen(DataSenderManager.getInstance()
                        .getProbeScreenName("unknown"));
            }

            builder.setNumberOfContents(mNumberOfContents);

            builder.setShareTo((mPackageName != null) ?
                    mPackageName : EMPTY_STRING);

            if (mContentType != null) {
                builder.setContentType(
                        DataSenderManager.getInstance().getProbeContentType(mContentType));
            } else {
                builder.setContentType(DataSenderManager.getInstance()
                        .getProbeContentType("unknown"));
            }

            return builder.build();
        } catch (Throwable e) {
            DataSenderManager.getInstance().log(EVENT_NAME + " build failure!");
            return CinemaArchiveContentsShared.newBuilder().build();
        }
    }

    /**
     * Fields are printed as stored, so a null value appears as "null".
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();

        dump.append("\n").append("IDD: start")
                .append("\n").append("IDD: type: ").append(EVENT_NAME)
                .append(" \n").append("IDD: screen: ").append(mScreenName)
                .append(" \n").append("IDD: number_of_contents: ").append(mNumberOfContents)
                .append(" \n").append("IDD: share_to: ").append(mPackageName)
                .append(" \n").append("IDD: content_type: ").append(mContentType)
                .append(" \n").append("IDD: end");

        return dump.toString();
    }

    public void trackEvent() {
        IddEvent event = new IddEvent(createProbeEvent(), createProbeDump());
        DataSenderManager.getInstance().sendEvent(event);
    }
}
