/*
 * Builds a usage record for flagging contents: the screen it came from, how many items were
 * flagged and their content type. createProbeEvent() turns these fields into a
 * CinemaArchiveFlagAdded protobuf message and createProbeDump() into readable text, and send()
 * hands both to IddManager as one IddEvent. from() and contents() change the fields in place and
 * return the same instance, so calls can be chained before send().
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

public class IddFavoriteActionEvent {

    private static final String EMPTY_STRING = "";
    private static final String EVENT_NAME = "CinemaArchiveAddFlagsEvent";
    private String mScreenName;
    private int mNumberOfContents;
    private String mContentType;

    /**
     * Create an event object.
     */
    public static IddFavoriteActionEvent create() {
        // Starts with zero contents; screen and content type are stored from null through
        // IddValues with their UNKNOWN values as the second argument.
        return new IddFavoriteActionEvent(null, 0, null);
    }

    /**
     * @param screenName Screen name to trigger event
     * @param numberOfContents The number of media items to be flagged.
     * @param contentType Type of the flagged contents.
     */
    public IddFavoriteActionEvent(IddScreenName screenName,
                                 int numberOfContents,
                                 IddContentType contentType) {
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        mNumberOfContents = numberOfContents;
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
    }

    public IddFavoriteActionEvent from(IddScreenName screenName) {
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Content type and count are always replaced together, so a caller changing one must pass the
     * other again.
     */
    public IddFavoriteActionEvent contents(IddContentType contentType, int numberOfContents) {
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * IddManager maps the stored screen and content type strings to probe values, and a null field
     * is sent as the literal "unknown". Any Throwable is logged under EVENT_NAME and replaced by a
     * message built with no fields set, so callers get a message instead of an exception.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveFlagAdded.Builder builder =
                    CinemaProArchive.CinemaArchiveFlagAdded.newBuilder();
            if (mScreenName != null) {
                builder.setScreen(IddManager.getProbeScreenName(mScreenName));
            } else {
                builder.setScreen(IddManager.getProbeScreenName("unknown"));
            }
            builder.setNumberOfContents(mNumberOfContents);
            if (mContentType != null) {
                builder.setContentType(IddManager.getProbeContentType(mContentType));
            } else {
                builder.setContentType(IddManager.getProbeContentType("unknown"));
            }
            return builder.build();
        } catch (Throwable e) {
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveFlagAdded.newBuilder().build();
        }
    }

    /**
     * For example, contents(type, 4) yields "IDD: number_of_contents: 4 " between the screen and
     * content_type lines; a null field prints as "null".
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
        dump.append("screen");
        dump.append(": ");
        dump.append(mScreenName);
        dump.append(" \n");
        dump.append("IDD: ");
        dump.append("number_of_contents");
        dump.append(": ");
        dump.append(mNumberOfContents);
        dump.append(" \n");
        dump.append("IDD: ");
        dump.append("content_type");
        dump.append(": ");
        dump.append(mContentType);
        dump.append(" \n");
        dump.append("IDD: end");;
        return dump.toString();
    }

    /**
     * Both forms are built from the fields as they are at the moment of the call.
     */
    public void send() {
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }
}
