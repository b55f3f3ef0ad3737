package com.velnenor.cinemapro.status.eachcamera;

import android.content.ContentValues;

/**
 * A status of one camera, as {@link com.velnenor.cinemapro.status.EachCameraStatusPublisher}
 * publishes it.
 */
public interface EachCameraStatusValue {

    /**
     * Puts the status into the values sent to the camera extension service.
     *
     * @param values the values
     */
    void putTo(ContentValues values);
}
