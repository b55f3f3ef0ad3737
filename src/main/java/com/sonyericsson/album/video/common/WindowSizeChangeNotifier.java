/*
 * Listens to the layouts of one view and passes its new width and height to a listener only when
 * either differs from the size before that layout. The constructor adds the listener; destroy
 * removes it and drops the view, and a second destroy does nothing.
 */
package com.sonyericsson.album.video.common;

import android.view.View;

/**
 * Tells when a view, as the window's content, changes size.
 */
public class WindowSizeChangeNotifier {

    /**
     * Told of the new size.
     */
    public interface OnWindowSizeChangeListener {
        void onWindowSizeChanged(int w, int h);
    }

    private View mView;

    private final View.OnLayoutChangeListener mLayoutChangeListener;

    public WindowSizeChangeNotifier(View view, final OnWindowSizeChangeListener listener) {
        mView = view;
        mLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // For example, bounds going from 0,0,1080,1920 to 0,0,1920,1080 report 1920 by
                // 1080, while a pure move keeps the size and reports nothing.
                int width = right - left;
                int height = bottom - top;
                if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
                    listener.onWindowSizeChanged(width, height);
                }
            }
        };
        mView.addOnLayoutChangeListener(mLayoutChangeListener);
    }

    public void destroy() {
        if (mView != null) {
            mView.removeOnLayoutChangeListener(mLayoutChangeListener);
            mView = null;
        }
    }
}
