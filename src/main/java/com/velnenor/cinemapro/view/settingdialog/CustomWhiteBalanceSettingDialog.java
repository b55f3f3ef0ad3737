/*
 * Runs a custom white balance measurement inside a dialog that frames the measured area over the
 * viewfinder. The camera accessor prepares the measurement in onResume and stops it in onPause.
 * The OK button starts it. Results arrive asynchronously through a listener registered between
 * onStart and onStop. A converged result stores the measured ratio, green-magenta value and
 * temperature for the current white balance mode and closes the dialog with RESULT_OK. A failure
 * shows a toast and closes with RESULT_CANCELED. The outcome goes to the target fragment through
 * onActivityResult.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.view.toast.ToastView;

/**
 * Dialog class for custom WB.
 */
public class CustomWhiteBalanceSettingDialog extends BaseDialog {

    /**
     * User setting object.
     */
    protected UserSettings mUserSettings;

    /**
     * Only CONVERGED and FAILED end the dialog; any other status is ignored, so the dialog keeps
     * waiting for a final result.
     */
    private final CameraAccessor.WbCustomStateChangedListener mWbCustomStateChangedListener =
            new CameraAccessor.WbCustomStateChangedListener() {

        @Override
        public void onWbCustomStateChanged(CaptureResultNotifier.WbCustomStatusResult result) {
            // A null view means the dialog is already torn down, so late results are dropped.
            if (getView() == null) {
                return;
            }
            switch (result.mStatus) {
                case CONVERGED:
                    WhiteBalance whiteBalance = mUserSettings.get(UserSettingKey.WHITE_BALANCE);
                    WbExtensionData data =
                            (WbExtensionData) mUserSettings
                                    .getExtensionValue(UserSettingKey.WHITE_BALANCE);
                    Lens lens = mUserSettings.get(UserSettingKey.LENS);
                    // The camera id comes from the lens capturing mode and selects the range that
                    // the reported green-magenta value is clamped to.
                    CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(lens.getCapturingMode());
                    float customGm = WhiteBalance.constrainCustomGmFloatValue(cameraId,
                            result.mCustomGm);
                    // The shared initial array is cloned so the constant stays unchanged; only
                    // index 1 takes the measured value, and the other entries keep their initial
                    // values.
                    float[] GmValue =
                            WhiteBalance.INITIAL_AB_GM_VALUE.clone();
                    GmValue[1] = customGm;
                    // Every value is stored under the current white balance value, so each white
                    // balance mode keeps its own measured data.
                    data.setCustomRatio(whiteBalance.getValue(), result.mCustomRatio);
                    data.setAbGmValue(whiteBalance.getValue(), GmValue);
                    data.setTemperature(whiteBalance.getValue(), result.mCustomTemperature);
                    data.setCustomGm(whiteBalance.getValue(), customGm);
                    // The extension data is stored before the white balance value itself is set
                    // again, so the measured data is already in place when the value is written.
                    mUserSettings.setExtensionValue(UserSettingKey.WHITE_BALANCE, data);
                    mUserSettings.set(whiteBalance);
                    mMessageable.requestShowToast(ToastView.MessageType.CUSTOM_WB_SUCCESS);
                    closeCustomWbDialog(Activity.RESULT_OK);
                    break;
                case FAILED:
                    mMessageable.requestShowToast(ToastView.MessageType.CUSTOM_WB_FAILED);
                    closeCustomWbDialog(Activity.RESULT_CANCELED);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        final Activity activity = getActivity();
        final TextView okButton = (TextView) rootView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the measurement; the dialog stays open until the listener receives
                // CONVERGED or FAILED.
                mCameraAccessor.requestStartWbCustom();
                ResearchUtil.getInstance().sendSetCwbEvent();
            }
        });

        final TextView altButton = (TextView) rootView.findViewById(R.id.alt_button);
        altButton.setVisibility(View.VISIBLE);
        altButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCustomWbDialog(Activity.RESULT_CANCELED);
            }
        });
        // Focus is kept on the two buttons: left from OK goes to the alternate button, right from
        // it returns to OK, and every other direction points back at the same button.
        okButton.setNextFocusUpId(okButton.getId());
        okButton.setNextFocusDownId(okButton.getId());
        okButton.setNextFocusLeftId(altButton.getId());
        okButton.setNextFocusRightId(okButton.getId());

        altButton.setNextFocusUpId(altButton.getId());
        altButton.setNextFocusDownId(altButton.getId());
        altButton.setNextFocusLeftId(altButton.getId());
        altButton.setNextFocusRightId(okButton.getId());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCameraAccessor != null) {
            // The listener reads mUserSettings on convergence, so it has to be set here before a
            // result can arrive.
            mUserSettings = mCameraAccessor.getUserSettings();
        }
        View rootView = getView();
        if (rootView != null) {
            ImageView wbCustomCaptureArea =
                    (ImageView) rootView.findViewById(R.id.wb_custom_capture_area);
            ViewGroup.LayoutParams params = wbCustomCaptureArea.getLayoutParams();
            // getRootView reaches the top of the window's hierarchy, where the viewfinder area
            // lives outside this dialog's own layout.
            FrameLayout frameLayout =
                    (FrameLayout) rootView.getRootView().findViewById(R.id.view_finder_area);
            // Integer division comes first: with a width of 1080 and a resource denominator of 4,
            // the size is 1080 / 4 * 2 = 540.
            params.width = calculateCustomWbFrameSize(getContext(), frameLayout.getWidth());
            params.height = calculateCustomWbFrameSize(getContext(), frameLayout.getHeight());
            wbCustomCaptureArea.setLayoutParams(params);
            wbCustomCaptureArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCameraAccessor != null) {
            // Registration is paired with onStop, so results are delivered only while the dialog
            // is started.
            mCameraAccessor.registerWbCustomStateChangedListener(mWbCustomStateChangedListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterWbCustomStateChangedListener(mWbCustomStateChangedListener);
        }
        ImageView wbCustomCaptureArea = (ImageView) getView().findViewById(R.id.wb_custom_capture_area);
        wbCustomCaptureArea.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preparation is paired with requestStopWbCustom in onPause, so the measurement state
        // exists only while the dialog is in the foreground.
        mCameraAccessor.requestPrepareWbCustom();
        // Focusing OK lets a D-pad center press start the measurement right away.
        getView().findViewById(R.id.ok_button).requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCameraAccessor.requestStopWbCustom();
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_custom_white_balance, container, false);
    }

    private void closeCustomWbDialog(int resultCode) {
        Fragment fragment = getTargetFragment();
        // Without a target fragment nothing is reported and onClickOk is not called, so the dialog
        // stays open.
        if (fragment == null) {
            return;
        }
        fragment.onActivityResult(getTargetRequestCode(), resultCode, new Intent());
        onClickOk();
    }

    @Override
    protected int getTitleId() {
        return R.string.cinema_rec_title_wb_custom_txt;
    }

    /**
     * The result is twice the parent size divided by the resource denominator, so for a
     * denominator of 4 the frame covers half the viewfinder in each axis.
     */
    private static int calculateCustomWbFrameSize(Context context, int parent) {
        int denominator = context.getResources().getInteger(R.integer.custom_wb_center_frame_denominator);
        return parent / denominator * 2;
    }

    @Override
    public boolean isRecordingEnabled() {
        return false;
    }
}
