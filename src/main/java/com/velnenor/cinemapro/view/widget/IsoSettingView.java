/*
 * Presents the camera's ISO options, minus automatic ISO, on a three-row drum picker and reports
 * each picked value to an IsoSettingViewListener. onFinishInflate wires the picker and the top
 * button. init then binds a CameraAccessor, loads the user settings and fills the picker, and
 * finish undoes the binding. The accessor pushes the proper exposure gap through
 * onProperExposureGapChanged. The top button uses that gap, bounded by the platform's exposure
 * compensation range, to move the picker to the ISO nearest proper exposure. Scroll state sets
 * whether the button is enabled and, after a short delay, calls the scroll start and end hooks.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.Iso;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.device.CaptureResultNotifier;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.toast.ToastView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The UI of ISO setting view.
 */
public class IsoSettingView extends FrameLayout implements CameraAccessor.ProperExposureGapChangedListener {

    /** Wait time until the scroll is stable. */
    private static final int WAIT_SCROLL_STATE_STABLED_TIME_MILLIS = 100;

    /**
     * Base of the power in getProperExposureSettingIndex: each full stop of gap halves or doubles
     * the ISO.
     */
    private static final int EXPOSURE_STEP_EXPONENT = 2;

    private static final int PICKER_ROW_COUNT = 3;

    /**
     * ISO options in picker order; picker positions index into this array, which each of
     * getDisplayValues, getContentDescriptionValues and getEnabledItemList rebuilds.
     */
    protected UserSettingValue[] mValues;

    /**
     * May be null; every call on it is null-checked.
     */
    IsoSettingViewListener mListener;

    private CameraAccessor mCameraAccessor = null;

    private UserSettings mUserSettings;

    private DrumPicker mPicker;

    private Button mPullAutoButton;

    /**
     * Latest scroll state of the picker; the top button accepts clicks only while this is
     * SCROLL_STATE_IDLE.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * Set when the top button moves the picker, then passed as isProperExposed and cleared by the
     * value-changed callback.
     */
    private boolean mIsAutoPressed = false;

    /**
     * Gap from the last non-null result, compared against the exposure compensation limits;
     * volatile, so a value written on one thread is visible where the UI reads it.
     */
    private volatile int mProperExposureGap;

    /**
     * Last posted delayed notification; its mState lets a pending idle notification be recognised
     * and cancelled.
     */
    private NotifyScrollStateChangedTask mNotifyScrollStateChangedTask;

    /**
     * The interface to handle event from ISO setting view.
     */
    public interface IsoSettingViewListener {

        /**
         * Called when the ISO value is selected.
         *
         * @param oldValue The old ISO value.
         * @param newValue The new ISO value.
         * @param isProperExposed The ISO value is pull automatically.
         */
        void onIsoValueSelected(UserSettingValue oldValue, UserSettingValue newValue, boolean isProperExposed);

        /**
         * Called just before show toast
         * @param toastId the type of message to show as toast.
         */
        void onRequestShowToast(ToastView.MessageType toastId);
    }

    public IsoSettingView(Context context) {
        super(context);
    }

    public IsoSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IsoSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IsoSettingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.view_setting_iso, this);

        mPicker = findViewById(R.id.number_picker);
        mPicker.setRowCount(PICKER_ROW_COUNT);
        mPicker.setDescendantFocusability(DrumPicker.FOCUS_BLOCK_DESCENDANTS);
        // The picker reports positions, which are mapped to ISO values through mValues, so
        // setIsoView must have filled it first.
        mPicker.setOnValueChangedListener(new DrumPicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(DrumPicker picker, int oldVal, int newVal) {
                if (mListener != null) {
                    mListener.onIsoValueSelected(mValues[oldVal], mValues[newVal], mIsAutoPressed);
                    mIsAutoPressed = false;
                }
            }
        });
        mPicker.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                mScrollState = newState;
                updateTopButtonEnabled();

                // Cancel the pending scroll end notification when the picker starts settling.
                if (mNotifyScrollStateChangedTask != null &&
                        mNotifyScrollStateChangedTask.mState == RecyclerView.SCROLL_STATE_IDLE &&
                        newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // Without this, an idle notification posted earlier could call
                    // onPickerScrollEnd while the picker is still moving; removeCallbacks has no
                    // effect once the task has run.
                    CinemaProApplication.getUiThreadHandler().removeCallbacks(
                            mNotifyScrollStateChangedTask);
                }
         
                // Only idle and dragging are posted, so settling never calls a hook by itself.
                if (newState == RecyclerView.SCROLL_STATE_IDLE ||
                        newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mNotifyScrollStateChangedTask = new NotifyScrollStateChangedTask(newState);
                    CinemaProApplication.getUiThreadHandler().postDelayed(
                            mNotifyScrollStateChangedTask, WAIT_SCROLL_STATE_STABLED_TIME_MILLIS);
                }
            }
        });

        mPullAutoButton = findViewById(R.id.top_button);
        mPullAutoButton.setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View view) {		
				// The camera is resolved from the current lens capturing mode, so the limits
				// follow the active lens; this needs init to have set mCameraAccessor.
				CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(
						((Lens) mCameraAccessor.getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());
				
				// A gap outside the platform's compensation range only requests a toast and leaves
				// the picker where it is.
				if (mProperExposureGap < PlatformCapability.getMinExposureCompensation(cameraId)) {
					// gap value too low to set auto exposure
					if (mListener != null) {
						mListener.onRequestShowToast(ToastView.MessageType.PROPER_EXPOSURE_GAP_TOO_DARK);
					}
				} else if (mProperExposureGap > PlatformCapability.getMaxExposureCompensation(cameraId)) {
					// gap value too high to set auto exposure
					if (mListener != null) {
						mListener.onRequestShowToast(ToastView.MessageType.PROPER_EXPOSURE_GAP_TOO_BRIGHT);
					}
				} else {
					// Pull AUTO
					mIsAutoPressed = true;
					// The flag is set before the move so that a value-changed callback from this
					// move reports the selection as properly exposed.
					int index = getProperIsoIndex((Iso) mUserSettings.get(UserSettingKey.ISO), mProperExposureGap);
					mPicker.setPosition(index);
					mPicker.requestItemFocus(index);
				}
        	}
        });
    }

    /**
     * Initializes the views.
     *
     * @param cameraAccessor The camera accessor.
     */
    public void init(CameraAccessor cameraAccessor) {
        // Must run before setIsoView, scroll events and button clicks, which all read the accessor
        // or the settings.
        mCameraAccessor = cameraAccessor;
        mCameraAccessor.registerProperExposureGapChangedListener(this);
        mUserSettings = mCameraAccessor.getUserSettings();
        setIsoView();
    }

    /**
     * Set {@link IsoSettingViewListener} to handle the events.
     *
     * @param listener The listener.
     */
    public void setIsoSettingViewListener(IsoSettingViewListener listener) {
        mListener = listener;
    }

    /**
     * Finishes the views.
     */
    public void finish() {
        // Scroll state changes and button clicks read mCameraAccessor, so init must run again
        // before the view is used.
        mUserSettings = null;
        mCameraAccessor.unregisterProperExposureGapChangedListener(this);
        mCameraAccessor = null;
    }

    /**
     * Sets the ISO view.
     */
    public void setIsoView() {
        // Order matters: getDefaultIndex searches mValues, which the calls above have just
        // refilled from the current options.
        List<String> strings = getDisplayValues();
        List<String> contentDescriptions = getContentDescriptionValues();
        int index = getDefaultIndex(mUserSettings.get(UserSettingKey.ISO));
        List<Boolean> enabledList = getEnabledItemList();
        mPicker.setItems(strings, contentDescriptions, enabledList, index);
    }

    @Override
    public void onProperExposureGapChanged(CaptureResultNotifier.ProperExposureGapResult result) {
        // A null result keeps the previous gap but still refreshes the button.
        if (result != null) {
            mProperExposureGap = result.getProperExposureGap();
        }
        updateTopButtonEnabled();
    }

    /**
     * Inclusive check: with limits -6 and 6, a gap of 6 passes and 7 does not.
     */
    private boolean isGapValueInCompensatedRange() {
    	CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(
    			((Lens) mCameraAccessor.getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());
		
		int minExposureCompensation = PlatformCapability.getMinExposureCompensation(cameraId);
		int maxExposureCompensation = PlatformCapability.getMaxExposureCompensation(cameraId);

		return mProperExposureGap >= minExposureCompensation && mProperExposureGap <= maxExposureCompensation;
    }
    
    private void updateTopButtonEnabled() {
        // Scroll state alone decides clickability; the gap only picks the colour, so an idle
        // button with an out-of-range gap stays clickable and leads to a toast.
        boolean buttonEnabled = mScrollState == RecyclerView.SCROLL_STATE_IDLE;
        setTextColorEnabled(isGapValueInCompensatedRange() && buttonEnabled ? true : false);
        mPullAutoButton.setEnabled(buttonEnabled);
    }
    
    private void setTextColorEnabled(boolean enabled) {
    	mPullAutoButton.setTextColor(getResources().getColorStateList(enabled
				? R.color.cinema_pro_color_state_accent_text
				: R.color.cinema_pro_color_state_primary_text,
				getContext().getTheme()));
    }

    /**
     * Get the ISO values displayed on the picker. By default {@link Iso#ISO_AUTO} is removed.
     *
     * @return The values of ISO displayed on the picker.
     */
    protected UserSettingValue[] getPickerIsoValues() {
        // Only the first option identical to ISO_AUTO is removed; the rest keep their order.
        UserSettingValue[] values = mUserSettings.getOptions(UserSettingKey.ISO);
        UserSettingValue[] settingValues = values;
        for (UserSettingValue settingValue : settingValues) {
            if (settingValue == Iso.ISO_AUTO) {
                values = remove(values, settingValue);
                break;
            }
        }
        return values;
    }

    /**
     * Remove one object from the array.
     *
     * @return The array that the object is removed. If the object does not
     *         exist on the array, the input array is returned.
     */
    protected UserSettingValue[] remove(UserSettingValue[] valuesArray, UserSettingValue object) {
        // Copied into an ArrayList because the list from Arrays.asList cannot shrink; remove drops
        // only the first equal element.
        List<UserSettingValue> values = new ArrayList<>(Arrays.asList(valuesArray));
        values.remove(object);
        return values.toArray(new UserSettingValue[0]);
    }

    /**
     * Get the proper ISO index compared the proper exposure setting.
     *
     * @param setValue The set ISO value.
     * @param properExposureGap The proper exposure setting compared with the set ISO.
     * @return The proper ISO index in {@link #mValues}.
     */
    public int getProperIsoIndex(Iso setValue, int properExposureGap) {
        // Precondition: mValues holds only Iso instances in ascending ISO order, as the search
        // below is a binary search.
        float[] isoValues = new float[mValues.length];
        for (int i=0; i<mValues.length; i++) {
            isoValues[i] = ((Iso)mValues[i]).getIsoValue();
        }

        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(
				((Lens) mCameraAccessor.getUserSettings().get(UserSettingKey.LENS)).getCapturingMode());
        return getProperExposureSettingIndex(isoValues, setValue.getIsoValue(), properExposureGap, cameraId);
    }
    
    /**
     * Works out the ISO that would cancel the gap, then returns the index of the nearest available
     * value, ties going to the lower ISO.
     */
    private int getProperExposureSettingIndex(float[] isoValues, float currentIso, int exposureGap, CameraInfo.CameraId cameraId) {
        int index = 0;
        // Gap units per full stop; a step of 1/3 gives 3.
        float exposureCompensationStep = 1.0F / PlatformCapability.getExposureCompensationStep(cameraId);
        
        // get the ideal ISO value for this exposureGap
        float idealProperIso = 0;
        if (exposureGap >= 0) {
        	// Dividing by a float keeps the quotient fractional, so floor counts whole stops.
        	// Example: ISO 800, gap 4, 3 units per stop gives 800 / 2 = 400.
        	idealProperIso = currentIso / (int)Math.pow(EXPOSURE_STEP_EXPONENT, Math.floor(exposureGap / exposureCompensationStep));
	        // Leftover units lower it linearly toward the next halving: 400 - 200 * 1 / 3 is about
	        // 333.3.
	        idealProperIso -= (idealProperIso / 2) * (exposureGap % exposureCompensationStep) / exposureCompensationStep;
	    } else {
	    	// special consideration when gap value is negative
	    	exposureGap = Math.abs(exposureGap);
	    	// A negative gap doubles per whole stop of its magnitude: ISO 800, gap -4, 3 units per
	    	// stop gives 1600.
	    	idealProperIso = currentIso * (int)Math.pow(EXPOSURE_STEP_EXPONENT, Math.floor(exposureGap / exposureCompensationStep));
	        // Leftover units raise it linearly: 1600 + 1600 * 1 / 3 is about 2133.3.
	        idealProperIso += (idealProperIso * (exposureGap % exposureCompensationStep)) / exposureCompensationStep;
	    }
        
        // find the closest ISO value present in the array to the idealProperIso
        index = Arrays.binarySearch(isoValues, idealProperIso);
        if (index >= 0) {
        	return index;
        }
        
        // A miss returns -(insertion point) - 1, so last becomes the insertion point, the index of
        // the first value above the ideal.
        index = -index;
        int last = index - 1;
        // Insertion point 0 means below every value and length means above every value, so both
        // ends are clamped.
        if (last == 0) {
        	return 0;
        } else if (last == isoValues.length) {
        	return isoValues.length - 1;
        } else {
        	// Otherwise the closer neighbour wins. Example: values 100, 200, 400, 800 and ideal
        	// 333.3 give insertion point 2, deltas 133.3 and 66.7, so index 2.
        	float previousDelta = idealProperIso - isoValues[last - 1];
        	float currentDelta = isoValues[last] - idealProperIso;
        	return previousDelta <= currentDelta ? last - 1 : last;
        }
    }

    /**
     * Matches by identity; 0 when the value is missing, such as automatic ISO.
     */
    private int getDefaultIndex(UserSettingValue setValue) {
        for (int i = 0; i < mValues.length; i++) {
            if (setValue == mValues[i]) {
                return i;
            }
        }
        return 0;
    }

    private List<String> getDisplayValues() {
        mValues = getPickerIsoValues();
        return getDisplayValuesInternal(mValues);
    }

    private List<String> getContentDescriptionValues() {
        mValues = getPickerIsoValues();
        return getContentDescriptionValuesInternal(mValues);
    }

    private List<Boolean> getEnabledItemList() {
        mValues = getPickerIsoValues();
        return getEnabledItemListInternal(mValues);
    }

    private List<String> getContentDescriptionValuesInternal(UserSettingValue[] values) {
        List<String> contentDescriptionValues = new ArrayList<>();
        for (UserSettingValue value : values) {
            int contentDescriptionResId = UserSettingResource.getContentDescriptionResId(value);
            // Values without a content description resource are skipped, so this list can be
            // shorter than the display list.
            if (contentDescriptionResId == -1) {
                continue;
            }
            contentDescriptionValues.add(getContext().getString(contentDescriptionResId));
        }
        return contentDescriptionValues;
    }

    private List<String> getDisplayValuesInternal(UserSettingValue[] values) {
        List<String> strings = new ArrayList<>();
        for (UserSettingValue value : values) {
            strings.add(getContext().getString(UserSettingResource.getMiddleStringResId(value)));
        }
        return strings;
    }

    /**
     * One entry per value, all enabled.
     */
    private List<Boolean> getEnabledItemListInternal(UserSettingValue[] values) {
        List<Boolean> enabledList = new ArrayList<>();
        for (UserSettingValue value : values) {
            enabledList.add(true);
        }
        return enabledList;
    }

    /**
     * Empty here; NotifyScrollStateChangedTask calls it about 100 ms after dragging starts.
     */
    protected void onPickerScrollStart() {
    }

    /**
     * Empty here; called about 100 ms after the picker goes idle unless a settling state cancels
     * it.
     */
    protected void onPickerScrollEnd() {
    }

    private class NotifyScrollStateChangedTask implements Runnable {
        private final int mState;

        public NotifyScrollStateChangedTask(int state) {
            mState = state;
        }

        @Override
        public void run() {
            if (mState == RecyclerView.SCROLL_STATE_IDLE) {
                onPickerScrollEnd();
            } else {
                onPickerScrollStart();
            }
        }
    }
}
