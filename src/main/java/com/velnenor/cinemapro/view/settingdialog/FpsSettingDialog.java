/*
 * Frame-rate picker dialog built on SwitchCameraPickerSettingDialog. When a picked rate comes back
 * with a lens from FpsUtil, the rate and its matching capture rate are held in two pending fields
 * and a camera switch is requested; mCaptureSessionListener writes them into user settings once a
 * capture is requested after the switch. Otherwise both settings are written at once. On external
 * card storage, some high-bitrate picks are skipped while scrolling and a warning dialog is
 * requested at scroll end. The dialog listener, registered only between onResume and onPause,
 * moves the picker back when that warning closes.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;
import android.view.View;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.recorder.RecordingProfile;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogRequest;
import com.velnenor.cinemapro.view.widget.DrumPicker;

import java.util.Arrays;

public class FpsSettingDialog extends SwitchCameraPickerSettingDialog {
    /**
     * Bundle key under which newInstance stores the storage type.
     */
    protected static final String STORAGE_TYPE = "StorageType";

    /**
     * A single instance, so the object unregistered in onPause is the same one registered in
     * onResume.
     */
    private final MessageDialogListenerImpl mMessageDialogListener = new MessageDialogListenerImpl();

    /**
     * Set new Fps value temporary until new capture starts
     */
    private Fps mFps = null;
    /**
     * Set new capture fps value temporary until new capture starts
     */
    private CaptureFps mCaptureFps = null;

    /**
     * Creates new instance of FpsSettingDialog
     *
     * @param userSettingKey userSettingKey shows which parameters is set from picker
     * @param storageType    storageType
     * @return FpsSettingDialog
     */
    public static FpsSettingDialog newInstance(UserSettingKey userSettingKey,
                                               StorageType storageType) {
        Bundle args = new Bundle();
        args.putSerializable(UserSettingKey.class.getSimpleName(), userSettingKey);
        args.putSerializable(STORAGE_TYPE, storageType);
        FpsSettingDialog newFragment = new FpsSettingDialog();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismiss events are only handled while resumed, because the handler reads and moves the
        // picker view.
        mMessageable.registerMessageDialogListener(mMessageDialogListener);
    }

    @Override
    public void onPause() {
        mMessageable.unregisterMessageDialogListener(mMessageDialogListener);
        super.onPause();
    }

    @Override
    protected void onPickerValueChanged(int index) {
        // Drops a camera switch still queued on the UI thread from an earlier scroll step, so only
        // the latest pick can start a switch.
        CinemaProApplication.getUiThreadHandler().removeCallbacks(getRequestSwitchCameraRunnable());
        final Fps changeFps = (Fps) mValues[index];
        // On the card, 119.88 and 60 fps picks that are too high in bitrate change nothing here:
        // no setting, no pending value and no enable change. onPickerScrollEnd then shows the
        // warning.
        if (getStorageType() == StorageType.EXTERNAL_CARD) {
            VideoSize videoSize = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
            if (RecordingProfile.isHighBitrateForSDcard(videoSize, changeFps)
                    && (changeFps == Fps.FPS_119_88 || changeFps == Fps.FPS_60)) {
                return;
            }
        }
        // The code treats a non-null lens as a required camera switch and null as a change that
        // can be applied in place.
        Lens newLens =
                FpsUtil.INSTANCE
                        .getFpsSupportedLens((Lens) mUserSettings.get(UserSettingKey.LENS),
                                changeFps.getFpsIntValue());
        CaptureFps correspondingCaptureFps = FpsUtil.getCaptureFpsSameAsFps(changeFps);
        // The picker is disabled when the pick crosses between high-speed and normal capture
        // rates. The listener enables it again on a capture request with no switch pending.
        changeEnabled(!isHighSpeedFpsSwitched(correspondingCaptureFps));
        if (newLens != null) {
            // Kept pending rather than set now; mCaptureSessionListener applies them after the
            // switch.
            mFps = changeFps;
            mCaptureFps = correspondingCaptureFps;
            requestSwitchCamera(newLens);
        } else {
            mUserSettings.set(changeFps);
            mUserSettings.set(correspondingCaptureFps);
        }
    }

    @Override
    protected CameraAccessor.CaptureSessionListener getCaptureSessionListener() {
        return mCaptureSessionListener;
    }

    /**
     * Maps a rate to the nearest picker index; mValues must be sorted ascending for binarySearch.
     * Example with 24, 30, 60 and target 25: the search returns -2, so index is 2, higher is 1 and
     * lower is 0. Since 25-24=1 is no more than 30-25=5, it returns 0. Ties go to the lower index.
     * A target below every value returns 0, and one above every value returns length-1.
     */
    private int getFpsSettingIndex(Fps changeFps) {
        int length = mValues.length;
        float[] fpsList = new float[length];

        for (int i = 0; i < mValues.length; i++) {
            fpsList[i] = ((Fps) mValues[i]).getFpsValue();
        }
        float comparingFps = changeFps.getFpsValue();
        int index = Arrays.binarySearch(fpsList, comparingFps);
        if (index >= 0) {
            return index;
        } else {
            // Not found: pick the nearest neighbour around the insertion point
            index = -index;
            int higherIndex = index - 1;
            int lowerIndex = index - 2;
            if (higherIndex == 0) {
                return 0;
            } else if (higherIndex == length) {
                return length - 1;
            } else if (comparingFps - fpsList[lowerIndex] <= fpsList[higherIndex] - comparingFps) {
                return lowerIndex;
            }
            return higherIndex;
        }
    }

    @Override
    public void onPickerScrollEnd() {
        if (getStorageType() == StorageType.EXTERNAL_CARD) {
            View v = getView();
            if (v == null) {
                // The view may already be gone when the scroll ends.
                return;
            }
            DrumPicker numberPicker = (DrumPicker) v.findViewById(R.id.number_picker);
            final Fps selectedFps = (Fps) mValues[numberPicker.getSelectedItemPosition()];
            VideoSize videoSize = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
            boolean shouldShowMessageDialog =
                    RecordingProfile.isHighBitrateForSDcard(videoSize, selectedFps);
            // Only flagged 119.88 and 60 fps picks get a dialog, each its own; other flagged rates
            // show nothing.
            if (shouldShowMessageDialog) {
                if (selectedFps == Fps.FPS_119_88) {
                    mMessageable.requestShowDialog(
                            DialogId.UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED);
                } else if (selectedFps == Fps.FPS_60) {
                    mMessageable.requestShowDialog(
                            DialogId.UNABLE_TO_RECORDING_DUE_TO_4K_60FPS);
                }
            }
        }
    }

    /**
     * @param captureFps new fps value
     * @return true if switch between high speed and non high speed fps
     */
    private boolean isHighSpeedFpsSwitched(CaptureFps captureFps) {
        // True when exactly one of the stored capture rate and the new one is high speed, e.g.
        // going from a normal rate to a high-speed one.
        CaptureFps fps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
        return FpsUtil.INSTANCE.isHighSpeedFps(fps.getCaptureFpsIntValue()) != FpsUtil.INSTANCE
                .isHighSpeedFps(captureFps.getCaptureFpsIntValue());
    }

    /**
     * Applies the pending fps & capture fps once capturing starts after a camera switch
     */
    private final CameraAccessor.CaptureSessionListener mCaptureSessionListener =
            new CameraAccessor.CaptureSessionListener() {
        @Override
        public void onCaptureRequested() {
            // With no switch pending, the capture came from an in-place change, so only the picker
            // needs enabling.
            if (!isSwitchCameraRequested()) {
                changeEnabled(true);
                return;
            }
            if (mFps != null) {
                // Writes only when the stored value differs. The pending value is cleared either
                // way, so a later capture does not apply it again.
                if (mUserSettings.get(UserSettingKey.FPS) != mFps) {
                    mUserSettings.set(mFps);
                }
                mFps = null;
            }
            if (mCaptureFps != null) {
                if (mUserSettings.get(UserSettingKey.CAPTURE_FPS) != mCaptureFps) {
                    mUserSettings.set(mCaptureFps);
                }
                mCaptureFps = null;
            }
            // Cleared so the next capture request takes the plain re-enable path.
            setSwitchCameraRequested(false);
        }
    };

    /**
     * Restores the picker position when an SD card warning dialog is dismissed
     */
    private class MessageDialogListenerImpl implements Messageable.MessageDialogListener {
        @Override
        public void onOpened(MessageDialogRequest request) {
        }

        @Override
        public void onClick(MessageDialogRequest request, int which) {
        }

        @Override
        public void onDismiss(MessageDialogRequest request) {
            DialogId id = request.mDialogId;
            // Only the two card warnings are handled; other dialog ids fall through with nothing
            // done.
            switch (id) {
                case UNABLE_TO_RECORDING_DUE_TO_HIGH_SPEED:
                case UNABLE_TO_RECORDING_DUE_TO_4K_60FPS: {
                    // Skipped picks left the stored setting unchanged, so the picker scrolls back
                    // to the item nearest the stored rate.
                    if (isVisible()) {
                        UserSettingKey settingKey = getUserSettingKey();
                        UserSettingValue value = mUserSettings.get(settingKey);
                        int index = getFpsSettingIndex((Fps) value);
                        View v = getView();
                        DrumPicker numberPicker =
                                (DrumPicker) v.findViewById(R.id.number_picker);
                        numberPicker.setPosition(index);
                    }
                    break;
                }
            }
        }
    }
}
