/*
 * Builds and runs the control frame of a cinema recording screen. It inflates a two-column grid of
 * setting tiles and wires each tile to a setting dialog or an explanatory message. It keeps the
 * labels for project, clip number, storage, mic, peaking, thermal state and every user setting in
 * step with the camera. In onCreateView it probes the host activity for optional interfaces and
 * registers small listener objects that reach back into the fragment; onActivityCreated fetches
 * the user settings (removing the fragment if there are none), onResume repaints every value, and
 * onDestroyView unregisters the listeners. Taps and hardware keys only act while the preview is
 * ready and nothing is capturing. Setting dialogs share the tag "setting_dialog", and while any
 * BaseDialog is attached the other controls are made unclickable.
 */
package com.velnenor.cinemapro.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sonyericsson.cameracommon.storage.SavingRequest;
import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.CameraAccessor;
import com.velnenor.cinemapro.KeyEventNotifier;
import com.velnenor.cinemapro.Messageable;
import com.velnenor.cinemapro.PreviewRequestable;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.RecordButtonEventNotifier;
import com.velnenor.cinemapro.RecordingFileSizeMonitor;
import com.velnenor.cinemapro.SystemEventNotifier;
import com.velnenor.cinemapro.UpdateDisplayMonitor;
import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.debug.DebugParameterUtils;
import com.velnenor.cinemapro.common.util.project.ProjectInfo;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.keytranslator.KeyEventTranslator;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.recorder.RecordingProfile;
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
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.messagedialog.MessageDialogRequest;
import com.velnenor.cinemapro.view.settingdialog.AudioLevelSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.BaseDialog;
import com.velnenor.cinemapro.view.settingdialog.CaptureFpsSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.ExposureSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.FocusSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.FpsSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.GlobalMenuDialog;
import com.velnenor.cinemapro.view.settingdialog.LensSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.PickerSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.ResolutionSettingDialog;
import com.velnenor.cinemapro.view.settingdialog.WhiteBalanceSettingDialog;
import com.velnenor.cinemapro.view.widget.BatteryTextView;
import com.velnenor.cinemapro.view.widget.ClipBillboardView;
import com.velnenor.cinemapro.view.widget.MemoryView;
import com.velnenor.cinemapro.view.widget.SettingsButton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Control frame.
 */
public class ControlFrameFragment extends Fragment {

    private static final String KEY_CAPTURING_STATE = "capturing_state";

    /**
     * Obtained from the camera accessor in onActivityCreated and nulled in onDestroyView; several
     * readers check it for null before use.
     */
    private UserSettings mUserSettings;
    /**
     * Set only when the host activity implements CameraAccessor. Click, key and record paths
     * dereference it after the preview-ready gate, so those paths rely on that host.
     */
    private CameraAccessor mCameraAccessor;

    /**
     * Optional host interfaces, each assigned only if the activity implements it, and nulled in
     * onDestroyView so a later callback cannot reach the old host through them.
     */
    private PreviewRequestable mPreviewRequestable;
    private SystemEventNotifier mSystemEventNotifier;
    private RecordButtonEventNotifier mRecordButtonEventNotifier;
    private RecordingFileSizeMonitor mRecordingFileSizeMonitor;
    private KeyEventNotifier mKeyEventNotifier;
    private Messageable mMessageable;
    /**
     * Private copy of the current project. It is null while a project is loading and after storage
     * is unmounted; project-dependent labels and checks treat null as "no project".
     */
    private ProjectInfo mProjectInfo;
    private UpdateDisplayMonitor mUpdateDisplayMonitor;

    /**
     * Each listener is created once and held in a final field, so the same instance can be passed
     * to both register and unregister. Most are static nested classes that reach the fragment only
     * through setFragment, which lets teardown cut the link by passing null.
     */
    private final SettingValueChangedListenerImpl mSettingValueChangedListener =
            new SettingValueChangedListenerImpl();
    private final SystemEventListenerImpl mSystemEventListener = new SystemEventListenerImpl();
    private final StoreCompletedListenerImpl mStoreCompletedListener =
            new StoreCompletedListenerImpl();
    private final RecordButtonEventListenerImpl mRecordButtonEventListener =
            new RecordButtonEventListenerImpl();
    private final CaptureCallbackImpl mCaptureCallback = new CaptureCallbackImpl();
    private final ProjectInfoListenerImpl mProjectInfoListener = new ProjectInfoListenerImpl();
    private final StorageStateChangedListenerImpl mStorageStateChangedListener =
            new StorageStateChangedListenerImpl();
    private final AwbLockStateChangedListenerImpl mAwbLockStateChangedListener =
            new AwbLockStateChangedListenerImpl();
    private final CinemaSettingChangedListenerImpl mCinemaSettingChangedListener =
            new CinemaSettingChangedListenerImpl();
    private final MessageDialogListenerImpl mMessageDialogListener =
            new MessageDialogListenerImpl();
    private final AudioResourceChangedListenerImpl mAudioResourceChangedListener =
            new AudioResourceChangedListenerImpl();
    /**
     * Main-looper handler passed with the cinema settings listener, so that listener's view
     * updates run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final KeyEventListenerImpl mKeyEventListener = new KeyEventListenerImpl();

    /**
     * Watches dialog fragments coming and going so the tiles below a setting dialog cannot be
     * tapped while it is attached.
     */
    private FragmentManager.FragmentLifecycleCallbacks mFragmentLifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(
                        @NonNull FragmentManager fm, @NonNull Fragment fragment,
                        @NonNull Context context) {
                    super.onFragmentAttached(fm, fragment, context);
                    // Any BaseDialog locks the controls, including one not opened by this
                    // fragment's own click handlers.
                    if (fragment instanceof BaseDialog) {
                        setMenuListClickable(false);
                        setOtherViewsClickable(false);
                    }
                }

                @Override
                public void onFragmentDetached(
                        @NonNull FragmentManager fm, @NonNull Fragment fragment) {
                    super.onFragmentDetached(fm, fragment);
                    if (fragment instanceof BaseDialog) {
                        setMenuListClickable(true);
                        setOtherViewsClickable(true);
                        // After a dialog goes away, focus is put back on the record button
                        // container so hardware key navigation starts there again.
                        focusToRecButton();
                    }
                }
            };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against a
        // container. The tree is then completed by addSettingView and reshaped by updateLayout
        // before any listener is attached.
        View view = inflater.inflate(R.layout.fragment_control, null);

        // The setting tiles have to be added before the findViewById calls further down, which
        // look up look_view, lens_view, iso_view and the rest.
        addSettingView(view);

        updateLayout(view);

        FragmentActivity activity = getActivity();
        // When the activity is not a CameraAccessor, mCameraAccessor stays null. onActivityCreated
        // then finds no user settings and removes this fragment.
        if (activity instanceof CameraAccessor) {
            mCameraAccessor = (CameraAccessor) activity;

            mSettingValueChangedListener.setFragment(this);
            mCameraAccessor.registerSettingValueChangedListener(mSettingValueChangedListener);

            mAwbLockStateChangedListener.setFragment(this);
            mCameraAccessor.registerAwbLockStateChangedListener(
                    mAwbLockStateChangedListener);

            // ProjectInfo
            mProjectInfoListener.setFragment(this);
            mCameraAccessor.registerProjectInfoListener(mProjectInfoListener);
            mStorageStateChangedListener.setFragment(this);
            mCameraAccessor.registerStorageStateChangedListener(mStorageStateChangedListener);

            // The memory widget listens to storage state directly. The store-completed listener
            // refreshes the thumbnail and clip number after each saved file.
            Storage storage = mCameraAccessor.getStorage();
            if (storage != null) {
                MemoryView memoryView = view.findViewById(R.id.memory_value);
                storage.addStorageStateListener(memoryView);
                mStoreCompletedListener.setFragment(this);
                storage.registerStoreCompletedListener(mStoreCompletedListener);
            }
        }

        if (activity instanceof PreviewRequestable) {
            mPreviewRequestable = (PreviewRequestable) activity;
        }

        if (activity instanceof SystemEventNotifier) {
            mSystemEventNotifier = (SystemEventNotifier) activity;
            // The battery widget is registered as a system event listener here and as a display
            // update listener below; both registrations are undone in onDestroyView.
            mSystemEventNotifier.registerSystemEventListener(
                    (BatteryTextView) view.findViewById(R.id.batt_value));
        }

        if (activity instanceof UpdateDisplayMonitor) {
            // These four widgets must implement UpdateDisplayListener or the casts throw.
            // onDestroyView looks the same four up again to unregister them.
            mUpdateDisplayMonitor = (UpdateDisplayMonitor) activity;
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.audio_level_widget));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.spirit_level));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.batt_value));
            mUpdateDisplayMonitor.registerUpdateDisplayListener(
                    (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.memory_value));
        }

        if (activity instanceof RecordButtonEventNotifier) {
            mRecordButtonEventNotifier = (RecordButtonEventNotifier) activity;
            mRecordButtonEventListener.setFragment(this);
            mRecordButtonEventNotifier.registerRecordButtonEventListener(
                    mRecordButtonEventListener);
        }

        if (activity instanceof RecordingFileSizeMonitor) {
            mRecordingFileSizeMonitor = (RecordingFileSizeMonitor) activity;
            // The same memory widget receives both storage state changes and recording file size
            // changes.
            MemoryView memoryView = view.findViewById(R.id.memory_value);
            mRecordingFileSizeMonitor.registerRecordingFileSizeChangedListener(memoryView);
        }

        if (activity instanceof Messageable) {
            mMessageable = (Messageable) activity;
            mMessageable.registerMessageDialogListener(mMessageDialogListener);
        }

        if (activity instanceof KeyEventNotifier) {
            mKeyEventNotifier = (KeyEventNotifier) activity;
            mKeyEventListener.setFragment(this);
            mKeyEventNotifier.registerKeyEventListener(mKeyEventListener);
        }

        // Registered non-recursively, so only fragments added directly to this manager trigger the
        // click locking.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.registerFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks, false);
        }

        // The audio level widget must implement AudioRecorderListener as well as
        // UpdateDisplayListener, or this cast throws ClassCastException.
        AudioDeviceManager.getInstance().registerAudioRecordListener(
                (AudioDeviceManager.AudioRecorderListener)
                        view.findViewById(R.id.audio_level_widget));

        AudioDeviceManager.getInstance()
                .registerAudioResourceChangedListener(mAudioResourceChangedListener);

        // The handler makes the callbacks for record button position, memory format and mic run on
        // the main thread.
        CinemaSettings.getInstance()
                .registerCinemaSettingChangedListener(mCinemaSettingChangedListener, mHandler);

        view.findViewById(R.id.global_menu).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                showSettingDialog(new GlobalMenuDialog());
            }
        });

        // Screens above 420 dpi get the taller clip-setting height. Width 0 with weight 1 makes
        // the resolution and fps tiles split the row equally, and the one params object is shared
        // by both tiles.
        TableRow.LayoutParams clipSettingViewParams;
        if (getContext() != null
                && getContext().getResources().getDisplayMetrics().densityDpi > 420) {
            clipSettingViewParams = new TableRow.LayoutParams(0,
                    getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_setting_frame_clip_setting_height_density_larger_than_420
                    ));
        } else {
            clipSettingViewParams = new TableRow.LayoutParams(0,
                    getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_setting_frame_clip_setting_height_density_no_larger_than_420
                    ));
        }
        clipSettingViewParams.weight = 1;
        view.findViewById(R.id.resolution_view).setLayoutParams(clipSettingViewParams);
        view.findViewById(R.id.fps_view).setLayoutParams(clipSettingViewParams);

        view.findViewById(R.id.resolution_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                // True only when a project is loaded and its storage is either mounted or
                // internal. With no project, both halves are false and the unmounted-SD message is
                // shown instead.
                if ((mProjectInfo != null && StorageUtil.isStorageMounted(
                        getContext(), mProjectInfo.getStorageType()))
                        || (mProjectInfo != null
                        && (isInternalProject()
                        || StorageUtil.isStorageMounted(
                                getContext(), mProjectInfo.getStorageType())))) {
                    // Resolution may change only while the project has no clip and no grab (see
                    // canChangeProjectSettings). Otherwise the "after rec" message appears, whose
                    // negative button opens the project picker.
                    if (canChangeProjectSettings()) {
                        showSettingDialog(ResolutionSettingDialog.newInstance(
                                UserSettingKey.VIDEO_SIZE, mProjectInfo.getStorageType()));
                    } else {
                        showMessageDialog(
                                DialogId.UNABLE_TO_SELECT_PROJECT_SETTING_DUE_TO_AFTER_REC);
                    }
                } else {
                    showMessageDialog(DialogId.UNAVAILABLE_CHANGE_SETTINGS_DUE_TO_UNMOUNTED_SD);
                }
            }
        });
        view.findViewById(R.id.fps_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                // Same gate as resolution: a loaded project whose storage is internal or mounted,
                // then the no-clip-yet rule before the fps dialog is shown.
                if ((mProjectInfo != null && StorageUtil.isStorageMounted(
                        getContext(), mProjectInfo.getStorageType()))
                        || (mProjectInfo != null
                        && (isInternalProject()
                        || StorageUtil.isStorageMounted(
                                getContext(), mProjectInfo.getStorageType())))) {
                    if (canChangeProjectSettings()) {
                        showSettingDialog(FpsSettingDialog.newInstance(UserSettingKey.FPS,
                                mProjectInfo.getStorageType()));
                    } else {
                        showMessageDialog(
                                DialogId.UNABLE_TO_SELECT_PROJECT_SETTING_DUE_TO_AFTER_REC);
                    }
                } else {
                    showMessageDialog(DialogId.UNAVAILABLE_CHANGE_SETTINGS_DUE_TO_UNMOUNTED_SD);
                }
            }
        });

        View captureFpsView = view.findViewById(R.id.capture_fps_view);
        if (captureFpsView != null) {
            // The capture fps tile is visible only when the platform reports high-speed video for
            // some video size. Otherwise it is GONE, which also makes the LOOK label use its long
            // string.
            if (PlatformCapability.isHighSpeedVideoSupported(VideoSize.values())) {
                captureFpsView.setVisibility(View.VISIBLE);
                captureFpsView.setOnClickListener(new OnClickListenerImpl(this) {
                    @Override
                    void onClickEvent(View view) {
                        // Decision chain: the dialog opens when the project is internal or the
                        // current size is not high bitrate at 120 capture fps, and capture fps is
                        // selectable. An SD project at high bitrate gets the SD-card message.
                        // Reaching the project-fps check means capture fps is simply not
                        // selectable; a project at 119.88 fps gets its own message, and any other
                        // case gets the resolution message in its before-rec or after-rec form.
                        VideoSize videoSize = (VideoSize) mUserSettings.get(
                                UserSettingKey.VIDEO_SIZE);
                        if ((isInternalProject()
                                || !RecordingProfile.isHighBitrateForSDcard(
                                        videoSize, CaptureFps.CAPTURE_FPS_120))
                                && UserSettingKey.CAPTURE_FPS.isSelectable()) {
                            showSettingDialog(CaptureFpsSettingDialog.newInstance(
                                    UserSettingKey.CAPTURE_FPS));
                        } else if (!isInternalProject()
                                && RecordingProfile.isHighBitrateForSDcard(
                                        videoSize, CaptureFps.CAPTURE_FPS_120)) {
                            showMessageDialog(
                                    DialogId.UNABLE_TO_SELECT_FPS_DUE_TO_RECORDING_SD_CARD);
                        } else if (mUserSettings.get(UserSettingKey.FPS) == Fps.FPS_119_88) {
                            showMessageDialog(
                                    DialogId.UNABLE_TO_SELECT_FPS_DUE_TO_PROJECT_FPS_120);
                        } else {
                            if (canChangeProjectSettings()) {
                                showMessageDialog(
                                        DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING);
                            } else {
                                showMessageDialog(
                                        DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING_AFTER_REC);
                            }
                        }
                    }
                });
            } else {
                captureFpsView.setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.look_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                showOtherSettingDialog(UserSettingKey.LOOK);
            }
        });
        view.findViewById(R.id.lens_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                // The project fps is checked before the capture fps. When project fps blocks a
                // lens switch, the message depends on whether project settings can still change;
                // the after-rec variant offers the project picker.
                if (canSwitchCameraWithCurrentProjectFps()) {
                    if (canSwitchCameraWithCurrentCaptureFps()) {
                        showSettingDialog(LensSettingDialog.newInstance(UserSettingKey.LENS));
                    } else {
                        showMessageDialog(DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING);
                    }
                } else {
                    if (canChangeProjectSettings()) {
                        showMessageDialog(
                                DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING);
                    } else {
                        showMessageDialog(
                                DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING_AFTER_REC);
                    }
                }
            }
        });
        // The iris tile is inflated only when some camera supports more than one aperture, so the
        // view may be absent.
        SettingsButton irisView = view.findViewById(R.id.iris_view);
        if (irisView != null) {
            irisView.setOnClickListener(new OnClickListenerImpl(this) {
                @Override
                void onClickEvent(View view) {
                    if (UserSettingKey.IRIS.isSelectable()) {
                        showOtherSettingDialog(UserSettingKey.IRIS);
                    } else {
                        showMessageDialog(DialogId.UNABLE_TO_SELECT_IRIS_SETTING_IN_CURRENT_LENS);
                    }
                }
            });
        }
        view.findViewById(R.id.iso_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                showSettingDialog(ExposureSettingDialog.newInstance(UserSettingKey.ISO));
            }
        });
        view.findViewById(R.id.wb_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                showSettingDialog(WhiteBalanceSettingDialog.newInstance(
                   UserSettingKey.WHITE_BALANCE));
            }
        });
        view.findViewById(R.id.shutter_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                showSettingDialog(ExposureSettingDialog.newInstance(UserSettingKey.SHUTTER_SPEED));
            }
        });
        view.findViewById(R.id.focus_view).setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                showSettingDialog(FocusSettingDialog.newInstance());
            }
        });

        ClipBillboardView clipBillboardView = view.findViewById(R.id.view_clip_billboard);
        // Billboard taps open the player for a clip or the project's clip list, but only under the
        // same readiness rules as the other controls, checked by isClickValid.
        clipBillboardView
                .setOnClickListener(new ClipBillboardView.BillboardClickListener() {
                    @Override
                    public void onClipClick(@Nullable Uri contentProviderUri,
                                            @Nullable ArrayList<Uri> uriList,
                                            @Nullable String projectName,
                                            @Nullable StorageType storageType,
                                            @Nullable String lookName) {
                        if (isClickValid()) {
                            // The sort string orders clips newest first by date taken, using the
                            // modification date times 1000 when date taken is missing, so both are
                            // compared as milliseconds.
                            ArchiveIntents.startPlayerActivity(getActivity(), contentProviderUri, uriList,
                                    projectName, storageType,
                                    "IFNULL(datetaken,date_modified*1000) DESC ", lookName, CinemaSettings
                                            .getInstance().get(CinemaSettingKeys
                                                    .KEY_ACCEPT_CTA_PRIVACY_POLICY));
                        }
                    }

                    @Override
                    public void onAllClipsClick(@NonNull String projectName,
                                                @NonNull StorageType storageType) {
                        if (isClickValid()) {
                            ArchiveIntents.startProjectActivity(getActivity(), projectName, storageType);
                        }
                    }

                    // Also requires the fragment to be resumed, because the billboard does not go
                    // through OnClickListenerImpl's gate.
                    private boolean isClickValid() {
                        return mCameraAccessor.isPreviewStateReady()
                                && !isCapturing() && isResumed();
                    }
                });
        View grabView = view.findViewById(R.id.grab);
        grabView.setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                // A grab is requested only if the accessor reports it available and the frame is
                // not hidden. Otherwise the unavailable state is mapped to a message by
                // showCaptureUnavailableDialog.
                if (mCameraAccessor != null) {
                    CameraAccessor.CaptureAvailableState grabAvailable =
                            mCameraAccessor.checkGrabAvailable();
                    if (grabAvailable.isAvailable() && !isHidden()) {
                        // The callback's fragment reference is set again before each request
                        // because onDestroyView clears it. Completion or failure then refreshes
                        // the project views.
                        mCaptureCallback.setFragment(ControlFrameFragment.this);
                        mCameraAccessor.requestCapture(mCaptureCallback);

                        // The trigger is recorded before the grab event is sent, so the event is
                        // attributed to the on-screen button.
                        ResearchUtil.getInstance().setCaptureTrigger(
                                Event.CaptureTrigger.SW_BUTTON.toString());
                        ResearchUtil.getInstance().sendGrabEvent();
                    } else {
                        showCaptureUnavailableDialog(grabAvailable);
                    }
                }
            }
        });
        View audioLevelView = view.findViewById(R.id.audio_level_widget);
        audioLevelView.setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                // The widget's enabled flag is managed elsewhere; a disabled widget explains that
                // the fps setting prevents audio level changes.
                if (view.isEnabled()) {
                    showSettingDialog(new AudioLevelSettingDialog());
                } else {
                    showMessageDialog(DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING);
                }
            }
        });

        View dispView = view.findViewById(R.id.disp);
        dispView.setOnClickListener(new OnClickListenerImpl(this) {
            @Override
            void onClickEvent(View view) {
                // Toggles the display setting and reports the old and new values; see getNextDisp
                // for the mapping.
                Disp currentDisp = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_DISP);
                Disp nextDisp = getNextDisp(currentDisp);
                CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_DISP, nextDisp);
                ResearchUtil.getInstance().sendChangeDispEvent(Event.Disp.DISP.toString(),
                        currentDisp, nextDisp, Event.ChangeLocation.MENU);
            }
        });

        return view;
    }

    /**
     * ON becomes OFF and OFF becomes ON; any other value falls through to ON.
     */
    private Disp getNextDisp(Disp disp) {
        switch (disp) {
            case ON:
                return Disp.OFF;
            case OFF:
                return Disp.ON;
            default:
                // fall through
        }
        return Disp.ON;
    }

    /**
     * Same toggle as getNextDisp, except an unexpected value falls through to OFF.
     */
    private Peaking getNextPeaking(Peaking peaking) {
        switch (peaking) {
            case ON:
                return Peaking.OFF;
            case OFF:
                return Peaking.ON;
            default:
                // fall through
        }
        return Peaking.OFF;
    }

    /**
     * Entries that are not in the layout come back null and are skipped; the iris tile, for
     * example, exists only when apertures are adjustable.
     */
    private void setMenuListClickable(boolean clickable) {
        View view = getView();
        if (view == null) {
            return;
        }
        View[] menuList = {
                view.findViewById(R.id.global_menu),
                view.findViewById(R.id.resolution_view),
                view.findViewById(R.id.fps_view),
                view.findViewById(R.id.look_view),
                view.findViewById(R.id.capture_fps_view),
                view.findViewById(R.id.lens_view),
                view.findViewById(R.id.iris_view),
                view.findViewById(R.id.iso_view),
                view.findViewById(R.id.wb_view),
                view.findViewById(R.id.shutter_view),
                view.findViewById(R.id.focus_view)
        };
        for (View menuItem : menuList) {
            if (menuItem != null) {
                menuItem.setClickable(clickable);
            }
        }
    }

    /**
     * Covers the non-menu controls (clips, billboard, audio level, display toggle, grab), toggled
     * together with the menu list by the lifecycle callbacks.
     */
    private void setOtherViewsClickable(boolean clickable) {
        View view = getView();
        if (view == null) {
            return;
        }
        View[] otherViews = {
                view.findViewById(R.id.all_clips),
                view.findViewById(R.id.view_clip_billboard),
                view.findViewById(R.id.audio_level_widget),
                view.findViewById(R.id.disp),
                view.findViewById(R.id.grab)
        };
        for (View otherView : otherViews) {
            if (otherView != null) {
                otherView.setClickable(clickable);
            }
        }
    }

    /**
     * Runs after onCreateView. If the user settings cannot be obtained, the fragment removes
     * itself, because the update methods need them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCameraAccessor != null) {
            mUserSettings = mCameraAccessor.getUserSettings();
        }
        if (mUserSettings == null) {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                // commitAllowingStateLoss lets the removal go through even if the activity state
                // has already been saved.
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
            return;
        }

        // The thermal listener is registered only after the settings check passed, so a removed
        // fragment never receives thermal updates.
        if (mSystemEventNotifier != null) {
            mSystemEventListener.setFragment(this);
            mSystemEventNotifier.registerSystemEventListener(mSystemEventListener);
        }

    }

    /**
     * Repaints everything on each resume because changes may have arrived while paused. The
     * settings pass runs again separately because applyProjectSettingsToView returns early when no
     * project is loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyProjectSettingsToView(getView());
        applySettingsValueToViews();

        setClipThumbnail(getView());
        updateStorageInfo(getView());
        updateMic(getView());
        updatePeaking(getView());

        // Focus goes to the record button last, after every label update.
        focusToRecButton();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes the onCreateView and onActivityCreated registrations. View-based listeners are looked
     * up again from the view, and each lookup is skipped when the view is null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUserSettings = null;

        // Cutting the back references first turns any callback that arrives during or after
        // teardown into a no-op.
        mSettingValueChangedListener.setFragment(null);
        mSystemEventListener.setFragment(null);
        mStoreCompletedListener.setFragment(null);
        mRecordButtonEventListener.setFragment(null);
        mCaptureCallback.setFragment(null);
        mKeyEventListener.setFragment(null);
        mStorageStateChangedListener.setFragment(null);
        View view = getView();

        if (mCameraAccessor != null) {
            mCameraAccessor.unregisterSettingValueChangedListener(mSettingValueChangedListener);
            mCameraAccessor.unregisterAwbLockStateChangedListener(mAwbLockStateChangedListener);

            Storage storage = mCameraAccessor.getStorage();
            if (storage != null) {
                storage.unregisterStoreCompletedListener(mStoreCompletedListener);
                if (view != null) {
                    MemoryView memoryView = view.findViewById(R.id.memory_value);
                    storage.removeStorageStateListener(memoryView);
                }
            }
            mCameraAccessor.unregisterProjectInfoListener(mProjectInfoListener);
            mCameraAccessor.unregisterStorageStateChangedListener(mStorageStateChangedListener);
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
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.audio_level_widget));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.spirit_level));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.batt_value));
                mUpdateDisplayMonitor.unregisterUpdateDisplayListener(
                        (UpdateDisplayMonitor.UpdateDisplayListener) view.findViewById(R.id.memory_value));
            }
            mUpdateDisplayMonitor = null;
        }

        if (mRecordButtonEventNotifier != null) {
            mRecordButtonEventNotifier.unregisterRecordButtonEventListener(
                    mRecordButtonEventListener);
            mRecordButtonEventNotifier = null;
        }

        if (mRecordingFileSizeMonitor != null) {
            if (view != null) {
                mRecordingFileSizeMonitor.unregisterRecordingFileSizeChangedListener(
                        (MemoryView) view.findViewById(R.id.memory_value));
            }
            mRecordingFileSizeMonitor = null;
        }

        if (mMessageable != null) {
            mMessageable.unregisterMessageDialogListener(mMessageDialogListener);
            mMessageable = null;
        }

        if (mKeyEventNotifier != null) {
            mKeyEventNotifier.unregisterKeyEventListener(mKeyEventListener);
            mKeyEventNotifier = null;
        }

        if (view != null) {
            AudioDeviceManager.getInstance().unregisterAudioRecordListener(
                    (AudioDeviceManager.AudioRecorderListener)
                            view.findViewById(R.id.audio_level_widget));
            AudioDeviceManager.getInstance()
                    .unregisterAudioResourceChangedListener(mAudioResourceChangedListener);
        }

        // Must match the manager the callbacks were registered with in onCreateView.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.unregisterFragmentLifecycleCallbacks(mFragmentLifecycleCallbacks);
        }

        CinemaSettings.getInstance()
                .unregisterCinemaSettingChangedListener(mCinemaSettingChangedListener);

        // Nulled last, after every unregister call above has used it.
        mCameraAccessor = null;
        mPreviewRequestable = null;
    }

    /**
     * Pressing does no work; recording is started from the release handler.
     */
    private boolean handleRecordButtonPressed() {
        return true;
    }

    /**
     * The container, not the button itself, takes focus so key events are routed there.
     */
    private void focusToRecButton() {
        View view = getView();
        if (view == null) {
            return;
        }

        View container = view.findViewById(R.id.rec_button_container);
        if (container != null) {
            container.requestFocus();
        }
    }

    /**
     * On release, a recording request goes ahead only if the camera allows it and any open dialog
     * permits recording. Otherwise the reason is shown and the cancel handler runs. The return
     * value is always true.
     */
    private boolean handleRecordButtonReleased() {
        if (mCameraAccessor != null) {
            CameraAccessor.CaptureAvailableState recordingAvailable =
                    mCameraAccessor.checkRecordingAvailable();
            if (recordingAvailable.isAvailable() && isRecordingEnabled()) {
                CamLog.d("requestStartRecording");
                PerfLog.RECORDING_BUTTON_TAP.transit();
                // Whether a dialog was open is recorded before closeSettingDialog, which would
                // otherwise make it look closed.
                ResearchUtil.getInstance().setIsDialogShown(isDialogOpened());
                closeSettingDialog();
                if (mPreviewRequestable != null) {
                    // Runs before the frame is hidden, so the scale-up starts while the controls
                    // are still on screen.
                    mPreviewRequestable.requestScaleUpAnimation();
                }
                disableFragment();
            } else {
                showCaptureUnavailableDialog(recordingAvailable);
                handleRecordButtonCanceled();
            }
        }
        return true;
    }

    /**
     * Hides this fragment.
     */
    public void disableFragment() {
        // Uses commitAllowingStateLoss so hiding also works after state has been saved.
        getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
    }

    private void handleRecordButtonCanceled() {
    }

    /**
     * Generic picker dialog for keys without a dedicated dialog class, such as LOOK and IRIS.
     */
    private void showOtherSettingDialog(UserSettingKey key) {
        showSettingDialog(PickerSettingDialog.newInstance(key));
    }

    /**
     * Adds the dialog into the entire_setting_dialog container only when none tagged
     * "setting_dialog" is present. A second request while one is open is silently dropped.
     */
    private void showSettingDialog(Fragment dialog) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (!isDialogOpened()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.entire_setting_dialog, dialog, "setting_dialog");
            transaction.commit();
        }
    }

    /**
     * Removes every fragment tagged "setting_dialog" from the activity's manager, not just the
     * first one found.
     */
    private void closeSettingDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if ("setting_dialog".equals(fragment.getTag())) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Silently does nothing when the host does not implement Messageable.
     */
    private void showMessageDialog(DialogId id) {
        if (mMessageable != null) {
            mMessageable.requestShowDialog(id);
        }
    }

    /**
     * Maps each unavailable state to a message. Internal storage removed and unknown share the
     * generic memory message. Any other state, including UNAVAILABLE_CAPTURING, shows nothing.
     */
    private void showCaptureUnavailableDialog(CameraAccessor.CaptureAvailableState state) {
        switch (state) {
            case UNAVAILABLE_INTERNAL_STORAGE_FULL:
                showMessageDialog(DialogId.MEMORY_FULL);
                break;
            case UNAVAILABLE_INTERNAL_STORAGE_REMOVED:
                // fall through
            case UNAVAILABLE_UNKNOWN:
                showMessageDialog(DialogId.MEMORY_UNAVAILABLE);
                break;
            case UNAVAILABLE_SD_STORAGE_FULL:
                showMessageDialog(DialogId.MEMORY_FULL_SD);
                break;
            case UNAVAILABLE_SD_STORAGE_REMOVED:
                showMessageDialog(DialogId.UNMOUNTED_SD);
                break;
            case UNAVAILABLE_CLIP_MAX_RECORD:
                showMessageDialog(DialogId.MAX_CLIP_NUMBER_REACHED_FOR_RECORDING);
                break;
            case UNAVAILABLE_CLIP_MAX_GRAB:
                showMessageDialog(DialogId.MAX_CLIP_NUMBER_REACHED_FOR_CAPTURE);
                break;
            case UNAVAILABLE_PEAKING_ON:
                showMessageDialog(DialogId.UNABLE_TO_TAKE_GRAB_DUE_TO_PEAKING);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes every setting tile and value label. It is called on resume, on every setting or
     * AWB lock change, and after project loads, so the label logic below must tolerate any call
     * order.
     */
    private void applySettingsValueToViews() {
        updateSettingButton(UserSettingKey.VIDEO_HDR);
        updateSettingButton(UserSettingKey.VIDEO_CODEC);
        updateSettingButton(UserSettingKey.VIDEO_SIZE);
        updateSettingButton(UserSettingKey.FPS);
        updateSettingButton(UserSettingKey.CAPTURE_FPS);
        updateSettingButton(UserSettingKey.LOOK);
        updateSettingButton(UserSettingKey.LENS);
        updateSettingButton(UserSettingKey.WHITE_BALANCE);
        updateSettingButton(UserSettingKey.FOCUS_RANGE);
        updateSettingButton(UserSettingKey.ISO);
        updateSettingButton(UserSettingKey.SHUTTER_SPEED);
        updateSettingButton(UserSettingKey.IRIS);
        updateSettingButton(UserSettingKey.PEAKING);
    }

    /**
     * Maps each key to its tile and value label ids. -1 means the key has only a value label and
     * no clickable tile (HDR, codec, peaking). Keys not listed are ignored.
     */
    private void updateSettingButton(UserSettingKey key) {
        switch (key) {
            case VIDEO_HDR:
                updateSettingButton(key, -1, R.id.hdr_value);
                break;
            case VIDEO_CODEC:
                updateSettingButton(key, -1, R.id.format_value);
                break;
            case VIDEO_SIZE:
                updateSettingButton(key, R.id.resolution_view, R.id.resolution_value);
                break;
            case FPS:
                updateSettingButton(key, R.id.fps_view, R.id.fps_value);
                break;
            case CAPTURE_FPS:
                updateSettingButton(key, R.id.capture_fps_view, R.id.capture_fps_value);
                break;
            case LOOK:
                updateSettingButton(key, R.id.look_view, R.id.look_value);
                break;
            case LENS:
                updateSettingButton(key, R.id.lens_view, R.id.lens_value);
                break;
            case WHITE_BALANCE:
                updateSettingButton(key, R.id.wb_view, R.id.wb_value);
                break;
            case FOCUS_RANGE:
                updateSettingButton(key, R.id.focus_view, R.id.focus_value);
                break;
            case ISO:
                updateSettingButton(key, R.id.iso_view, R.id.iso_value);
                break;
            case SHUTTER_SPEED:
                updateSettingButton(key, R.id.shutter_view, R.id.shutter_value);
                break;
            case IRIS:
                updateSettingButton(key, R.id.iris_view, R.id.iris_value);
                break;
            case PEAKING:
                updateSettingButton(key, -1, R.id.peaking_value);
                break;
        }
    }

    /**
     * The first switch decides how the tile looks: dimmed text for keys whose taps lead to a
     * message, disabled for the others. The second switch picks the label text.
     */
    private void updateSettingButton(UserSettingKey key, int buttonId, int valueId) {
        if (getView() == null) {
            return;
        }
        if (mUserSettings == null) {
            return;
        }
        UserSettingValue value = mUserSettings.get(key);
        if (buttonId != -1) {
            SettingsButton button = getView().findViewById(buttonId);
            if (button != null) {
                switch (key) {
                    case VIDEO_SIZE:
                    case FPS:
                        // Resolution and fps are dimmed once the project has a clip or grab,
                        // matching the click handlers that then show the after-rec message.
                        button.setTextColorEnabled(canChangeProjectSettings()
                                && key.isSelectable());
                        break;
                    case CAPTURE_FPS:
                        VideoSize videoSize = (VideoSize) mUserSettings.get(
                                UserSettingKey.VIDEO_SIZE);
                        // Mirrors the first branch of the capture fps click handler, so a dimmed
                        // tile is one that shows a message when tapped.
                        button.setTextColorEnabled(key.isSelectable()
                                && (isInternalProject() || !RecordingProfile.isHighBitrateForSDcard(
                                videoSize, CaptureFps.CAPTURE_FPS_120)));
                        break;
                    case LENS:
                        // The lens tile is dimmed when either the project fps or the capture fps
                        // leaves only one usable lens.
                        button.setTextColorEnabled(canSwitchCameraWithCurrentProjectFps()
                                && canSwitchCameraWithCurrentCaptureFps());
                        break;
                    case IRIS:
                        button.setTextColorEnabled(key.isSelectable());
                        break;
                    case WHITE_BALANCE:
                        // The white balance tile's accessibility text is the fixed prefix followed
                        // by the current value's description.
                        button.setContentDescription(getString(
                                R.string.cinema_rec_accessibility_wb_txt)
                                + getString(UserSettingResource.getContentDescriptionResId(value)));
                        button.setEnabled(key.isSelectable());
                        break;
                    default:
                        button.setEnabled(key.isSelectable());
                        break;
                }
            }
        }
        TextView text = getView().findViewById(valueId);
        if (text != null) {
            switch (key) {
                case LENS:
                    // The lens label gets a spoken focal length description in addition to its
                    // short text.
                    text.setContentDescription(((Lens) value).getFocalLengthContentDescription(getContext()));
                    text.setText(UserSettingResource.getShortStringResId(value));
                    break;
                case WHITE_BALANCE:
                    // Auto white balance with the AWB lock on shows the lock text instead of the
                    // value name. This reads mCameraAccessor without a null check.
                    text.setText(value == WhiteBalance.AUTO && mCameraAccessor.isAwbLocked()
                            ? R.string.cinema_rec_1st_value_wb_lock_txt
                            : UserSettingResource.getShortStringResId(value));
                    break;
                case LOOK: {
                    View captureFpsView = getView().findViewById(R.id.capture_fps_view);
                    // With the capture fps tile visible the look label shares its row and uses the
                    // short string; otherwise the long string fits.
                    text.setText((captureFpsView != null && captureFpsView.getVisibility() == View.VISIBLE)
                            ? UserSettingResource.getShortStringResId(value)
                            : UserSettingResource.getLongStringResId(value));
                    break;
                }
                case FOCUS_RANGE:
                    // When focus range is not selectable, the label shows the fixed-focus text
                    // instead of the value.
                    text.setText(!key.isSelectable()
                            ? R.string.cinema_rec_1st_value_focus_fixed_txt
                            : UserSettingResource.getShortStringResId(value));
                    break;
                case SHUTTER_SPEED:
                    // Shutter speed is shown as its raw float, for example 0.5 becomes "0.5", not
                    // through a string resource.
                    text.setText(Float.toString(((ShutterSpeed) value).getShutterSpeedValue()));
                    break;
                default:
                    text.setText(UserSettingResource.getShortStringResId(value));
                    break;
            }
        }
    }

    /**
     * Needs both a view and a loaded project. It fills in the project name, next clip number and
     * remaining space for the project's storage type, repaints the settings, and reports the
     * project as created or loaded.
     */
    private void applyProjectSettingsToView(View view) {
        if (view == null || mProjectInfo == null) {
            return;
        }

        TextView projectName = view.findViewById(R.id.project_name);
        projectName.setText(mProjectInfo.getProjectName());

        setClipId(view);

        MemoryView memoryValue = view.findViewById(R.id.memory_value);
        // Relies on mCameraAccessor being set, which holds whenever a project has been delivered
        // through its listener.
        Storage storage = mCameraAccessor.getStorage();
        if (memoryValue != null && storage != null) {
            long availableSpace = storage
                    .getRemainStorage(mProjectInfo.getStorageType());
            memoryValue.updateMemoryType(mProjectInfo.getStorageType(), availableSpace);
        }

        applySettingsValueToViews();

        // A project whose settings can still change and whose size is selectable is reported as
        // newly created; everything else is reported as loaded. This runs on every repaint, not
        // only on first load.
        if (canChangeProjectSettings()
                && UserSettingKey.VIDEO_SIZE.isSelectable()) {
            ResearchUtil.getInstance().sendCreateProjectEvent(
                    Event.CreateProjectAction.CREATE, mProjectInfo.getStorageType());
        } else {
            ResearchUtil.getInstance().sendCreateProjectEvent(
                    Event.CreateProjectAction.LOAD, mProjectInfo.getStorageType());
        }
    }

    /**
     * The debug flag allows changes at any time. Otherwise changes are allowed only while the
     * project exists, its last clip id is 0 and it has no screen grab, meaning nothing has been
     * recorded yet.
     */
    private boolean canChangeProjectSettings() {
        if (DebugParameterUtils.INSTANCE.isChangeProjectSettingEnabled(getContext())) {
            return true;
        }
        return mProjectInfo != null
                && mProjectInfo.getLastClipId() == 0
                && !mProjectInfo.hasScreenGrab();
    }

    /**
     * Shows the next clip number with three digits, for example last id 41 gives "042". From 999
     * upward the number stays "999" and turns red.
     */
    private void setClipId(View view) {
        if (view == null) {
            return;
        }

        TextView clipValue = view.findViewById(R.id.clip_value);
        if (clipValue != null) {
            int fixedClipId;
            // Dereferences mProjectInfo; callers reach this only after applyProjectSettingsToView
            // has checked it for null.
            int lastClipId = mProjectInfo.getLastClipId();
            if (lastClipId >= 999) {
                fixedClipId = 999;
                clipValue.setTextColor(
                        getResources().getColor(R.color.cinema_pro_text_color_red, null));
            } else {
                fixedClipId = lastClipId + 1;
                clipValue.setTextColor(
                        getResources().getColor(
                                R.color.cinema_pro_text_color_primary, null));
            }
            clipValue.setText(String.format(Locale.US, "%03d", fixedClipId));
        }
    }

    /**
     * With no project the billboard is reset to empty; otherwise it loads that project's clips by
     * storage type and name.
     */
    private void setClipThumbnail(View view) {
        if (getContext() == null || view == null) {
            return;
        }

        ClipBillboardView billboardView = view.findViewById(R.id.view_clip_billboard);
        if (mProjectInfo == null) {
            billboardView.reset();
        } else {
            billboardView.load(
                    mProjectInfo.getStorageType(),
                    mProjectInfo.getProjectName());
        }
    }

    /**
     * Applies the chosen remaining-memory format, then feeds in the accessor's minimum recording
     * file size so the remaining figure is recomputed straight away.
     */
    private void updateStorageInfo(View view) {
        if (view == null) {
            return;
        }
        final MemoryView memoryView = view.findViewById(R.id.memory_value);
        memoryView.setRemainingMemoryFormatType(CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT));
        memoryView.onRecordingFileSizeChanged(mCameraAccessor.getMinRecordingFileSize());
    }

    /**
     * An external mic always wins. Otherwise the LR setting shows LR, and any other mic value
     * shows rear.
     */
    private void updateMic(View view) {
        if (view == null) {
            return;
        }
        TextView micText = view.findViewById(R.id.mic_value);
        if (AudioDeviceManager.getInstance().isExternalMicConnected()) {
            micText.setText(R.string.cinema_rec_1st_value_mic_external_mic_txt);
        } else {
            Mic mic = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_MIC);
            if (mic == Mic.LR) {
                micText.setText(R.string.cinema_rec_1st_value_mic_lr_txt);
            } else {
                micText.setText(R.string.cinema_rec_1st_value_mic_rear_txt);
            }
        }
    }

    /**
     * Runs only when the current capturing mode's camera supports peaking; otherwise the peaking
     * area keeps its layout visibility and has no click listener.
     */
    private void updatePeaking(View view) {
        if (view == null || mUserSettings == null) {
            return;
        }

        if (PlatformCapability.isPeakingSupported(CameraInfoUtil.getCameraId(
                (CapturingMode) mUserSettings.get(UserSettingKey.CAPTURING_MODE)))) {
            final View grab = view.findViewById(R.id.grab);
            final ImageView grabImage = view.findViewById(R.id.grab_image);
            final TextView grabText = view.findViewById(R.id.grab_text);

            // With peaking on, the grab control is deactivated and its text dimmed to 40% alpha.
            // This matches UNAVAILABLE_PEAKING_ON, which blocks grabs.
            if (Peaking.ON.equals(mUserSettings.get(UserSettingKey.PEAKING))) {
                grab.setActivated(false);
                grabImage.setActivated(false);
                grabText.setAlpha(0.4f);
            } else {
                grab.setActivated(true);
                grabImage.setActivated(true);
                grabText.setAlpha(1f);
            }

            View peakingArea = view.findViewById(R.id.peaking_area);
            final TextView peakingValue = view.findViewById(R.id.peaking_value);
            peakingArea.setVisibility(View.VISIBLE);
            // A new click listener is set on each call (every resume), replacing the previous one.
            peakingArea.setOnClickListener(new OnClickListenerImpl(this) {
                @Override
                void onClickEvent(View view) {
                    Peaking crnt = (Peaking) mUserSettings.get(UserSettingKey.PEAKING);
                    Peaking next = getNextPeaking(crnt);
                    peakingValue.setText(UserSettingResource.getShortStringResId(next));
                    // The label is updated before the setting is stored. Storing it also fires the
                    // setting-changed listener, which repaints through applySettingsValueToViews.
                    mUserSettings.set(next);
                    if (Peaking.ON.equals(next)) {
                        grab.setActivated(false);
                        grabImage.setActivated(false);
                        grabText.setAlpha(0.4f);
                    } else {
                        grab.setActivated(true);
                        grabImage.setActivated(true);
                        grabText.setAlpha(1f);
                    }

                    ResearchUtil.getInstance().setSettingsValue(crnt, next,
                            Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                }
            });
        }
    }

    /**
     * Shows the alert for the CRITICAL, WARNING and WARNING_EXTRA thermal states and hides it for
     * every other state.
     */
    private void updateThermalAlertVisibility(SystemEventNotifier.ThermalState state) {
        View view = getView();
        if (view == null) {
            return;
        }
        View alertView = view.findViewById(R.id.thermal_alert);
        if (alertView != null) {
            boolean isShowAlert = (state == SystemEventNotifier.ThermalState.CRITICAL
                    || state == SystemEventNotifier.ThermalState.WARNING
                    || state == SystemEventNotifier.ThermalState.WARNING_EXTRA);
            alertView.setVisibility(isShowAlert ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Lays the tile list into two-column table rows. For 8 tiles, indices 1, 3, 5 and 7 get the
     * right-hand margin and 4 rows are added.
     */
    private void addSettingView(View view) {
        if (view == null) {
            return;
        }
        TableLayout clipSetting = view.findViewById(R.id.clip_setting);
        TableRow row = new TableRow(getContext());
        final TableRow.LayoutParams tableRowLayoutParams =
                new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(tableRowLayoutParams);
        List<View> settingButtonList = getSettingButtonList();
        for (int i = 0; i < settingButtonList.size(); i++) {
            View settingButton = settingButtonList.get(i);
            setSettingButtonLayout(settingButton, (i % 2 != 0));
            row.addView(settingButton);
            // A full row is added to the table. A fresh row is started only if more tiles follow,
            // so no empty row is left behind; getSettingButtonList always pads to an even count,
            // so the last row is always full.
            if (row.getChildCount() == 2) {
                clipSetting.addView(row);

                if (i != settingButtonList.size() - 1) {
                    row = new TableRow(getContext());
                    row.setLayoutParams(tableRowLayoutParams);
                }
            }
        }
    }

    /**
     * With adjustable apertures there are 3 fixed tiles plus iris, white balance, ISO, focus and
     * shutter (8). Without them there are 3 plus ISO, white balance, shutter and focus (7), and a
     * spacer makes 8.
     */
    private List<View> getSettingButtonList() {
        List<View> settingButtonList = new LinkedList<>();
        settingButtonList.add(LayoutInflater
                .from(getContext()).inflate(R.layout.view_settings_look, null));
        settingButtonList.add(LayoutInflater
                .from(getContext()).inflate(R.layout.view_settings_capture_fps, null));
        settingButtonList.add(LayoutInflater
                .from(getContext()).inflate(R.layout.view_settings_lens, null));
        if (isApertureSettingSupported()) {
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_iris, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_wb, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_iso, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_focus, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_shutter, null));
        } else {
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_iso, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_wb, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_shutter, null));
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_focus, null));
        }
        if (settingButtonList.size() % 2 != 0) {
            settingButtonList.add(LayoutInflater
                    .from(getContext()).inflate(R.layout.view_settings_space, null));
        }
        return settingButtonList;
    }

    /**
     * Right-hand tiles get a start margin of one divider width, and every tile gets a top margin
     * of the same width, which draws the grid lines. Height follows the same 420 dpi split as the
     * clip tiles.
     */
    private void setSettingButtonLayout(View view, boolean isRightSetting) {
        final TableRow.LayoutParams tableRowLayoutParams;
        if (getContext() != null
                && getContext().getResources().getDisplayMetrics().densityDpi > 420) {
            tableRowLayoutParams =
                    new TableRow.LayoutParams(0, getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_setting_frame_project_setting_height_density_larger_than_420
                    ));
        } else {
            tableRowLayoutParams =
                    new TableRow.LayoutParams(0, getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_setting_frame_project_setting_height_density_no_larger_than_420
                    ));
        }
        tableRowLayoutParams.weight = 1;
        if (isRightSetting) {
            tableRowLayoutParams.setMarginStart(
                    getResources().getDimensionPixelSize(
                            R.dimen.cinema_pro_setting_frame_divider_width));
        }
        tableRowLayoutParams.topMargin =
                getResources().getDimensionPixelSize(
                        R.dimen.cinema_pro_setting_frame_divider_width);
        view.setLayoutParams(tableRowLayoutParams);
    }

    /**
     * Applies the constraints of the lower or upper layout variant to the existing views according
     * to the record button position setting. It is called at creation and whenever that setting
     * changes.
     */
    private void updateLayout(View view) {
        if (view == null) {
            return;
        }

        ConstraintLayout constraintLayout = view.findViewById(R.id.entire_setting_dialog);
        ConstraintSet constraintSet = new ConstraintSet();
        RecordButtonPosition recordButtonPosition = CinemaSettings.getInstance()
                .get(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION);
        switch (recordButtonPosition) {
            case LOWER:
                constraintSet.clone(constraintLayout.getContext(), R.layout.fragment_control_lower);
                break;

            case UPPER:
                constraintSet.clone(constraintLayout.getContext(), R.layout.fragment_control_upper);
                break;
            default:
                break;
        }
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Only GRAB and the two manual focus keys are handled; every other key returns false so other
     * listeners can take it.
     */
    private boolean notifyKeyEvent(KeyEventTranslator.TranslatedKeyCode keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case GRAB: {
                result = consumeKeyGrab(event);
                break;
            }
            case MANUAL_FOCUS_UP:
            case MANUAL_FOCUS_DOWN: {
                result = consumeKeyMaualFocus(event);
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Only the first ACTION_DOWN of a press acts; repeats and releases are still consumed. Unlike
     * the on-screen grab button, this path also closes any open setting dialog and requires that
     * dialog to permit recording.
     */
    private boolean consumeKeyGrab(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0 && mCameraAccessor != null) {
            CameraAccessor.CaptureAvailableState grabAvailable =
                    mCameraAccessor.checkGrabAvailable();
            if (grabAvailable.isAvailable() && isRecordingEnabled()) {
                closeSettingDialog();
                mCaptureCallback.setFragment(this);
                mCameraAccessor.requestCapture(mCaptureCallback);
                ResearchUtil.getInstance().sendGrabEvent();
            } else {
                showCaptureUnavailableDialog(grabAvailable);
            }
        }
        return true;
    }

    /**
     * Opens the focus dialog on the first key down. An existing setting dialog of another kind is
     * replaced in the same container, and a disabled dialog swallows the key without change.
     */
    private boolean consumeKeyMaualFocus(KeyEvent event) {
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            FragmentManager fragmentManage = getActivity().getSupportFragmentManager();
            Fragment fragment = fragmentManage.findFragmentByTag("setting_dialog");
            if (fragment != null) {
                // Assumes anything tagged "setting_dialog" is a BaseDialog; the cast fails
                // otherwise.
                if (!((BaseDialog) fragment).isEnabled()) {
                    return true;
                }
                if (!(fragment instanceof FocusSettingDialog)) {
                    FragmentTransaction transaction = fragmentManage.beginTransaction();
                    transaction.replace(R.id.entire_setting_dialog, FocusSettingDialog
                            .newInstance(), "setting_dialog");
                    transaction.commit();
                }
            } else {
                showSettingDialog(FocusSettingDialog.newInstance());
            }
        }
        return true;
    }

    /**
     * Called on the main thread after a clip or grab is stored, refreshing the thumbnail, clip
     * number and remaining space.
     */
    private void onStoreCompleted() {
        setClipThumbnail(getView());
        applyProjectSettingsToView(getView());
    }

    /**
     * Looks up the tag in the activity's manager and requires an attached activity.
     */
    private boolean isDialogOpened() {
        return getActivity().getSupportFragmentManager()
                .findFragmentByTag("setting_dialog") != null;
    }

    /**
     * With no dialog open, recording is allowed; otherwise the dialog decides.
     */
    private boolean isRecordingEnabled() {
        BaseDialog currentDialog = (BaseDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag("setting_dialog");
        return currentDialog == null || currentDialog.isRecordingEnabled();
    }

    /**
     * Capturing means either the grab check or the recording check reports UNAVAILABLE_CAPTURING.
     * With no accessor it is false.
     */
    private boolean isCapturing() {
        if (mCameraAccessor == null) {
            return false;
        }
        return mCameraAccessor.checkGrabAvailable()
                == CameraAccessor.CaptureAvailableState.UNAVAILABLE_CAPTURING
                || mCameraAccessor.checkRecordingAvailable()
                == CameraAccessor.CaptureAvailableState.UNAVAILABLE_CAPTURING;
    }

    private void onCaptureFinished() {
        applyProjectSettingsToView(getView());
    }

    /**
     * Dropping the project makes project-dependent clicks show the unmounted-SD message until
     * loading completes.
     */
    private void onProjectLoadStarted() {
        mProjectInfo = null;
    }

    /**
     * Copies into a private ProjectInfo, creating it only when none exists, then repaints the
     * project, setting and thumbnail views.
     */
    private void onProjectLoadCompleted(final ProjectInfo projectInfo) {
        if (mProjectInfo == null) {
            mProjectInfo = new ProjectInfo();
        }
        mProjectInfo.copyFrom(projectInfo);

        applyProjectSettingsToView(getView());
        applySettingsValueToViews();
        setClipThumbnail(getView());
    }

    /**
     * Updates are ignored while no project is held, for example during a load, so an update cannot
     * recreate a project that was dropped.
     */
    private void onProjectUpdated(final ProjectInfo projectInfo) {
        if (mProjectInfo == null) {
            return;
        }
        mProjectInfo.copyFrom(projectInfo);
        applyProjectSettingsToView(getView());
    }

    /**
     * Forgets the project, repaints tiles so project-dependent state reflects that, and resets the
     * billboard.
     */
    private void onStorageUnmounted() {
        mProjectInfo = null;
        applySettingsValueToViews();
        setClipThumbnail(getView());
    }

    /**
     * The lens can change only if more than one option supports the current capture fps among the
     * video sizes of the current lens's capturing mode.
     */
    private boolean canSwitchCameraWithCurrentCaptureFps() {
        CaptureFps currentCaptureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
        VideoSize[] videoSizes = VideoSize.getOptions(((Lens) mUserSettings.get(UserSettingKey.LENS))
                .getCapturingMode());
        return Lens.getFpsSupportedOptions(currentCaptureFps.getCaptureFpsIntValue(), videoSizes).length
                > 1;
    }

    /**
     * Same test as canSwitchCameraWithCurrentCaptureFps, but for the project fps.
     */
    private boolean canSwitchCameraWithCurrentProjectFps() {
        Fps currentProjectFps = (Fps) mUserSettings.get(UserSettingKey.FPS);
        VideoSize[] videoSizes = VideoSize.getOptions(((Lens) mUserSettings.get(UserSettingKey.LENS))
                .getCapturingMode());
        return Lens.getFpsSupportedOptions(currentProjectFps.getFpsIntValue(), videoSizes).length
                > 1;
    }

    /**
     * True when any supported capturing mode's camera reports more than one aperture; a single
     * fixed aperture does not count.
     */
    private static boolean isApertureSettingSupported() {
        for (CapturingMode mode : CapturingMode.values()) {
            if (CameraInfoUtil.isCapturingModeSupported(mode)) {
                List<Float> supportedApertures = PlatformCapability
                        .getSupportedApertures(CameraInfoUtil.getCameraId(mode));
                if (supportedApertures != null && supportedApertures.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False when no project is loaded, so null is treated as not internal.
     */
    private boolean isInternalProject() {
        return mProjectInfo != null
                && mProjectInfo.getStorageType() == StorageType.INTERNAL;
    }

    /**
     * Repaints all setting labels on any setting change, whichever value changed.
     */
    private static class SettingValueChangedListenerImpl
            implements CameraAccessor.SettingValueChangedListener {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onSettingChanged(UserSettingValue value) {
            if (mFragment != null) {
                mFragment.applySettingsValueToViews();
            }
        }
    }

    private static class AwbLockStateChangedListenerImpl
            implements CameraAccessor.AwbLockStateChangedListener {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onAwbLockStateChanged() {
            if (mFragment != null) {
                mFragment.applySettingsValueToViews();
            }
        }
    }

    /**
     * Passes keys to the fragment only while it is visible, the preview is ready and nothing is
     * capturing; otherwise the key is reported as not consumed.
     */
    private static class KeyEventListenerImpl
            implements KeyEventNotifier.KeyEventListener {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public boolean onKeyEvent(KeyEventTranslator.TranslatedKeyCode keyCode, KeyEvent event) {
            boolean eventConsumed = false;
            if (mFragment != null && !mFragment.isHidden()
                    && mFragment.mCameraAccessor.isPreviewStateReady()
                    && !mFragment.isCapturing()) {
                eventConsumed =  mFragment.notifyKeyEvent(keyCode, event);
            }
            return eventConsumed;
        }
    }

    /**
     * Battery changes are ignored here because the battery widget listens for itself; thermal
     * changes toggle the alert.
     */
    private static class SystemEventListenerImpl implements SystemEventNotifier.SystemEventListener {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onBatteryStateChanged(SystemEventNotifier.BatteryState state, int level) {
        }

        @Override
        public void onThermalStateChanged(SystemEventNotifier.ThermalState state) {
            if (mFragment != null) {
                mFragment.updateThermalAlertVisibility(state);
            }
        }
    }

    /**
     * Success and failure both repaint project views, so the clip number stays current after
     * either outcome.
     */
    private static class CaptureCallbackImpl implements CameraAccessor.CaptureCallback {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onCaptureCompleted() {
            finish();
        }

        @Override
        public void onCaptureFailed() {
            CamLog.d("Failed to capture.");
            finish();
        }

        private void finish() {
            if (mFragment != null) {
                mFragment.onCaptureFinished();
            }
        }
    }

    /**
     * Record button events are handled only when the preview is ready and nothing is capturing;
     * any other event goes to the cancel handler.
     */
    private static class RecordButtonEventListenerImpl
            implements RecordButtonEventNotifier.RecordButtonEventListener {
        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onRecordButtonEvent(
                RecordControlFrameFragment.RecordButtonState recordButtonState) {
            if (mFragment != null) {
                if (mFragment.mCameraAccessor.isPreviewStateReady()
                        && !mFragment.isCapturing()) {
                    switch (recordButtonState) {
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
                } else {
                    mFragment.handleRecordButtonCanceled();
                }
            }
        }
    }

    /**
     * Forwards project lifecycle to the fragment. A failed load only logs, so the fragment keeps a
     * null project from the earlier load-started call.
     */
    private static class ProjectInfoListenerImpl implements CameraAccessor.ProjectInfoListener {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onProjectLoadStarted() {
            if (mFragment != null) {
                CamLog.d("Project loading.");
                mFragment.onProjectLoadStarted();
            }
        }

        @Override
        public void onProjectLoadCompleted(ProjectInfo projectInfo) {
            if (mFragment != null) {
                CamLog.d("New project information : " + projectInfo);
                mFragment.onProjectLoadCompleted(projectInfo);
            }
        }

        @Override
        public void onProjectUpdated(ProjectInfo projectInfo) {
            if (mFragment != null) {
                CamLog.d("Update project information : " + projectInfo);
                mFragment.onProjectUpdated(projectInfo);
            }
        }

        @Override
        public void onProjectLoadFailed() {
            CamLog.d("Project update is failed.");
        }
    }

    private static class StoreCompletedListenerImpl
            implements Storage.OnStoreCompletedListener {

        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        /**
         * The store callback may arrive off the UI thread, so the refresh is posted to the main
         * looper. mFragment is checked again inside the runnable because teardown can clear it
         * between post and run.
         */
        @Override
        public void onStoreCompleted(Uri uri, SavingRequest request, StorageType storageType) {
            if (mFragment != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragment != null) {
                            mFragment.onStoreCompleted();
                        }
                    }
                });
            }
        }

        @Override
        public void onStoreFailed(Uri uri, SavingRequest request, int errorCode) {
            CamLog.d("Failed to store video or capture.");
        }
    }

    /**
     * Only the unmount event is forwarded; the fragment then drops its project.
     */
    private static class StorageStateChangedListenerImpl
            implements CameraAccessor.StorageStateChangedListener {
        private ControlFrameFragment mFragment;

        void setFragment(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onStorageUnmounted() {
            if (mFragment != null) {
                mFragment.onStorageUnmounted();
            }
        }
    }

    /**
     * An inner class, not static, because it calls the fragment's methods directly. It runs on
     * mHandler's thread and reacts to record button position, memory format and mic changes.
     */
    private class CinemaSettingChangedListenerImpl
            implements CinemaSettings.CinemaSettingChangedListener {

        @Override
        public <T> void onSettingChanged(CinemaSettingKeys.Key<T> key, T value) {
            if (key == CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION) {
                updateLayout(getView());
            } else if (key == CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT) {
                updateStorageInfo(getView());
            } else if (key == CinemaSettingKeys.KEY_MIC) {
                updateMic(getView());
            }
        }
    }

    /**
     * Only clicks matter. For the three "after rec" dialogs the negative button opens the project
     * picker, where another project can be chosen.
     */
    private class MessageDialogListenerImpl implements Messageable.MessageDialogListener {
        @Override
        public void onOpened(MessageDialogRequest request) {
        }

        @Override
        public void onDismiss(MessageDialogRequest request) {
        }

        @Override
        public void onClick(MessageDialogRequest request, int which) {
            switch (request.mDialogId) {
                case UNABLE_TO_SELECT_SETTING_DUE_TO_RESOLUTION_SETTING_AFTER_REC:
                case UNABLE_TO_SELECT_SETTING_DUE_TO_PROJECT_FPS_SETTING_AFTER_REC:
                case UNABLE_TO_SELECT_PROJECT_SETTING_DUE_TO_AFTER_REC:
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        mCameraAccessor.requestProjectPickerActivity();
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Audio resource changes may come off the UI thread, so the mic label update is moved onto it.
     * This requires the fragment to still be attached to an activity.
     */
    private class AudioResourceChangedListenerImpl
            implements AudioDeviceManager.AudioResourceChangedListener {
        @Override
        public void onAudioResourceChanged() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMic(getView());
                }
            });
        }
    }

    /**
     * Base for tile click handlers. It drops taps unless the preview is ready and no capture is
     * running, so subclasses never need to check. It holds a plain reference to the fragment that
     * is never cleared.
     */
    private abstract static class OnClickListenerImpl implements View.OnClickListener {

        private ControlFrameFragment mFragment;

        private OnClickListenerImpl(ControlFrameFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onClick(View view) {
            if (mFragment.mCameraAccessor.isPreviewStateReady()
                    && !mFragment.isCapturing()) {
                onClickEvent(view);
            }
        }

        abstract void onClickEvent(View view);
    }
}
