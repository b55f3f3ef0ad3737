package com.velnenor.cinemapro;

import android.content.DialogInterface;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.cinemapro.controller.StateMachine;
import com.velnenor.cinemapro.standin.ShadowCaptureSessionStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen as a user works it on the stand-ins: started from the launcher through the
 * first run, its buttons and the setting dialogs they open, its keys and its viewfinder; and
 * what the camera device is asked to stream.
 */
final class CameraScreen {

    final ActivityStack phone;
    CinemaProActivity camera;

    CameraScreen(ActivityStack phone) {
        this.phone = phone;
    }

    /**
     * A new user starts the camera from the launcher, allows everything, goes through the first
     * run to the preview and closes the messages the camera shows.
     */
    CinemaProActivity start() {
        phone.startThroughFirstRun();
        return awaitPreview();
    }

    /** The user leaves the camera, its process ends, and the user starts it again. */
    CinemaProActivity restart() {
        phone.endProcess();
        phone.start(phone.launcherIntent());
        return awaitPreview();
    }

    private CinemaProActivity awaitPreview() {
        camera = (CinemaProActivity) phone.top();
        awaitReady();
        closeMessages();
        return camera;
    }

    /** Waits until the camera is ready to record again, with its preview running. */
    void awaitReady() {
        phone.waitFor(() -> camera.mStateMachine != null
                && camera.mStateMachine.getCurrentCaptureState()
                        == StateMachine.CaptureState.STATE_VIDEO_READY
                && camera.mStateMachine.isPreviewStateReady()
                && request() != null);
    }

    /**
     * The user reads the messages the camera shows, one after another, and closes each with its
     * positive button.
     *
     * @return their texts
     */
    List<String> closeMessages() {
        List<String> texts = new ArrayList<>();
        TextView message;
        while ((message = phone.topWindow().findViewById(R.id.message_text)) != null
                && texts.size() < 10) {
            texts.add(message.getText().toString());
            phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        return texts;
    }

    /**
     * The view with this id: in the setting dialog on top, in a message on top, or on the camera
     * screen.
     */
    View view(int id) {
        View dialog = settingDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        if (view == null) {
            view = phone.topWindow().findViewById(id);
        }
        if (view == null) {
            view = camera.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + camera.getResources().getResourceEntryName(id));
        }
        return view;
    }

    /** The user taps the view with this id. */
    void tap(int id) {
        phone.tap(view(id));
    }

    /**
     * The user taps the entry of the setting dialog on top, or of the message on top, that shows
     * this text, e.g. an entry of a drum picker.
     */
    void tapText(String text) {
        View dialog = settingDialog();
        View view = dialog == null ? null : find(dialog, text);
        if (view == null) {
            view = find(phone.topWindow(), text);
        }
        if (view == null) {
            List<String> shown = new ArrayList<>();
            texts(dialog != null ? dialog : phone.topWindow(), shown);
            throw new AssertionError("not shown: " + text + "; shown: " + shown);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        phone.tap(view);
    }

    /**
     * The user opens a setting by its button, picks the entry and sets it; the camera gets ready
     * again.
     */
    void choose(int buttonId, String entry) {
        tap(buttonId);
        tapText(entry);
        tap(R.id.ok_button);
        awaitReady();
    }

    /** The user moves a slider of the dialog on top by steps with the D-pad (left when < 0). */
    void step(int sliderId, int steps) {
        View slider = view(sliderId);
        int keyCode = steps < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(steps); i++) {
            slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        phone.settle();
    }

    /** The user presses a hardware key, holds it for so long and lets it go. */
    void press(int keyCode, long holdMillis) {
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        if (holdMillis > 0) {
            long end = SystemClock.uptimeMillis() + holdMillis;
            phone.waitFor(() -> SystemClock.uptimeMillis() >= end);
        }
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        phone.settle();
    }

    /**
     * The user presses the thumb of the slider with this id where it is drawn, drags it by a
     * part of the slider's width (to the left when < 0), holds it there for so long and lets it
     * go.
     */
    void drag(int sliderId, float part, long holdMillis) {
        SeekBar slider = (SeekBar) view(sliderId);
        float x = slider.getPaddingLeft() - slider.getThumbOffset()
                + slider.getThumb().getBounds().centerX();
        float y = slider.getPaddingTop() + slider.getThumb().getBounds().centerY();
        long time = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        x += part * slider.getWidth();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y,
                0));
        long end = SystemClock.uptimeMillis() + holdMillis;
        phone.waitFor(() -> SystemClock.uptimeMillis() >= end);
        slider.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        phone.settle();
    }

    /** The text of the view with this id. */
    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The request the camera device streams. */
    CaptureRequest request() {
        return ShadowCaptureSessionStandIn.streamingRequest();
    }

    /** A value of the request the camera device streams. */
    <T> T request(CaptureRequest.Key<T> key) {
        return request().get(key);
    }

    /** The id of the camera device that streams. */
    String streamingCamera() {
        return ShadowCaptureSessionStandIn.streamingCameraId();
    }

    /** The view of the setting dialog opened last, or null. */
    private View settingDialog() {
        View view = null;
        for (Fragment fragment : camera.getSupportFragmentManager().getFragments()) {
            if ("setting_dialog".equals(fragment.getTag()) && fragment.getView() != null) {
                view = fragment.getView();
            }
        }
        return view;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
