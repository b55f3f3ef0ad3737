package com.velnenor.cameracommon.evf;

import android.content.Context;
import android.util.Size;
import android.view.Surface;
import android.view.View;

/**
 * The electronic viewfinder: the view that shows the camera preview and the surface the camera
 * draws the preview into.
 */
public interface Evf {

    /**
     * Tells the owner when the preview surface comes, changes and goes.
     */
    interface LifeCycleCallback {
        /**
         * The surface was created.
         *
         * @param evf the viewfinder
         * @param width surface width, 0 if not known yet
         * @param height surface height, 0 if not known yet
         */
        void onEvfInitialized(Evf evf, int width, int height);

        /**
         * The surface changed its size or format.
         *
         * @param evf the viewfinder
         * @param width surface width
         * @param height surface height
         */
        void onEvfSizeChanged(Evf evf, int width, int height);

        /**
         * The surface is about to be destroyed; the camera must stop drawing into it.
         *
         * @param evf the viewfinder
         */
        void onEvfFinalized(Evf evf);
    }

    /**
     * Creates viewfinders.
     */
    class EvfFactory {
        private EvfFactory() {
        }

        /**
         * Creates a viewfinder; its view exists after {@link Evf#onCreate(Context)}.
         *
         * @return the viewfinder
         */
        public static Evf generate() {
            return new SurfaceViewEvf();
        }
    }

    /**
     * Sets the callback, or null to remove it.
     *
     * @param callback the callback
     */
    void setLifeCycleCallback(LifeCycleCallback callback);

    /**
     * Creates the view.
     *
     * @param context the context of the activity that shows the view
     */
    void onCreate(Context context);

    void onResume();

    void onPause();

    /**
     * Drops the view; the viewfinder is not used after this.
     */
    void onDestroy();

    /**
     * @return the view to add to the layout, null before onCreate and after onDestroy
     */
    View asView();

    /**
     * @return the preview surface; it is valid only between the initialized and finalized
     *         callbacks
     */
    Surface asSurface();

    /**
     * @return the size the surface was fixed to, or its current size; null if neither is known
     */
    Size getSurfaceSize();

    /**
     * Fixes the pixel size of the surface, whatever size the view has.
     *
     * @param width width in pixels
     * @param height height in pixels
     */
    void setFixedSurfaceSize(int width, int height);

    boolean isShown();

    void show();

    void hide();
}
