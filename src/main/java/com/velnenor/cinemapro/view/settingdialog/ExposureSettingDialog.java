/*
 * Runs a picker dialog for either shutter speed or ISO, with the AUTO option taken out of the
 * choices and shutter entries shown together with a rounded value derived from the capture frame
 * rate. Between onResume and onPause the camera accessor pushes proper-exposure-gap updates, which
 * are stored in a shared field. That field and the picker's scroll state together decide whether
 * the top button is enabled and whether its text uses the accent color. The right-header button
 * checks the gap against the lens camera's compensation range, then moves the picker to the entry
 * that would cancel the gap.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.Iso;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.toast.ToastView;
import com.velnenor.cinemapro.view.widget.DrumPicker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dialog for exposure setting (Shutter Speed or ISO).
 */
public class ExposureSettingDialog extends PickerSettingDialog implements CameraAccessor.ProperExposureGapChangedListener {

    /** Showing exposure step is 2^x. */
    private static final int EXPOSURE_STEP_EXPONENT = 2;

    /**
     * Last gap delivered to onProperExposureGapChanged, in exposure-compensation steps; starts at
     * 0 and keeps its old value when a null result arrives.
     */
    private volatile int mProperExposureGap;
    /**
     * Written by the scroll listener added in setPicker; the top button is enabled only while this
     * equals SCROLL_STATE_IDLE.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    private final View.OnClickListener mRightHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(
                    ((Lens) mCameraAccessor.getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());

            // The range checks come before the key checks, so a gap outside the camera's
            // compensation range only shows a toast and never moves the picker.
            if (mProperExposureGap < PlatformCapability.getMinExposureCompensation(cameraId)) {
                // ESS too dark
                mMessageable.requestShowToast(ToastView.MessageType.PROPER_EXPOSURE_GAP_TOO_DARK);

            } else if (mProperExposureGap > PlatformCapability.getMaxExposureCompensation(cameraId)) {
                // ESS too bright
                mMessageable.requestShowToast(ToastView.MessageType.PROPER_EXPOSURE_GAP_TOO_BRIGHT);

            } else if (getUserSettingKey() == UserSettingKey.SHUTTER_SPEED) {
                // getView returns null once the view is gone, and the click then does nothing.
                View rootView = getView();
                if (rootView != null) {
                    DrumPicker picker = (DrumPicker) rootView.findViewById(R.id.number_picker);
                    int position = getProperShutterIndex((ShutterSpeed) mUserSettings.get(getUserSettingKey()),
                            mProperExposureGap);
                    // Both calls use the same index: one scrolls the drum and the other moves item
                    // focus onto that entry.
                    picker.setPosition(position);
                    picker.requestItemFocus(position);
                    ResearchUtil.getInstance().setAutoShutterSpeed();
                }
            } else if (getUserSettingKey() == UserSettingKey.ISO) {
                View rootView = getView();
                if (rootView != null) {
                    DrumPicker picker = (DrumPicker) rootView.findViewById(R.id.number_picker);
                    int position = getProperIsoIndex((Iso) mUserSettings.get(getUserSettingKey()),
                            mProperExposureGap);
                    picker.setPosition(position);
                    picker.requestItemFocus(position);
                }
            }
        }
    };

    /**
     * The key goes into the fragment arguments as a Serializable, so it is kept when the system
     * recreates the fragment.
     */
    public static ExposureSettingDialog newInstance(UserSettingKey userSettingKey) {
        Bundle args = new Bundle();
        args.putSerializable("UserSettingKey", userSettingKey);

        ExposureSettingDialog fragment = new ExposureSettingDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setPicker() {
        super.setPicker();

        View view = getView();
        if (view == null) {
            return;
        }

        DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
        picker.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The enabled state is recomputed on every scroll-state change, so the top button
                // turns off as soon as the drum starts moving.
                mScrollState = newState;
                updateTopButtonEnabled();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(
                ((Lens) mUserSettings.get(UserSettingKey.LENS)).getCapturingMode());
        // The header is shown only when the lens's camera supports metered manual; its click goes
        // to mRightHeaderClickListener.
        setRightHeader(PlatformCapability.isMeteredManualSupported(cameraId), -1, R.string.cinema_rec_push_auto_txt,
                mRightHeaderClickListener);

        // Registration is paired with the unregister call at the start of onPause, so gap updates
        // arrive only while the dialog is resumed.
        mCameraAccessor.registerProperExposureGapChangedListener(this);
    }

    @Override
    public void onPause() {
        mCameraAccessor.unregisterProperExposureGapChangedListener(this);

        super.onPause();

        // Clears the auto-shutter mark that the right-header click sets for shutter speed.
        if (getUserSettingKey() == UserSettingKey.SHUTTER_SPEED) {
            ResearchUtil.getInstance().clearAutoShutterSpeed();
        }
    }

    @Override
    protected UserSettingValue[] getPickerValues(UserSettingKey settingKey) {
        // Only the first AUTO entry is removed because the loop breaks right after it, leaving
        // manual values only; other keys return the options as they are.
        UserSettingValue[] values = mUserSettings.getOptions(settingKey);

        switch (settingKey) {
            case SHUTTER_SPEED:
                for (UserSettingValue value : values) {
                    if (value == ShutterSpeed.AUTO) {
                        values = remove(values, value);
                        break;
                    }
                }
                break;
            case ISO:
                for (UserSettingValue value : values) {
                    if (value == Iso.ISO_AUTO) {
                        values = remove(values, value);
                        break;
                    }
                }
                break;
            default:
                /* do nothing */
                break;
        }

        return values;
    }

    @Override
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    protected List<String> getDisplayValuesInternal(UserSettingValue[] values,
            UserSettingKey key) {
        List<String> result = new ArrayList<>();
        for (UserSettingValue value : values) {
            switch (key) {
                case SHUTTER_SPEED:
                    float captureFps = ((CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS)).getFpsValue();
                    float shutterValue = ((ShutterSpeed) value).getShutterSpeedValue();

                    // Treats shutterValue / 360 / fps as seconds per exposure and shows its
                    // reciprocal, rounded first to one decimal and then to a whole number; for
                    // example 180 at 24 fps gives 0.0208333, then 48.0, then 48.
                    BigDecimal seconds = BigDecimal.ONE.divide(new BigDecimal(shutterValue / 360f / captureFps),
                            1, RoundingMode.HALF_UP)
                            .setScale(0, RoundingMode.HALF_UP);

                    String shutterString = Float.toString(shutterValue);
                    String secondsString = seconds.toString();

                    result.add(getString(R.string.cinema_rec_strings_shutter_speed_format_txt, shutterString, secondsString));
                    break;
                default:
                    // Keys other than shutter speed use the middle-length resource string for each
                    // value.
                    result.add(getString(UserSettingResource.getMiddleStringResId(value)));
            }
        }

        return result;
    }

    @Override
    public void onProperExposureGapChanged(CaptureResultNotifier.ProperExposureGapResult result) {
        if (result != null) {
            mProperExposureGap = result.getProperExposureGap();
        }

        // Runs even for a null result, so the button state still follows the current scroll state.
        updateTopButtonEnabled();
    }

    /**
     * Returns an index into mValues; the precondition is that every entry in mValues is a
     * ShutterSpeed and that the list reads in ascending order once reversed, which the binary
     * search needs.
     */
    private int getProperShutterIndex(ShutterSpeed baseShutterSpeed, int exposureGap) {
        float[] values = new float[mValues.length];
        for (int i = 0; i < mValues.length; i++) {
            // Reversed so that the array can be searched in sorted order.
            values[i] = ((ShutterSpeed) mValues[values.length - i - 1]).getShutterSpeedValue();
        }

        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(((Lens) mCameraAccessor
                .getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());
        int properIndex = getProperExposureSettingIndex(values, baseShutterSpeed.getShutterSpeedValue(),
                exposureGap, cameraId);

        // Flip index back to the order of the picker values.
        return (values.length - 1) - properIndex;
    }

    /**
     * Unlike the shutter case, mValues is used as is, so ISO entries must already be in ascending
     * order, and the result needs no flipping.
     */
    private int getProperIsoIndex(Iso baseIso, int exposureGap) {
        float[] values = new float[mValues.length];
        for (int i = 0; i < mValues.length; i++) {
            // Calculate in increasing order.
            values[i] = ((Iso) mValues[i]).getIsoValue();
        }

        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(((Lens) mCameraAccessor
                .getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());
        return getProperExposureSettingIndex(values, baseIso.getIsoValue(), exposureGap, cameraId);
    }

    /**
     * c is the number of gap units per doubling: with a step of 1/3, c = 3. A gap of 4 halves the
     * base once (floor(4/3) = 1) and then takes off 1/3 of half the result, so 180 becomes 90,
     * then 90 - 15 = 75. A gap of -4 doubles the base to 360 and adds 360 * 1/3, giving 480.
     */
    private int getProperExposureSettingIndex(float[] sortedArray, float base, int gap,
                                              CameraInfo.CameraId cameraId) {
        // Shift the base value by the exposure gap (in compensation steps) and pick the nearest entry.
        float c = 1f / PlatformCapability.getExposureCompensationStep(cameraId);
        if (gap >= 0) {
            base /= (int) Math.pow(EXPOSURE_STEP_EXPONENT, Math.floor(gap / c));
            base -= (base / 2f) * (gap % c) / c;
        } else {
            gap = Math.abs(gap);
            base *= (int) Math.pow(EXPOSURE_STEP_EXPONENT, Math.floor(gap / c));
            base += (base * (gap % c)) / c;
        }

        // When there is no exact match, binarySearch returns -(insertion point) - 1, so after
        // negation index - 1 is the insertion point. Below the first entry the result is 0, past
        // the last it is the last index, and otherwise the nearer neighbour wins, with a tie going
        // to the lower one. For example, [100, 200, 400] with 250 gives index 3, and 50 <= 150
        // picks 1.
        int index = Arrays.binarySearch(sortedArray, base);
        if (index >= 0) {
            return index;
        }

        index = -index;
        if ((index - 1) == 0) {
            return 0;
        }

        if ((index - 1) == sortedArray.length) {
            return sortedArray.length - 1;
        }

        return ((base - sortedArray[index - 2]) <= (sortedArray[index - 1] - base))
                ? index - 2
                : index - 1;
    }


    /**
     * Both bounds are inclusive, matching the checks in the right-header click listener.
     */
    private boolean isGapValueInCompensatedRange() {
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(((Lens) mCameraAccessor
                .getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());
        return (mProperExposureGap >= PlatformCapability.getMinExposureCompensation(cameraId))
                && (mProperExposureGap <= PlatformCapability.getMaxExposureCompensation(cameraId));
    }

    private void updateTopButtonEnabled() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        boolean buttonEnabled;
        if (mScrollState == RecyclerView.SCROLL_STATE_IDLE) {
            buttonEnabled = true;
        } else {
            buttonEnabled = false;
        }

        // Change text color if app internal state did not allow ESS request.
        setTextColorEnabled(isGapValueInCompensatedRange() && buttonEnabled);
        rootView.findViewById(R.id.top_button).setEnabled(buttonEnabled);
    }

    /**
     * Calls getView without a null check, so it is safe to call only after a caller has seen a
     * non-null view, as updateTopButtonEnabled does.
     */
    private void setTextColorEnabled(boolean enabled) {
        TextView topValue = (TextView) getView()
                .findViewById(R.id.top_button_value);
        topValue.setTextColor(getResources().getColorStateList(enabled
                ? R.color.cinema_pro_color_state_accent_text
                : R.color.cinema_pro_color_state_primary_text, getContext().getTheme()));
    }
}
