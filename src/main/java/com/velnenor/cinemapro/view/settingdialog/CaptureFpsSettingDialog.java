/*
 * Lets the user pick a capture frame rate from a picker, and swaps to another lens when the chosen
 * rate needs it. When no swap is needed, the value is written to user settings at once. Otherwise
 * it is held in mCaptureFps and a camera switch is requested. The capture session listener commits
 * the held value once the switch yields a capture request. The picker is disabled while a pick
 * crosses the high-speed boundary and re-enabled by the listener, and a slow-video notice is
 * requested whenever the recording fps differs from the chosen capture fps.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.view.messagedialog.DialogId;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog class for selecting capture fps.
 */
public class CaptureFpsSettingDialog extends SwitchCameraPickerSettingDialog {

    /**
     * Capture fps chosen while a camera switch is pending; the listener writes it to settings
     * after the switch and then resets it to null.
     */
    private CaptureFps mCaptureFps = null;

    private final CameraAccessor.CaptureSessionListener mCaptureSessionListener =
            new CameraAccessor.CaptureSessionListener() {

        @Override
        public void onCaptureRequested() {
            // With no switch pending, a capture request only means the session is running again,
            // so the picker disabled in onPickerValueChanged is re-enabled here.
            if (!isSwitchCameraRequested()) {
                changeEnabled(true);
                return;
            }
            if (mCaptureFps != null) {
                // Identity comparison; the setting is written only when the stored value is a
                // different constant.
                if (mUserSettings.get(UserSettingKey.CAPTURE_FPS) != mCaptureFps) {
                    mUserSettings.set(mCaptureFps);
                }
                mCaptureFps = null;
            }
            // Clearing the flag sends the next capture request down the first branch, which
            // re-enables the picker.
            setSwitchCameraRequested(false);
        }
    };

    /**
     * Creates new instance of CaptureFpsSettingDialog.
     *
     * @param key user setting key
     * @return CaptureFpsSettingDialog object
     */
    public static CaptureFpsSettingDialog newInstance(UserSettingKey key) {
        Bundle args = new Bundle();
        // The key travels in the fragment arguments, which Android keeps when it recreates the
        // fragment, instead of through a constructor.
        args.putSerializable(UserSettingKey.class.getSimpleName(), key);
        CaptureFpsSettingDialog dialog = new CaptureFpsSettingDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPickerValueChanged(int position) {
        // Drops any queued post of the base class's switch-camera runnable, so after several quick
        // picks only the latest one can trigger a switch.
        CinemaProApplication.getUiThreadHandler().removeCallbacks(getRequestSwitchCameraRunnable());
        CaptureFps selectedFps = (CaptureFps) mValues[position];

        // True when going from a normal rate to a high-speed one or back; the picker then stays
        // disabled until the capture session listener re-enables it.
        boolean isHighSpeedFpsSwitched = isHighSpeedFpsSwitched(selectedFps);
        changeEnabled(!isHighSpeedFpsSwitched);

        Lens lens = mUserSettings.get(UserSettingKey.LENS);
        Lens switchCameraTo = FpsUtil.INSTANCE
                .getFpsSupportedLens(lens, selectedFps.getCaptureFpsIntValue());
        // A null lens means the current lens supports the rate, so the value applies immediately;
        // otherwise it waits in mCaptureFps for the switch.
        if (switchCameraTo == null) {
            mUserSettings.set(selectedFps);
        } else {
            mCaptureFps = selectedFps;
            requestSwitchCamera(switchCameraTo);
        }

        Fps captureFps = mUserSettings.get(UserSettingKey.FPS);
        // Recording fps differing from capture fps, as in slow-motion capture, triggers the
        // restriction dialog when a message host is attached.
        if (captureFps.getFpsIntValue() != selectedFps.getCaptureFpsIntValue()) {
            if (mMessageable != null) {
                mMessageable.requestShowDialog(DialogId.SLOW_VIDEO_RESTRICTION);
            }
        }
    }

    @Override
    protected List<String> getDisplayValuesInternal(UserSettingValue[] values, UserSettingKey key) {
        List<String> displayValueList = new ArrayList<String>();
        // Relies on the values array actually being a CaptureFps[]; any other array type throws
        // ClassCastException.
        CaptureFps[] capFpsArray = (CaptureFps[]) values;
        for (CaptureFps capFps : capFpsArray) {
            displayValueList.add(createDisplayValue(capFps));
        }
        return displayValueList;
    }

    @Override
    protected CameraAccessor.CaptureSessionListener getCaptureSessionListener() {
        return mCaptureSessionListener;
    }

    private String createDisplayValue(CaptureFps capFps) {
        int titleId = UserSettingResource.getMiddleStringResId(capFps);
        return getString(titleId);
    }

    /**
     * True only when exactly one of the current and selected rates counts as high speed.
     */
    private boolean isHighSpeedFpsSwitched(CaptureFps selectedFps) {
        CaptureFps currentFps = mUserSettings.get(UserSettingKey.CAPTURE_FPS);
        return FpsUtil.INSTANCE.isHighSpeedFps(currentFps.getCaptureFpsIntValue())
                != FpsUtil.INSTANCE.isHighSpeedFps(selectedFps.getCaptureFpsIntValue());
    }
}
