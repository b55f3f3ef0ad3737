/*
 * Builds a usage record of whether a project title edit was completed. It produces a
 * CinemaArchiveProjectTitleEdited protobuf message and a text dump and sends both through
 * IddManager as one IddEvent. The flag is set by the constructor or by the chainable
 * isEditCompleted() setter.
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;

public class IddEditProjectTitleEvent {

    private static final String EVENT_NAME = "CinemaArchiveEditProjectTitle";
    private boolean mIsEditCompleted;

    /**
     * Create an empty object.
     */
    public static IddEditProjectTitleEvent create() {
        // Defaults to an edit that is not completed.
        return new IddEditProjectTitleEvent(false);
    }

    /**
     * @param isEditCompleted It indicates whether the processing is in completed or not.
     *                        true: Edit is completed
     *                        false: Edit isn't completed
     */
    public IddEditProjectTitleEvent(boolean isEditCompleted) {
        mIsEditCompleted = isEditCompleted;
    }

    public IddEditProjectTitleEvent isEditCompleted(boolean isEditCompleted) {
        mIsEditCompleted = isEditCompleted;
        return this;
    }

    /**
     * On any Throwable the failure is logged and a message built with no fields set is returned in
     * its place, so callers never receive the exception.
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveProjectTitleEdited.Builder builder
                    = CinemaProArchive.CinemaArchiveProjectTitleEdited.newBuilder();
            builder.setIsEditCompleted(mIsEditCompleted);
            return builder.build();
        } catch (Throwable e) {
            IddManager.log("CinemaArchiveEditProjectTitleEvent build failure!");
            return CinemaProArchive.CinemaArchiveProjectTitleEdited.newBuilder().build();
        }
    }

    /**
     * For a completed edit, the dump holds the line "IDD: is_edit_completed: true " after the type
     * line and before "IDD: end".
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
        dump.append("is_edit_completed");
        dump.append(": ");
        dump.append(mIsEditCompleted);
        dump.append(" \n");
        dump.append("IDD: end");
        return dump.toString();
    }

    /**
     * Both forms are rebuilt from the current flag on each call.
     */
    public void send() {
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

}
