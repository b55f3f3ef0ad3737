/*
 * Builds the white balance setting dialog. It is a picker dialog that also offers two sliders for
 * the AB and GM colour offsets, a temperature readout, and a right-header action. Setup happens in
 * onActivityCreated, which picks the slider mode and ranges from the current lens's camera, then
 * in onResume, which attaches listeners, the reset button and the focus order. Picker changes,
 * slider moves, reset clicks and results from child dialogs all go through mUserSettings. AB/GM
 * pairs are stored per preset in the white balance extension data, keyed by the preset's value.
 * The right header opens a custom or temperature sub-dialog, or toggles the auto white balance
 * lock.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WbMode;
import com.velnenor.cinemapro.configuration.parameters.WbModeExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.widget.DrumPicker;
import com.velnenor.cinemapro.view.widget.SliderView;

/**
 * White balance setting dialog.
 */
public class WhiteBalanceSettingDialog extends PickerSettingDialog {
    /**
     * Null until showAbGmSlider finds them in the layout. The listener setup, the focus chain and
     * the slider refresh all check both before touching them.
     */
    private SliderView mAbRangeSlider;
    private SliderView mGmRangeSlider;
    /**
     * Set once in onActivityCreated from the current camera. Every progress/value conversion
     * receives it, so the sliders' min, max and progress must be built and read with the same
     * flag.
     */
    private boolean mIsAbGmFloatSupported;
    /**
     * Working pair with AB at index 0 and GM at index 1. setAbGmValuesToSlider replaces it with
     * the pair stored for the current preset, and the slider listeners and the reset button then
     * update it in place.
     */
    private float[] mAbGmValues = new float[]{0f, 0f};
    /**
     * Shared by every setRightHeader call, so one handler serves the set, adjust and WB-lock
     * labels. handleOnClickRightHeader decides the action from the current white balance.
     */
    private final View.OnClickListener mRightHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleOnClickRightHeader(view);
        }
    };
    /**
     * Registered in onCreateView and removed in onDestroyView. When a
     * CustomWhiteBalanceSettingDialog detaches, focus goes back to the dialog's top button so it
     * is not left on a removed view.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDetached(FragmentManager fm, Fragment f) {
                    super.onFragmentDetached(fm, f);
                    if (f instanceof CustomWhiteBalanceSettingDialog) {
                        View view = getView();
                        if (view != null) {
                            view.findViewById(R.id.top_button).requestFocus();
                        }
                    }
                }
            };

    /**
     * No-op implementation of SeekBar.OnSeekBarChangeListener, so that
     * subclasses only need to override the methods they use.
     */
    private static class OnSeekBarChangeListener
            implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(
                SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Creates a new instance of white balance setting dialog.
     *
     * @param key a key of user setting
     * @return created object
     */
    public static WhiteBalanceSettingDialog newInstance(UserSettingKey key) {
        // The key travels in the fragment arguments under "UserSettingKey", so it is still there
        // when the framework recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("UserSettingKey", key);
        WhiteBalanceSettingDialog dialog = new WhiteBalanceSettingDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            View title = view.findViewById(R.id.top_title);
            title.setContentDescription(getString(R.string.cinema_rec_accessibility_wb_txt));
        }

        // The camera is chosen from the lens's capturing mode. Both the float capability check and
        // the AB/GM ranges are then read for that camera.
        Lens lens = (Lens) mUserSettings.get(UserSettingKey.LENS);
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(lens.getCapturingMode());
        mIsAbGmFloatSupported = PlatformCapability.isAwbAbGmCompensationFloatSupported(cameraId);
        if (mIsAbGmFloatSupported) {
            float[] abRange = {
                    PlatformCapability.getAwbColorCompensationAbFloat(cameraId).getLower(),
                    PlatformCapability.getAwbColorCompensationAbFloat(cameraId).getUpper()
            };
            // The platform's GM float bounds are halved before use. For example, reported bounds
            // of -4..4 give a slider running from -2 to 2 in GM units, while the AB bounds are
            // used as reported.
            float[] gmRange = {
                    PlatformCapability.getAwbColorCompensationGmFloat(cameraId).getLower() / 2,
                    PlatformCapability.getAwbColorCompensationGmFloat(cameraId).getUpper() / 2
            };
            showAbGmSlider(view, abRange, gmRange, true);
        } else {
            // Without float support, the integer ranges are taken as element 0 = lower and element
            // 1 = upper, and widened to float so showAbGmSlider can take both kinds.
            int[] abRange = PlatformCapability.getSupportedAbRange(cameraId);
            int[] gmRange = PlatformCapability.getSupportedGmRange(cameraId);
            showAbGmSlider(view,
                    new float[] {abRange[0], abRange[1]},
                    new float[] {gmRange[0], gmRange[1]},
                    false);
        }
        // Sizes the picker, spacing and slider rows for the WB mode and screen density. The
        // header's bottom margin is then set to the dialog's vertical padding.
        adjustLayout(view);
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) view.findViewById(
                R.id.header).getLayoutParams();
        headerParams.bottomMargin = getResources().getDimensionPixelSize(
                R.dimen.cinema_pro_dialog_vertical_padding);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getFragmentManager() != null) {
            // Passing false registers only for fragments managed directly by this FragmentManager,
            // not their children. That is enough to see the custom white balance dialog shown by
            // showDialog detach.
            getFragmentManager().registerFragmentLifecycleCallbacks(
                    mFragmentLifecycleCallbacks, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getFragmentManager() == null) {
            return;
        }
        // Only an OK result with data from a child dialog refreshes anything. The picker,
        // temperature text and sliders are all re-read from mUserSettings, because the child may
        // have changed the stored preset or its AB/GM pair.
        if (requestCode == REQUEST_ID
                && resultCode == Activity.RESULT_OK
                && data != null) {
            setPicker();
            showTemperature();
            setAbGmValuesToSlider();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean awbLock = mCameraAccessor.isAwbLocked();
        // Label for the current auto white balance lock state. It is only shown when the white
        // balance is AUTO.
        int strId = awbLock
                ? R.string.cinema_rec_common_value_on_txt
                : R.string.cinema_rec_common_value_off_txt;
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(getUserSettingKey());

        // The right header is set only for custom, temperature and AUTO presets: custom shows the
        // set label, temperature the adjust label, and AUTO the WB-lock title with on/off. For any
        // other preset the header is left as the base class made it.
        if (wb.isWhiteBalanceCustom()
                || wb.isWhiteBalanceTemperature()
                || wb == WhiteBalance.AUTO) {
            if (wb.isWhiteBalanceCustom()) {
                setRightHeader(true, -1, R.string.cinema_rec_2nd_button_set_txt,
                        mRightHeaderClickListener);
            } else if (wb.isWhiteBalanceTemperature()) {
                setRightHeader(true, -1, R.string.cinema_rec_button_adjust_txt,
                        mRightHeaderClickListener);
            } else if (wb == WhiteBalance.AUTO) {
                setRightHeader(true, R.string.cinema_rec_2nd_title_wb_lock_txt, strId,
                        mRightHeaderClickListener);
            }
        }
        showTemperature();
        // The sliders are filled from storage before new listeners are attached. On the first
        // resume, that initial setProgress therefore cannot write values back or mark AB/GM as
        // changed.
        if (mAbRangeSlider != null && mGmRangeSlider != null) {
            setAbGmValuesToSlider();
            OnSeekBarChangeListener onAbSeekBarChangeListener = new OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                    super.onProgressChanged(seekBar, progress, fromUser);
                    // Neither listener checks fromUser, so any progress change that reaches it,
                    // including one from setProgress, converts progress into an offset, stores the
                    // whole pair for the current preset, updates the label and marks AB/GM as
                    // changed for the research report.
                    mAbGmValues[0] =
                            WhiteBalance.convertProgressToAb(progress, mIsAbGmFloatSupported);
                    setAbGmValues(mAbGmValues);
                    setAbValueText(mAbGmValues[0]);
                    ResearchUtil.getInstance().setChangeAbGm();
                }
            };

            mAbRangeSlider.setOnSeekBarChangeListener(onAbSeekBarChangeListener);

            OnSeekBarChangeListener onGmSeekBarChangeListener =
                new OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        super.onProgressChanged(seekBar, progress, fromUser);
                        // Same flow as the AB listener, but it writes index 1 and uses the GM
                        // conversion, so the stored pair always carries both current offsets.
                        mAbGmValues[1] =
                                WhiteBalance.convertProgressToGm(progress, mIsAbGmFloatSupported);
                        setAbGmValues(mAbGmValues);
                        setGmValueText(mAbGmValues[1]);
                        ResearchUtil.getInstance().setChangeAbGm();
                    }
                };
            mGmRangeSlider.setOnSeekBarChangeListener(onGmSeekBarChangeListener);
        }

        // Reset moves both sliders back to the initial AB/GM pair from WhiteBalance. For custom
        // presets, GM instead goes back to the custom GM stored for that preset.
        getView().findViewById(R.id.wb_abgm_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float autoA = WhiteBalance.INITIAL_AB_GM_VALUE[0];
                float autoG = WhiteBalance.INITIAL_AB_GM_VALUE[1];

                WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
                // A custom preset keeps its own GM in the extension data, so reset restores that
                // value rather than the fixed default.
                if (wb.isWhiteBalanceCustom()) {
                    WbExtensionData wbEx = (WbExtensionData)
                            mUserSettings.getExtensionValue(UserSettingKey.WHITE_BALANCE);
                    autoG = wbEx.getCustomGm(wb.getValue());
                }

                // After moving the sliders, the method sets the values, labels and stored pair
                // directly. The final state therefore does not depend on whether setProgress
                // triggers the listeners.
                mAbRangeSlider.setProgress(
                        WhiteBalance.convertAbToProgress(autoA, mIsAbGmFloatSupported));

                mGmRangeSlider.setProgress(
                        WhiteBalance.convertGmToProgress(autoG, mIsAbGmFloatSupported));

                mAbGmValues[0] = autoA;
                mAbGmValues[1] = autoG;

                setAbValueText(autoA);
                setGmValueText(autoG);

                setAbGmValues(mAbGmValues);

                ResearchUtil.getInstance().sendResetAbGmEvent();
            }
        });

        // Runs last, once both sliders and the reset button are in place.
        setNextFocus();
    }

    /**
     * Builds a vertical keyboard/D-pad focus chain: number picker, reset button, AB slider, GM
     * slider. It does nothing when the view, either slider, the picker or the reset button is
     * missing.
     */
    private void setNextFocus() {
        View view = getView();
        if (view == null) {
            return;
        }
        if (mAbRangeSlider == null || mGmRangeSlider == null) {
            return;
        }

        View numberPicker = view.findViewById(R.id.number_picker);
        View reset = view.findViewById(R.id.wb_abgm_button_reset);

        if (numberPicker == null || reset == null) {
            return;
        }

        // Up and down between the picker and the reset button are set in both directions, so
        // moving focus down and back up returns to the same view.
        numberPicker.setNextFocusDownId(reset.getId());
        reset.setNextFocusUpId(numberPicker.getId());

        // Left/right on the reset button and down on the last slider point to
        // themselves so that the focus does not move.
        reset.setNextFocusDownId(mAbRangeSlider.getId());
        reset.setNextFocusLeftId(reset.getId());
        reset.setNextFocusRightId(reset.getId());

        mAbRangeSlider.setNextFocusUpId(reset.getId());
        mAbRangeSlider.setNextFocusDownId(mGmRangeSlider.getId());

        mGmRangeSlider.setNextFocusUpId(mAbRangeSlider.getId());
        mGmRangeSlider.setNextFocusDownId(mGmRangeSlider.getId());
    }

    @Override
    protected View getCustomView(
        LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_white_balance_setting, container, false);
    }

    @Override
    public void onDestroyView() {
        // Removes the callbacks registered in onCreateView, so a destroyed view never receives
        // focus requests from child dialogs detaching.
        if (getFragmentManager() != null) {
            getFragmentManager().unregisterFragmentLifecycleCallbacks(
                    mFragmentLifecycleCallbacks);
        }
        super.onDestroyView();
    }

    @Override
    protected void onCloseDialog() {
        // An AB/GM change event is sent only if a slider listener marked a change. Resetting alone
        // sends the separate reset event instead.
        if (ResearchUtil.getInstance().isAbGmChanged()) {
            // A fresh two-element array is passed, so later changes to mAbGmValues do not alter
            // what the event carries.
            float[] abGmValues = new float[]{mAbGmValues[0], mAbGmValues[1]};
            ResearchUtil.getInstance().sendChangeAbGmEvent(abGmValues,
                    mUserSettings.get(getUserSettingKey()));
        }
        super.onCloseDialog();
    }

    @Override
    protected void onPickerValueChanged(int pickerValue) {
        super.onPickerValueChanged(pickerValue);
        View view = getView();
        if (view == null) {
            return;
        }
        // The header is shown only in TEMPERATURE WB mode. The label and action are then reset for
        // the newly picked preset, in the same cases as onResume.
        WbMode wbMode = (WbMode) mUserSettings.get(UserSettingKey.WB_MODE);
        updateRightHeaderVisibility(view, wbMode == WbMode.TEMPERATURE);

        WhiteBalance wb = (WhiteBalance) mUserSettings.get(getUserSettingKey());

        if (wb.isWhiteBalanceCustom()) {
            setRightHeader(true, -1, R.string.cinema_rec_2nd_button_set_txt,
                    mRightHeaderClickListener);
        } else if (wb.isWhiteBalanceTemperature()) {
            setRightHeader(true, -1, R.string.cinema_rec_button_adjust_txt,
                    mRightHeaderClickListener);
        } else if (wb == WhiteBalance.AUTO) {
            boolean awbLock = mCameraAccessor.isAwbLocked();
            int strId = awbLock
                    ? R.string.cinema_rec_common_value_on_txt
                    : R.string.cinema_rec_common_value_off_txt;
            setRightHeader(true, R.string.cinema_rec_2nd_title_wb_lock_txt, strId,
                    mRightHeaderClickListener);
        }
        showTemperature();
        // Records the picked preset under the current WB mode in the WB_MODE extension data. The
        // sliders are then reloaded, because each preset has its own stored AB/GM pair.
        saveWbModeWhiteBalance(wb);
        setAbGmValuesToSlider();
    }

    private void handleOnClickRightHeader(View view) {
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        if (wb.isWhiteBalanceCustom()) {
            // Both sub-dialogs are shown with REQUEST_ID. Their result reaches onActivityResult,
            // which refreshes the picker, temperature and sliders.
            showDialog(new CustomWhiteBalanceSettingDialog(), "setting_dialog", REQUEST_ID);
        } else if (wb.isWhiteBalanceTemperature()) {
            showDialog(new TemperatureSettingDialog(wb), "setting_dialog", REQUEST_ID);
        } else { // auto
            // In auto mode the label flips to the new state before the camera request is made, so
            // the header shows the requested lock state rather than waiting for the camera.
            boolean awbLock = mCameraAccessor.isAwbLocked();
            if (!awbLock) {
                updateRightHeaderValue(view, R.string.cinema_rec_common_value_on_txt);
                mCameraAccessor.requestSwitchAwbLock(true);
            } else {
                updateRightHeaderValue(view, R.string.cinema_rec_common_value_off_txt);
                mCameraAccessor.requestSwitchAwbLock(false);
            }
        }
    }

    /**
     * Fills the temperature readout only in TEMPERATURE WB mode. In other modes the views keep
     * whatever adjustLayout and the layout gave them.
     */
    private void showTemperature() {
        View view = getView();
        if (view == null) {
            return;
        }
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(getUserSettingKey());

        WbMode wbMode = (WbMode) mUserSettings.get(UserSettingKey.WB_MODE);
        if (wbMode == WbMode.TEMPERATURE) {
            View tempTitle = view.findViewById(R.id.wb_temperature_txt);
            tempTitle.setVisibility(View.VISIBLE);
            Lens lens = (Lens) mUserSettings.get(UserSettingKey.LENS);
            CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(lens.getCapturingMode());
            WbExtensionData wbEx =
                    (WbExtensionData) mUserSettings.getExtensionValue(UserSettingKey.WHITE_BALANCE);
            // The temperature is looked up by the preset's value in the extension data. It is
            // formatted for the current camera, for both the visible text and the accessibility
            // description.
            float temp = wbEx.getTemperature(wb.getValue());
            String text;
            String cDescriptionText;
            // AUTO has no fixed temperature, so the auto label is used as both the text and the
            // content description.
            if (wb == WhiteBalance.AUTO) {
                text = getString(R.string.cinema_rec_1st_value_wb_auto_txt);
                cDescriptionText = text;
            } else {
                text = WhiteBalance.getTemperatureDisplayText(getContext(),
                        cameraId, temp, R.string.cinema_rec_temperature_kelvin_txt);
                cDescriptionText = WhiteBalance.getTemperatureContentDescriptionText(getContext(),
                        cameraId, temp,
                        R.string.cinema_rec_accessibility_temperature_kelvin_txt);
            }
            TextView titleTextView = view.findViewById(R.id.wb_temperature_title_txt);
            TextView valueTextView = view.findViewById(R.id.wb_temperature_value);
            valueTextView.setText(text);
            titleTextView
                    .setContentDescription(getString(R.string.cinema_rec_accessibility_temperature_txt));
            valueTextView.setContentDescription(cDescriptionText);
        }
    }

    private void showAbGmSlider(
            View view, float[] abRange, float[] gmRange, boolean isFloatSupported) {
        // Anchors the right column's bottom to the bottom view, so the column spans down to it
        // once the AB/GM block is visible.
        ViewGroup.LayoutParams lp = view.findViewById(R.id.right).getLayoutParams();
        ((ConstraintLayout.LayoutParams) lp).bottomToBottom = R.id.bottom;
        view.findViewById(R.id.right).setLayoutParams(lp);

        view.findViewById(R.id.wb_abgm_setting).setVisibility(View.VISIBLE);
        mAbRangeSlider = view.findViewById(R.id.wb_ab_seek_bar);
        if (mAbRangeSlider != null) {
            // Each slider's min and max are the range ends passed through the same conversion the
            // listeners reverse. Progress therefore always maps back into the camera's AB or GM
            // range.
            mAbRangeSlider.setMin(
                    WhiteBalance.convertAbToProgress(
                            abRange[0], isFloatSupported));
            mAbRangeSlider.setMax(
                    WhiteBalance.convertAbToProgress(
                            abRange[1], isFloatSupported));
        }

        mGmRangeSlider = view.findViewById(R.id.wb_gm_seek_bar);
        if (mGmRangeSlider != null) {
            mGmRangeSlider.setMin(
                    WhiteBalance.convertGmToProgress(
                            gmRange[0], isFloatSupported));
            mGmRangeSlider.setMax(
                    WhiteBalance.convertGmToProgress(
                            gmRange[1], isFloatSupported));
        }

        View abSeekBarLayout = view.findViewById(R.id.wb_ab_slider_layout);
        abSeekBarLayout.setVisibility(View.VISIBLE);
        View gmSeekBarLayout = view.findViewById(R.id.wb_gm_slider_layout);
        gmSeekBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the pair into the extension entry for the current preset and stores the extension
     * back. It then calls set with the unchanged white balance value from mUserSettings.
     */
    private void setAbGmValues(float[] abGmValues) {
        WbExtensionData wbEx =
                (WbExtensionData) mUserSettings.getExtensionValue(UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        wbEx.setAbGmValue(wb.getValue(), abGmValues);
        mUserSettings.setExtensionValue(UserSettingKey.WHITE_BALANCE, wbEx);
        mUserSettings.set(mUserSettings.get(UserSettingKey.WHITE_BALANCE));
    }

    /**
     * Keeps, per WB mode, which white balance was last picked in it. It reads and writes the
     * WB_MODE extension data as a whole.
     */
    private void saveWbModeWhiteBalance(WhiteBalance wb) {
        WbModeExtensionData wbme =
                (WbModeExtensionData) mUserSettings.getExtensionValue(UserSettingKey.WB_MODE);
        WbMode wbMode = (WbMode) mUserSettings.get(UserSettingKey.WB_MODE);
        wbme.setWhiteBalance(wbMode, wb);
        mUserSettings.setExtensionValue(UserSettingKey.WB_MODE, wbme);
    }

    /**
     * Loads the stored pair for the current preset into mAbGmValues, moves both sliders to it and
     * updates both labels. It is skipped when the sliders were not found.
     */
    private void setAbGmValuesToSlider() {

        if (mAbRangeSlider == null || mGmRangeSlider == null) {
            return;
        }

        WbExtensionData wbEx =
                (WbExtensionData) mUserSettings.getExtensionValue(UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        // The field now refers to the array returned for this preset, and later listener writes go
        // into that array before setAbGmValues stores it.
        mAbGmValues = wbEx.getAbGmValue(wb.getValue());
        float currentAb = mAbGmValues[0];
        float currentGm = mAbGmValues[1];
        mAbRangeSlider.setProgress(
                WhiteBalance.convertAbToProgress(currentAb, mIsAbGmFloatSupported));
        mGmRangeSlider.setProgress(
                WhiteBalance.convertGmToProgress(currentGm, mIsAbGmFloatSupported));

        setAbValueText(currentAb);
        setGmValueText(currentGm);
    }

    /**
     * Positive AB gets the a_text label and negative gets the b_text label. Zero gets no label, so
     * it shows only the number.
     */
    private void setAbValueText(float currentAb) {
        String abLabel = currentAb > 0
                ? getResources().getString(R.string.cinema_rec_white_balance_ab_gm_a_text)
                : getResources().getString(R.string.cinema_rec_white_balance_ab_gm_b_text);
        StringBuffer sb = new StringBuffer();
        if (currentAb != 0) {
            sb.append(abLabel);
        }
        // Trailing zeros and then a trailing dot are removed from the magnitude. For example, 1.50
        // becomes "1.5", 2.0 becomes "2" and 0.0 becomes "0".
        sb.append(String.valueOf(Math.abs(currentAb)).replaceAll("0+?$", "").replaceAll("[.]$", ""));
        TextView abText = getView().findViewById(R.id.wb_ab_slider_text);
        abText.setText(sb);
    }

    /**
     * Same format as the AB text: positive GM uses the m_text label and negative uses the g_text
     * label. The magnitude is trimmed with the same two regexes.
     */
    private void setGmValueText(float currentGm) {
        String gmLabel = currentGm > 0
                ? getResources().getString(R.string.cinema_rec_white_balance_ab_gm_m_text)
                : getResources().getString(R.string.cinema_rec_white_balance_ab_gm_g_text);
        StringBuffer sb = new StringBuffer();
        if (currentGm != 0) {
            sb.append(gmLabel);
        }
        sb.append(String.valueOf(Math.abs(currentGm)).replaceAll("0+?$", "").replaceAll("[.]$",""));
        TextView gmText = getView().findViewById(R.id.wb_gm_slider_text);
        gmText.setText(sb);
    }

    /**
     * Does nothing on a null view. Otherwise it sizes the picker, middle spacing and AB/GM block
     * by WB mode, then the slider rows and centre markers by screen density.
     */
    private void adjustLayout(View view) {
        if (view != null) {
            DrumPicker picker = view.findViewById(R.id.number_picker);
            ViewGroup.LayoutParams pp = picker.getLayoutParams();

            WbMode wbMode = (WbMode) mUserSettings.get(UserSettingKey.WB_MODE);

            // Temperature mode shows the temperature title and middle space, and uses the
            // temperature-mode heights and picker row count for the picker, space and AB/GM block.
            if (wbMode == WbMode.TEMPERATURE) {
                View tempTitle = view.findViewById(R.id.wb_temperature_txt);
                tempTitle.setVisibility(View.VISIBLE);

                View middleSpace = view.findViewById(R.id.wb_middle_space);
                middleSpace.setVisibility(View.VISIBLE);

                pp.height =  getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_selector_height);
                picker.setRowCount(getResources().getInteger(
                        R.integer.white_balance_wb_mode_temp_picker_row));

                ViewGroup.LayoutParams mp = middleSpace.getLayoutParams();
                mp.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_middle_space_height);

                View abgmSetting = view.findViewById(R.id.wb_abgm_setting);
                ViewGroup.LayoutParams ap = abgmSetting.getLayoutParams();
                ap.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_ab_gm_setting_height);

            } else {
                // Other modes use the short picker height and the plain white balance row count.
                pp.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_selector_short_height);
                picker.setLayoutParams(pp);
                picker.setRowCount(getResources().getInteger(R.integer.white_balance_picker_row));
            }

            // check density
            if (getContext() != null
                    && getContext().getResources().getDisplayMetrics().densityDpi
                    > 420) {
                // Reached only when densityDpi is above 420, so 440 uses these dimensions while
                // exactly 420 falls to the other branch. Both slider rows and both centre markers
                // get the same values.
                View ab = view.findViewById(R.id.wb_ab_slider_layout);
                ViewGroup.LayoutParams abP = ab.getLayoutParams();
                abP.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_larger_than_420);
                View gm = view.findViewById(R.id.wb_gm_slider_layout);
                ViewGroup.LayoutParams gmP = gm.getLayoutParams();
                gmP.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_larger_than_420);
                FrameLayout.LayoutParams abMark
                        = (FrameLayout.LayoutParams) view.findViewById(R.id.wb_ab_point).getLayoutParams();
                FrameLayout.LayoutParams gmMark
                        = (FrameLayout.LayoutParams) view.findViewById(R.id.wb_gm_point).getLayoutParams();
                abMark.topMargin = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_larger_than_420);
                gmMark.topMargin = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_larger_than_420);

            } else {
                // Used for densities of 420 or less, and also when getContext() is null, with the
                // no-larger-than-420 heights and marker margins.
                View ab = view.findViewById(R.id.wb_ab_slider_layout);
                ViewGroup.LayoutParams abP = ab.getLayoutParams();
                abP.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_no_larger_than_420);
                View gm = view.findViewById(R.id.wb_gm_slider_layout);
                ViewGroup.LayoutParams gmP = gm.getLayoutParams();
                gmP.height = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_no_larger_than_420);
                FrameLayout.LayoutParams abMark
                        = (FrameLayout.LayoutParams) view.findViewById(R.id.wb_ab_point).getLayoutParams();
                FrameLayout.LayoutParams gmMark
                        = (FrameLayout.LayoutParams) view.findViewById(R.id.wb_gm_point).getLayoutParams();
                abMark.topMargin = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_no_larger_than_420);
                gmMark.topMargin = getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_no_larger_than_420);

            }
        }
    }
}
