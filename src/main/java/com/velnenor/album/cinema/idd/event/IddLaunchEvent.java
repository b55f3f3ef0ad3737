/*
 * Collects launch details for an analytics probe event through chained setters, then turns them
 * into a protobuf message and a matching text dump. send() hands both to IddManager together. The
 * source screen is kept as a string and starts as the UNKNOWN screen name, while the two counts
 * stay null until they are set. createProbeEvent() copies the counts only when they are non-null,
 * and any Throwable raised while building yields an empty message instead of propagating.
 */
package com.velnenor.album.cinema.idd.event;

import com.google.protobuf.GeneratedMessageLite;
import com.sonyericsson.idd.probe.android.camera.CinemaProArchive;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.cinemapro.common.util.idd.value.IddScreenName;
import com.velnenor.cinemapro.common.util.idd.value.IddValues;

/**
 * IDD common event for launching.
 */
public class IddLaunchEvent {
    private static final String EVENT_NAME = "CinemaArchiveLaunchEvent";
    private static final String EMPTY_STRING = "";
    private static final String PREFIX_IDD = "\nIDD: ";

    /**
     * Starts at the UNKNOWN name rather than null, so an instance on which from() is never called
     * still has a source screen to report.
     */
    private String mLaunchFrom = IddScreenName.UNKNOWN.toString();
    /**
     * Boxed so that null can mean "not set": createProbeEvent() then leaves the field off the
     * message, and the dump prints the word null.
     */
    private Integer mNumberOfFinalFilms;
    private Integer mNumberOfProjects;

    /**
     * Creates an instance.
     * @return an instance
     */
    public static IddLaunchEvent create() {
        // The constructor body is empty, so the source screen keeps its field default until from()
        // is called.
        return new IddLaunchEvent(null);
    }

    public IddLaunchEvent(IddScreenName screenName) {
    }

    /**
     * Set screen name of being launched from.
     * @param screenName the screen name of being launched from
     */
    public IddLaunchEvent from(IddScreenName screenName) {
        // A null screenName is passed to IddValues.toString with UNKNOWN as the fallback value.
        mLaunchFrom = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Set number of final films.
     * @param numberOfFinalFilms number of final films
     */
    public IddLaunchEvent numberOfFinalFilms(Integer numberOfFinalFilms) {
        mNumberOfFinalFilms = numberOfFinalFilms;
        return this;
    }

    /**
     * Set number of projects.
     * @param numberOfProjects number of projects
     */
    public IddLaunchEvent numberOfProjects(Integer numberOfProjects) {
        mNumberOfProjects = numberOfProjects;
        return this;
    }

    /**
     * Get protobuffer class.
     * @return created object
     */
    public GeneratedMessageLite createProbeEvent() {
        try {
            CinemaProArchive.CinemaArchiveLaunched.Builder probeEvent = CinemaProArchive.CinemaArchiveLaunched.newBuilder();
            // mLaunchFrom is non-null at construction and only reassigned by from(), so this
            // branch fails only if IddValues.toString returned null; the literal "unknown" is then
            // used for the lookup.
            if (mLaunchFrom != null) {
                probeEvent.setLaunchedFrom(IddManager.getProbeScreenName(mLaunchFrom));
            } else {
                probeEvent.setLaunchedFrom(IddManager.getProbeScreenName("unknown"));
            }
            // Unset counts are skipped, leaving those message fields at their protobuf defaults.
            if (mNumberOfFinalFilms != null) {
                probeEvent.setNumberOfFinalFilms(mNumberOfFinalFilms);
            }
            if (mNumberOfProjects != null) {
                probeEvent.setNumberOfProjects(mNumberOfProjects);
            }
            return probeEvent.build();
        } catch (Throwable throwable) {
            // Any failure, including one thrown by the screen-name lookup, is logged and replaced
            // by an empty message, so callers still receive a non-null result.
            IddManager.log(EVENT_NAME + " build failure!");
            return CinemaProArchive.CinemaArchiveLaunched.newBuilder().build();
        }
    }

    /**
     * Get debug text.
     * @return Debug text
     */
    public String createProbeDump() {
        StringBuilder dump = new StringBuilder();
        // Each entry begins with a newline plus the IDD prefix, giving one line per field between
        // the start and end markers, e.g. "IDD: number_of_projects: 3 ".
        dump.append(PREFIX_IDD + "start");
        dump.append(PREFIX_IDD + "type: " + EVENT_NAME + " ");
        dump.append(PREFIX_IDD + "launched_from: " + mLaunchFrom + " ");
        dump.append(PREFIX_IDD + "number_of_final_films: " + mNumberOfFinalFilms + " ");
        dump.append(PREFIX_IDD + "number_of_projects: " + mNumberOfProjects + " ");
        dump.append(PREFIX_IDD + "end");
        return dump.toString();
    }

    /**
     * Send.
     */
    public void send() {
        // Both the message and the dump are built from the field values at call time, so every
        // setter must run before send().
        IddManager.send(new IddEvent(createProbeEvent(), createProbeDump()));
    }

}
