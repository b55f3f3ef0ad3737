/*
 * A composite focus control that inflates its child layout once XML inflation finishes, then
 * exposes the inner focus slider, two marker seek bars, two pull-focus buttons and far/near press
 * buttons through setters and listener hooks. Child views are looked up only in onFinishInflate,
 * which the framework calls after inflating this view from XML, so every other method depends on
 * that having run first; before it, all fields are null. setFocusRange and changeFocusRangeDisplay
 * share one visibility rule: the far/near buttons follow the slider's enabled state, and the
 * markers and pull buttons also need focus pull to be enabled.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;

public class FocusSliderView extends FrameLayout {
    private SliderView mFocusSeekBar;

    private SeekBar mLabelSeekBar1st;
    private SeekBar mLabelSeekBar2nd;

    private View mFrame;
    private View mImpl;
    private Button mPullFocusButton1st;
    private Button mPullFocusButton2nd;
    private PressButton mFocusButtonFar;
    private PressButton mFocusButtonNear;

    public FocusSliderView(Context context) {
        super(context);
    }

    public FocusSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusSliderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        inflate(getContext(), R.layout.view_focus_slider, this);
        mFrame = findViewById(R.id.view_focus_slider_frame);
        mImpl = findViewById(R.id.view_focus_slider_impl);

        mLabelSeekBar1st = findViewById(R.id.seekbar_focus_label_1st);
        // The marker seek bars are disabled so they only show positions and take no touch input;
        // their progress comes from setFocusLabelPosition1st/2nd.
        mLabelSeekBar1st.setEnabled(false);
        mLabelSeekBar2nd = findViewById(R.id.seekbar_focus_label_2nd);
        mLabelSeekBar2nd.setEnabled(false);
        mFocusSeekBar = findViewById(R.id.seekbar_focus);
        mPullFocusButton1st = findViewById(R.id.focus_speed_button_1st);
        // The accessibility label is built by formatting the marker name string into a shared
        // button template, giving each pull button its own spoken name.
        mPullFocusButton1st.setContentDescription(getResources()
                .getString(R.string.cinema_rec_accessibility_marker_button_txt, getResources()
                        .getString(R.string.cinema_rec_focus_marker_indicator_1st_txt)));
        mPullFocusButton2nd = findViewById(R.id.focus_speed_button_2nd);
        mPullFocusButton2nd.setContentDescription(getResources()
                .getString(R.string.cinema_rec_accessibility_marker_button_txt, getResources()
                        .getString(R.string.cinema_rec_focus_marker_indicator_2nd_txt)));
        mFocusButtonFar = findViewById(R.id.button_focus_far);
        mFocusButtonNear = findViewById(R.id.button_focus_near);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure has to run first because it measures mFrame; the swapped values below
        // read its measured size. For example, a frame measured 800 wide and 120 tall lets the
        // inner view take at most 120 of width and 800 of height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The inner view is laid out rotated, so the frame's height and width are swapped.
        int w = MeasureSpec.makeMeasureSpec(mFrame.getMeasuredHeight(), MeasureSpec.AT_MOST);
        int h = MeasureSpec.makeMeasureSpec(mFrame.getMeasuredWidth(), MeasureSpec.AT_MOST);
        mImpl.measure(w, h);
    }

    public void setFocusLabelPosition1st(int progress) {
        mLabelSeekBar1st.setProgress(progress);
    }

    public void setFocusLabelPosition2nd(int progress) {
        mLabelSeekBar2nd.setProgress(progress);
    }

    public void setFocusRange(FocusRange focusRange, int progress, boolean isFocusPullEnabled) {
        // The slider is interactive only when the range's key is selectable and the range is MF;
        // any other range disables it and hides all six extra controls, whatever
        // isFocusPullEnabled says.
        boolean enabelSeekBar = focusRange.getKey().isSelectable()
                && focusRange == FocusRange.MF;
        mFocusSeekBar.setEnabled(enabelSeekBar);
        // The slider and both marker bars share a maximum of 999, so a progress value means the
        // same position on each of them.
        mFocusSeekBar.setMax(999);
        mFocusSeekBar.setProgress(progress);
        mLabelSeekBar1st.setMax(999);
        mLabelSeekBar1st.setVisibility(
                enabelSeekBar && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        // Each call moves both markers to the far end of the 999 scale until
        // setFocusLabelPosition1st/2nd places them again.
        mLabelSeekBar1st.setProgress(999);
        mLabelSeekBar2nd.setMax(999);
        mLabelSeekBar2nd.setVisibility(
                enabelSeekBar && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mLabelSeekBar2nd.setProgress(999);

        mPullFocusButton1st.setVisibility(
                enabelSeekBar && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mPullFocusButton2nd.setVisibility(
                enabelSeekBar && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mFocusButtonFar.setVisibility(enabelSeekBar ? View.VISIBLE : View.INVISIBLE);
        mFocusButtonNear.setVisibility(enabelSeekBar ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Applies the same visibility rule as setFocusRange, but takes the enabled state directly and
     * leaves the maximum and progress of every bar unchanged.
     */
    public void changeFocusRangeDisplay(boolean isFocusRangeEnabled, boolean isFocusPullEnabled) {
        mFocusSeekBar.setEnabled(isFocusRangeEnabled);
        mLabelSeekBar1st.setVisibility(
                isFocusRangeEnabled && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mLabelSeekBar2nd.setVisibility(
                isFocusRangeEnabled && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mPullFocusButton1st.setVisibility(
                isFocusRangeEnabled && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mPullFocusButton2nd.setVisibility(
                isFocusRangeEnabled && isFocusPullEnabled ? View.VISIBLE : View.INVISIBLE);
        mFocusButtonFar.setVisibility(
                isFocusRangeEnabled ? View.VISIBLE : View.INVISIBLE);
        mFocusButtonNear.setVisibility(
                isFocusRangeEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFocusProgress(int progress) {
        mFocusSeekBar.setProgress(progress);
    }

    public int getFocusProgress() {
        return mFocusSeekBar.getProgress();
    }

    public int getFocusMin() {
        return mFocusSeekBar.getMin();
    }

    public int getFocusMax() {
        return mFocusSeekBar.getMax();
    }

    /**
     * Only the main slider gets this listener; the marker bars have none.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mFocusSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setOnPullFocus1stClickListener(OnClickListener listener) {
        mPullFocusButton1st.setOnClickListener(listener);
    }

    public void setOnPullFocus2ndClickListener(OnClickListener listener) {
        mPullFocusButton2nd.setOnClickListener(listener);
    }

    public void setOnFocusFarPressListener(PressButton.OnPressButtonEventListener listener) {
        mFocusButtonFar.setOnPressButtonEventListener(listener);
    }

    public void setOnFocusNearPressListener(PressButton.OnPressButtonEventListener listener) {
        mFocusButtonNear.setOnPressButtonEventListener(listener);
    }

    /**
     * isPressed is unboxed, so it must not be null.
     */
    public void setFocusFarPressed(Boolean isPressed) {
        mFocusButtonFar.setPressed(isPressed);
    }

    public void setFocusNearPressed(Boolean isPressed) {
        mFocusButtonNear.setPressed(isPressed);
    }
}
