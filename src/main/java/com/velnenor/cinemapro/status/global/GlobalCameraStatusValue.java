package com.velnenor.cinemapro.status.global;

import android.content.ContentValues;

/**
 * A status of the camera app as a whole, as
 * {@link com.velnenor.cinemapro.status.GlobalCameraStatusPublisher} publishes it.
 */
public interface GlobalCameraStatusValue {

    /**
     * Puts the status into the values sent to the camera extension service.
     *
     * @param values the values
     */
    void putTo(ContentValues values);
}
