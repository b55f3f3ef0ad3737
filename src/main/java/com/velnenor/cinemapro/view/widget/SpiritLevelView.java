/*
 * Draws a level indicator from tilt readings. The outer layout receives orientation, pitch and
 * roll from SpiritLevelMonitor and only stores them; each UpdateDisplayMonitor tick then pushes
 * roll minus a user calibration offset, or a pinned end value, into the nested TiltAngleView.
 * TiltAngleView rounds the angle, snaps small values to level, and rotates the canvas so one
 * drawing routine serves all four axes. The monitor listener is registered only while the view is
 * visible, and the calibration offset is re-read from CinemaSettings each time it becomes visible.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.util.SpiritLevelMonitor;

import java.util.Locale;

public class SpiritLevelView extends LinearLayout
        implements SpiritLevelMonitor.SpiritLevelListener, UpdateDisplayMonitor.UpdateDisplayListener {

    /**
     * These equal TiltAngleView.INDICATOR_RANGE, so passing them puts the indicator exactly at one
     * end of the scale (angle / 20 is ±1 before clamping).
     */
    private static final float MIN_INDICATOR_RANGE = -20.0f;
    private static final float MAX_INDICATOR_RANGE = 20.0f;
    private final SpiritLevelMonitor mSpiritLevelMonitor;
    /**
     * Volatile so values written in onSpiritLevelChanged are visible to whichever thread later
     * runs onUpdateDisplayRequested.
     */
    private volatile int mOrientation = SpiritLevelMonitor.ROTATION_UNKNOWN;
    /**
     * NaN until the first reading arrives; NaN minus any offset stays NaN, which TiltAngleView
     * draws in its non-level state.
     */
    private volatile float mPitch = Float.NaN;
    private volatile float mRoll = Float.NaN;
    /**
     * Subtracted from the raw roll before display; loaded from settings in onVisibilityAggregated,
     * 0 until then.
     */
    private volatile float mRollOffset = 0.0f;
    private TiltAngleView mHorizontalTiltAngleView;

    public SpiritLevelView(final Context context) {
        this(context, null);
    }

    public SpiritLevelView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpiritLevelView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The monitor instance comes from the application context, not the view's own context.
        mSpiritLevelMonitor = SpiritLevelMonitor.getInstance(context.getApplicationContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain a TiltAngleView with this id; onUpdateDisplayRequested uses it
        // without a null check, so it must not run before inflation finishes.
        mHorizontalTiltAngleView = ((TiltAngleView)findViewById(R.id.tilt_angle_horizontal));
        // Shows the initial state; before any reading this passes NaN.
        mHorizontalTiltAngleView.setAngle(TiltAngleView.AXIS_HORIZONTAL, mRoll - mRollOffset);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);

        // Becoming visible reloads the calibration offset before readings resume, so a changed
        // calibration takes effect on the next display.
        if (isVisible) {
            CinemaSettings settings = CinemaSettings.getInstance();
            mRollOffset = settings.get(CinemaSettingKeys.KEY_SPIRIT_LEVEL_USER_CALIBRATION_OFFSET).floatValue();
            mSpiritLevelMonitor.registerSpiritLevelListener(this);
        } else {
            // While hidden no readings are stored, so the fields keep the last values seen.
            mSpiritLevelMonitor.unregisterSpiritLevelListener(this);
        }
    }

    /**
     * Only records the reading; drawing waits for the next display-update tick.
     */
    @Override
    public void onSpiritLevelChanged(final int orientation, final float pitch, final float roll) {
        mOrientation = orientation;
        mPitch = pitch;
        mRoll = roll;
    }

    @Override
    public void onUpdateDisplayRequested() {
        // ROTATION_90 and ROTATION_270 show the calibrated roll. ROTATION_0 and ROTATION_180 pin the
        // indicator at +20 or -20, which drawIndicator clamps to exactly one end of the scale. Any
        // other value leaves the last drawn state.
        switch (mOrientation) {
            case SpiritLevelMonitor.ROTATION_0: {
                mHorizontalTiltAngleView.setAngle(TiltAngleView.AXIS_HORIZONTAL_REVERSE, MAX_INDICATOR_RANGE);
                break;
            }
            case SpiritLevelMonitor.ROTATION_90: {
                // Example: roll 5.0 with offset 1.0 gives 4.0, so x = w/2 * (1 - 0.2) = 0.4w in
                // local coordinates; ROTATION_270 passes the same value on the reversed axis,
                // where the 180° canvas turn puts it near 0.6w instead.
                mHorizontalTiltAngleView.setAngle(TiltAngleView.AXIS_HORIZONTAL, mRoll - mRollOffset);
                break;
            }
            case SpiritLevelMonitor.ROTATION_180: {
                mHorizontalTiltAngleView.setAngle(TiltAngleView.AXIS_HORIZONTAL_REVERSE, MIN_INDICATOR_RANGE);
                break;
            }
            case SpiritLevelMonitor.ROTATION_270: {
                mHorizontalTiltAngleView.setAngle(TiltAngleView.AXIS_HORIZONTAL_REVERSE, mRoll - mRollOffset);
                break;
            }
        }
    }

    /**
     * Draws a background scale and an indicator bubble whose position along the scale encodes the
     * angle; setAngle chooses both the axis and the value.
     */
    public static class TiltAngleView extends View {

        public static final int AXIS_HORIZONTAL = 0;
        public static final int AXIS_HORIZONTAL_REVERSE = 1;
        public static final int AXIS_VERTICAL = 2;
        public static final int AXIS_VERTICAL_REVERSE = 3;

        /**
         * Drawable state sets switched by drawIndicator: the active set is applied when the angle
         * counts as level.
         */
        private static final int[] DRAWABLE_STATE_NONE = {};
        private static final int[] DRAWABLE_STATE_ACTIVE = {android.R.attr.state_active};

        /**
         * An angle of ±INDICATOR_RANGE or beyond puts the indicator at an end of the scale.
         */
        private static final float INDICATOR_RANGE = 20.0f;
        /**
         * Angles are truncated to this step before the level test.
         */
        private static final float FINENESS = 0.01f;
        /**
         * Any rounded angle with magnitude below this is treated as exactly 0 (level).
         */
        private static final float CENTER_RANGE = 1.0f;

        private final Drawable mBackgroundDrawable;
        private final Drawable mIndicatorDrawable;

        private int mOrientation = AXIS_HORIZONTAL;
        private float mAngle = Float.NaN;

        /**
         * Read once at construction; the degree text draws only if CamLog.DEBUG is also true.
         */
        private final boolean DEBUG = DebugParameterUtils.INSTANCE.isShowSpiritLevelInDegrees(getContext());

        public TiltAngleView(final Context context) {
            this(context, null);
        }

        public TiltAngleView(final Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public TiltAngleView(final Context context, final AttributeSet attrs,
                final int defStyle) {
            super(context, attrs, defStyle);
            // mutate() gives each drawable its own state, so setState calls here don't change
            // other drawables loaded from the same resource.
            mBackgroundDrawable = context.getDrawable(R.drawable.spirit_level_background).mutate();
            mIndicatorDrawable = context.getDrawable(R.drawable.spirit_level_indicator).mutate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            final int width = getWidth();
            final int height = getHeight();
            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();
            // Inner size excluding padding; vertical axes pass it to drawIndicator with width and
            // height swapped, since the canvas is rotated.
            final int innerWidth = width - paddingLeft - paddingRight;
            final int innerHeight = height - paddingTop - paddingBottom;

            // Transforms are undone through restoreToCount before drawText, which applies its own
            // rotation.
            final int saved = canvas.save();
            switch (mOrientation) {
                case AXIS_VERTICAL: {
                    canvas.rotate(90.0f);
                    // After rotating 90°, this translation brings the drawing into the view's area
                    // with the padded origin at the top-right corner.
                    canvas.translate(paddingTop, -width + paddingLeft);
                    drawIndicator(canvas, innerHeight, innerWidth);
                    break;
                }
                case AXIS_VERTICAL_REVERSE: {
                    canvas.rotate(270.0f);
                    canvas.translate(-height + paddingTop, paddingLeft);
                    drawIndicator(canvas, innerHeight, innerWidth);
                    break;
                }
                case AXIS_HORIZONTAL_REVERSE: {
                    canvas.rotate(180.0f);
                    // Local point (x, y) ends up at (width - paddingLeft - x, height - paddingTop
                    // - y), so the scale is drawn mirrored along both axes.
                    canvas.translate(-width + paddingLeft, -height + paddingTop);
                    drawIndicator(canvas, innerWidth, innerHeight);
                    break;
                }
                // Unrotated case: local origin at the padded top-left. An orientation value
                // outside the four constants draws nothing.
                case AXIS_HORIZONTAL: {
                    canvas.translate(paddingLeft, paddingTop);
                    drawIndicator(canvas, innerWidth, innerHeight);
                    break;
                }
            }
            canvas.restoreToCount(saved);

            if (CamLog.DEBUG && DEBUG) drawText(canvas);
        }

        /**
         * Changes take effect on the next onDraw, which invalidate() schedules.
         */
        public void setAngle(final int axis, final float angle) {
            mOrientation = axis;
            mAngle = angle;
            invalidate();
        }

        /**
         * Lays out and draws the background and indicator in a local frame of the given width and
         * height; onDraw has already rotated and translated the canvas.
         */
        private void drawIndicator(final Canvas canvas, final int width, final int height) {
            float angle = mAngle;
            if (!Float.isNaN(angle)) {
                // The int cast truncates toward zero: 5.678 becomes 567 steps, about 5.67; 0.987
                // becomes about 0.98 and the next check snaps it to 0.
                angle = ((int) (angle / FINENESS)) * FINENESS;
                if (Math.abs(angle) < CENTER_RANGE) {
                    angle = 0.0f;
                }
            }
            // NaN never equals 0, so a missing reading shows the non-level state.
            if (angle == 0.0f) {
                mBackgroundDrawable.setState(DRAWABLE_STATE_ACTIVE);
                mIndicatorDrawable.setState(DRAWABLE_STATE_ACTIVE);
            } else {
                mBackgroundDrawable.setState(DRAWABLE_STATE_NONE);
                mIndicatorDrawable.setState(DRAWABLE_STATE_NONE);
            }

            // The background fills the whole local frame.
            mBackgroundDrawable.setBounds(0, 0, width, height);
            mBackgroundDrawable.draw(canvas);

            final float indicatorY = height / 2.0f;
            // Maps angle linearly onto x: 0 gives the centre, +20 or more gives 0, and -20 or less
            // gives width, so positive angles move left in local coordinates. Example: width 200,
            // angle 10 gives 100 * (1 - 0.5) = 50.
            final float indicatorX = width / 2.0f * (1
                    - constrain(angle / INDICATOR_RANGE, -1.0f, 1.0f));
            // Centres the indicator on (indicatorX, indicatorY) at its intrinsic size. With a NaN
            // angle indicatorX is NaN, and (int) Math.floor(NaN) is 0, so left and right are both
            // 0.
            mIndicatorDrawable.setBounds(
                    (int) Math.floor(indicatorX - mIndicatorDrawable.getIntrinsicWidth() / 2.0f),
                    (int) Math.floor(indicatorY - mIndicatorDrawable.getIntrinsicHeight() / 2.0f),
                    (int) Math.floor(indicatorX + mIndicatorDrawable.getIntrinsicWidth() / 2.0f),
                    (int) Math.floor(indicatorY + mIndicatorDrawable.getIntrinsicHeight() / 2.0f));
            mIndicatorDrawable.draw(canvas);
        }

        /**
         * Debug overlay printing the stored angle with sign and two decimals, such as 3.5 shown as
         * "+03.50°", at the bottom-left.
         */
        private void drawText(final Canvas canvas) {
            canvas.save();
            float bottom = getHeight();
            // Vertical axes rotate the text 90° and use the view width as the bottom edge.
            if (mOrientation == AXIS_VERTICAL_REVERSE || mOrientation == AXIS_VERTICAL) {
                canvas.rotate(90);
                canvas.translate(0, -getWidth());
                bottom = getWidth();
            }
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setTextSize(14f * 1.25f);
            paint.setAntiAlias(true);
            final String text = String.format(Locale.US, "%+06.2f°", mAngle);
            final Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            // Moves the measured text bounds to the bottom-left, then the negative inset grows the
            // box by 5 px left and right and 3 px top and bottom to form a backdrop.
            rect.offsetTo(0, (int) bottom - rect.height());
            rect.inset(-5, -3);
            paint.setColor(Color.BLACK);
            canvas.drawRect(rect, paint);
            paint.setColor(Color.CYAN);
            canvas.drawText(text, 0, bottom, paint);
            canvas.restore();
        }

        /**
         * Clamps value to [min, max]; NaN passes through unchanged, since Math.min and Math.max
         * return NaN for a NaN argument.
         */
        private static float constrain(final float value, final float min, final float max) {
            return Math.max(Math.min(value, max), min);
        }
    }
}
