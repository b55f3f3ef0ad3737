/*
 * Turns the stream of capture results into one focus outcome for each autofocus trigger. Each
 * check() call stays idle until a result carries an AF trigger START, then watches the AF state
 * frame by frame. When the state becomes FOCUSED_LOCKED or NOT_FOCUSED_LOCKED, it posts a
 * focus-range result to the callback on the handler and goes idle again. A new trigger is needed
 * before anything more is reported.
 */
package com.velnenor.cinemapro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

/**
 * To check focus result and notify to callback.
 */
public class FocusResultChecker extends CaptureResultCheckerBase {
    private static final boolean TRACE = false;

    private CaptureResultNotifier.FocusCallback mFocusCallback;
    /**
     * True between the frame carrying AF trigger START and the next locked AF state; while false,
     * only the trigger is looked at.
     */
    private boolean mStart = false;
    /**
     * Last AF state seen during a trigger cycle, so repeated states across frames are ignored.
     */
    private int mAfState;

    /**
     * Constructor.
     *
     * @param handler The handler used for notification to callback.
     * @param callback The callback to receive AF result.
     */
    public FocusResultChecker(Handler handler, CaptureResultNotifier.FocusCallback callback) {
        super(handler);
        mFocusCallback = callback;
    }

    @Override
    public void check(CaptureResultHolder holder) {

        int afTrigger = holder.getLatestValue(CaptureResult.CONTROL_AF_TRIGGER);
        if (!mStart) {
            // Start watching AF state once an AF trigger has been issued.
            if (afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                mStart = true;
                // Seeding with INACTIVE means any other first state counts as a change. The
                // trigger frame itself returns without reading the AF state. Example: trigger
                // frame, then ACTIVE_SCAN (recorded, no notify), then FOCUSED_LOCKED (notify,
                // cycle ends).
                mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }
            return;
        }

        int afState = holder.getLatestValue(CaptureResult.CONTROL_AF_STATE);
        if (mAfState == afState) {
            return;
        }
        mAfState = afState;
        // Read now and captured by the posted runnable, so the callback gets the distance from the
        // frame where the state changed, not from a later frame.
        final float focusDistance = holder.getLatestValue(CaptureResult.LENS_FOCUS_DISTANCE);

        switch (mAfState) {
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                break;
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                break;
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable runs on the handler, not when it is posted.
                        if (mFocusCallback != null) {
                            mFocusCallback.onFocusRangeChanged(
                                    new CaptureResultNotifier.FocusRangeResult(focusDistance, true));
                        }
                    }
                });
                // Ends the cycle so later locked frames are not reported again until another
                // trigger START.
                mStart = false;
                break;
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mFocusCallback != null) {
                            mFocusCallback.onFocusRangeChanged(
                                    new CaptureResultNotifier.FocusRangeResult(-1f, false));
                        }
                    }
                });
                mStart = false;
                break;
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                break;
            default:
                break;
        }
    }

    private String afStateToString(int state) {
        switch (state) {
            case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                return "CONTROL_AF_STATE_INACTIVE";
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                return "CONTROL_AF_STATE_PASSIVE_SCAN";
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                return "CONTROL_AF_STATE_PASSIVE_FOCUSED";
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                return "CONTROL_AF_STATE_ACTIVE_SCAN";
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                return "CONTROL_AF_STATE_FOCUSED_LOCKED";
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                return "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED";
            case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                return "CONTROL_AF_STATE_PASSIVE_UNFOCUSED";
            default:
                return "unknown";
        }
    }

}
