/*
 * Moves a focus value toward a target on the main looper and reports each intermediate position to
 * a listener. A pull from startMoveFocus spreads the distance over a set time. FocusMovingTask
 * computes the next position from the steps already taken and sends it to mCallBackHandler. That
 * handler then notifies the listener and schedules the next task, or reports the exact target once
 * the time is up. Micro adjustment instead moves a fixed step per interval, either until it
 * reaches the target (start) or once (request). Every start method calls cancel() first, so only
 * one movement runs at a time, and all of them share the interval and cancel fields.
 */
package com.velnenor.cinemapro.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.math.BigDecimal;

public class FocusMovingController {

    public interface FocusMovingControlListener {
        void onFocusMoved(int position);
    }

    /**
     * Default step per interval for micro adjustment, in the same units as the focus positions.
     */
    private static final int MICRO_ADJUSTMENT_VELOCITY = 2;
    /**
     * Updates run twice per frame: at 30 fps the interval is 1000 / 30 / 2 = 16 ms, using integer
     * division.
     */
    private static final int UPDATE_INTERVAL_DIVISOR = 2;

    /**
     * Runs on the main looper and checks each computed step against the pull's end time, so a pull
     * loops between mHandler (compute) and this handler (report and reschedule).
     */
    private final Handler mCallBackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // cancel() clears both handlers; this flag also drops a message that still arrives.
            if (mIsCanceled) {
                return;
            }

            // Stamped here and read by the next FocusMovingTask, so each step is computed from the
            // time of the previous callback.
            mCurrentTimeMillis = SystemClock.uptimeMillis();

            // Time since the previous callback, or since the request for the first one; a step
            // that arrives on time gives exactly the interval.
            long duration = mCurrentTimeMillis - mPostTimeMillis;
            mPostTimeMillis = mCurrentTimeMillis;

            // Speed is read as seconds: a speed of 1.5 with a request at 10000 ms stops the steps
            // at 11500 ms.
            long lastExecutedTime = mRequestTimeMillis + (long) (mPullFocusSpeed * 1000.0f);
            FocusMovingControlListener listener = (FocusMovingControlListener) msg.obj;

            if (mCurrentTimeMillis <= lastExecutedTime) {
                listener.onFocusMoved(msg.arg1);
                // Aligns the next step to the interval since the request: at 16 ms, a step 20 ms
                // after the request gives a 12 ms delay.
                mHandler.postDelayed(
                        new FocusMovingTask(listener),
                        duration == mUpdateDurationMillis
                                ? mUpdateDurationMillis
                                : mUpdateDurationMillis - (mCurrentTimeMillis - mRequestTimeMillis)
                                        % mUpdateDurationMillis);
            } else {
                // Pull time is over, so settle on the target position.
                listener.onFocusMoved(mMarkerValue);
            }
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mRequestTimeMillis;
    private long mPostTimeMillis;
    private long mCurrentTimeMillis;
    private int mCurrentFocus;
    private float mPullFocusSpeed;
    private boolean mIsCanceled;
    private int mMarkerValue;
    private int mMovePosition;
    /**
     * Shared by all movement kinds; a frameRate of 0 makes the start methods throw
     * ArithmeticException, and any frameRate above 500 yields 0.
     */
    private int mUpdateDurationMillis;

    public void startMoveFocus(int currentFocus,
                               int moveFocus,
                               float speed,
                               int frameRate,
                               FocusMovingControlListener listener) {

        // Stops any running movement before the shared fields are overwritten; the flag is cleared
        // only after that.
        cancel();

        mCurrentFocus = currentFocus;
        mMovePosition = moveFocus;
        mPullFocusSpeed = speed;
        mUpdateDurationMillis = 1000 / frameRate / UPDATE_INTERVAL_DIVISOR;
        mMarkerValue = moveFocus;
        mRequestTimeMillis = SystemClock.uptimeMillis();
        mPostTimeMillis = mRequestTimeMillis;
        mIsCanceled = false;

        mHandler.postDelayed(new FocusMovingTask(listener), mUpdateDurationMillis);
    }

    public void startMicroAdjustment(int currentFocus,
                                     int targetPosition,
                                     int frameRate,
                                     FocusMovingControlListener listener) {
        startMicroAdjustment(currentFocus,
                targetPosition,
                frameRate,
                MICRO_ADJUSTMENT_VELOCITY,
                listener);
    }

    public void startMicroAdjustment(int currentFocus,
                                     int targetPosition,
                                     int frameRate,
                                     int velocity,
                                     FocusMovingControlListener listener) {
        // Micro adjustment leaves the pull fields untouched and only sets the interval.
        cancel();

        mUpdateDurationMillis = 1000 / frameRate / UPDATE_INTERVAL_DIVISOR;
        mIsCanceled = false;

        // Passing false makes the task re-post itself until it reaches targetPosition.
        mHandler.postDelayed(
                new MicroAdjustmentTask(
                        currentFocus,
                        targetPosition,
                        velocity,
                        false,
                        listener),
                mUpdateDurationMillis);
    }

    public void requestMicroAdjustment(int currentFocus,
                                       int targetPosition,
                                       int frameRate,
                                       FocusMovingControlListener listener) {
        requestMicroAdjustment(currentFocus,
                targetPosition,
                frameRate,
                MICRO_ADJUSTMENT_VELOCITY,
                listener);
    }

    public void requestMicroAdjustment(int currentFocus,
                                       int targetPosition,
                                       int frameRate,
                                       int velocity,
                                       FocusMovingControlListener listener) {
        cancel();

        mUpdateDurationMillis = 1000 / frameRate / UPDATE_INTERVAL_DIVISOR;
        mIsCanceled = false;

        // Passing true moves one step and stops, so each call advances the focus by one velocity
        // step.
        mHandler.postDelayed(
                new MicroAdjustmentTask(
                        currentFocus,
                        targetPosition,
                        velocity,
                        true,
                        listener),
                mUpdateDurationMillis);
    }

    /**
     * Removes every pending task and message from both handlers; the start methods call this and
     * then clear the flag again.
     */
    public void cancel() {
        mIsCanceled = true;
        mHandler.removeCallbacksAndMessages(null);
        mCallBackHandler.removeCallbacksAndMessages(null);
    }

    private class FocusMovingTask implements Runnable {

        private FocusMovingControlListener mListener;

        FocusMovingTask(FocusMovingControlListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {

            // True when the target is above the start, in which case the offset is added; total is
            // the absolute distance.
            boolean isMinusDirection = mMarkerValue > mCurrentFocus;
            int total = isMinusDirection ? mMarkerValue - mCurrentFocus
                    : mCurrentFocus - mMarkerValue;

            // On the first step mCurrentTimeMillis is no later than the request, so the difference
            // is not positive and one step is assumed. Example: speed 1.0 at a 16 ms interval
            // gives 62.5 steps.
            double division = (mPullFocusSpeed * 1000) / mUpdateDurationMillis;
            double elapsed = Math.ceil(((mCurrentTimeMillis - mRequestTimeMillis) > 0
                    ? (double) (mCurrentTimeMillis - mRequestTimeMillis)
                    : mUpdateDurationMillis) / mUpdateDurationMillis);
            // Distance per step rounded to two decimals: 100 units over 62.5 steps gives 1.60.
            BigDecimal interval =
                    new BigDecimal(total / division).setScale(2, BigDecimal.ROUND_HALF_UP);

            Message msg = new Message();
            // After one step, 1.60 × 1 rounds to 2, so a move from 100 to 200 first reports 102.
            BigDecimal result = interval.multiply(new BigDecimal(elapsed))
                    .setScale(0, BigDecimal.ROUND_HALF_UP);
            if (isMinusDirection) {
                msg.arg1 = mCurrentFocus + result.intValue();
            } else {
                msg.arg1 = mCurrentFocus - result.intValue();
            }
            msg.obj = mListener;
            // The value goes through mCallBackHandler so its time check can replace it with the
            // exact target once the pull time is over.
            mCallBackHandler.sendMessage(msg);
        }
    }

    private class MicroAdjustmentTask implements Runnable {

        private final int mMoveFrom;
        private final int mMoveTo;
        private final int mVelocity;
        private int mCurrentValue;
        /**
         * True for requestMicroAdjustment: one step, with no re-posting.
         */
        private boolean mIsExecuteOnce;
        private FocusMovingControlListener mListener;

        MicroAdjustmentTask(int moveFrom,
                            int moveTo,
                            int velocity,
                            boolean executeOnce,
                            FocusMovingControlListener listener) {
            mMoveFrom = moveFrom;
            mMoveTo = moveTo;
            mVelocity = velocity;
            mCurrentValue = moveFrom;
            mIsExecuteOnce = executeOnce;
            mListener = listener;
        }

        @Override
        public void run() {
            if (mIsCanceled) {
                return;
            }

            // Clamps to the target, so from 10 to 15 with velocity 2 the reports are 12, 14, 15.
            if (mMoveTo > mMoveFrom) {
                mCurrentValue = Math.min(mCurrentValue + mVelocity, mMoveTo);
            } else {
                mCurrentValue = Math.max(mCurrentValue - mVelocity, mMoveTo);
            }

            // Re-posts before notifying, so a cancel() called from the listener still removes the
            // next step.
            if (mCurrentValue != mMoveTo && !mIsExecuteOnce) {
                mHandler.postDelayed(this, mUpdateDurationMillis);
            }

            mListener.onFocusMoved(mCurrentValue);
        }
    }
}
