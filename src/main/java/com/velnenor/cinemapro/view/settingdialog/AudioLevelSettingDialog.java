/*
 * Shows a drum picker of audio levels alongside a live level meter, a mic-selection row and a
 * wind-noise row. The level options are read once from the settings store and cached, so labels,
 * enabled flags and index lookups all use the same order. Each picker change is applied to the
 * audio device manager at once, and the first level in effect before any change is kept. On close,
 * one research event records that level against the marked one. The meter widget and a mic-refresh
 * listener are registered with the device manager in onCreateView and unregistered in
 * onDestroyView.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.SettingInfoActivity;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.controller.launcher.ApplicationLauncher;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.parameters.AudioLevel;
import com.velnenor.cinemapro.setting.parameters.CinemaSettingResource;
import com.velnenor.cinemapro.setting.parameters.Mic;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.tutorial.TutorialType;
import com.velnenor.cinemapro.view.widget.DrumPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog for audio level.
 */
public class AudioLevelSettingDialog extends PickerSettingDialog {

    /**
     * Number of visible drum rows, applied in onCreateView once the base view exists.
     */
    private static final int PICKER_ROW_COUNT = 3;
    /**
     * Stays null when the host activity does not implement UpdateDisplayMonitor; onDestroyView
     * then skips unregistering the meter from it.
     */
    private UpdateDisplayMonitor mUpdateDisplayMonitor;
    /**
     * A single instance, so the object unregistered in onDestroyView is the same one registered in
     * onCreateView.
     */
    private final AudioResourceChangedListenerImpl mAudioResourceChangedListener =
            new AudioResourceChangedListenerImpl();
    /**
     * Filled lazily by getValues; null until the first call.
     */
    private AudioLevel[] mValues;
    /**
     * Level in effect before the picker first applied a change, or null if it has not changed.
     */
    private AudioLevel mBeforeAudioLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup below runs only when the superclass produced a view, and the later lifecycle
        // methods check for a view the same way.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            DrumPicker picker = view.findViewById(R.id.number_picker);
            picker.setRowCount(PICKER_ROW_COUNT);
            setAudioLevelMeter(view);
            // Lets external-mic plug and unplug events refresh the mic row while the dialog is
            // shown; this is paired with the unregistration in onDestroyView.
            AudioDeviceManager.getInstance().registerAudioResourceChangedListener(mAudioResourceChangedListener);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        View view = getView();
        if (view != null) {
            // Unregisters the meter from the display monitor only when setAudioLevelMeter found
            // one; the record listener and resource listener are removed in any case.
            if (mUpdateDisplayMonitor != null) {
                mUpdateDisplayMonitor
                        .unregisterUpdateDisplayListener(
                                (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.audio_level_widget));
            }

            AudioDeviceManager.getInstance()
                    .unregisterAudioRecordListener(
                            (AudioDeviceManager.AudioRecorderListener) view.findViewById(R.id.audio_level_widget));
            AudioDeviceManager.getInstance().unregisterAudioResourceChangedListener(mAudioResourceChangedListener);
        }
    }

    /**
     * Sizes the rows for screen density, wires the wind-noise and mic rows according to platform
     * capability, and sets explicit focus paths for key navigation between the picker, mic row,
     * info button and wind-noise row.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view == null) {
            return;
        }

        DrumPicker picker = view.findViewById(R.id.number_picker);
        final View micSetting = getView().findViewById(R.id.mic_setting);
        final View infoButton = getView().findViewById(R.id.info_button);
        final TextView micButton = getView().findViewById(R.id.mic_value);
        LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams) picker.getLayoutParams();

        LinearLayout.LayoutParams parameterDialogButton = (LinearLayout.LayoutParams) view.findViewById(R.id.button_layout)
                .getLayoutParams();
        LinearLayout.LayoutParams parameterMicItem = (LinearLayout.LayoutParams) view.findViewById(R.id.mic_setting)
                .getLayoutParams();
        LinearLayout.LayoutParams parameterWindNoiseItem =
                (LinearLayout.LayoutParams) view.findViewById(R.id.wind_noise_reduction)
                        .getLayoutParams();
        LinearLayout.LayoutParams parameterAudioLevelItem = (LinearLayout.LayoutParams) view.findViewById(R.id.audio_level)
                .getLayoutParams();
        LinearLayout.LayoutParams parameterTopTitleItem = (LinearLayout.LayoutParams) view.findViewById(R.id.top_title)
                .getLayoutParams();

        // Above 420 dpi the larger dimension set is used for the picker height and for the five
        // item rows; otherwise the other set is used. For example, densityDpi 480 takes this
        // branch, while exactly 420 takes the else branch. A missing context also falls to the
        // else branch.
        if (getContext() != null && getContext().getResources().getDisplayMetrics().densityDpi > 420) {
            parameter.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_focus_detail_dialog_selector_height_density_larger_than_420);

            parameterDialogButton.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_larger_than_420);
            parameterMicItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_larger_than_420);
            parameterWindNoiseItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_larger_than_420);
            parameterAudioLevelItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_larger_than_420);
            parameterTopTitleItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_larger_than_420);
        } else {
            parameter.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_focus_detail_dialog_selector_height_density_no_larger_than_420);

            parameterDialogButton.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_no_larger_than_420);
            parameterMicItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_no_larger_than_420);
            parameterWindNoiseItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_no_larger_than_420);
            parameterAudioLevelItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_no_larger_than_420);
            parameterTopTitleItem.height = getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_audio_item_height_density_no_larger_than_420);
        }

        View windNoiseValue = getView().findViewById(R.id.wind_noise_reduction);
        if (windNoiseValue != null) {

            // On supported devices a click opens the audio settings through ApplicationLauncher
            // and then sends a wind-noise research event; elsewhere the row is removed from
            // layout.
            if (PlatformCapability.isWindNoiseReductionSupported()) {
                windNoiseValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ApplicationLauncher.launchAudioSettings(getActivity());

                        ResearchUtil.getInstance().sendChangeWindNoiseEvent();
                    }
                });
            } else {
                windNoiseValue.setVisibility(View.GONE);
            }
        }

        // With rear-mic support the mic row toggles the stored mic and the info button opens a
        // tutorial. Without it the row shows the stored mic disabled, and the info button is
        // hidden.
        if (PlatformCapability.isRearMicSupported()) {
            micSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While an external mic is connected the built-in mic choice is not changed; a
                    // message dialog is requested instead.
                    if (AudioDeviceManager.getInstance().isExternalMicConnected()) {
                        mMessageable.requestShowDialog(DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_EXTERNAL_MIC);
                    } else {
                        CinemaSettings cinemaSettings = CinemaSettings.getInstance();

                        Mic beforeValue = cinemaSettings.get(CinemaSettingKeys.KEY_MIC);
                        // getNextMic toggles between REAR and LR. The new value is stored before
                        // the label and the device manager are updated, and the research event
                        // carries both the old and the new value.
                        Mic nextValue = getNextMic(beforeValue);
                        cinemaSettings.set(CinemaSettingKeys.KEY_MIC, nextValue);
                        micButton.setText(CinemaSettingResource.getShortStringResId(nextValue));
                        AudioDeviceManager.getInstance().onMicSettingChanged();

                        ResearchUtil.getInstance().sendMicChangeEvent(Event.Mic.MIC.toString(),
                                beforeValue.toString(),
                                nextValue.toString(),
                                Event.ChangeLocation.MENU);
                    }
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // SettingInfoActivity receives the tutorial type under the
                        // "key_tutorial_type" extra.
                        Intent tutorialIntent = new Intent(getActivity(),
                                SettingInfoActivity.class);
                        tutorialIntent.putExtra("key_tutorial_type",
                                TutorialType.MIC_SETTING_WIZARD);
                        activity.startActivity(tutorialIntent);
                    }
                }
            });

            infoButton.setVisibility(View.VISIBLE);
            micButton.setEnabled(true);
            micSetting.setEnabled(true);

            // Focus map: up from the picker goes to wind-noise, up from wind-noise goes to the mic
            // row, and right from the mic row goes to the info button. An edge that points at the
            // view's own id keeps focus in place in that direction.
            picker.setNextFocusUpId(windNoiseValue.getId());

            micSetting.setNextFocusUpId(micSetting.getId());
            micSetting.setNextFocusDownId(windNoiseValue.getId());
            micSetting.setNextFocusLeftId(micSetting.getId());
            micSetting.setNextFocusRightId(infoButton.getId());


            infoButton.setNextFocusUpId(infoButton.getId());
            infoButton.setNextFocusDownId(windNoiseValue.getId());
            infoButton.setNextFocusLeftId(micSetting.getId());
            infoButton.setNextFocusRightId(infoButton.getId());

            windNoiseValue.setNextFocusUpId(micSetting.getId());
            windNoiseValue.setNextFocusDownId(picker.getId());
            windNoiseValue.setNextFocusLeftId(windNoiseValue.getId());
            windNoiseValue.setNextFocusRightId(windNoiseValue.getId());
        } else {
            // The current mic is still shown as text even though the row cannot be changed.
            micButton.setText(CinemaSettingResource.getShortStringResId(CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_MIC)));
            micButton.setEnabled(false);
            micSetting.setEnabled(false);
            micSetting.setOnClickListener(null);

            infoButton.setVisibility(View.GONE);

            picker.setNextFocusUpId(windNoiseValue.getId());

            // Up stays on the wind-noise row instead of moving to the disabled mic row.
            windNoiseValue.setNextFocusUpId(windNoiseValue.getId());
            windNoiseValue.setNextFocusDownId(picker.getId());
            windNoiseValue.setNextFocusLeftId(windNoiseValue.getId());
            windNoiseValue.setNextFocusRightId(windNoiseValue.getId());
        }

    }

    @Override
    public void onResume() {
        // The mic row is refreshed before super.onResume, which requests focus and registers the
        // accessibility listener.
        UpdateMicSetting();
        super.onResume();
    }

    /**
     * With an external mic connected, shows the external-mic label and disables the value.
     * Otherwise it shows the stored mic and re-enables the value only on rear-mic devices, so it
     * stays disabled where the mic cannot be chosen. This is also called from the resource-change
     * listener.
     */
    private void UpdateMicSetting() {
        if (getView() != null) {
            TextView micValue = getView().findViewById(R.id.mic_value);
            if (AudioDeviceManager.getInstance().isExternalMicConnected()) {
                micValue.setText(R.string.cinema_rec_audio_mic_value_external_mic_txt);
                micValue.setEnabled(false);
            } else {
                CinemaSettings cinemaSettings = CinemaSettings.getInstance();
                Mic lastValue = cinemaSettings.get(CinemaSettingKeys.KEY_MIC);
                micValue.setText(CinemaSettingResource.getShortStringResId(lastValue));
                if(PlatformCapability.isRearMicSupported()) {
                    micValue.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.cinema_rec_2nd_title_audio_txt;
    }

    @Override
    protected View getCustomView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.dialog_audio_setting, container, false);
    }

    @Override
    protected List<String> getDisplayValues() {

        List<String> displayValues = new ArrayList<>();

        // Produces one short label per option, in getValues order, so list positions match picker
        // indexes.
        for (final AudioLevel audioLevel : getValues()) {
            displayValues.add(getString(CinemaSettingResource.getShortStringResId(audioLevel)));
        }

        return displayValues;
    }

    @Override
    protected List<Boolean> getEnabledItemList() {
        List<Boolean> enableItems = new ArrayList<>();
        // Every option is enabled; the list length always equals the number of options.
        for (final AudioLevel audioLevel : getValues()) {
            enableItems.add(true);
        }
        return enableItems;
    }

    private AudioLevel[] getValues() {
        if (mValues == null) {
            // Read only on the first call; later changes to the options during this dialog's life
            // are not picked up.
            mValues = CinemaSettings.getInstance().getOptions(CinemaSettingKeys.KEY_AUDIO_LEVEL);
        }
        return mValues;
    }

    @Override
    protected int getDefaultIndex() {

        // Uses a linear identity search for the device manager's current level among the options.
        // If it is the third option the result is 2; if it is not among them the first row, 0, is
        // preselected.
        AudioLevel audioLevel = AudioDeviceManager.getInstance().getAudioLevel();

        for (int index = 0; index < getValues().length; index++) {

            if (audioLevel == getValues()[index]) {
                return index;
            }
        }
        return 0;
    }

    @Override
    protected void onPickerValueChanged(int index) {
        // Only the first change captures the prior level. Scrolling from A through B to C keeps A
        // as the before-value, while each step still applies its level immediately.
        if (mBeforeAudioLevel == null) {
            mBeforeAudioLevel = AudioDeviceManager.getInstance().getAudioLevel();
        }
        AudioDeviceManager.getInstance().setAudioLevel(getValues()[index]);
    }

    @Override
    protected void onCloseDialog() {
        // A marked position of -1 skips the research event entirely.
        int index = getMarkedPosition();
        if (index != -1) {
            AudioLevel changedAudioLevel = getValues()[index];
            // When the picker never changed, the current level doubles as the before-value, so the
            // event records no change.
            AudioLevel beforeAudioLevel = mBeforeAudioLevel != null
                    ? mBeforeAudioLevel : AudioDeviceManager.getInstance().getAudioLevel();
            // Reset so that a later close without changes does not reuse a stale before-value.
            mBeforeAudioLevel = null;
            ResearchUtil.getInstance().setAudioLevelChange(beforeAudioLevel,
                    changedAudioLevel, Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
        }
        super.onCloseDialog();
    }

    /**
     * Makes the meter visible and registers the same widget view as a display listener (only when
     * the activity is an UpdateDisplayMonitor) and as an audio record listener. The widget must
     * implement the interfaces it is cast to, otherwise the cast throws ClassCastException.
     */
    private void setAudioLevelMeter(View dialogView) {

        View audioLevelWidget = dialogView.findViewById(R.id.audio_level_widget);
        audioLevelWidget.setVisibility(View.VISIBLE);
        FragmentActivity cinemaActivity = getActivity();
        if (cinemaActivity instanceof UpdateDisplayMonitor) {
            mUpdateDisplayMonitor = (UpdateDisplayMonitor) cinemaActivity;
            mUpdateDisplayMonitor
                    .registerUpdateDisplayListener(
                            (UpdateDisplayMonitor.UpdateDisplayListener) dialogView.findViewById(R.id.audio_level_widget));
        }
        AudioDeviceManager.getInstance()
                .registerAudioRecordListener(
                            (AudioDeviceManager.AudioRecorderListener) dialogView.findViewById(R.id.audio_level_widget));

    }

    /**
     * Gets next mic interface.
     *
     * @param value current value
     * @return next Mic after {@code value}
     */
    private Mic getNextMic(final Mic value) {
        // REAR goes to LR, LR goes to REAR, and any other value goes to LR.
        switch (value) {
            case REAR:
                return Mic.LR;
            case LR:
                return Mic.REAR;
            default:
                return Mic.LR;
        }
    }

    /**
     * Forwards device-manager resource changes to the mic row refresh.
     */
    private class AudioResourceChangedListenerImpl implements AudioDeviceManager.AudioResourceChangedListener {
        @Override
        public void onAudioResourceChanged() {
            UpdateMicSetting();
        }
    }
}
