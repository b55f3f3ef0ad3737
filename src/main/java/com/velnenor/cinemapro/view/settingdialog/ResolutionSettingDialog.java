/*
 * Resolution picker that also knows the storage type the recording goes to. Each pick disables the
 * dialog and writes the video size. On an external card, if that size with the current fps counts
 * as too high a bitrate, fps and capture fps are reset to the default. The dialog is enabled again
 * when the camera accessor reports a capture request, through a listener registered in onStart and
 * removed in onStop.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.util.FpsUtil;

/**
 * The view class for resolution setting dialog.
 */
public class ResolutionSettingDialog extends PickerSettingDialog {

    /**
     * Both the key and the storage type go into the arguments, so getStorageType can read the
     * storage type back.
     */
    public static ResolutionSettingDialog newInstance(UserSettingKey key, StorageType storageType) {
        Bundle args = new Bundle();
        args.putSerializable(USER_SETTING_KEY, key);
        args.putSerializable(STORAGE_TYPE, storageType);
        ResolutionSettingDialog cameraSettingDialogFragment = new ResolutionSettingDialog();
        cameraSettingDialogFragment.setArguments(args);
        return cameraSettingDialogFragment;
    }

    @Override
    protected void onPickerValueChanged(int position) {
        // The dialog stays disabled until onCaptureRequested re-enables it.
        changeEnabled(false);
        super.onPickerValueChanged(position);

        // The cast assumes every option for this key is a VideoSize.
        if (getStorageType() == StorageType.EXTERNAL_CARD
                && RecordingProfile.isHighBitrateForSDcard((VideoSize) mValues[position],
                (Fps) mUserSettings.get(UserSettingKey.FPS))) {
            // Fps is reset first, and then capture fps is set to the value matching that default,
            // so the two stay paired.
            mUserSettings.set(Fps.getDefaultValue());
            mUserSettings.set(FpsUtil.getCaptureFpsSameAsFps(Fps.getDefaultValue()));
        }
    }

    @Override
    public void onStart() {
        if (mCameraAccessor != null) {
            mCameraAccessor.registerCaptureSessionListener(mCaptureSessionListener);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterCaptureSessionListener(mCaptureSessionListener);
        }
        super.onStop();
    }

    private final CameraAccessor.CaptureSessionListener mCaptureSessionListener =
            new CameraAccessor.CaptureSessionListener() {
        @Override
        public void onCaptureRequested() {
            changeEnabled(true);
        }
    };
}
