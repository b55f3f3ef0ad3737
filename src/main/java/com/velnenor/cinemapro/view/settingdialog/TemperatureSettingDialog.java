/*
 * Shows a drum picker of colour temperatures in 100 K steps and two sliders for AB and GM
 * white-balance compensation, and writes each change straight into the shared user settings. The
 * picker rows come from the camera's supported temperature range, and mTemperatureValues keeps the
 * Float behind each row so that a picked index can be turned back into a temperature. Every write
 * reads the WbExtensionData for the current WhiteBalance value, updates it, stores it back and
 * then sets the WhiteBalance again. The sliders are sized in onActivityCreated, then loaded from
 * settings and wired in onResume, and they are reloaded after each pick. Closing the dialog
 * reports a temperature event and returns result -1 to the target fragment.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.widget.DrumPicker;
import com.velnenor.cinemapro.view.widget.SliderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class for Temperature setting dialog.
 */
public class TemperatureSettingDialog extends PickerSettingDialog {
    /**
     * String resource ID for the accessibility text, appended after the white-balance
     * accessibility prefix in the title.
     */
    private final int mTitleContentDescription;
    /**
     * String resource ID shown in parentheses after the white-balance title text.
     */
    private final int mTempTitleId;
    private SliderView mAbRangeSlider;
    private SliderView mGmRangeSlider;
    /**
     * Current compensation pair: index 0 holds AB and index 1 holds GM, in the units the settings
     * store. setAbGmValuesToSlider replaces the whole array, and the slider listeners then change
     * it in place.
     */
    private float[] mAbGmValues = {0, 0};
    /**
     * Chooses between the float and integer conversions in WhiteBalance when moving between slider
     * progress and AB/GM values, so it must be set before any slider is loaded.
     */
    private boolean mIsAbGmFloatSupported;

    /**
     * Holds one Float per picker row, in row order. Each call to getDisplayValues or
     * getContentDescriptionValues clears it and fills it again, and picked positions index into
     * it.
     */
    List<Float> mTemperatureValues = new ArrayList<>();

    /**
     * Temperature in effect when the dialog first resumed, before any pick applied a new one.
     */
    private Float mBeforeTemperature;

    /**
     * Creates the dialog with the title and content description of the given setting.
     *
     * @param groupLabelSetting The UserSettingValue controlled by this Dialog.
     */
    public TemperatureSettingDialog(UserSettingValue groupLabelSetting) {
        // Both IDs are resolved once, here, and are only turned into text later, when the view
        // exists.
        mTempTitleId = UserSettingResource.getMiddleStringResId(groupLabelSetting);
        mTitleContentDescription =
                UserSettingResource.getContentDescriptionResId(groupLabelSetting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run after onCreateView, because getView() below needs the inflated layout.
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // The camera ID comes from the lens's capturing mode, and every platform range lookup in
        // this class is keyed by it.
        CameraInfo.CameraId id = CameraInfoUtil.getCameraId(((Lens) mUserSettings.get(UserSettingKey.LENS))
                .getCapturingMode());
        mIsAbGmFloatSupported = PlatformCapability.isAwbAbGmCompensationFloatSupported(id);
        // Both branches show the sliders; they differ only in where the range comes from and which
        // conversion showAbGmSlider uses.
        if (mIsAbGmFloatSupported) {
            float abMax = PlatformCapability.getAwbColorCompensationAbFloat(id).getUpper();
            float abMin = PlatformCapability.getAwbColorCompensationAbFloat(id).getLower();
            float abRange[] = {abMin, abMax};
            // Only the GM bounds are halved before being turned into slider limits; the AB bounds
            // are used as they stand.
            float gmMax = PlatformCapability.getAwbColorCompensationGmFloat(id).getUpper() / 2;
            float gmMin = PlatformCapability.getAwbColorCompensationGmFloat(id).getLower() / 2;
            float gmRange[] = {gmMin, gmMax};
            showAbGmSlider(view, abRange, gmRange,true);
        } else {
            // Integer ranges are used as two-element arrays, with the lower bound at index 0, and
            // are widened to float so the same slider setup serves both cases.
            int abRange[] = PlatformCapability.getSupportedAbRange(id);
            int gmRange[] = PlatformCapability
                    .getSupportedGmRange(id);
            showAbGmSlider(view, new float[] {abRange[0], abRange[1]},
                    new float[] {gmRange[0], gmRange[1]}, false);
        }
        // Fixes the picker height and row count, and sizes the slider rows according to screen
        // density.
        adjustPickerSize(view);
        LinearLayout .LayoutParams params = (LinearLayout.LayoutParams)
                view.findViewById(R.id.header).getLayoutParams();
        // Adds vertical padding under the header, after the layout has been inflated.
        params.bottomMargin = getResources().
                getDimensionPixelSize(R.dimen.cinema_pro_dialog_vertical_padding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the dialog, which includes getCustomView's layout, before the
        // title is customised.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        showTemperatureTitle(view);
        return view;
    }
    private void showTemperatureTitle(View view) {
        if (view == null) {
            return;
        }
        ImageView backButtonView = (ImageView) view.findViewById(R.id.top_back_button);
        backButtonView.setVisibility(View.VISIBLE);
        // The back button closes the dialog like OK: it notifies the target fragment first and
        // then runs the base class's OK path.
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTemperatureWbDialog(-1);
                onClickOk();
            }
        });

        TextView titleView = (TextView) view.findViewById(R.id.top_title);
        titleView.setPadding(getResources()
                .getDimensionPixelSize(R.dimen.cinema_pro_dialog_header_horizontal_padding),
                0, 0, 0);
        // For example, the title reads as the white-balance text followed by the setting's own
        // label in parentheses.
        titleView.setText(getString(R.string.cinema_rec_2nd_title_wb_txt) + " (" +
                getString(mTempTitleId) + ")");
        titleView.setContentDescription(getString(R.string.cinema_rec_accessibility_wb_txt)
                + getString(mTitleContentDescription));
    }

    @Override
    public void onResume() {
        // The base class resumes first, so the settings are ready before they are read here.
        super.onResume();
        WbExtensionData wbExtensionData = (WbExtensionData) mUserSettings.getExtensionValue(
                UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        // Only the first resume records the starting temperature, so a temperature that a pick has
        // already applied is never taken as the value before the change.
        if (mBeforeTemperature == null) {
            mBeforeTemperature = wbExtensionData.getTemperature(wb.getValue());
        }
        // Writes the current temperature back through setTemperature, so the settings hold it
        // through the same write path a pick would use.
        setTemperature(wbExtensionData.getTemperature(wb.getValue()));

        // The sliders exist only once showAbGmSlider has found them in onActivityCreated; without
        // them nothing is loaded or wired.
        if (null != mAbRangeSlider && null != mGmRangeSlider) {
            setAbGmValuesToSlider();
            mAbRangeSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    super.onProgressChanged(seekBar, progress, fromUser);
                    // Converts raw progress back to an AB value, stores it in mAbGmValues[0] and
                    // at once saves the whole pair, so the GM half is saved unchanged.
                    mAbGmValues[0] = WhiteBalance.convertProgressToAb(progress,
                            mIsAbGmFloatSupported);
                    setAbGmValues(mAbGmValues);
                    setAbValueText(mAbGmValues[0]);
                    ResearchUtil.getInstance().setChangeAbGm();
                }
            });
            mGmRangeSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    super.onProgressChanged(seekBar, progress, fromUser);
                    // Works like the AB listener but on index 1, so each slider changes only its
                    // own half of the saved pair.
                    mAbGmValues[1] = WhiteBalance.convertProgressToGm(progress,
                            mIsAbGmFloatSupported);
                    setAbGmValues(mAbGmValues);
                    setGmValueText(mAbGmValues[1]);
                    ResearchUtil.getInstance().setChangeAbGm();
                }
            });
        }
        View view = getView();
        if (view != null) {
            // Reset returns both sliders and both stored values to
            // WhiteBalance.INITIAL_AB_GM_VALUE, refreshes the labels, saves the pair and then
            // sends a reset event.
            view.findViewById(R.id.wb_abgm_button_reset).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    float abInitialValue = WhiteBalance.INITIAL_AB_GM_VALUE[0];
                    float gmInitialValue = WhiteBalance.INITIAL_AB_GM_VALUE[1];
                    // The initial values are cast straight to progress, without
                    // convertAbToProgress or convertGmToProgress.
                    mAbRangeSlider.setProgress((int)abInitialValue);
                    mGmRangeSlider.setProgress((int)gmInitialValue);
                    mAbGmValues[0] = abInitialValue;
                    mAbGmValues[1] = gmInitialValue;
                    setAbValueText(mAbGmValues[0]);
                    setGmValueText(mAbGmValues[1]);
                    setAbGmValues(mAbGmValues);
                    ResearchUtil.getInstance().sendResetAbGmEvent();
                }
            });
            // Focus links are set on every resume and again after each pick.
            setNextFocus(view);
        }
    }

    /**
     * Builds a vertical D-pad chain: back button, picker, reset button, AB slider, GM slider. Left
     * and right on the first three, up on the back button and down on the GM slider all point back
     * at the same view, so focus stays within these controls.
     */
    private void setNextFocus(View view) {
        if (null != mAbRangeSlider && null != mGmRangeSlider) {
            View topTitleView = view.findViewById(R.id.top_title);
            ImageView topBackButtonView = (ImageView) view.
                    findViewById(R.id.top_back_button);
            View wbTemperatureModeItemButton = view.findViewById(R.id.number_picker);
            View wbAbGmResetButtonView = view.findViewById(R.id.wb_abgm_button_reset);

            // If any of the four views is missing, no links are set at all, so a half-built chain
            // is never left behind.
            if (null == topTitleView || null == topBackButtonView ||
                    null == wbTemperatureModeItemButton || null == wbAbGmResetButtonView) {
                return;
            }
            // The title takes no focus, so the chain starts at the back button.
            topTitleView.setFocusable(false);
            topBackButtonView.setNextFocusUpId(topBackButtonView.getId());
            topBackButtonView.setNextFocusDownId(wbTemperatureModeItemButton.getId());
            topBackButtonView.setNextFocusLeftId(topBackButtonView.getId());
            topBackButtonView.setNextFocusRightId(topBackButtonView.getId());

            wbTemperatureModeItemButton.setNextFocusUpId(topBackButtonView.getId());
            wbTemperatureModeItemButton.setNextFocusDownId(wbAbGmResetButtonView.getId());
            wbTemperatureModeItemButton.setNextFocusLeftId(wbTemperatureModeItemButton.getId());
            wbTemperatureModeItemButton.setNextFocusRightId(wbTemperatureModeItemButton.getId());

            wbAbGmResetButtonView.setNextFocusUpId(wbTemperatureModeItemButton.getId());
            wbAbGmResetButtonView.setNextFocusDownId(mAbRangeSlider.getId());
            wbAbGmResetButtonView.setNextFocusLeftId(wbAbGmResetButtonView.getId());
            wbAbGmResetButtonView.setNextFocusRightId(wbAbGmResetButtonView.getId());

            mAbRangeSlider.setNextFocusUpId(wbAbGmResetButtonView.getId());
            mAbRangeSlider.setNextFocusDownId(mGmRangeSlider.getId());

            mGmRangeSlider.setNextFocusUpId(mAbRangeSlider.getId());
            mGmRangeSlider.setNextFocusDownId(mGmRangeSlider.getId());
        }
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        // This layout supplies the picker, the slider rows, the reset button and the IDs that the
        // rest of this class looks up.
        return inflater.inflate(R.layout.dialog_temperature_setting, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onCloseDialog() {
        // -1 means no row is marked, which the check below excludes before it indexes into
        // mTemperatureValues.
        int pickedValue = getMarkedPosition();

        // Locale.US keeps the digits ASCII regardless of device locale. For example, 5600.0 is
        // formatted as "5600K". A pick is applied at once, so the temperature before it is the
        // one kept at the first resume.
        String before = String.format(Locale.US, "%1$.0fK", mBeforeTemperature);

        // An event is sent only when a row is marked and there are at least two options. It
        // carries the temperature before the change and the picked temperature, both formatted as
        // in the example above.
        if (pickedValue != -1 && mTemperatureValues.size() >= 2) {
            String index = String.format(Locale.US, "%1$.0fK", mTemperatureValues.get(pickedValue));
            ResearchUtil.getInstance().sendTemperatureChangeEvent(
                    Event.Temperature.TEMPERATURE.toString(),
                    before, index, Event.ChangeLocation.MENU);
        }

        // The target fragment is told of the close, with result -1, before the base class closes
        // the dialog.
        closeTemperatureWbDialog(-1);
        super.onCloseDialog();
    }

    @Override
    protected void onPickerValueChanged(int pickedValue) {
        View view = getView();
        // With no view there are no sliders to refresh, so the pick is not applied at all.
        if (view == null) {
            return;
        }
        // A pick is saved at once, without waiting for close. The AB/GM sliders are then reloaded
        // for the current white-balance value and the focus chain is rebuilt.
        setTemperature(mTemperatureValues.get(pickedValue));
        setAbGmValuesToSlider();
        setNextFocus(view);
    }

    @Override
    protected List<String> getDisplayValues() {
        List<String> values = new ArrayList<>();
        // Reloading mTemperatureValues here keeps its row order the same as the returned labels,
        // so index i in either list refers to the same temperature.
        if (mTemperatureValues != null) {
            mTemperatureValues.clear();
            for (Float option : getOptions()) {
                mTemperatureValues.add(option);
                String temperstring = getResources().getString(
                        R.string.cinema_rec_temperature_kelvin_txt);
                // The label is formatted with the Float itself, while the accessibility text below
                // uses its int value.
                values.add(String.format(temperstring, option));
            }
        }
        return values;
    }

    @Override
    protected List<String> getContentDescriptionValues() {
        List<String> values = new ArrayList<>();
        if (mTemperatureValues != null) {
            mTemperatureValues.clear();
            for (Float option : getOptions()) {
                mTemperatureValues.add(option);
                String temperString = getResources().getString(
                        R.string.cinema_rec_accessibility_temperature_kelvin_txt);
                // intValue() truncates, so 5600.0 becomes 5600 for a format that takes an integer.
                values.add(String.format(temperString, option.intValue()));
            }
        }
        return values;
    }

    @Override
    protected List<Boolean> getEnabledItemList() {
        // Every option is enabled, and there is one entry per option, so this list has the same
        // size as the display values.
        List<Boolean> enabledList = new ArrayList<>();
        for (Float option : getOptions()) {
            enabledList.add(true);
        }
        return enabledList;
    }

    @Override
    protected int getDefaultIndex() {
        return getTemperatureDefaultIndex();
    }

    /**
     * Stores the temperature under the current WhiteBalance value, writes the extension data back
     * and only then sets the WhiteBalance, so the new data is in place when set(wb) is called.
     */
    private void setTemperature(Float pickedValue) {
        WbExtensionData wbExtensionData = (WbExtensionData) mUserSettings.getExtensionValue(
                UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        wbExtensionData.setTemperature(wb.getValue(), pickedValue);
        mUserSettings.setExtensionValue(UserSettingKey.WHITE_BALANCE, wbExtensionData);
        mUserSettings.set(wb);
    }

    /**
     * Anchors the right-hand panel's bottom to R.id.bottom and shows the AB/GM panel. It then sets
     * each slider's min and max from the given ranges through the same conversion the listeners
     * undo.
     */
    private void showAbGmSlider(View view, float[] abRange, float[] gmRange, boolean isAbGmFloat) {
        View rightFrameLayoutView = view.findViewById(R.id.right);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rightFrameLayoutView
                .getLayoutParams();
        params.bottomToBottom = R.id.bottom;
        view.findViewById(R.id.right).setLayoutParams(params);
        view.findViewById(R.id.wb_abgm_setting).setVisibility(View.VISIBLE);
        mAbRangeSlider = view.findViewById(R.id.wb_ab_seek_bar);
        if (mAbRangeSlider != null) {
            mAbRangeSlider.setMin(WhiteBalance.convertAbToProgress(abRange[0],isAbGmFloat));
            mAbRangeSlider.setMax(WhiteBalance.convertAbToProgress(abRange[1],isAbGmFloat));
        }
        mGmRangeSlider = view.findViewById(R.id.wb_gm_seek_bar);
        if (mGmRangeSlider != null) {
            mGmRangeSlider.setMin(WhiteBalance.convertGmToProgress(gmRange[0],isAbGmFloat));
            mGmRangeSlider.setMax(WhiteBalance.convertGmToProgress(gmRange[1],isAbGmFloat));
        }
        FrameLayout wbAbSliderLayout = view.findViewById(R.id.wb_ab_slider_layout);
        wbAbSliderLayout.setVisibility(View.VISIBLE);
        FrameLayout wbGmSliderLayout = view.findViewById(R.id.wb_gm_slider_layout);
        wbGmSliderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the pair for the current WhiteBalance value, writes the extension data back and then
     * sets the WhiteBalance, in the same order that setTemperature uses.
     */
    private void setAbGmValues(float[] values) {
        WbExtensionData wbExtensionData = (WbExtensionData) mUserSettings.getExtensionValue(
                UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        wbExtensionData.setAbGmValue(wb.getValue(), values);
        mUserSettings.setExtensionValue(UserSettingKey.WHITE_BALANCE, wbExtensionData);
        mUserSettings.set(wb);
    }

    /**
     * Loads the stored AB/GM pair for the current white-balance value into the sliders and labels.
     * It does nothing if either slider is missing.
     */
    private void setAbGmValuesToSlider() {
        if (null == mAbRangeSlider || null == mGmRangeSlider) {
            return;
        }
        WbExtensionData wbExtensionData = (WbExtensionData) mUserSettings.getExtensionValue(
                UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        // Replaces mAbGmValues with the array from the extension data, so the listeners from then
        // on change that array in place.
        mAbGmValues =
                wbExtensionData.getAbGmValue(wb.getValue());
        float abValue = mAbGmValues[0];
        float gmValue = mAbGmValues[1];
        mAbRangeSlider.setProgress(WhiteBalance.convertAbToProgress(abValue,mIsAbGmFloatSupported));
        mGmRangeSlider.setProgress(WhiteBalance.convertGmToProgress(gmValue,mIsAbGmFloatSupported));
        setAbValueText(abValue);
        setGmValueText(gmValue);
    }

    private void setAbValueText(float abValue) {
        String textA = getResources().getString(R.string.cinema_rec_white_balance_ab_gm_a_text);
        String textB = getResources().getString(R.string.cinema_rec_white_balance_ab_gm_b_text);
        // A positive AB value takes the A text and a negative one takes the B text; zero gets no
        // prefix at all.
        String newString = abValue > 0 ? textA : textB;
        StringBuffer fullString = new StringBuffer();
        if (abValue != 0) {
            fullString.append(newString);
        }
        // String.valueOf always gives a decimal point here, and the two regex calls strip trailing
        // zeros and then a bare point. For example, -1.5 shows as the B text plus "1.5", 2.0 as
        // the A text plus "2", and 0.0 as "0".
        fullString.append(String.valueOf(Math.abs(abValue))
                .replaceAll("0+?$", "").replaceAll("[.]$", ""));
        // Uses getView(), so this must only run while the view exists.
        TextView textView = (TextView) getView().findViewById(R.id.wb_ab_slider_text);
        textView.setText(fullString);
    }

    private void setGmValueText(float gmValue) {
        String textg = getResources().getString(R.string.cinema_rec_white_balance_ab_gm_g_text);
        String textm = getResources().getString(R.string.cinema_rec_white_balance_ab_gm_m_text);
        // The sign is mapped the other way round from AB: a positive GM value takes the M text and
        // a negative one takes the G text.
        String newString = gmValue > 0 ? textm : textg;
        StringBuffer fullString = new StringBuffer();
        if (gmValue != 0) {
            fullString.append(newString);
        }
        // Uses the same trimming as the AB label, so 3.0 becomes "3" and 0.5 stays "0.5".
        fullString.append(String.valueOf(Math.abs(gmValue))
                .replaceAll("0+?$", "").replaceAll("[.]$", ""));
        TextView textView = (TextView) getView().findViewById(R.id.wb_gm_slider_text);
        textView.setText(fullString);

    }

    /**
     * This method is used set picker size fixed while switch items move drum picker.
     */
    private void adjustPickerSize(View view) {
        if (view == null) {
            return;
        }
        // The picker height and row count come from fixed resources, whatever the number of
        // options.
        DrumPicker picker = view.findViewById(R.id.number_picker);
        ViewGroup.LayoutParams params = picker.getLayoutParams();
        int pickerHeight = getContext().getResources().getDimensionPixelSize(
                R.dimen.cinema_pro_dialog_wb_selector_short_height);
        params.height = pickerHeight;
        picker.setLayoutParams(params);
        int pickerRowCount = getContext().getResources().getInteger(
                R.integer.white_balance_picker_row);
        picker.setRowCount(pickerRowCount);
        // Screens whose densityDpi is above 420 take the "larger than 420" dimensions for
        // slider-row height and centre-icon margin; all others, including exactly 420, take the
        // "no larger than 420" ones.
        if (getContext() != null && getContext()
                .getResources().getDisplayMetrics().densityDpi > 420) {
            view.findViewById(R.id.wb_ab_slider_layout).getLayoutParams().height
                    = getResources().getDimensionPixelSize(R.dimen.
                    cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_larger_than_420);
            view.findViewById(R.id.wb_gm_slider_layout).getLayoutParams().height
                    = getResources().getDimensionPixelSize(R.dimen.
                    cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_larger_than_420);
            FrameLayout.LayoutParams wbAbLayoutParams =
                    (FrameLayout.LayoutParams) view.findViewById(R.id.wb_ab_point).getLayoutParams();
            FrameLayout.LayoutParams wbGmLayoutParams =
                    (FrameLayout.LayoutParams) view.findViewById(R.id.wb_gm_point).getLayoutParams();
            wbAbLayoutParams.topMargin = getResources().
                    getDimensionPixelSize(R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_larger_than_420);
            wbGmLayoutParams.topMargin = getResources().
                    getDimensionPixelSize(R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_larger_than_420);
        } else {
            view.findViewById(R.id.wb_ab_slider_layout).getLayoutParams().height
                    = getResources().getDimensionPixelSize(R.dimen.
                    cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_no_larger_than_420);
            view.findViewById(R.id.wb_gm_slider_layout).getLayoutParams().height
                    = getResources().getDimensionPixelSize(R.dimen.
                    cinema_pro_dialog_wb_mode_temp_ab_gm_slider_layout_height_density_no_larger_than_420);
            FrameLayout.LayoutParams wbAbLayoutParams =
                    (FrameLayout.LayoutParams) view.findViewById(R.id.wb_ab_point).getLayoutParams();
            FrameLayout.LayoutParams wbGmLayoutParams =
                    (FrameLayout.LayoutParams) view.findViewById(R.id.wb_gm_point).getLayoutParams();
            wbAbLayoutParams.topMargin = getResources().
                    getDimensionPixelSize(R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_no_larger_than_420);
            wbGmLayoutParams.topMargin = getResources().
                    getDimensionPixelSize(R.dimen.cinema_pro_dialog_wb_ab_gm_slider_center_icn_margin_density_no_larger_than_420);
        }
    }

    /**
     * An adapter whose three callbacks do nothing, so the anonymous listeners in onResume override
     * only onProgressChanged.
     */
    private static class OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Finds the row whose temperature exactly equals the stored one, comparing as float. If
     * nothing matches, or if mTemperatureValues has not been filled yet, it returns 0, the first
     * and lowest option.
     */
    private int getTemperatureDefaultIndex() {
        WbExtensionData wbExtensionData = (WbExtensionData) mUserSettings.getExtensionValue(
            UserSettingKey.WHITE_BALANCE);
        WhiteBalance wb = (WhiteBalance) mUserSettings.get(UserSettingKey.WHITE_BALANCE);
        float temperature = wbExtensionData.getTemperature(wb.getValue());
        for (int i = 0; i < mTemperatureValues.size(); i++) {
            if (temperature == mTemperatureValues.get(i)) {
                return i;
            }
        }
        return 0;
    }

    private void closeTemperatureWbDialog(int resultCodeTemperature) {
        // Without a target fragment nobody is told of the close, and the dialog still closes
        // normally.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment == null) {
            return;
        }
        Intent intent = new Intent();
        // Calls the target's onActivityResult directly with an empty Intent and the target request
        // code; -1 is the value of Activity.RESULT_OK.
        targetFragment.onActivityResult(
                getTargetRequestCode(), resultCodeTemperature, intent);
    }

    private List<Float> getOptions() {
        List<Float> options = new ArrayList<>();
        // Uses the same camera ID as onActivityCreated, so the temperature range and the slider
        // ranges come from the same camera.
        CameraInfo.CameraId id = CameraInfoUtil.getCameraId(
                ((Lens) mUserSettings.get(UserSettingKey.LENS)).getCapturingMode());
        float max = PlatformCapability.getSupportedWbTemperatureRange(id).getUpper();
        float min = PlatformCapability.getSupportedWbTemperatureRange(id).getLower();
        // If the platform capability is not prepared, the list stays empty, and so do the picker
        // labels, descriptions and enabled list.
        if (PlatformCapability.isPrepared()) {
            // Temperature options in 100K steps
            for (float i = min; i <= max; i = i + 100) {
                // Runs from min to max inclusive. For example, min 2500 and max 2800 give 2500,
                // 2600, 2700 and 2800. A max that is not a whole number of 100 K steps above min
                // is left out.
                options.add(i);
            }
        }
        return options;
    }
}
