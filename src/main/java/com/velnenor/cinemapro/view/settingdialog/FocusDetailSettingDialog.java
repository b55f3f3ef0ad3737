/*
 * Runs a picker dialog for pull-focus speed with an extra row that switches the focus label on or
 * off, and both choices are written to the CinemaSettings singleton as soon as they change. The
 * speed options are loaded once, sorted in descending order and cached. The display strings, the
 * enabled flags, the default index and the value-change callback all index into that same cached
 * array. The focus label state is recorded in onResume and compared with the current value when
 * the dialog closes, to send a research event. The dialog also sets fixed row heights by screen
 * density and a D-pad focus chain between the label row, the picker and the OK button.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.parameters.CinemaSettingResource;
import com.velnenor.cinemapro.setting.parameters.FocusSpeed;
import com.velnenor.cinemapro.view.widget.DrumPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FocusDetailSettingDialog extends PickerSettingDialog {
    protected static final String KEY_FOCUS_RANGE = "FocusRange";
    /**
     * The picker shows three rows.
     */
    private static final int PICKER_ROW_COUNT = 3;
    /**
     * Declared in this class, so every reference here, read through getValues, uses this cached
     * FocusSpeed array and not any inherited field with the same name.
     */
    private FocusSpeed[] mValues;
    /**
     * Focus label value captured in onResume and reported as the starting value in onCloseDialog.
     */
    private boolean mIsInitialFocusLabelEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // super.onCreateView may return null; the returned view is passed on as it is, with no
        // changes.
        if (view != null) {
            View settingView = view.findViewById(R.id.setting_view);
            settingView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.left).setBackgroundColor(Color.TRANSPARENT);
            view.findViewById(R.id.right).setBackgroundColor(Color.TRANSPARENT);
            view.findViewById(R.id.center).setBackgroundColor(Color.TRANSPARENT);
            view.findViewById(R.id.bottom).setBackgroundColor(Color.TRANSPARENT);

            DrumPicker numberPicker = (DrumPicker) view.findViewById(R.id.number_picker);
            // Change row size of picker.
            numberPicker.setRowCount(PICKER_ROW_COUNT);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // Each click reads the stored flag, inverts it and writes it back at once, so the setting
        // changes before OK is pressed.
        final View focusLabelSettingView = getView().findViewById(R.id.focus_label_setting);
        final TextView focusLabelSettingTextView = (TextView) getView().findViewById(R.id.focus_label);
        if (focusLabelSettingTextView != null && focusLabelSettingView != null) {
            focusLabelSettingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isFocusLabelEnabled =
                            !CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED).booleanValue();

                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED, isFocusLabelEnabled);
                    if (isFocusLabelEnabled) {
                        focusLabelSettingTextView.setText(R.string.cinema_rec_common_value_on_txt);
                    } else {
                        focusLabelSettingTextView.setText(R.string.cinema_rec_common_value_off_txt);
                    }
                }
            });
        }

        // Change layout of picker, title and focus items to fix height.
        LinearLayout.LayoutParams pickerParams =
                (LinearLayout.LayoutParams) rootView.findViewById(R.id.number_picker).getLayoutParams();
        LinearLayout.LayoutParams topTitleParams =
                (LinearLayout.LayoutParams) rootView.findViewById(R.id.top_title).getLayoutParams();
        LinearLayout.LayoutParams focusLabelSettingParams =
                (LinearLayout.LayoutParams) rootView.findViewById(R.id.focus_label_setting).getLayoutParams();
        LinearLayout.LayoutParams focusSpeedParams =
                (LinearLayout.LayoutParams) rootView.findViewById(R.id.focus_speed).getLayoutParams();

        // A null context falls into the else branch; only densities above 420 dpi use the larger
        // dimension set.
        if (getContext() != null && getContext().getResources().getDisplayMetrics().densityDpi > 420) {
            pickerParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_focus_detail_dialog_selector_height_density_larger_than_420);
            topTitleParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_dialog_bar_height_density_larger_than_420);
            focusLabelSettingParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_dialog_focus_item_height_density_larger_than_420);
            focusSpeedParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_dialog_focus_item_height_density_larger_than_420);
        } else {
            pickerParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_focus_detail_dialog_selector_height_density_no_larger_than_420);
            topTitleParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_dialog_bar_height_density_no_larger_than_420);
            focusLabelSettingParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_dialog_focus_item_height_density_no_larger_than_420);
            focusSpeedParams.height = getResources().getDimensionPixelSize(
                    R.dimen.cinema_pro_dialog_focus_item_height_density_no_larger_than_420);
        }
    }

    @Override
    public void onResume() {
        // The snapshot, label text and focus chain are set before super.onResume runs.
        mIsInitialFocusLabelEnabled =
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED).booleanValue();
        View rootView = getView();
        if (rootView != null) {
            TextView focusLabelSettingTextView = ((TextView) rootView.findViewById(R.id.focus_label));
            focusLabelSettingTextView.setText(mIsInitialFocusLabelEnabled
                    ? R.string.cinema_rec_common_value_on_txt
                    : R.string.cinema_rec_common_value_off_txt);

            View numberPicker = rootView.findViewById(R.id.number_picker);
            View focusLabelSetting = rootView.findViewById(R.id.focus_label_setting);
            View okButton = rootView.findViewById(R.id.ok_button);

            // The D-pad moves up and down through label, picker and OK. Left and right point each
            // view at itself, the label's up points at itself, and OK's down points at itself, so
            // focus cannot leave these three views.
            numberPicker.setNextFocusUpId(focusLabelSetting.getId());
            numberPicker.setNextFocusDownId(okButton.getId());
            numberPicker.setNextFocusLeftId(numberPicker.getId());
            numberPicker.setNextFocusRightId(numberPicker.getId());
            focusLabelSetting.setNextFocusUpId(focusLabelSetting.getId());
            focusLabelSetting.setNextFocusDownId(numberPicker.getId());
            focusLabelSetting.setNextFocusLeftId(focusLabelSetting.getId());
            focusLabelSetting.setNextFocusRightId(focusLabelSetting.getId());
            okButton.setNextFocusUpId(numberPicker.getId());
            okButton.setNextFocusDownId(okButton.getId());
            okButton.setNextFocusLeftId(okButton.getId());
            okButton.setNextFocusRightId(okButton.getId());
        }

        super.onResume();
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_focus_detail_setting, container, false);
    }

    @Override
    protected List<String> getDisplayValues() {
        List<String> displayValueList = new ArrayList<>();
        // Each entry is the speed's short string, a space, and the seconds unit string, in the
        // cached descending order.
        for (FocusSpeed value : getValues()) {
            displayValueList.add(
                    getString(CinemaSettingResource.getShortStringResId(value))
                            + " "
                            + getString(R.string.cinema_rec_3rd_value_focus_speed_sec_txt)
            );
        }
        return displayValueList;
    }

    @Override
    protected List<Boolean> getEnabledItemList() {
        List<Boolean> isEnabledList = new ArrayList<>();
        // Every speed is enabled: one true per cached value.
        for (int i = 0; i < getValues().length; i++) {
            isEnabledList.add(true);
        }
        return isEnabledList;
    }

    private FocusSpeed[] getValues() {
        // Loaded and sorted only on the first call, with reverse natural ordering. Later calls
        // return the same array, so positions given to onPickerValueChanged and getDefaultIndex
        // match the displayed list.
        if (mValues == null) {
            mValues = CinemaSettings.getInstance().getOptions(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED);
            Arrays.sort(mValues, Collections.reverseOrder());
        }
        return mValues;
    }

    @Override
    protected int getDefaultIndex() {
        // Matches by reference and falls back to 0 when the stored speed is not among the options.
        FocusSpeed value = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED);
        for (int i = 0; i < getValues().length; i++) {
            if (value == getValues()[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onPickerValueChanged(int position) {
        // Each picker move stores the speed right away; there is no separate commit on OK.
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED, getValues()[position]);
    }

    @Override
    protected void onCloseDialog() {
        boolean isFocusLabelEnabled =
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED).booleanValue();

        // The event is sent on every close, even when the label setting did not change.
        ResearchUtil.getInstance().sendFocusMarkerChangeEvent(
                mIsInitialFocusLabelEnabled,
                isFocusLabelEnabled,
                Event.ChangeSettingAction.SET,
                Event.ChangeLocation.MENU);

        super.onCloseDialog();
    }

    @Override
    public void setPicker() {
        super.setPicker();

        View view = getView();
        if (view == null) {
            return;
        }

        DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
        // Clears the center-click listener that super.setPicker may have set, so tapping the
        // center item does nothing.
        picker.setOnCenterClickListener(null);
    }

    @Override
    protected int getPositiveButtonId() {
        return R.string.cinema_rec_dialog_button_ok_txt;
    }

    @Override
    protected int getTitleId() {
        return R.string.cinema_rec_3rd_title_focus_settings_txt;
    }
}
