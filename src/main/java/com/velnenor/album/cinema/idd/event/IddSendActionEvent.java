/*
 * Builds the share analytics event from a source screen, a target package, a content type and a
 * plain int count. The screen and content type go through IddValues with UNKNOWN fallbacks, and
 * the package falls back to the string "unknown". These fallbacks apply both in the constructor
 * and in the chained setters. createProbeEvent() copies all four values onto a contents-shared
 * message, using an empty-string guard for a null package, and returns an empty message after
 * logging if building throws. send() pairs that message with the text dump for IddManager.
 */
package com.velnenor.album.cinema.idd.event;

import android.content.ComponentName;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.value.IddContentType;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

/**
 * IDD send action event.
 */
public class IddSendActionEvent {
    private static final String EVENT_NAME = "CinemaArchiveShareEvent";
    private static final String EMPTY_STRING = "";
    /**
     * Fallback for the target package, used both in the constructor and when to() receives a null
     * component.
     */
    private static final String UNKNOWN_PACKAGE = "unknown";
    private static final String PREFIX_IDD = "\nIDD: ";

    private String mPackageName;
    private String mScreenName;
    /**
     * A primitive, so it is written to the message every time; create() starts it at 0.
     */
    private int mNumberOfContents;
    private String mContentType;

    /**
     * Creates an instance.
     * @return an instance
     */
    public static IddSendActionEvent create() {
        // All-null arguments are routed to the fallback values, and the count starts at 0.
        return new IddSendActionEvent(null, null, null, 0);
    }

    public IddSendActionEvent(IddScreenName screenName, String packageName,
            IddContentType contentType, int numberOfContents) {
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        // The package string also goes through IddValues, with the "unknown" literal as its
        // fallback.
        mPackageName = IddValues.toString(packageName, UNKNOWN_PACKAGE);
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    /**
     * Set source screen name.
     * @param screenName source screen name
     */
    public IddSendActionEvent from(IddScreenName screenName) {
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Set destination package name.
     * @param componentName destination component name
     */
    public IddSendActionEvent to(ComponentName componentName) {
        // Only the component's package is kept, not the class name; a null component gives
        // "unknown".
        mPackageName = componentName != null ? componentName.getPackageName() : UNKNOWN_PACKAGE;
        return this;
    }

    /**
     * Set contents type and number of contents.
     * @param contentType contents type
     * @param numberOfContents number of contents
     */
    public IddSendActionEvent contents(IddContentType contentType, int numberOfContents) {
        // Replaces both values together; the count is stored as given, including zero or negative
        // numbers.
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Get protobuffer class.
     * @return created object
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveContentsShared.Builder probeEvent = CinemaProArchive.CinemaArchiveContentsShared.newBuilder();
            // If the screen string is null, the literal "unknown" is used for the screen lookup.
            if (mScreenName != null) {
                probeEvent.setScreen(IddManager.getProbeScreenName(mScreenName));
            } else {
                probeEvent.setScreen(IddManager.getProbeScreenName("unknown"));
            }
            probeEvent.setNumberOfContents(mNumberOfContents);
            // A null package name is sent as the empty string rather than passed to the setter.
            probeEvent.setShareTo(mPackageName != null ? mPackageName : EMPTY_STRING);
            if (mContentType != null) {
                probeEvent.setContentType(IddManager.getProbeContentType(mContentType));
            } else {
                probeEvent.setContentType(IddManager.getProbeContentType("unknown"));
            }
            return probeEvent.build();
        } catch (Throwable throwable) {
            // A failure is logged and an empty contents-shared message is returned.
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveContentsShared.newBuilder().build();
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
        dump.append(PREFIX_IDD + "screen: " + mScreenName + " ");
        dump.append(PREFIX_IDD + "number_of_contents: " + mNumberOfContents + " ");
        // The dump shows the package as stored, so a null prints as null even though the message
        // would carry an empty string.
        dump.append(PREFIX_IDD + "share_to: " + mPackageName + " ");
        dump.append(PREFIX_IDD + "content_type: " + mContentType + " ");
        dump.append(PREFIX_IDD + "end");
        return dump.toString();
    }

    /**
     * Send.
     */
    public void send() {
        // The message and the dump are both built here, so from(), to() and contents() must be
        // called beforehand.
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

}
