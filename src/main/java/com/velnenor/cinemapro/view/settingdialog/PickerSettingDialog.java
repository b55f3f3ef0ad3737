/*
 * Shows a drum-picker dialog for choosing one value of a user setting. Each pick is written
 * straight into the user settings, and those settings are committed when the dialog pauses. The
 * setting key, and optionally a storage type, travel in the fragment arguments. On every resume
 * setPicker fills the picker from the key's options, marks the current value, and attaches value,
 * center-click and scroll listeners. mValues maps picker positions to option values. Scroll
 * changes to idle or dragging reach the subclass hooks only after a 100 ms delay on the UI thread
 * handler, and on close the value before the first pick and the current value are reported to
 * ResearchUtil.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.view.widget.DrumPicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base class for picker setting dialog.
 */
public class PickerSettingDialog extends BaseDialog {

    /** The key to get the {@link UserSettingKey} in arguments */
    protected static final String USER_SETTING_KEY = "UserSettingKey";

    /** The key to get the {@link StorageType} in arguments */
    protected static final String STORAGE_TYPE = "StorageType";

    /**
     * The invalid position.
     *
     * @see DrumPicker
     */
    protected static final int PICKER_INVALID_POSITION = -1;

    /**
     * The value to wait for scroll state to be stabled.
     */
    private static final int WAIT_SCROLL_STATE_STABLED_TIME_MILLIS = 100;

    /**
     * Last delayed scroll notification that was posted. It is kept so that a still pending idle
     * notification can be cancelled when the picker starts settling again.
     */
    private NotifyScrollStateChangedTask mNotifyScrollStateChangedTask;

    /** The scroll listener currently attached to the picker. */
    private RecyclerView.OnScrollListener mPickerScrollListener;

    /**
     * Setting value in effect before the picker first changed it, or null if it has not changed.
     */
    private UserSettingValue mBeforeValue;

    /**
     * Taken from the camera accessor in onActivityCreated and left null when there is no accessor.
     * Most methods here use it without a null check, so they rely on it being set.
     */
    protected UserSettings mUserSettings;

    /**
     * Options for the key, in picker order, so picker position n stands for mValues[n]. It is
     * reassigned each time the display, description or enabled lists are built.
     */
    protected UserSettingValue[] mValues;

    /**
     * Only the key is stored, so getStorageType returns null for dialogs created here.
     */
    public static PickerSettingDialog newInstance(UserSettingKey key) {
        Bundle args = new Bundle();
        args.putSerializable(USER_SETTING_KEY, key);
        PickerSettingDialog pickerSettingDialog = new PickerSettingDialog();
        pickerSettingDialog.setArguments(args);
        return pickerSettingDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCameraAccessor != null) {
            mUserSettings = mCameraAccessor.getUserSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // setting view is not used in dialog
            View settingView = view.findViewById(R.id.setting_view);
            settingView.setVisibility(View.GONE);
            DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
            View button = view.findViewById(R.id.top_button);
            if (null != picker) {
                // prevent the focus from moving out from dialog.
                picker.setNextFocusLeftId(picker.getId());
                picker.setNextFocusRightId(picker.getId());
                picker.setNextFocusUpId(picker.getId());
                picker.setNextFocusDownId(picker.getId());
                picker.requestFocus();
            }
            if (null != button) {
                // prevent the focus from moving out from dialog.
                button.setNextFocusLeftId(button.getId());
                button.setNextFocusRightId(button.getId());
                button.setNextFocusUpId(button.getId());
                if (null != picker) {
                    // Down from the button leads to the picker, so focus can still move from the
                    // header into the picker while every other direction stays on the button.
                    button.setNextFocusDownId(picker.getId());
                }
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setPicker();
    }

    @Override
    public void onPause() {
        // Committing before super means picks made while the dialog was shown are kept whenever it
        // pauses, not only when it is closed.
        mUserSettings.commit();
        // apply settings which have been committed above.
        CinemaSettings.getInstance().apply();
        super.onPause();
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_setting_change, container, false);
        View pickerLayout = view.findViewById(R.id.number_picker);
        FrameLayout.LayoutParams params
                = (FrameLayout.LayoutParams) pickerLayout.getLayoutParams();
        // Only densities strictly above 420 dpi get the larger-density height, so exactly 420 dpi
        // uses the other dimension, as does a missing context.
        if (getContext() != null && getContext().getResources().getDisplayMetrics().densityDpi
                > 420) {
            params.height = getResources()
                    .getDimensionPixelSize(
                            R.dimen.cinema_pro_dialog_selector_height_density_larger_than_420);
        } else {
            params.height = getResources()
                    .getDimensionPixelSize(
                            R.dimen.cinema_pro_dialog_selector_height_density_no_larger_than_420);
        }
        return view;
    }

    @Override
    protected int getTitleId() {
        UserSettingKey userSettingKey = getUserSettingKey();
        if (userSettingKey != null) {
            // The title comes from the setting key; without a key the base dialog's title is used.
            return UserSettingResource.getKeyTitleResId(userSettingKey);
        } else {
            return super.getTitleId();
        }
    }

    @Override
    protected void onCloseDialog() {
        UserSettingKey key = getUserSettingKey();
        int position = getMarkedPosition();
        // The result is only reported when the picker view exists and a key is set. The value
        // before the first pick (the marked option if nothing was picked) is passed as the basis
        // and the current setting as the change.
        if (key != null && position != PICKER_INVALID_POSITION) {
            ResearchUtil.getInstance().setSettingsValue(
                    mBeforeValue != null ? mBeforeValue : mValues[position],
                    mUserSettings.get(key),
                    Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
        }
        super.onCloseDialog();
    }

    /**
     * Returns null when there are no arguments or no key in them. Callers treat null as no setting
     * and fall back to empty lists, index 0 and the base title.
     */
    protected UserSettingKey getUserSettingKey() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return null;
        }
        Serializable obj = bundle.getSerializable(USER_SETTING_KEY);
        return obj != null ? (UserSettingKey) obj : null;
    }

    /**
     * Null unless a factory stored it, such as ResolutionSettingDialog.newInstance;
     * PickerSettingDialog.newInstance never does.
     */
    protected StorageType getStorageType() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return null;
        }
        Serializable obj = bundle.getSerializable(STORAGE_TYPE);
        return obj != null ? (StorageType) obj : null;
    }

    @Override
    protected void changeEnabled(boolean enabled) {
        super.changeEnabled(enabled);

        View view = getView();
        if (view != null) {
            // The picker's enabled state follows the dialog's, but only while the view exists.
            DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
            picker.setEnabled(enabled);
        }
    }

    @Override
    public boolean isEnabled() {
        // Without a view this reports enabled; otherwise the base dialog and the picker must both
        // be enabled.
        View view = getView();
        if (view == null) {
            return true;
        }

        return super.isEnabled() && view.findViewById(R.id.number_picker).isEnabled();
    }

    /**
     * The position indexes mValues. The value only goes into the in-memory settings here and is
     * committed on pause. Subclasses override this to add side effects around the write.
     */
    protected void onPickerValueChanged(int position) {
        mUserSettings.set(mValues[position]);
    }

    /**
     * Called when the scroll state of picker is changed to SCROLL_STATE_IDLE.
     * @see com.velnenor.cinemapro.view.widget.DrumPicker#SCROLL_STATE_IDLE
     */
    protected void onPickerScrollEnd() {
        // Do nothing
    }

    /**
     * Called when the scroll state of picker is changed to SCROLL_STATE_DRAGGING.
     * @see com.velnenor.cinemapro.view.widget.DrumPicker#SCROLL_STATE_DRAGGING
     */
    protected void onPickerScrollStart() {
        // Do nothing
    }

    /**
     * Compares by identity against mValues, so mValues must already be loaded. For options [A, B,
     * C] with the current value B it returns 1. When there is no key, or the current value is not
     * among the options, it returns 0 and the first option is marked.
     */
    protected int getDefaultIndex() {
        UserSettingKey key = getUserSettingKey();
        if (key != null) {
            UserSettingValue value = mUserSettings.get(key);
            for (int i = 0; i < mValues.length; i++) {
                if (value == mValues[i]) {
                    return i;
                }
            }
        }
        return 0;
    }

    protected List<String> getDisplayValues() {
        UserSettingKey key = getUserSettingKey();
        if (key != null) {
            // Each of the three list builders reloads mValues, so whichever ran last decides the
            // array that positions index into.
            mValues = getPickerValues(key);
            return getDisplayValuesInternal(mValues, key);
        } else {
            return new ArrayList<String>();
        }
    }

    protected List<String> getContentDescriptionValues() {
        UserSettingKey key = getUserSettingKey();
        if (key != null) {
            mValues = getPickerValues(key);
            return getContentDescriptionValuesInternal(mValues, key);
        } else {
            return new ArrayList<String>();
        }
    }

    protected List<Boolean> getEnabledItemList() {
        UserSettingKey key = getUserSettingKey();
        if (key != null) {
            mValues = getPickerValues(key);
            return getEnabledItemListInternal(mValues, key);
        } else {
            return new ArrayList<Boolean>();
        }
    }

    /**
     * A title of -1 hides the title text. The title and value are string resource ids handed to
     * setText, and the listener is attached to the whole header button.
     */
    protected void setRightHeader(
            boolean isVisible, int title, int value, View.OnClickListener listener) {
        View view = getView();
        if (view == null) {
            return;
        }

        if (title == -1) {
            view.findViewById(R.id.top_button_title).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.top_button_title).setVisibility(View.VISIBLE);
            TextView titleTextView = (TextView) view.findViewById(R.id.top_button_title);
            titleTextView.setText(title);
        }

        updateRightHeaderVisibility(view, isVisible);
        updateRightHeaderValue(view, value);

        view.findViewById(R.id.top_button).setOnClickListener(listener);
    }

    protected void updateRightHeaderVisibility(View view, boolean isVisible) {
        // INVISIBLE rather than GONE keeps the header's space in the layout. The picker's up focus
        // goes to the button only while it is visible and otherwise loops back to the picker.
        view.findViewById(R.id.top_button).setVisibility(
                isVisible ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.number_picker)
                .setNextFocusUpId(isVisible ? R.id.top_button : R.id.number_picker);
    }

    protected void updateRightHeaderValue(View view, int value) {
        TextView valueTextView = (TextView) view.findViewById(R.id.top_button_value);
        valueTextView.setText(value);
    }

    /**
     * Returns -1 when the view is gone, which onCloseDialog uses to skip reporting.
     */
    protected int getMarkedPosition() {
        View view = getView();
        if (view == null) {
            return PICKER_INVALID_POSITION;
        }
        DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
        return picker.getMarkedPosition();
    }

    protected UserSettingValue[] getPickerValues(UserSettingKey key) {
        return mUserSettings.getOptions(key);
    }

    protected List<String> getDisplayValuesInternal(UserSettingValue[] values, UserSettingKey key) {
        List<String> list = new ArrayList<>();
        for (UserSettingValue value : values) {
            // Each option maps to a middle string resource, so the list has one entry per value in
            // the same order.
            list.add(getString(UserSettingResource.getMiddleStringResId(value)));
        }
        return list;
    }

    protected List<String> getContentDescriptionValuesInternal(UserSettingValue[] values, UserSettingKey key) {
        List<String> list = new ArrayList<>();
        for (UserSettingValue value : values) {
            int descriptionId = UserSettingResource.getContentDescriptionResId(value);
            // Options without a description id (-1) are skipped, so this list can be shorter than
            // values and its indexes then drift from picker positions.
            if (descriptionId != -1) {
                list.add(getString(descriptionId));
            }
        }
        return list;
    }

    protected List<Boolean> getEnabledItemListInternal(UserSettingValue[] values, UserSettingKey key) {
        List<Boolean> list = new ArrayList<>();
        // Every item is enabled by default; subclasses override this to grey out options.
        for (UserSettingValue ignored : values) {
            list.add(true);
        }
        return list;
    }

    /**
     * Works on a copy and removes only the first equal element. The passed array is left
     * unchanged, and an absent value yields the same elements.
     */
    protected UserSettingValue[] remove(UserSettingValue[] values, UserSettingValue value) {
        List<UserSettingValue> newValuesList = new ArrayList<>(Arrays.asList(values));
        newValuesList.remove(value);
        return newValuesList.toArray(new UserSettingValue[0]);
    }

    protected void setPicker() {
        View view = getView();
        if (view == null) {
            return;
        }

        DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
        // Java evaluates the arguments left to right, so getDisplayValues loads mValues before
        // getDefaultIndex reads it.
        picker.setItems(getDisplayValues(), getContentDescriptionValues(), getEnabledItemList(), getDefaultIndex());
        picker.setOnValueChangedListener(new DrumPicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(DrumPicker picker, int oldPos, int newPos) {
                UserSettingKey key = getUserSettingKey();
                // Captures the setting only on the first change, so later picks during the same
                // dialog keep the original value as the reporting basis.
                if (mBeforeValue == null && key != null) {
                    mBeforeValue = mUserSettings.get(key);
                }
                onPickerValueChanged(newPos);
            }
        });

        picker.setOnCenterClickListener(new DrumPicker.OnCenterClickListener() {
            @Override
            public void onCenterClick() {
                onClickOk();
            }
        });

        // setPicker runs on every resume. Without removing the old listener, each resume would add
        // another one and post duplicate notifications.
        if (mPickerScrollListener != null) {
            picker.removeOnScrollListener(mPickerScrollListener);
        }
        mPickerScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A pending idle notification is dropped when the picker starts settling, so
                // onPickerScrollEnd does not fire while it is still moving. For example, idle at 0
                // ms posts a task for 100 ms; settling at 50 ms removes it.
                if (mNotifyScrollStateChangedTask != null
                        && mNotifyScrollStateChangedTask.mState == RecyclerView.SCROLL_STATE_IDLE
                        && newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    CinemaProApplication.getUiThreadHandler().removeCallbacks(mNotifyScrollStateChangedTask);
                }

                // Only idle and dragging are posted; settling only cancels. Delaying lets brief
                // state flips settle before the hooks run.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mNotifyScrollStateChangedTask = new NotifyScrollStateChangedTask(newState);
                    CinemaProApplication.getUiThreadHandler().postDelayed(
                        mNotifyScrollStateChangedTask, WAIT_SCROLL_STATE_STABLED_TIME_MILLIS);
                }
            }
        };
        picker.addOnScrollListener(mPickerScrollListener);

        picker.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        picker.requestFocus();
    }

    @Override
    public boolean isRecordingEnabled() {
        View view = getView();
        if (view == null) {
            return true;
        }

        DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
        return super.isRecordingEnabled()
                && picker.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
    }

    /**
     * Check if the item of target position is enabled.
     *
     * @param position The target position to check.
     * @return true if the item can be selected; otherwise false.
     */
    protected boolean isEnabledItem(int position) {
        // Without a view every position counts as enabled; otherwise the picker decides.
        final View view = getView();
        if (view == null) {
            return true;
        }

        final DrumPicker picker = (DrumPicker) view.findViewById(R.id.number_picker);
        return picker.isEnabledItem(position);
    }

    /**
     * Carries one scroll state to the hooks: idle calls onPickerScrollEnd, and any other state, in
     * practice dragging, calls onPickerScrollStart.
     */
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
