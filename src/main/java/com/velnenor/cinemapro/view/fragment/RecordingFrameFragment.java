/*
 * Drives the on-screen overlay shown while a clip records: time code, battery, memory, mic, clip
 * number, setting values, a manual-focus slider and, where the camera supports it, an ISO page.
 * onCreateView casts the host activity to each callback interface it implements, points static
 * listener holders back at the fragment and registers them and the widgets, and onDestroyView
 * clears and unregisters that same set. A recording failure, a duration or size limit, a memory
 * dialog, and a stop accepted on record-button release all lead to the fragment being hidden and
 * the host being asked for a scale-down animation. Slider drags call handleFocusRangeChanged
 * directly, while pull-focus, far/near buttons and manual-focus keys go through
 * FocusMovingController, whose onFocusMoved callback moves the slider and calls the same handler.
 * Writes to user settings depend on mUserSettings, which exists only between onActivityCreated and
 * onDestroyView.
 */
package com.velnenor.cinemapro.view.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.KeyEventNotifier;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.PreviewRequestable;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.RecordButtonEventNotifier;
import com.velnenor.cinemapro.SystemEventNotifier;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.FocusMode;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.controller.FocusMovingController;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.setting.parameters.Disp;
import com.velnenor.cinemapro.setting.parameters.Mic;
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogRequest;
import com.velnenor.cinemapro.view.toast.ToastView;
import com.velnenor.cinemapro.view.widget.BatteryTextView;
import com.velnenor.cinemapro.view.widget.CheckableImageButton;
import com.velnenor.cinemapro.view.widget.FocusSliderView;
import com.velnenor.cinemapro.view.widget.IsoSettingView;
import com.velnenor.cinemapro.view.widget.MemoryView;
import com.velnenor.cinemapro.view.widget.PressButton;
import com.velnenor.cinemapro.view.widget.TimeCodeTextView;

import java.util.Locale;

public class RecordingFrameFragment extends Fragment {

    /**
     * Listener holders live as long as the fragment and reach it only through setFragment, so a
     * callback that arrives after onDestroyView cleared the reference does nothing.
     */
    private final RecordingEventListenerImpl mRecordingEventListener = new RecordingEventListenerImpl();

    private final SystemEventListenerImpl mSystemEventListener = new SystemEventListenerImpl();

    private final RecordButtonEventListenerImpl mRecordButtonEventListener
            = new RecordButtonEventListenerImpl();

    private final MessageDialogListenerImpl mMessageDialogListener
            = new MessageDialogListenerImpl();

    private final ProjectInfoListenerImpl mProjectInfoListener
            = new ProjectInfoListenerImpl();

    private final AudioResourceChangedListenerImpl mAudioResourceChangedListener
            = new AudioResourceChangedListenerImpl();

    /**
     * Set in onCreateView when the host activity implements CameraAccessor and cleared in
     * onDestroyView; it supplies user settings, storage, project info and recording control.
     */
    private CameraAccessor mCameraAccessor;

    /**
     * Assigned in onActivityCreated, after onCreateView has wired the widgets, and nulled first in
     * onDestroyView; handleFocusRangeChanged and the ISO listener skip their writes while it is
     * null.
     */
    private UserSettings mUserSettings;

    private PreviewRequestable mPreviewRequestable;

    private Messageable mMessageable;

    private SystemEventNotifier mSystemEventNotifier;

    private RecordButtonEventNotifier mRecordButtonEventNotifier;

    private KeyEventNotifier mKeyEventNotifier;

    /**
     * Slider widget that also hosts the two pull-focus buttons and the far/near press buttons; its
     * progress is the starting point of every micro adjustment.
     */
    private FocusSliderView mFocusRange;

    private FocusMovingController mFocusMovingController;

    /**
     * Created with the controller in onCreateView and passed into every move request, so each
     * controller step updates both the slider and the stored focus position.
     */
    private FocusMovingController.FocusMovingControlListener mFocusMovingControlListener;

    /**
     * Fragment-owned copy of the project state, null until the first onProjectLoadCompleted;
     * project updates that arrive before then are ignored.
     */
    private ProjectInfo mProjectInfo;

    /**
     * True while a manual-focus key is held down; the far/near press handlers read it to report
     * the volume-key event instead of the on-screen button event.
     */
    private boolean mIsFocusingByVolumeKey;

    private UpdateDisplayMonitor mUpdateDisplayMonitor;

    private LinearLayout mFocusPage;

    private LinearLayout mIsoPage;

    private IsoSettingView mIsoSetting;

    /**
     * Decided once in onCreateView from the lens's capturing mode; when false the ISO tab is
     * hidden, the footer ISO value is not clickable, and onDestroyView skips finishing the ISO
     * view.
     */
    private boolean mIsSensitivitySmoothingModeSupported = false;

    /**
     * Records which control opened the ISO page and is reported with each ISO change: the tab sets
     * PREVIEW_TAB, the footer ISO value sets PREVIEW_FOOTER, and the auto button overrides it for
     * that single change.
     */
    private Event.ChangeLocation mChangeLocation = Event.ChangeLocation.PREVIEW_TAB;

    /**
     * Static, so it holds the fragment only through mFragment, which onDestroyView clears;
     * progress updates drive the time code and each terminating event hides the overlay and asks
     * for the scale-down animation.
     */
    private static class RecordingEventListenerImpl
            implements CameraAccessor.RecordingEventListener {

        private RecordingFrameFragment mFragment;

        void setFragment(RecordingFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onRecordingProgressChanged(long msec) {
            CamLog.d("onRecordingProgressChanged: progress=" + msec);
            if (mFragment != null) {
                mFragment.updateTimeCode(msec);
            }
        }

        @Override
        public void onStartRecording() {
            // NOP
        }

        @Override
        public void onStopRecording() {
            // NOP
        }

        @Override
        public void onRecordingFailed() {
            CamLog.d("onRecordingFailed");
            if (mFragment != null) {
                // Hides first and then animates; if the host is not PreviewRequestable, only the
                // hide happens.
                mFragment.disableFragment();
                if (mFragment.mPreviewRequestable != null) {
                    mFragment.mPreviewRequestable.requestScaleDownAnimation();
                }
            }
        }

        @Override
        public void onMaxDurationReached() {
            CamLog.d("onMaxDurationReached");
            if (mFragment != null) {
                mFragment.disableFragment();
                if (mFragment.mPreviewRequestable != null) {
                    mFragment.mPreviewRequestable.requestScaleDownAnimation();
                }
            }
        }

        @Override
        public void onMaxFileSizeReached() {
            CamLog.d("onMaxFileSizeReached");
            if (mFragment != null) {
                mFragment.disableFragment();
                if (mFragment.mPreviewRequestable != null) {
                    mFragment.mPreviewRequestable.requestScaleDownAnimation();
                }
            }
        }
    }

    /**
     * Only thermal changes matter here; battery updates reach the battery widget, which is
     * registered with the same notifier separately in onCreateView.
     */
    private static class SystemEventListenerImpl
            implements SystemEventNotifier.SystemEventListener {
        private RecordingFrameFragment mFragment;

        void setFragment(RecordingFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onBatteryStateChanged(SystemEventNotifier.BatteryState status, int level) {
            // NOP
        }

        @Override
        public void onThermalStateChanged(SystemEventNotifier.ThermalState level) {
            if (mFragment != null) {
                mFragment.updateThermalAlertVisibility(level);
            }
        }
    }

    /**
     * Maps the shared record-button state onto the fragment's handlers; of the three, only
     * RELEASED has any effect, because the pressed and canceled handlers do nothing.
     */
    private static class RecordButtonEventListenerImpl
            implements RecordButtonEventNotifier.RecordButtonEventListener {

        private RecordingFrameFragment mFragment;

        void setFragment(RecordingFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onRecordButtonEvent(RecordControlFrameFragment.RecordButtonState status) {
            if (mFragment == null) {
                return;
            }

            switch (status) {
                case PRESSED:
                    mFragment.handleRecordButtonPressed();
                    break;

                case RELEASED:
                    mFragment.handleRecordButtonReleased();
                    break;

                case CANCELED:
                    mFragment.handleRecordButtonCanceled();
                    break;

                default:
                    break;

            }
        }
    }

    private static class MessageDialogListenerImpl
            implements Messageable.MessageDialogListener {

        private RecordingFrameFragment mFragment;

        void setFragment(RecordingFrameFragment fragment) {
            mFragment = fragment;
        }

        /**
         * The memory-full, SD memory-full and memory-unavailable dialogs end the overlay: the
         * preview scales down and then the fragment hides. Both the fragment and a
         * PreviewRequestable host are required, otherwise nothing happens.
         */
        @Override
        public void onOpened(MessageDialogRequest request) {
            switch (request.mDialogId) {
                case MEMORY_FULL:
                case MEMORY_FULL_SD:
                case MEMORY_UNAVAILABLE:
                    if (mFragment != null && mFragment.mPreviewRequestable != null) {
                        mFragment.mPreviewRequestable
                                .requestScaleDownAnimation();
                        mFragment.disableFragment();
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onClick(MessageDialogRequest request, int i) {
            // NOP
        }

        @Override
        public void onDismiss(MessageDialogRequest request) {
            // NOP
        }

    }

    /**
     * A completed load creates or refreshes the local project copy and also the memory display; an
     * update only refreshes an existing copy and the clip number.
     */
    private static class ProjectInfoListenerImpl
            implements CameraAccessor.ProjectInfoListener {

        private RecordingFrameFragment mFragment;

        void setFragment(RecordingFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onProjectLoadStarted() {
            //NOP
        }

        @Override
        public void onProjectLoadCompleted(ProjectInfo info) {
            if (mFragment != null) {
                CamLog.d("New project information : " + info);
                mFragment.onProjectLoadCompleted(info);
            }
        }

        @Override
        public void onProjectLoadFailed() {
            // Nop
        }

        @Override
        public void onProjectUpdated(ProjectInfo info) {
            if (mFragment != null) {
                CamLog.d("Update project information : " + info);
                mFragment.onProjectUpdated(info);
            }
        }
    }

    private static class KeyEventListenerImpl implements KeyEventNotifier.KeyEventListener {
        private RecordingFrameFragment mFragment;

        void setFragment(RecordingFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public boolean onKeyEvent(KeyEventTranslator.TranslatedKeyCode code, KeyEvent event) {
            // Returning false leaves the key for other listeners while the fragment is detached,
            // hidden after recording ends, or before the preview is ready.
            if (mFragment == null
                    || mFragment.isHidden()
                    || !mFragment.mCameraAccessor.isPreviewStateReady()) {
                return false;
            }

            return mFragment.notifyKeyEvent(code, event);
        }
    }

    /**
     * Not static, because it needs getView(). Each audio resource change refreshes the mic label
     * from the current connection state and the KEY_MIC setting.
     */
    private class AudioResourceChangedListenerImpl
            implements AudioDeviceManager.AudioResourceChangedListener {

        @Override
        public void onAudioResourceChanged() {
            updateMic(getView());
        }
    }

    /**
     * Only user drags are saved here; progress changes made in code report fromUser false and are
     * skipped, and controller-driven moves are saved through onFocusMoved instead.
     */
    private final SeekBar.OnSeekBarChangeListener mFocusRangeSliderListener =
            new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                handleFocusRangeChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching the slider stops any running pull or micro adjustment, so the drag and the
            // controller do not both move the position.
            mFocusMovingController.cancel();
            ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.CENTER);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // NOP
        }
    };

    /**
     * Pulls focus toward the saved first label: the controller gets the stored focus position, the
     * target position, the configured speed, the capture frame rate and the step callback. The
     * pull is counted and reported as POS_A.
     */
    private final View.OnClickListener mPullFocusButton1stListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mFocusMovingController.startMoveFocus(
                    mUserSettings.getInt(UserSettingKey.FOCUS_RANGE),
                    getFocusLabelPosition1st(), getFocusSpeed(),
                    ((CaptureFps)mUserSettings.get(UserSettingKey.CAPTURE_FPS))
                    .getCaptureFpsIntValue(),
                    mFocusMovingControlListener);
            ResearchUtil.getInstance().recordPullFocusTimes();
            ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.POS_A);
        }
    };

    private final View.OnClickListener mPullFocusButton2ndListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same as the first button, but the target is the second label position and the event
            // is POS_B.
            mFocusMovingController.startMoveFocus(
                    mUserSettings.getInt(UserSettingKey.FOCUS_RANGE),
                    getFocusLabelPosition2nd(), getFocusSpeed(),
                    ((CaptureFps)mUserSettings.get(UserSettingKey.CAPTURE_FPS))
                    .getCaptureFpsIntValue(),
                    mFocusMovingControlListener);
            ResearchUtil.getInstance().recordPullFocusTimes();
            ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.POS_B);
        }
    };

    /**
     * Registered only when the host is a KeyEventNotifier; key events then reach notifyKeyEvent.
     */
    private final KeyEventListenerImpl mKeyEventListener = new KeyEventListenerImpl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment manager attaches it; the record-button
        // constraints are applied at once, before any widget lookups.
        View view = inflater.inflate(R.layout.fragment_recording, null);
        updateLayout(view);

        FragmentActivity activity = getActivity();
        // Each host interface is optional: the fragment wires only what the activity implements,
        // and onDestroyView undoes the same set.
        if (activity instanceof CameraAccessor) {
            mCameraAccessor = (CameraAccessor) activity;
            mRecordingEventListener.setFragment(this);
            mCameraAccessor.registerRecordingEventListener(mRecordingEventListener);
            mProjectInfoListener.setFragment(this);
            mCameraAccessor.registerProjectInfoListener(mProjectInfoListener);

            Storage storage = mCameraAccessor.getStorage();
            if (storage != null) {
                // The memory widget listens to storage state itself; onDestroyView removes it from
                // the same storage.
                MemoryView memory = (MemoryView) view.findViewById(R.id.memory_value);
                storage.addStorageStateListener(memory);
            }

            // The ISO smoothing capability depends on which camera the selected lens maps to, so
            // it stays fixed for this view's lifetime.
            UserSettings userSettings = mCameraAccessor.getUserSettings();
            Lens lens = (Lens) userSettings.get(UserSettingKey.LENS);
            CapturingMode mode = lens.getCapturingMode();
            mIsSensitivitySmoothingModeSupported = PlatformCapability
                    .isVideoSensitivitySmoothingModeSupported(CameraInfoUtil.getCameraId(mode));
        }

        if (activity instanceof PreviewRequestable) {
            mPreviewRequestable = (PreviewRequestable) activity;
        }

        if (activity instanceof Messageable) {
            mMessageable = (Messageable) activity;
            mMessageDialogListener.setFragment(this);
            mMessageable.registerMessageDialogListener(mMessageDialogListener);
        }

        if (activity instanceof SystemEventNotifier) {
            mSystemEventNotifier = (SystemEventNotifier) activity;
            // The battery widget receives system events directly; the fragment's own system
            // listener is registered later, in onActivityCreated.
            BatteryTextView batteryTextView = (BatteryTextView) view.findViewById(R.id.batt_value);
            mSystemEventNotifier.registerSystemEventListener(batteryTextView);
        }

        // Five widgets refresh themselves on the monitor's display updates. The casts expect each
        // of these layout views to implement UpdateDisplayListener, and onDestroyView unregisters
        // the same five.
        if (activity instanceof UpdateDisplayMonitor) {
            mUpdateDisplayMonitor = (UpdateDisplayMonitor) activity;
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                            R.id.state_record_time));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                            R.id.audio_level_widget));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                            R.id.spirit_level));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                            R.id.batt_value));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                            R.id.memory_value));
        }

        if (activity instanceof RecordButtonEventNotifier) {
            mRecordButtonEventNotifier = (RecordButtonEventNotifier) activity;
            mRecordButtonEventListener.setFragment(this);
            mRecordButtonEventNotifier.registerRecordButtonEventListener(
                    mRecordButtonEventListener);
        }

        if (activity instanceof KeyEventNotifier) {
            mKeyEventNotifier = (KeyEventNotifier) activity;
            mKeyEventListener.setFragment(this);
            mKeyEventNotifier.registerKeyEventListener(mKeyEventListener);
        }

        // The audio level widget receives recorder callbacks directly, while resource changes go
        // to the fragment so it can refresh the mic label.
        AudioDeviceManager.getInstance().registerAudioRecordListener(
                (AudioDeviceManager.AudioRecorderListener) view.findViewById(
                        R.id.audio_level_widget));

        AudioDeviceManager.getInstance()
                .registerAudioResourceChangedListener(mAudioResourceChangedListener);

        mFocusRange = (FocusSliderView) view.findViewById(
                R.id.focus_range);
        mFocusRange.setOnSeekBarChangeListener(mFocusRangeSliderListener);
        mFocusRange.setOnPullFocus1stClickListener(mPullFocusButton1stListener);
        mFocusRange.setOnPullFocus2ndClickListener(mPullFocusButton2ndListener);
        // Far aims at the slider minimum and near at the maximum. Holding starts a continuous
        // adjustment from the current progress toward that end and releasing cancels it, while a
        // click goes through requestMicroAdjustment instead.
        mFocusRange.setOnFocusFarPressListener(
                new PressButton.OnPressButtonEventListener() {

            @Override
            public void onPress(View v, boolean pressed) {
                if (pressed) {
                    mFocusMovingController.startMicroAdjustment(
                            mFocusRange.getFocusProgress(), mFocusRange.getFocusMin(),
                            ((CaptureFps)mUserSettings.get(UserSettingKey.CAPTURE_FPS))
                            .getCaptureFpsIntValue(),
                            mFocusMovingControlListener);
                    // The same press handler serves the on-screen button and the volume key, so
                    // the flag set by consumeKeyMaualFocus picks which event is reported.
                    if (mIsFocusingByVolumeKey) {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.VOL_PLUS);
                    } else {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.UP);
                    }
                } else {
                    mFocusMovingController.cancel();
                }
            }

            @Override
            public void onClick(View v) {
                mFocusMovingController.requestMicroAdjustment(
                        mFocusRange.getFocusProgress(), mFocusRange.getFocusMin(),
                        ((CaptureFps)mUserSettings.get(UserSettingKey
                        .CAPTURE_FPS)).getCaptureFpsIntValue(),
                        mFocusMovingControlListener);
            }
        });
        mFocusRange.setOnFocusNearPressListener(
                new PressButton.OnPressButtonEventListener() {

            @Override
            public void onPress(View v, boolean pressed) {
                if (pressed) {
                    mFocusMovingController.startMicroAdjustment(
                            mFocusRange.getFocusProgress(), mFocusRange.getFocusMax(),
                            ((CaptureFps)mUserSettings.get(UserSettingKey.CAPTURE_FPS))
                            .getCaptureFpsIntValue(),
                            mFocusMovingControlListener);
                    if (mIsFocusingByVolumeKey) {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.VOL_MINUS);
                    } else {
                        ResearchUtil.getInstance().sendFocusChangedEvent(Event.Afkey.DOWN);
                    }
                } else {
                    mFocusMovingController.cancel();
                }
            }

            @Override
            public void onClick(View v) {
                mFocusMovingController.requestMicroAdjustment(
                        mFocusRange.getFocusProgress(), mFocusRange.getFocusMax(),
                        ((CaptureFps)mUserSettings.get(UserSettingKey.CAPTURE_FPS))
                                .getCaptureFpsIntValue(),
                        mFocusMovingControlListener);
            }
        });

        // Returns early while mProjectInfo is still null; onProjectLoadCompleted and
        // onProjectUpdated set the clip number once project info arrives.
        setClipId(view);

        // Created after the buttons are wired; the handlers read these fields only when they fire,
        // which is after onCreateView has returned.
        mFocusMovingController = new FocusMovingController();
        mFocusMovingControlListener = new FocusMovingController.FocusMovingControlListener() {

            @Override
            public void onFocusMoved(int progress) {
                // Each controller step moves the slider and stores the value as a manual-focus
                // position.
                mFocusRange.setFocusProgress(progress);
                handleFocusRangeChanged(progress);
            }
        };

        // The mark-in toggle forwards its state to the accessor and analytics only when a
        // CameraAccessor host exists; the content description is updated either way.
        CheckableImageButton markInButton = (CheckableImageButton) view.findViewById(R.id.flag);
        markInButton.setOnCheckedChangedListener(new CheckableImageButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(Checkable checkable, boolean isChecked) {
                // The description names the next action: once the mark is set it offers deletion,
                // otherwise adding.
                int resId = isChecked ? R.string.cinema_rec_1st_button_markin_delete_txt
                        : R.string.cinema_rec_1st_button_markin_add_txt;
                ((CheckableImageButton) checkable).setContentDescription(getString(resId));
                if (mCameraAccessor != null) {
                    mCameraAccessor.setMarkInFlag(isChecked);
                    ResearchUtil.getInstance().updateMarkInFlag(isChecked);
                }
            }
        });

        View dispButton = view.findViewById(R.id.disp);
        // The tap plays no click sound; the click only flips KEY_DISP through getNextDisp, and
        // this fragment does not react to that change itself.
        dispButton.setSoundEffectsEnabled(false);
        dispButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Disp currentDisp =
                        CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_DISP);
                Disp nextDisp = getNextDisp(currentDisp);
                CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_DISP, nextDisp);
            }
        });

        LinearLayout title = (LinearLayout) view.findViewById(R.id.title_area);
        mFocusPage = (LinearLayout) view.findViewById(R.id.focus_page);
        mIsoPage = (LinearLayout) view.findViewById(R.id.iso_page);
        final View focusTab = view.findViewById(R.id.focus_tab);
        View isoTab = view.findViewById(R.id.iso_tab);
        View isoRecordingView = view.findViewById(R.id.recording_iso);
        TextView isoValueView = (TextView) isoRecordingView.findViewById(R.id.iso_value);
        // The ISO page and its tabs are wired only when smoothing mode is supported; otherwise the
        // else branch hides the title and tab and greys out the footer ISO value.
        if (mIsSensitivitySmoothingModeSupported) {
            mIsoSetting = (IsoSettingView) view.findViewById(R.id.setting_iso);
            IsoSettingView.IsoSettingViewListener listener = new IsoSettingView.IsoSettingViewListener() {
                @Override
                public void onIsoValueSelected(
                        UserSettingValue previous, UserSettingValue current, boolean isAutoButton) {
                    if (mUserSettings != null) {
                        // The auto button overrides the location for this change only;
                        // mChangeLocation itself is left unchanged.
                        Event.ChangeLocation location = mChangeLocation;
                        if (isAutoButton) {
                            location = Event.ChangeLocation.AUTO_BUTTON;
                        }
                        mUserSettings.set(current);
                        // After the new value is stored, the footer ISO label is re-read from
                        // settings so that it shows what was saved.
                        updateValueText(mUserSettings.get(UserSettingKey.ISO), R.id.iso_value);
                        ResearchUtil.getInstance().setSettingsValue(previous, current,
                                Event.ChangeSettingAction.SET,
                                location);
                    }
                }

                @Override
                public void onRequestShowToast(ToastView.MessageType type) {
                    if (mMessageable != null) {
                        mMessageable.requestShowToast(type);
                    }
                }
            };
            // The ISO view gets the accessor before its listener is attached.
            mIsoSetting.init(mCameraAccessor);
            mIsoSetting.setIsoSettingViewListener(listener);

            // The focus page starts selected; the two guarded click handlers below keep exactly
            // one tab selected and one page visible.
            focusTab.setSelected(true);
            focusTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The visibility check makes a tap on the tab that is already selected do
                    // nothing; leaving the ISO page also calls setIsoView on the ISO widget.
                    if (mFocusPage.getVisibility() == View.GONE
                            && mIsoPage.getVisibility() == View.VISIBLE) {
                        isoTab.setSelected(false);
                        mIsoPage.setVisibility(View.GONE);
                        mIsoSetting.setIsoView();
                        focusTab.setSelected(true);
                        mFocusPage.setVisibility(View.VISIBLE);
                    }
                }
            });
            isoTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFocusPage.getVisibility() == View.VISIBLE
                            && mIsoPage.getVisibility() == View.GONE) {
                        focusTab.setSelected(false);
                        mFocusPage.setVisibility(View.GONE);
                        isoTab.setSelected(true);
                        mIsoPage.setVisibility(View.VISIBLE);
                        mChangeLocation = Event.ChangeLocation.PREVIEW_TAB;
                    }
                }
            });
            // Same switch as the ISO tab, but the later ISO change is reported as coming from the
            // footer.
            isoRecordingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFocusPage.getVisibility() == View.VISIBLE
                            && mIsoPage.getVisibility() == View.GONE) {
                        focusTab.setSelected(false);
                        mFocusPage.setVisibility(View.GONE);
                        isoTab.setSelected(true);
                        mIsoPage.setVisibility(View.VISIBLE);
                        mChangeLocation = Event.ChangeLocation.PREVIEW_FOOTER;
                    }
                }
            });
        } else {
            // Without smoothing support the ISO value is shown only as information, in the
            // frame-line colour, and cannot open a page.
            title.setVisibility(View.GONE);
            isoTab.setVisibility(View.GONE);
            isoRecordingView.setClickable(false);
            isoValueView.setTextColor(getResources().getColor(R.color.frame_line_stroke_color));
        }

        CapturingMode mode = (CapturingMode) mCameraAccessor
                .getUserSettings().get(UserSettingKey.CAPTURING_MODE);
        CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(mode);
        // The peaking toggle is shown only for cameras that support peaking; the layout keeps it
        // hidden otherwise.
        if (PlatformCapability.isPeakingSupported(cameraId)) {
            View peakingView = view.findViewById(R.id.recording_peaking);
            TextView peakingValue = (TextView) view.findViewById(R.id.peaking_value);
            peakingView.setVisibility(View.VISIBLE);
            peakingView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Peaking currentPeaking = (Peaking) mUserSettings.get(UserSettingKey.PEAKING);
                    Peaking nextPeaking = getNextPeaking(currentPeaking);
                    // The label is updated from the chosen value before it is stored, and the
                    // change is reported with the MENU location.
                    peakingValue.setText(UserSettingResource.getShortStringResId(nextPeaking));
                    mUserSettings.set(nextPeaking);
                    ResearchUtil.getInstance().setSettingsValue(currentPeaking, nextPeaking,
                            Event.ChangeSettingAction.SET,
                            Event.ChangeLocation.MENU);
                }
            });
        }

        return view;
    }

    /**
     * Toggles the display setting: OFF gives ON, ON gives OFF, and any other value falls back to
     * ON.
     */
    private Disp getNextDisp(Disp disp) {
        switch (disp) {
            case OFF:
                return Disp.ON;
            case ON:
                return Disp.OFF;
            default:
                return Disp.ON;
        }
    }

    /**
     * Toggles peaking: OFF gives ON, ON gives OFF, and any other value falls back to OFF.
     */
    private Peaking getNextPeaking(Peaking peaking) {
        switch (peaking) {
            case OFF:
                return Peaking.ON;
            case ON:
                return Peaking.OFF;
            default:
                return Peaking.OFF;
        }
    }

    /**
     * User settings become available here rather than in onCreateView, so handlers created there
     * read mUserSettings only when they fire. The fragment's own system listener is attached here,
     * after the battery widget.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCameraAccessor != null) {
            mUserSettings = mCameraAccessor.getUserSettings();
        }

        if (mSystemEventNotifier != null) {
            mSystemEventListener.setFragment(this);
            mSystemEventNotifier.registerSystemEventListener(mSystemEventListener);
        }
    }

    /**
     * Each resume re-reads settings, project storage type, storage format and mic state, because
     * any of them may have changed while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        applySettingsValueToViews();
        applyProjectSettingsToView(getView());
        updateStorageInfo(getView());
        updateMic(getView());
    }

    @Override
    public void onPause() {
        // Stops any pull or micro adjustment so that focus does not keep moving while the fragment
        // is not resumed.
        super.onPause();
        mFocusMovingController.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // References are cleared before unregistering, so a callback that fires during teardown
        // finds no fragment and returns.
        mUserSettings = null;
        mRecordingEventListener.setFragment(null);
        mSystemEventListener.setFragment(null);
        mRecordButtonEventListener.setFragment(null);
        mMessageDialogListener.setFragment(null);
        mKeyEventListener.setFragment(null);

        if (mKeyEventNotifier != null) {
            mKeyEventNotifier.unregisterKeyEventListener(mKeyEventListener);
        }
        // The view may already be null, so listeners tied to view widgets are removed only when it
        // is present; listeners held in fields are removed regardless.
        View view = getView();
        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterRecordingEventListener(mRecordingEventListener);
            mCameraAccessor.unregisterProjectInfoListener(mProjectInfoListener);
            if (mIsSensitivitySmoothingModeSupported) {
                // Finished only when the ISO view was set up, which matches the condition used in
                // onCreateView.
                mIsoSetting.finish();
            }
            if (view != null) {
                Storage storage = mCameraAccessor.getStorage();
                if (storage != null) {
                    storage.removeStorageStateListener(
                            (MemoryView) view.findViewById(R.id.memory_value));
                }
            }
            mCameraAccessor = null;
        }

        mPreviewRequestable = null;
        if (mMessageable != null) {
            mMessageable.unregisterMessageDialogListener(mMessageDialogListener);
            mMessageable = null;
        }

        if (mSystemEventNotifier != null) {
            mSystemEventNotifier.unregisterSystemEventListener(mSystemEventListener);
            if (view != null) {
                mSystemEventNotifier.unregisterSystemEventListener(
                        (BatteryTextView) view.findViewById(R.id.batt_value));
            }
            mSystemEventNotifier = null;
        }

        if (mUpdateDisplayMonitor != null) {
            if (view != null) {
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                                R.id.audio_level_widget));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                                R.id.spirit_level));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                                R.id.state_record_time));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                                R.id.batt_value));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(
                                R.id.memory_value));
            }
            mUpdateDisplayMonitor = null;
        }

        if (mRecordButtonEventNotifier != null) {
            mRecordButtonEventNotifier.unregisterRecordButtonEventListener(
                    mRecordButtonEventListener);
            mRecordButtonEventNotifier = null;
        }

        if (view != null) {
            AudioDeviceManager.getInstance().unregisterAudioRecordListener(
                    (AudioDeviceManager.AudioRecorderListener) view.findViewById(
                            R.id.audio_level_widget));

            AudioDeviceManager.getInstance()
                    .unregisterAudioResourceChangedListener(mAudioResourceChangedListener);
        }
    }

    /**
     * Loads the constraint set that matches the record-button position and applies it to the root
     * layout; LOWER and UPPER each come from their own layout resource.
     */
    private void updateLayout(View view) {
        if (view == null) {
            return;
        }
        ConstraintLayout baseLayout =
                (ConstraintLayout) view.findViewById(R.id.entire_setting_dialog);
        ConstraintSet constraintSet = new ConstraintSet();

        RecordButtonPosition recordButton =
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION);
        switch (recordButton) {
            case LOWER:
                constraintSet.load(baseLayout.getContext(), R.layout.fragment_recording_lower);
                break;
            case UPPER:
                constraintSet.load(baseLayout.getContext(), R.layout.fragment_recording_upper);
                break;
            // For any other position no constraints are loaded before applyTo runs.
            default:
                break;
        }

        constraintSet.applyTo(baseLayout);
    }

    /**
     * These read pull-focus settings from CinemaSettings each time, so the latest values apply to
     * the next move without a refresh.
     */
    private boolean getFocusLabelEnabled() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_ENABLED);
    }

    private int getFocusLabelPosition1st() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_1ST);
    }

    private int getFocusLabelPosition2nd() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_FOCUS_LABEL_POSITION_2ND);
    }

    /**
     * Converts the stored speed setting into the numeric speed that the controller expects.
     */
    private float getFocusSpeed() {
        return CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_PULL_FOCUS_SPEED)
                .getFocusSpeedValue();
    }

    /**
     * Pressing does nothing; stopping is tied to release only.
     */
    private boolean handleRecordButtonPressed() {
        // NOP
        return true;
    }

    /**
     * On release, recording stops only when the accessor allows it: the stop is requested, the
     * preview scales down and the overlay hides. Otherwise it falls through to the cancel handler,
     * which does nothing. The result is always true.
     */
    private boolean handleRecordButtonReleased() {
        if (mCameraAccessor != null) {
            CamLog.d("requestStopRecording");
            if (mCameraAccessor.canStopRecording()) {
                mCameraAccessor.requestStopRecording();
                if (mPreviewRequestable != null) {
                    mPreviewRequestable.requestScaleDownAnimation();
                }
                disableFragment();
            } else {
                handleRecordButtonCanceled();
            }
        }
        return true;
    }

    private void handleRecordButtonCanceled() {
        // NOP
    }

    /**
     * Any focus position set from here also forces manual focus: the integer progress is stored
     * under FOCUS_RANGE and then the range value is set to MF.
     */
    private void handleFocusRangeChanged(int progress) {
        if (mUserSettings != null) {
            mUserSettings.setInt(UserSettingKey.FOCUS_RANGE, progress);
            mUserSettings.set(FocusRange.MF);
        }
    }

    /**
     * Hides rather than removes the fragment, so its view and listeners stay registered; allowing
     * state loss lets the hide commit even after the activity has saved its state.
     */
    private void disableFragment() {
        getFragmentManager().beginTransaction()
                .hide(this).commitAllowingStateLoss();
    }

    /**
     * Fills the setting labels and the focus slider from user settings; it needs both
     * mUserSettings and a view, and returns without doing anything otherwise.
     */
    private void applySettingsValueToViews() {
        if (mUserSettings == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        updateValueText(mUserSettings.get(UserSettingKey.SHUTTER_SPEED), R.id.shutter_value);
        updateValueText(mUserSettings.get(UserSettingKey.ISO), R.id.iso_value);
        updateValueText(mUserSettings.get(UserSettingKey.LOOK), R.id.look_value);
        updateValueText(mUserSettings.get(UserSettingKey.LENS), R.id.lens_value);
        updateValueText(mUserSettings.get(UserSettingKey.PEAKING), R.id.peaking_value);

        FocusSliderView focusRange =
                (FocusSliderView) getView().findViewById(R.id.focus_range);

        FocusMode focusMode = (FocusMode) mUserSettings.get(UserSettingKey.FOCUS_MODE);
        // Non-fixed focus shows the slider at the stored range and position with both label
        // positions; fixed focus switches the slider display off. The focus page is visible in
        // both cases.
        if (focusMode != FocusMode.FIXED) {
            mFocusPage.setVisibility(View.VISIBLE);
            focusRange.setFocusRange((FocusRange) mUserSettings.get(UserSettingKey.FOCUS_RANGE),
                    mUserSettings.getInt(UserSettingKey.FOCUS_RANGE), getFocusLabelEnabled());
            focusRange.setFocusLabelPosition1st(getFocusLabelPosition1st());
            focusRange.setFocusLabelPosition2nd(getFocusLabelPosition2nd());
        } else {
            focusRange.changeFocusRangeDisplay(false, getFocusLabelEnabled());
            mFocusPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes a setting's label into the TextView with the given id, and returns quietly if the
     * view, the value or the widget is missing.
     */
    private void updateValueText(UserSettingValue value, int id) {
        if (getView() == null || value == null) {
            return;
        }

        TextView view = (TextView) getView().findViewById(id);
        if (view == null) {
            return;
        }

        // Shutter speed is shown as its raw float, for example 0.5 becomes "0.5"; a lens also gets
        // a focal-length content description; every other value uses its short string resource.
        if (value instanceof ShutterSpeed) {
            ShutterSpeed shutterSpeed = (ShutterSpeed) value;
            view.setText(Float.toString(shutterSpeed.getShutterSpeedValue()));
        } else if (value instanceof Lens) {
            view.setText(UserSettingResource.getShortStringResId(value));
            Lens lens = (Lens) value;
            view.setContentDescription(lens.getFocalLengthContentDescription(getContext()));
        } else {
            view.setText(UserSettingResource.getShortStringResId(value));
        }
    }

    /**
     * Converts elapsed recording time into playback time. With capture fps 120 and base fps 24 the
     * ratio is 5, so 2000 ms recorded shows as 10000 ms of time code at 24 fps. With equal rates
     * the ratio is 1.
     */
    private void updateTimeCode(long progressMsec) {
        View view = getView();
        if (view == null) {
            return;
        }

        TimeCodeTextView timeCodeText = (TimeCodeTextView) view.findViewById(R.id.state_record_time);
        Fps baseFps = (Fps) mUserSettings.get(UserSettingKey.FPS);
        CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
        float ratio = (float) captureFps.getCaptureFpsIntValue()
                / baseFps.getFpsIntValue();
        timeCodeText.setTimeCode((long)(progressMsec * ratio), baseFps.getFpsIntValue());
    }

    /**
     * The alert is shown for CRITICAL, WARNING and WARNING_EXTRA and hidden for every other state.
     */
    private void updateThermalAlertVisibility(SystemEventNotifier.ThermalState level) {
        View view = getView();
        if (view == null) {
            return;
        }

        View thermalAlert = view.findViewById(R.id.thermal_alert);
        if (thermalAlert != null) {
            boolean isShow = level == SystemEventNotifier.ThermalState.CRITICAL
                    || level == SystemEventNotifier.ThermalState.WARNING
                    || level == SystemEventNotifier.ThermalState.WARNING_EXTRA;
            thermalAlert.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the project's storage type with its remaining space on the memory widget; this does
     * nothing until the project info and the storage exist.
     */
    private void applyProjectSettingsToView(View view) {
        if (view == null || mProjectInfo == null) {
            return;
        }

        MemoryView memory = (MemoryView) view.findViewById(R.id.memory_value);
        Storage storage = mCameraAccessor.getStorage();
        if (memory != null && storage != null) {
            long remain = storage.getRemainStorage(mProjectInfo.getStorageType());
            memory.updateMemoryType(mProjectInfo.getStorageType(), remain);
        }
    }

    /**
     * Maps a manual-focus key onto the far/near press buttons, so holding a key acts like holding
     * the button. It always returns true, so the key is consumed even under AF or while the slider
     * is hidden.
     */
    private boolean consumeKeyMaualFocus(
            KeyEventTranslator.TranslatedKeyCode code, KeyEvent event) {
        // Under autofocus the key is swallowed without moving focus.
        if (mUserSettings.get(UserSettingKey.FOCUS_RANGE) == FocusRange.AF) {
            return true;
        }

        if (mFocusRange != null && mFocusRange.getVisibility() == View.VISIBLE) {
            switch (code) {
                case MANUAL_FOCUS_UP:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only the first ACTION_DOWN presses the button; auto-repeat downs are
                        // ignored, so a held key runs one continuous adjustment instead of
                        // restarting it.
                        if (event.getRepeatCount() == 0) {
                            mIsFocusingByVolumeKey = true;
                            mFocusRange.setFocusFarPressed(true);
                        }
                    } else {
                        // Any action other than ACTION_DOWN releases the button, which cancels the
                        // adjustment through the press listener.
                        mIsFocusingByVolumeKey = false;
                        mFocusRange.setFocusFarPressed(false);
                    }
                    break;
                case MANUAL_FOCUS_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getRepeatCount() == 0) {
                            mIsFocusingByVolumeKey = true;
                            mFocusRange.setFocusNearPressed(true);
                        }
                    } else {
                        mIsFocusingByVolumeKey = false;
                        mFocusRange.setFocusNearPressed(false);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Only the two manual-focus codes are handled; every other code returns false, so the notifier
     * can pass it on.
     */
    private boolean notifyKeyEvent(KeyEventTranslator.TranslatedKeyCode code, KeyEvent event) {
        switch (code) {
            case MANUAL_FOCUS_UP:
            case MANUAL_FOCUS_DOWN:
                return consumeKeyMaualFocus(code, event);
        }

        return false;
    }

    /**
     * Shows the last clip id padded to three digits, for example 7 becomes "007" and 1234 stays
     * "1234"; Locale.US keeps the digits ASCII in every locale.
     */
    private void setClipId(View view) {
        if (view == null || mProjectInfo == null) {
            return;
        }

        TextView clip = (TextView) view.findViewById(R.id.clip_value);
        String text = String.format(Locale.US, "%03d", mProjectInfo.getLastClipId());
        clip.setText(text);
    }

    /**
     * Creates the local copy on the first load and refreshes it on later ones, then updates the
     * clip number and the memory display.
     */
    private void onProjectLoadCompleted(ProjectInfo projectInfo) {
        if (mProjectInfo == null) {
            mProjectInfo = new ProjectInfo();
        }
        mProjectInfo.copyFrom(projectInfo);
        setClipId(getView());
        applyProjectSettingsToView(getView());
    }

    /**
     * Updates are applied only after a load has created the local copy; only the clip number is
     * refreshed, not the storage display.
     */
    private void onProjectUpdated(ProjectInfo projectInfo) {
        if (mProjectInfo == null) {
            return;
        }
        mProjectInfo.copyFrom(projectInfo);
        setClipId(getView());
    }

    /**
     * Applies the remaining-memory format setting and the accessor's minimum recording file size
     * to the memory widget.
     */
    private void updateStorageInfo(View view) {
        if (view == null) {
            return;
        }

        MemoryView memoryView = (MemoryView) view.findViewById(R.id.memory_value);
        memoryView.setRemainingMemoryFormatType(
                CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT));
        memoryView.onRecordingFileSizeChanged(mCameraAccessor.getMinRecordingFileSize());
    }

    /**
     * An external microphone takes precedence; otherwise the label follows KEY_MIC, where LR shows
     * the LR text and any other value shows rear.
     */
    private void updateMic(View view) {
        if (view == null) {
            return;
        }

        TextView mic = (TextView) view.findViewById(R.id.mic_value);
        if (AudioDeviceManager.getInstance().isExternalMicConnected()) {
            mic.setText(R.string.cinema_rec_1st_value_mic_external_mic_txt);
        } else {
            if (CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_MIC) == Mic.LR) {
                mic.setText(R.string.cinema_rec_1st_value_mic_lr_txt);
            } else {
                mic.setText(R.string.cinema_rec_1st_value_mic_rear_txt);
            }
        }
    }
}
