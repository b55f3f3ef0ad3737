/*
 * Displays how far the exposure is from the metered proper exposure as a disabled seek bar drawn
 * over a numbered ruler. The camera accessor delivers the gap to onProperExposureGapChanged, which
 * converts it to ruler units and flags it. onUpdateDisplayRequested later moves the bar, and the
 * two volatile fields carry the value between these callbacks. The ruler's range comes from the
 * active lens's exposure compensation limits and step. It is rebuilt when the view is shown or a
 * camera switch finishes. A gap past either end runs the thumb animation and blinks that end's
 * label.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

public class MeteredManualView extends AppCompatSeekBar implements CameraAccessor.ProperExposureGapChangedListener, CameraAccessor.SwitchCameraListener,
        UpdateDisplayMonitor.UpdateDisplayListener {

    /**
     * Ruler units per one exposure value: every UI_STEP-th position gets a number label and the
     * others a tick.
     */
    private static final int UI_STEP = 3;

    private final Paint mTextPaint = new Paint();

    private final String mPlusText = getContext().getString(R.string.cinema_rec_ruler_label_plus_txt);

    private final Drawable mTickDrawable = getContext().getDrawable(R.drawable.cine_rec_mm_scale_icn);

    private final String mMinusText = getContext().getString(R.string.cinema_rec_ruler_label_minus_txt);

    private final Paint mFrame = new Paint();

    /**
     * Gap in ruler units, written by the gap callback and read on display requests and while
     * drawing; it can sit one unit past either end to mark overflow.
     */
    private volatile int mProperExposureGap;

    /**
     * Set when a new gap arrives and cleared once it is applied, so a display request touches the
     * bar only after a change.
     */
    private volatile boolean mIsNeedUpdate;

    private CameraAccessor mCameraAccessor;

    /**
     * Whether end labels are shown in the current blink phase; refreshed from the thumb's first
     * frame on each draw.
     */
    private boolean mIsVisibleMerterText = true;

    public MeteredManualView(Context context) {
        this(context, null);
    }

    public MeteredManualView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeteredManualView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final int intrinsicWidth = mTickDrawable.getIntrinsicWidth();
        final int intrinsicHeight = mTickDrawable.getIntrinsicHeight();
        // A drawable without an intrinsic size reports a negative value, so a 2-pixel box is used
        // instead.
        final int halfTickWidth = intrinsicWidth >= 0 ? (intrinsicWidth / 2) : 1;
        final int halfTickHeight = intrinsicHeight >= 0 ? (intrinsicHeight / 2) : 1;
        final int thickness = getContext().getResources().getDimensionPixelSize(R.dimen.metered_manual_thickness);
        // Bounds are centred on the origin, so drawing after a canvas translate puts the tick's
        // centre at that point.
        mTickDrawable.setBounds(-halfTickWidth, -halfTickHeight, halfTickWidth, halfTickHeight);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.metered_manual_text_size));
        mTextPaint.setColor(getContext().getColor(R.color.metered_manual_text_color));
        mTextPaint.setAntiAlias(true);
        mFrame.setAntiAlias(true);
        mFrame.setStrokeWidth(thickness);
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setColor(getContext().getColor(R.color.metered_manual_frame_color));
        // The bar only displays the metered gap, so user input is turned off.
        setEnabled(false);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Registration follows visibility, so a hidden ruler receives no gap or switch callbacks.
        updateProperExposureGapChangedListener(isVisible);
    }

    @Override
    public void onProperExposureGapChanged(CaptureResultNotifier.ProperExposureGapResult result) {
        if (result == null) {
            return;
        }
        mProperExposureGap = convert(result.getProperExposureGap());
        mIsNeedUpdate = true;
    }

    @Override
    public void onUpdateDisplayRequested() {
        if (mIsNeedUpdate) {
            mIsNeedUpdate = false;
            setProgress(mProperExposureGap);
            // setProgress clamps to the range, so an out-of-range gap can leave progress unchanged
            // and cause no redraw; invalidating keeps the blinking thumb and labels drawn.
            if (mProperExposureGap < getMin() || mProperExposureGap > getMax()) {
                invalidate();
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRuler(canvas);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFinished() {
        // Limits and step are looked up per camera id, so the range is rebuilt once a switch has
        // finished.
        updateRange();
    }

    public void setCameraAccessor(CameraAccessor cameraAccessor) {
        mCameraAccessor = cameraAccessor;
        // An accessor set while the view is already shown registers at once instead of waiting for
        // a visibility change.
        updateProperExposureGapChangedListener(getVisibility() == VISIBLE);
    }

    private void drawRuler(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        final int stepCount = getMax() - getMin();
        // Ranges spanning one unit or less draw no ruler.
        if (stepCount <= 1) {
            return;
        }
        final float interval = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / (stepCount);
        final Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Offset that centres text vertically on the origin line, so labels line up with the
        // ticks.
        final float textDisplacement = -(fontMetrics.ascent + fontMetrics.descent) / 2.0f;
        canvas.save();
        canvas.translate(getPaddingLeft(), (getHeight() - getPaddingBottom() - fontMetrics.ascent - fontMetrics.descent) / 2.0f);
        drawCursor();
        // Example: a range of -6..6 gives scale indices -2 and 2; labels fall at i = 0, 3, 6, 9,
        // 12 and read 2, 1, 0, 1, 2, with signs added at the two ends.
        final int minScaleIndex = getMin() / UI_STEP;
        final int maxScaleIndex = getMax() / UI_STEP;
        for (int i = 0; i <= stepCount; ++i) {
            // Starting one interval left offsets drawSignedNumber's own translate at i = 0: for
            // -6..6 the minus sign lands at -interval and the 2 at the left content edge. Later
            // positions fall at i * interval, so the max number ends at the right edge with its
            // plus sign one interval beyond.
            canvas.translate((i == 0) ? -interval : interval, 0);
            if (i % UI_STEP == 0) {
                int scaleIndex = i / UI_STEP + minScaleIndex;
                if (scaleIndex == minScaleIndex || scaleIndex == maxScaleIndex) {
                    drawSignedNumber(canvas, scaleIndex, interval, textDisplacement);
                } else {
                    final String indexText = String.valueOf(Math.abs(scaleIndex));
                    final float textCenteringOffset = -mTextPaint.measureText(indexText) / 2.0f;
                    canvas.drawText(indexText, textCenteringOffset, textDisplacement, mTextPaint);
                }
            } else {
                mTickDrawable.draw(canvas);
            }
        }
        canvas.restore();

        canvas.drawRect(0, 0, width, height, mFrame);
    }

    /**
     * Registering first recomputes the range, so the bar already has the current camera's limits
     * when gaps arrive.
     */
    private void updateProperExposureGapChangedListener(boolean isVisible) {
        if (mCameraAccessor == null) {
            return;
        }
        if (isVisible) {
            updateRange();
            mCameraAccessor.registerProperExposureGapChangedListener(this);
            mCameraAccessor.registerSwitchCameraListener(this);
        } else {
            mCameraAccessor.unregisterProperExposureGapChangedListener(this);
            mCameraAccessor.unregisterSwitchCameraListener(this);
        }
    }

    private void updateRange() {
        // The range is left as it is until both the accessor and its settings exist.
        if (mCameraAccessor == null || mCameraAccessor.getUserSettings() == null) {
            return;
        }
        final Lens lens = mCameraAccessor.getUserSettings().get(UserSettingKey.LENS);
        final CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(lens.getCapturingMode());
        int min = PlatformCapability.getMinExposureCompensation(cameraId);
        int max = PlatformCapability.getMaxExposureCompensation(cameraId);

        final float evStep = PlatformCapability.getExposureCompensationStep(cameraId);
        // With a step of 0.5, 1 / 0.5 = 2 steps per EV and ratio = 3 / 2 = 1.5, so limits -4..4
        // become -6..6.
        final float ratio = (float) UI_STEP / (int) (1.0f / evStep);
        // The compound multiplication truncates the float product toward zero back to int.
        min *= ratio;
        max *= ratio;

        setMin(min);
        setMax(max);
    }

    private void drawCursor() {
        final Drawable thumb = getThumb();
        // Only an animated thumb can blink; any other thumb leaves the label state unchanged.
        if (!(thumb instanceof AnimationDrawable)) {
            return;
        }
        // In range, the first frame is held; out of range, the animation runs so the thumb
        // flashes.
        if (mProperExposureGap >= getMin() && mProperExposureGap <= getMax()) {
            ((AnimationDrawable) thumb).stop();
            ((AnimationDrawable) thumb).selectDrawable(0);
        } else {
            ((AnimationDrawable) thumb).start();
        }
        // Labels follow the thumb's first frame, so the overflowing end label blinks in step with
        // the thumb.
        mIsVisibleMerterText = ((AnimationDrawable) thumb).getFrame(0).isVisible();
    }

    private void drawSignedNumber(Canvas canvas, int index, float interval, float textDisplacement) {
        String text = (index > 0) ? mPlusText : mMinusText;
        String number = String.valueOf(Math.abs(index));
        // While blinking off, both parts are blanked, but a translate still runs below, so the
        // caller's positions stay aligned.
        if (isBlinkOn(index)) {
            text = "";
            number = "";
        }
        // Positive end: number at the current spot and plus sign one interval right; otherwise
        // sign first and number one interval right. Either branch leaves the canvas one interval
        // further on.
        if (text.equals(mPlusText)) {
            final float numberCenteringOffset = -mTextPaint.measureText(number) / 2.0f;
            canvas.drawText(number, numberCenteringOffset, textDisplacement, mTextPaint);
            canvas.translate(interval, 0);
            final float textCenteringOffset = -mTextPaint.measureText(text) / 2.0f;
            canvas.drawText(text, textCenteringOffset, textDisplacement, mTextPaint);
        } else {
            final float textCenteringOffset = -mTextPaint.measureText(text) / 2.0f;
            canvas.drawText(text, textCenteringOffset, textDisplacement, mTextPaint);
            canvas.translate(interval, 0);
            final float numberCenteringOffset = -mTextPaint.measureText(number) / 2.0f;
            canvas.drawText(number, numberCenteringOffset, textDisplacement, mTextPaint);
        }
    }

    private boolean isBlinkOn(int index) {
        // Evaluates as (index > 0 and gap above max) or (index < 0 and gap below min): only the
        // label on the overflowing side blanks, and only in the hidden phase.
        return !mIsVisibleMerterText && (index > 0 && mProperExposureGap > getMax() || index < 0 && mProperExposureGap < getMin());
    }

    /**
     * Maps a raw gap in compensation steps to ruler units with the same ratio as updateRange. It
     * reads the accessor and settings without null checks; it is reached through the listener,
     * which is registered only after an accessor is set.
     */
    private int convert(int properExposureGap) {
        final Lens lens = mCameraAccessor.getUserSettings().get(UserSettingKey.LENS);
        final CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(lens.getCapturingMode());
        int minEvComp = PlatformCapability.getMinExposureCompensation(cameraId);
        int maxEvComp = PlatformCapability.getMaxExposureCompensation(cameraId);
        final float evStep = PlatformCapability.getExposureCompensationStep(cameraId);
        final int steps = (int) (1.0f / evStep);
        final float ratio = UI_STEP / (float) steps;
        // A gap beyond the camera limits maps to one unit past the scaled end. For example, -5
        // with limits -4..4 and ratio 1.5 gives -6 - 1 = -7, which counts as overflow.
        if (properExposureGap < minEvComp) {
            return (int) (minEvComp * ratio) - 1;
        } else if (properExposureGap > maxEvComp) {
            return (int) (maxEvComp * ratio) + 1;
        }
        // Rounds the magnitude to nearest with halves toward zero, then restores the sign: 1 * 1.5
        // - 0.5 = 1.0 gives 1, and -3 gives -(4.5 - 0.5) = -4.
        return (int) (Math.ceil(Math.abs(properExposureGap) * ratio - 0.5) * Math.signum(properExposureGap));
    }
}
