/*
 * Lens picker dialog built on SwitchCameraPickerSettingDialog. An item is enabled only when its
 * lens appears among the lenses that support the current capture rate with the video sizes of the
 * current lens's capturing mode. Picking an enabled lens requests a camera switch. Ending a scroll
 * on a disabled one moves the picker back to the stored lens. Accessibility text per lens is built
 * from its name, or from its focal length and aperture range. mCaptureSessionListener re-enables
 * the picker and clears the switch flag when a capture is requested.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;
import android.view.View;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.widget.DrumPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LensSettingDialog extends SwitchCameraPickerSettingDialog {

    /**
     * Creates new instance of LensSettingDialog
     *
     * @param key userSettingsKey
     * @return LensSettingDialog
     */
    public static LensSettingDialog newInstance(UserSettingKey key) {
        Bundle args = new Bundle();
        args.putSerializable(UserSettingKey.class.getSimpleName(), key);
        LensSettingDialog newFragment = new LensSettingDialog();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    protected List<Boolean> getEnabledItemListInternal(UserSettingValue[] values, UserSettingKey
            userSettingKey) {
        // Support is judged from the stored capture rate and the video sizes of the current lens's
        // capturing mode, not of the candidate lens.
        CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
        Lens currentLens = (Lens) mUserSettings.get(UserSettingKey.LENS);
        VideoSize[] videoSizes = VideoSize.getOptions(currentLens.getCapturingMode());
        List<Lens> supportedLenses = Arrays.asList(
                Lens.getFpsSupportedOptions(captureFps.getCaptureFpsIntValue(), videoSizes));
        List<Boolean> isEnablingList = new ArrayList<>();
        if (supportedLenses != null) {
            UserSettingValue[] supportedValues = getPickerValues(userSettingKey);
            // Yields one flag per picker value, in picker order, so position i in the picker maps
            // to flag i.
            for (UserSettingValue value : supportedValues) {
                isEnablingList.add(supportedLenses.contains((Lens) value));
            }
        }
        return isEnablingList;
    }

    @Override
    protected void onPickerValueChanged(int index) {
        // Picks of disabled lenses start nothing here; onPickerScrollEnd moves the picker back to
        // the stored lens.
        if (isEnabledItem(index)) {
            CinemaProApplication.getUiThreadHandler().removeCallbacks(getRequestSwitchCameraRunnable());
            requestSwitchCamera((Lens) mValues[index]);
        }
    }

    @Override
    protected void onPickerScrollEnd() {
        View v = getView();
        if (v == null) {
            return;
        }
        DrumPicker numberPicker = (DrumPicker) v.findViewById(R.id.number_picker);
        int position = numberPicker.getSelectedItemPosition();
        // Scans the picker values for the stored lens and moves to its position. If the stored
        // lens is not among them, the picker stays where it is.
        if (!isEnabledItem(position)) {
            Lens currentValue = (Lens) mUserSettings.get(UserSettingKey.LENS);
            for (int i = 0; i < getPickerValues(UserSettingKey.LENS).length; i++) {
                if (getPickerValues(UserSettingKey.LENS)[i] == currentValue) {
                    numberPicker.setPosition(i);
                }
            }
        }
    }

    @Override
    protected List<String> getContentDescriptionValues() {
        List<String> contentDescriptions = new ArrayList<>();
        // One description is added per lens option, in option order, so the list lines up with the
        // picker items.
        UserSettingValue[] userSettingValues = mUserSettings.getOptions(UserSettingKey.LENS);
        for (UserSettingValue value : userSettingValues) {
            Lens lens = (Lens) value;
            CapturingMode mode = lens.getCapturingMode();
            // Zoom is not supported case
            if (!PlatformCapability.isOpticalZoomSupported(CameraInfoUtil.getCameraId(mode))) {
                contentDescriptions.add(getContext().getString(lens.getTextId()));
                continue;
            }
            String content = lens.getFocalLengthContentDescription(getContext());
            String fValueRange = "";
            List<Float> fList = CameraInfoUtil.getApertures(mode);
            // The range uses the smallest and largest aperture. For apertures 1.7, 2.2 and 2.8,
            // the values 1.7 and 2.8 go into the string resource. It stays empty when there are no
            // apertures.
            if (fList != null && !fList.isEmpty()) {
                fValueRange = getContext().getString(R.string.cinema_rec_accessibility_f_value_txt,
                        Collections.min(fList).toString(), Collections.max(fList).toString());
            }
            // When aperture setting is supported, the range is left out; otherwise it is appended
            // after a comma.
            if (Lens.isApertureSettingSupported()) {
                contentDescriptions.add(content);
            } else {
                contentDescriptions.add(content + ", " + fValueRange);
            }
        }
        return contentDescriptions;
    }

    @Override
    protected CameraAccessor.CaptureSessionListener getCaptureSessionListener() {
        return mCaptureSessionListener;
    }

    /**
     * Re-enables the picker once capturing starts after a camera switch
     */
    private final CameraAccessor.CaptureSessionListener mCaptureSessionListener
            = new CameraAccessor.CaptureSessionListener() {
        @Override
        public void onCaptureRequested() {
            // Called on every capture request, whether or not a switch was pending.
            changeEnabled(true);
            setSwitchCameraRequested(false);
        }
    };
}
