package com.velnenor.cinemapro.recorder.utility;

/**
 * Gives access to an object that its owner may replace or release later, so the holder of the
 * accessor always reaches the current one, or null when there is none.
 *
 * @param <T> type of the object
 */
public interface Accessor<T> {
    /**
     * Returns the current object.
     *
     * @return the object, or null
     */
    T get();
}
