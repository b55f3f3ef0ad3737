/*
 * Builds the global menu dialog on top of BaseDialog and connects each row to a setting, a
 * sub-dialog or another activity. onActivityCreated fetches the per-camera UserSettings from
 * mCameraAccessor. For each row it shows the current value and sets visibility or enabled state
 * from PlatformCapability and CameraInfoUtil checks for the current lens. It then attaches a click
 * listener that computes the next value, stores it and reports the change through ResearchUtil.
 * The stabilizer and multi-frame HDR rows share state, because changing HDR re-evaluates
 * stabilizer support and rewrites the stabilizer label. When the system font scale is 1.3 or more,
 * rows get taller minimum heights, and adjustLayout sizes the text-only rows after the first
 * layout pass.
 */
package com.velnenor.cinemapro.view.settingdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sonyericsson.cameracommon.utility.CommonUtility;
import com.velnenor.calibration.ui.SpiritLevelCalibrationActivity;
import com.velnenor.cinemapro.CinemaProFirstBootActivity;
import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.SettingInfoActivity;
import com.velnenor.cinemapro.common.util.ArchiveIntents;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.PeakingColor;
import com.velnenor.cinemapro.configuration.parameters.UserSettingResource;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer;
import com.velnenor.cinemapro.configuration.parameters.WbMode;
import com.velnenor.cinemapro.configuration.parameters.WbModeExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.configuration.parameters.ZoomRatio;
import com.velnenor.cinemapro.controller.launcher.RequestCode;
import com.velnenor.cinemapro.recorder.AudioDeviceManager;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.research.parameters.Event;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.setting.parameters.CameraKey;
import com.velnenor.cinemapro.setting.parameters.CinemaSettingResource;
import com.velnenor.cinemapro.setting.parameters.RecordButtonPosition;
import com.velnenor.cinemapro.setting.parameters.RemainingMemoryFormat;
import com.velnenor.cinemapro.setting.parameters.VolumeKey;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;
import com.velnenor.cinemapro.view.messagedialog.DialogId;
import com.velnenor.cinemapro.view.tutorial.TutorialType;

/**
 * Rows edit either per-camera UserSettings values or app-wide CinemaSettings values. The
 * value-cycling listeners read the stored value at tap time, compute the next one with a private
 * getNext method, store it and then update the row label.
 */
public class GlobalMenuDialog extends BaseDialog {
    /**
     * Per-camera settings fetched in onActivityCreated. Every listener and isStabilizerSupported
     * read and write through this one instance, so a value stored by one row is seen by the next
     * check another row makes.
     */
    private UserSettings mUserSettings;
    /**
     * Font scale threshold. At a fontScale of 1.3 or higher, such as 1.3 or 1.5 but not 1.15, rows
     * get the font_largest minimum heights and adjustLayout runs at the end of setup.
     */
    private static final float FONT_SCALE_HUGE = 1.3f;

    /**
     * Adds nothing beyond BaseDialog's own attach handling.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class produced no view, the null is passed straight back because there is
        // nothing to hide.
        if (view == null) {
            return view;
        }
        // Hides the base layout's setting_view area with GONE, so it takes no space in this menu.
        view.findViewById(R.id.setting_view).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a camera accessor, mUserSettings keeps whatever value it already had. Everything
        // below reads it, starting with the lens lookup.
        if (mCameraAccessor != null) {
            mUserSettings = mCameraAccessor.getUserSettings();
        }
        // Rows are only wired once the fragment has a view. With no view the method returns before
        // touching any row.
        View view = getView();
        if (view == null) {
            return;
        }
        // Captured once here. Its capturing mode picks the camera id for every capability check
        // below, and the stabilizer listener reuses this same instance when choosing which
        // explanation dialog to show.
        final Lens lens = (Lens) mUserSettings.get(UserSettingKey.LENS);
        Configuration config = getContext().getResources().getConfiguration();
        // The user's system font size multiplier, compared against FONT_SCALE_HUGE for each row
        // below.
        float fontScale = config.fontScale;
        View projectPicker = view.findViewById(R.id.open_project);
        if (projectPicker != null) {
            projectPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a project is delegated to the camera accessor rather than started
                    // from this dialog.
                    mCameraAccessor.requestProjectPickerActivity();
                }
            });
        }
        View openCinemaArchive = view.findViewById(R.id.cinema_archive);
        if (openCinemaArchive != null) {
            openCinemaArchive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The archive screen is started for the storage type the camera accessor
                    // reports at the moment of the tap, not at setup.
                    ArchiveIntents.startTopActivity(getActivity(),
                            mCameraAccessor.getCurrentStorageType());
                }
            });
        }
        View stabilizerSetting = view.findViewById(R.id.stabilizer);
        //if stabilizer is not supported for the current setting, grey it out
        final boolean isStabilizerSupported = isStabilizerSupported();
        final TextView stabilizerText = ((TextView)view.findViewById(R.id.stabilizer_value));
        // Gives the row the taller title-plus-value minimum height used for huge font scales. The
        // same pattern repeats for each row with a value.
        if (fontScale >= FONT_SCALE_HUGE) {
            stabilizerSetting.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }
        stabilizerText.setText(UserSettingResource.getShortStringResId(
                isStabilizerSupported ? mUserSettings.get(UserSettingKey.VIDEO_STABILIZER) :
                VideoStabilizer.OFF));
        stabilizerText.setEnabled(isStabilizerSupported);

        // A tap toggles the stabilizer when it is supported, and otherwise shows a dialog
        // explaining why it cannot change.
        stabilizerSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checked on each tap instead of reusing the value captured above, because the
                // HDR row can switch stabilizer support on or off while the menu is open.
                if (isStabilizerSupported()) {
                    // Only OFF turns into ON. Any other stored value is treated as on and switched
                    // to OFF.
                    if (mUserSettings.get(UserSettingKey.VIDEO_STABILIZER) == VideoStabilizer.OFF) {
                        stabilizerText.setText(UserSettingResource.getShortStringResId(VideoStabilizer.ON));
                        // The label is updated before the value is stored. The research event then
                        // records the OFF to ON change with the MENU location.
                        mUserSettings.set(VideoStabilizer.ON);
                        ResearchUtil.getInstance().setSettingsValue(
                                VideoStabilizer.OFF, VideoStabilizer.ON,
                                Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                    } else {
                        stabilizerText.setText(UserSettingResource.getShortStringResId(VideoStabilizer.OFF));
                        mUserSettings.set(VideoStabilizer.OFF);
                        ResearchUtil.getInstance().setSettingsValue(
                                VideoStabilizer.ON, VideoStabilizer.OFF,
                                Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                    }
                } else {
                    // Rebuilds the inputs of the full multi-frame HDR check: camera id from the
                    // lens captured at setup, video size, capture fps as an int, and hybrid zoom
                    // support.
                    CaptureFps captureFps = (CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS);
                    boolean hybridZoomSupported = CameraInfoUtil.isHybridZoomSupported(lens.getCapturingMode());
                    VideoSize videoSize = (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE);
                    MfHdrMode dynamicRange = (MfHdrMode) mUserSettings.get(UserSettingKey.VIDEO_MFHDR);
                    // If HDR is ON and actually usable with the current size, fps and zoom, HDR is
                    // what blocks the stabilizer, so the more specific dialog is shown. In every
                    // other unsupported case the generic stabilizer dialog is shown.
                    if (dynamicRange == MfHdrMode.ON &&
                        PlatformCapability.isMultiFrameHdrModeSupported(
                        CameraInfoUtil.getCameraId(lens.getCapturingMode()), videoSize,
                        captureFps.getCaptureFpsIntValue(), hybridZoomSupported)) {
                            mMessageable
                                .requestShowDialog(DialogId.UNABLE_TO_CHANGE_STABILIZER_WITH_DYNAMIC_RANGE);
                        } else {
                            mMessageable.requestShowDialog(
                            DialogId.UNABLE_TO_CHANGE_STABILIZER);
                        }
                }
            }
        });

        // Two separate checks. This per-camera one only decides whether the row is shown.
        // isHdrQualityChangeable also takes size, fps and hybrid zoom into account and decides
        // whether the value can change. So the row can be visible yet disabled.
        final boolean isHdrQualitySelectable = PlatformCapability.isMultiFrameHdrModeSupported(
                CameraInfoUtil.getCameraId(lens.getCapturingMode()));
        View hdrQualityArea = getView().findViewById(R.id.hdr_quality_area);
        View hdrQualitySetting = getView().findViewById(R.id.hdr_quality);
        View hdrQualityInfoButton = getView().findViewById(R.id.hdr_quality_info_button);
        // Hides the whole HDR area, including its info button, when the current camera has no
        // multi-frame HDR at all.
        if (!isHdrQualitySelectable) {
            hdrQualityArea.setVisibility(View.GONE);
        } else {
            hdrQualityArea.setVisibility(View.VISIBLE);
        }
        if (fontScale >= FONT_SCALE_HUGE) {
            hdrQualitySetting.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }
        // Captured once when the menu is built and used by the HDR listener on every tap. It
        // decides both the disabled look of the label and whether a tap may change the value.
        final boolean isHdrQualityChangeable= PlatformCapability.isMultiFrameHdrModeSupported(
                CameraInfoUtil.getCameraId(lens.getCapturingMode()),
                (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE),
                ((CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS)).getCaptureFpsIntValue(),
                CameraInfoUtil.isHybridZoomSupported(lens.getCapturingMode()));
        final TextView hdrQualityText = ((TextView)getView().findViewById(R.id.hdr_quality_value));
        // When HDR cannot change, the row shows OFF and is drawn disabled, but it stays clickable
        // so a tap can explain why.
        if (!isHdrQualityChangeable) {
            hdrQualityText.setText(UserSettingResource.getShortStringResId(MfHdrMode.OFF));
        } else {
            hdrQualityText.setText(UserSettingResource.getShortStringResId(mUserSettings.get(UserSettingKey.VIDEO_MFHDR)));
        }
        hdrQualityText.setEnabled(isHdrQualityChangeable);

        hdrQualitySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changeability is tested first, so a blocked row never touches the stored HDR
                // value.
                if (!isHdrQualityChangeable) {
                    mMessageable.requestShowDialog(DialogId.UNABLE_TO_CHANGE_HDR_QUALITY);
                } else if (mUserSettings.get(UserSettingKey.VIDEO_MFHDR) == MfHdrMode.OFF) {
                    mMessageable.requestShowDialog(DialogId.MULTI_FRAME_HDR_DESCRIPTION);
                    hdrQualityText.setText(UserSettingResource.getShortStringResId(MfHdrMode.ON));
                    mUserSettings.set(MfHdrMode.ON);
                    // Checked after storing ON because isStabilizerSupported reads VIDEO_MFHDR. If
                    // HDR now rules the stabilizer out, its row switches to OFF and is disabled,
                    // while the stored stabilizer value is left alone.
                    if (!isStabilizerSupported()) {
                        stabilizerText.setText(
                                UserSettingResource.getShortStringResId(VideoStabilizer.OFF));
                        stabilizerText.setEnabled(false);
                    }
                    ResearchUtil.getInstance().setSettingsValue(
                            MfHdrMode.OFF, MfHdrMode.ON,
                            Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                } else {
                    hdrQualityText.setText(UserSettingResource.getShortStringResId(MfHdrMode.OFF));
                    mUserSettings.set(MfHdrMode.OFF);
                    // After storing OFF the stabilizer may become available again. In that case
                    // its row shows the stored stabilizer value, which was kept while HDR was on,
                    // and is re-enabled.
                    if (isStabilizerSupported()) {
                        stabilizerText.setText(UserSettingResource.getShortStringResId(
                                mUserSettings.get(UserSettingKey.VIDEO_STABILIZER)));
                        stabilizerText.setEnabled(true);
                    }
                    ResearchUtil.getInstance().setSettingsValue(
                            MfHdrMode.ON, MfHdrMode.OFF,
                            Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                }
            }
        });

        hdrQualityInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SettingInfoActivity with the multi-frame HDR setting wizard passed as the
                // tutorial type under key_tutorial_type.
                Intent intent = new Intent(getActivity(), SettingInfoActivity.class);
                intent.putExtra("key_tutorial_type",
                        TutorialType.MFHDR_SETTING_WIZARD);
                getActivity().startActivity(intent);
            }
        });

        View wbModeSetting = getView().findViewById(R.id.wb_mode);
        // The white balance mode row appears only for cameras that support colour temperature.
        // Otherwise it is removed with GONE.
        if (PlatformCapability.isWbTemperatureSupported(
                CameraInfoUtil.getCameraId(lens.getCapturingMode()))) {
            wbModeSetting.setVisibility(View.VISIBLE);
            final TextView wbModeText = ((TextView)getView().findViewById(R.id.wb_mode_value));
            if (fontScale >= FONT_SCALE_HUGE) {
                wbModeSetting.setMinimumHeight(getResources()
                        .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
            }
            // Without the value text, the row stays visible but gets no label and no listener.
            if (wbModeText != null) {
                wbModeText.setText(UserSettingResource.getShortStringResId(
                        mUserSettings.get(UserSettingKey.WB_MODE)));
                wbModeSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles between TEMPERATURE and PRESET. Any mode other than TEMPERATURE
                        // becomes TEMPERATURE.
                        if (mUserSettings.get(UserSettingKey.WB_MODE) == WbMode.TEMPERATURE) {
                            wbModeText.setText(UserSettingResource.getShortStringResId(WbMode.PRESET));
                            mUserSettings.set(WbMode.PRESET);
                            ResearchUtil.getInstance().setSettingsValue(
                                    WbMode.TEMPERATURE, WbMode.PRESET,
                                    Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                        } else {
                            wbModeText.setText(UserSettingResource.getShortStringResId(WbMode.TEMPERATURE));
                            mUserSettings.set(WbMode.TEMPERATURE);
                            ResearchUtil.getInstance().setSettingsValue(
                                    WbMode.PRESET, WbMode.TEMPERATURE,
                                    Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                        }
                        // Runs after the new mode is stored, because the lookup reads WB_MODE
                        // again. The extension data holds a white balance per mode, and the one
                        // for the new mode is applied. A null result leaves the white balance
                        // unchanged.
                        WbModeExtensionData data = (WbModeExtensionData) mUserSettings
                                .getExtensionValue(UserSettingKey.WB_MODE);
                        WhiteBalance whiteBalance = data
                                .getWhiteBalance((WbMode) mUserSettings.get(UserSettingKey.WB_MODE));
                        if (whiteBalance != null) {
                            mUserSettings.set(whiteBalance);
                        }
                    }
                });
            }
        } else {
            wbModeSetting.setVisibility(View.GONE);
        }

        // The exposure info row only gets the huge-font height here. No listener is attached.
        View exposureInfoView = getView().findViewById(R.id.exposure_info_view);
        if (fontScale >= FONT_SCALE_HUGE) {
            exposureInfoView.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }

        View recordButtonPositionSetting = getView().findViewById(R.id.record_button_position);
        final TextView recordButtonPositionText =
                (TextView) getView().findViewById(R.id.record_button_position_value);
        if (fontScale >= FONT_SCALE_HUGE) {
            recordButtonPositionSetting.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }
        // The record button position is an app-wide CinemaSettings value. The label and listener
        // are skipped if either view is missing.
        if (recordButtonPositionSetting != null && recordButtonPositionText != null) {
            RecordButtonPosition recordButtonPosition = CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION);
            recordButtonPositionText
                    .setText(CinemaSettingResource.getShortStringResId(recordButtonPosition));
            recordButtonPositionSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordButtonPosition before = CinemaSettings.getInstance().get(
                            CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION);
                    // Alternates LOWER and UPPER. The before value is kept so the research event
                    // can report both sides of the change.
                    RecordButtonPosition recordButtonPosition = getNextRecordButtonPosition(
                            before);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_RECORD_BUTTON_POSITION,
                            recordButtonPosition);
                    recordButtonPositionText.setText(CinemaSettingResource
                            .getShortStringResId(recordButtonPosition));
                    ResearchUtil.getInstance().sendRecordButtonPositionChangeEvent(
                            Event.RecordButtonPosition.RECORD_BUTTON_POSITION.toString(), before,
                            recordButtonPosition, Event.ChangeLocation.MENU);
                }
            });
        }

        View dispCustom = getView().findViewById(R.id.disp_custom);
        if (dispCustom != null) {
            dispCustom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the display customisation dialog through showDialog with the
                    // setting_dialog tag and REQUEST_ID.
                    showDialog(new DispCustomDialog(), "setting_dialog",
                            REQUEST_ID);
                }
            });
        }

        // The peaking and peaking colour rows are made visible only when the current camera
        // supports peaking. Otherwise they keep their layout visibility and get no listeners.
        if (PlatformCapability.isPeakingSupported(
                CameraInfoUtil.getCameraId(lens.getCapturingMode()))) {
            // The grab control is outside this dialog's own view, so it is looked up from the root
            // view. Its state is changed below when peaking changes.
            final View grab = getView().getRootView().findViewById(R.id.grab);
            final ImageView grabImage =
                (ImageView) getView().getRootView().findViewById(R.id.grab_image);
            final TextView grabText =
                (TextView) getView().getRootView().findViewById(R.id.grab_text);
            View peakingSetting = getView().findViewById(R.id.peaking);
            final TextView peakingText = ((TextView)getView().findViewById(R.id.peaking_value));
            peakingSetting.setVisibility(View.VISIBLE);
            peakingText.setText(UserSettingResource.getShortStringResId(
                    mUserSettings.get(UserSettingKey.PEAKING)));
            peakingSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Peaking before = (Peaking) mUserSettings.get(UserSettingKey.PEAKING);
                    Peaking next = getNextPeaking(before);
                    peakingText.setText(UserSettingResource.getShortStringResId(next));
                    mUserSettings.set(next);
                    // With peaking ON, the grab control is deactivated and its text dimmed to 40%
                    // opacity. With OFF it is reactivated at full opacity.
                    if (Peaking.ON.equals(next)) {
                        grab.setActivated(false);
                        grabImage.setActivated(false);
                        grabText.setAlpha(0.4f);
                    } else {
                        grab.setActivated(true);
                        grabImage.setActivated(true);
                        grabText.setAlpha(1.0f);
                    }
                    ResearchUtil.getInstance().setSettingsValue(
                            before, next, Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                }
            });
            if (fontScale >= FONT_SCALE_HUGE) {
                peakingSetting.setMinimumHeight(getResources()
                        .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
            }

            View peakingColorSetting = getView().findViewById(R.id.peaking_color);
            peakingColorSetting.setVisibility(View.VISIBLE);
            final TextView peakingColorText =
                                (TextView) getView().findViewById(R.id.peaking_color_value);
            peakingColorText.setText(UserSettingResource.getShortStringResId(
                    mUserSettings.get(UserSettingKey.PEAKING_COLOR)));
            // Cycles the peaking colour through WHITE, RED, YELLOW, BLUE and back to WHITE,
            // reporting before and after.
            peakingColorSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeakingColor before = (PeakingColor) mUserSettings.get(UserSettingKey.PEAKING_COLOR);
                    PeakingColor next = getNextPeakingColor(before);
                    peakingColorText.setText(UserSettingResource.getShortStringResId(next));
                    mUserSettings.set(next);
                    ResearchUtil.getInstance().setSettingsValue(
                            before, next, Event.ChangeSettingAction.SET, Event.ChangeLocation.MENU);
                }
            });
            if (fontScale >= FONT_SCALE_HUGE) {
                peakingColorSetting.setMinimumHeight(getResources()
                        .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
            }
        }

        View spiritLevelCalibration = getView().findViewById(R.id.spirit_level_calibration);
        if (spiritLevelCalibration != null) {
            spiritLevelCalibration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                                               SpiritLevelCalibrationActivity.class);
                    // Started through the host activity with startActivityForResult, so the host
                    // receives the result under REQUEST_SPIRIT_LEVEL_CALIBRATION.
                    getActivity().startActivityForResult(intent,
                               RequestCode.REQUEST_SPIRIT_LEVEL_CALIBRATION);
                }
            });
        }

        View tutorial = view.findViewById(R.id.tutorial);
        if (tutorial != null) {
            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            CinemaProFirstBootActivity.class);
                    // Starts the first-boot tutorial activity from the fragment, with no result
                    // expected.
                    startActivity(intent);
                }
            });
        }

        View audioSetting = getView().findViewById(R.id.audio_setting);
        if (audioSetting != null) {
            audioSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The audio level dialog is offered only while the audio device manager is
                    // enabled. Otherwise a dialog about the fps setting is requested instead.
                    if (AudioDeviceManager.getInstance().isEnabled()) {
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            // The audio level dialog is added on top of the menu.
                            FragmentTransaction ft = fm.beginTransaction();
                            Fragment dialog = new AudioLevelSettingDialog();
                            // Added into the entire_setting_dialog container under the same
                            // setting_dialog tag used for other sub-dialogs. With no fragment
                            // manager the tap does nothing.
                            ft.add(R.id.entire_setting_dialog, dialog, "setting_dialog");
                            ft.commit();
                        }
                    } else {
                        mMessageable.requestShowDialog(
                                DialogId.UNABLE_TO_SELECT_SETTING_DUE_TO_FPS_SETTING);
                    }
                }
            });
        }

        // Accessibility entry is hidden when the CTA package is installed.
        View accessibility = view.findViewById(R.id.accessibility);
        // Hidden when the CTA package is installed. The listener is attached only when the row is
        // visible.
        if (accessibility != null) {
            if (CommonUtility.isCtaPackageInstalled(getContext())) {
                accessibility.setVisibility(View.GONE);
            } else {
                accessibility.setVisibility(View.VISIBLE);
                accessibility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This and the other dialog requests guarded like it are skipped when
                        // mMessageable is null.
                        if (mMessageable != null) {
                            mMessageable.requestShowDialog(DialogId.ACCESSIBILITY);
                        }
                    }
                });
            }
        }

        // A case that tips is categorized and starts with external browser.
        View tips = view.findViewById(R.id.cinemaTips);
        if (tips != null) {
            tips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL comes from a string resource. If no app can view it, the
                    // ActivityNotFoundException is swallowed and the tips event is still sent.
                    Uri uri = Uri.parse(getString(R.string.cinema_rec_2nd_value_tips_cinematography_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    ResearchUtil.getInstance().sendChangeTipsEvent();
                }
            });
        }

        // A case that privacy policy is categorized.
        View privacyPolicy = view.findViewById(R.id.privacy_policy);
        if (privacyPolicy != null) {
            // Visibility is the opposite of the accessibility row: shown only when the CTA package
            // is installed. The listener is attached in both cases.
            privacyPolicy.setVisibility(
                    CommonUtility.isCtaPackageInstalled(getContext()) ? View.VISIBLE : View.GONE);
            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMessageable != null) {
                        // Which dialog opens depends on whether the CTA privacy policy was
                        // accepted, read from CinemaSettings at tap time.
                        if (CinemaSettings.getInstance().get(
                                CinemaSettingKeys.KEY_ACCEPT_CTA_PRIVACY_POLICY)) {
                            mMessageable.requestShowDialog(DialogId.ACCEPT_PRIVACY_POLICY);
                        } else {
                            mMessageable.requestShowDialog(DialogId.DECLINE_PRIVACY_POLICY);
                        }
                    }
                }
            });
        }

        // A case that software license is categorized.
        View softwareLicense = view.findViewById(R.id.software_license);
        if (softwareLicense != null) {
            // The software license row is hidden for system apps and shown otherwise.
            softwareLicense.setVisibility(
                    CommonUtility.isSystemApp(getContext()) ? View.GONE : View.VISIBLE);
            softwareLicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMessageable != null) {
                        mMessageable.requestShowDialog(DialogId.SOFTWARE_LICENSE);
                    }
                }
            });
        }

        // A case camera key assign is categorized.
        View cameraKeyAssignSetting = getView().findViewById(R.id.camera_key_assign);
        final TextView cameraKeyText =
                (TextView) view.findViewById(R.id.camera_key_value);
        if (fontScale >= FONT_SCALE_HUGE) {
            cameraKeyAssignSetting.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }
        // The camera key assignment is stored in CinemaSettings and cycles RECORDING, GRAB, OFF.
        // The row is left unwired if either view is missing.
        if (cameraKeyAssignSetting != null && cameraKeyText != null) {
            CameraKey cameraKey = CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_CAMERA_KEY);
            cameraKeyText
            .setText(CinemaSettingResource.getShortStringResId(cameraKey));
            cameraKeyAssignSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraKey before = CinemaSettings.getInstance().get(
                            CinemaSettingKeys.KEY_CAMERA_KEY);
                    CameraKey cameraKey = getNextCameraKey(before);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_CAMERA_KEY,
                            cameraKey);
                    cameraKeyText.setText(CinemaSettingResource
                            .getShortStringResId(cameraKey));
                    ResearchUtil.getInstance().sendCameraKeyChangeEvent(
                            Event.CameraKey.CAMERA_KEY.toString(), before,
                            cameraKey, Event.ChangeLocation.MENU);
                }
            });
        }

        // A case that volume key assign is categorized.
        View volumeKeyAssignSetting = getView().findViewById(R.id.volume_key_assign);
        final TextView volumeKeyText =
                (TextView) view.findViewById(R.id.volume_key_value);
        if (fontScale >= FONT_SCALE_HUGE) {
            volumeKeyAssignSetting.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }
        // The volume key assignment is stored in CinemaSettings and cycles through
        // getNextVolumeKey, whose ZOOM step depends on optical zoom support.
        if (volumeKeyAssignSetting != null && volumeKeyText != null) {
            VolumeKey volumeKey = CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_VOLUME_KEY);
            volumeKeyText
            .setText(CinemaSettingResource.getShortStringResId(volumeKey));
            volumeKeyAssignSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VolumeKey before = CinemaSettings.getInstance().get(
                            CinemaSettingKeys.KEY_VOLUME_KEY);
                    VolumeKey volumeKey = getNextVolumeKey(before);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_VOLUME_KEY,
                            volumeKey);
                    volumeKeyText.setText(CinemaSettingResource
                            .getShortStringResId(volumeKey));
                    ResearchUtil.getInstance().sendVolumeKeyChangeEvent(
                            Event.VolumeKey.VOLUME_KEY.toString(), before,
                            volumeKey, Event.ChangeLocation.MENU);
                }
            });
        }

        // A case that remaining memory format is categorized.
        View remainingMemoryFormatSetting = getView().findViewById(R.id.remaining_memory_format);
        final TextView remainingMemoryFormatText =
                (TextView) getView().findViewById(R.id.remaining_memory_format_value);
        if (fontScale >= FONT_SCALE_HUGE) {
            remainingMemoryFormatSetting.setMinimumHeight(getResources()
                    .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_with_value_font_largest_height));
        }
        // The save and recall listeners below are attached only inside this block, so they depend
        // on the remaining memory format row and its text both being present.
        if (remainingMemoryFormatSetting != null && remainingMemoryFormatText != null) {
            RemainingMemoryFormat remainingMemoryFormat = CinemaSettings.getInstance().get(
                    CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT);
            remainingMemoryFormatText.setText(CinemaSettingResource
                    .getShortStringResId(remainingMemoryFormat));
            remainingMemoryFormatSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemainingMemoryFormat before = CinemaSettings.getInstance().get(
                            CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT);
                    // Alternates CAPACITY and TIME, then stores the value and reports before and
                    // after.
                    RemainingMemoryFormat remainingMemoryFormat = getNextRemainingMemoryFormat(
                            before);
                    CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_REMAINING_MEMORY_FORMAT,
                            remainingMemoryFormat);
                    remainingMemoryFormatText.setText(CinemaSettingResource
                            .getShortStringResId(remainingMemoryFormat));
                    ResearchUtil.getInstance().sendRemainingMemoryFormatChangeEvent(
                            Event.RemainingMemoryFormat.REMAINING_MEMORY_FORMAT.toString(), before,
                            remainingMemoryFormat, Event.ChangeLocation.MENU);
                }
            });

            // A case that save current settings is categorized.
            View saveCurrentSettings = view.findViewById(R.id.save_current_settings);
            if (saveCurrentSettings != null) {
                saveCurrentSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launching the save settings screen is delegated to the camera accessor.
                        mCameraAccessor.requestLaunchSaveSettingsActivity();
                    }
                });
            }

            // A case that memory recall settings is categorized.
            View memoryRecallSettings = view.findViewById(R.id.memory_recall_settings);
            if (memoryRecallSettings != null) {
                memoryRecallSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launching the recall settings screen is delegated to the camera
                        // accessor.
                        mCameraAccessor.requestLaunchRecallSettingsActivity();
                    }
                });
            }
        }
        // Runs last so that every row's text is already set when adjustLayout measures it.
        if (fontScale >= FONT_SCALE_HUGE) {
            adjustLayout();
        }
    }

    /**
     * Reads lens, size, video HDR, fps and multi-frame HDR fresh from mUserSettings on every call.
     * As a result, it reflects a value the HDR listener stored moments earlier.
     */
    private boolean isStabilizerSupported() {
        Lens lens = (Lens) mUserSettings.get(UserSettingKey.LENS);
        return VideoStabilizer.isStabilizerSupported(lens.getCapturingMode(),
                (VideoSize) mUserSettings.get(UserSettingKey.VIDEO_SIZE),
                (VideoHdr) mUserSettings.get(UserSettingKey.VIDEO_HDR),
                ((CaptureFps) mUserSettings.get(UserSettingKey.CAPTURE_FPS)).getCaptureFpsIntValue(),
                (MfHdrMode) mUserSettings.get(UserSettingKey.VIDEO_MFHDR));
    }

    /**
     * Sets minimum heights for text-only rows once their real widths are known. Widths are zero
     * before layout, so the work is deferred to a global layout listener.
     */
    private void adjustLayout() {
        ViewTreeObserver vto = getView().getViewTreeObserver();
        // Ids of the text-only rows. Each must resolve to a TextView in this view, since the
        // listener casts and measures every one of them.
        int[] textViewIds = {R.id.open_project_title, R.id.cinema_archive, R.id.disp_custom,
                R.id.spirit_level_calibration, R.id.audio_setting, R.id.save_current_settings,
                R.id.memory_recall_settings, R.id.tutorial, R.id.cinemaTips, R.id.accessibility,
                R.id.software_license, R.id.privacy_policy};

        // If the text is wider than its TextView, set the TextView to two lines
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the measurement runs on the first layout pass only. Setting
                // minimum heights triggers another layout, which would otherwise call this again.
                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                for (int id : textViewIds) {
                    TextView textViewItem = ((TextView)getView().findViewById(id));
                    double textViewWidth = textViewItem.getWidth();
                    // Compares the single-line text width with the view width. For example, a 420
                    // px title in a 360 px TextView gets the two-line height, while a 300 px title
                    // gets the one-line height.
                    double textWidth = textViewItem.getPaint().measureText(textViewItem.getText().toString());
                    if (textWidth > textViewWidth) {
                        textViewItem.setMinimumHeight(getResources()
                                .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_without_value_two_line_font_largest_height));
                    } else {
                        textViewItem.setMinimumHeight(getResources()
                                .getDimensionPixelSize(R.dimen.cinema_pro_dialog_item_without_value_one_line_font_largest_height));
                    }
                }
            }
        });
    }

    @Override
    protected View getCustomView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the menu layout with attachToRoot false, so the container supplies layout
        // parameters only and the caller adds the view.
        return inflater.inflate(R.layout.dialog_global_menu, container, false);
    }

    @Override
    protected int getTitleId() {
        // String resource used as the dialog title.
        return R.string.cinema_rec_2nd_menu_title_txt;
    }

    /**
     * Two-state toggle: LOWER becomes UPPER, while UPPER and any other value become LOWER.
     */
    private RecordButtonPosition getNextRecordButtonPosition(RecordButtonPosition before) {
        switch (before) {
            case LOWER:
                return RecordButtonPosition.UPPER;
            case UPPER:
            default:
                return RecordButtonPosition.LOWER;
        }
    }

    /**
     * Three-state cycle. RECORDING gives GRAB, GRAB gives OFF and OFF gives RECORDING. Any other
     * value restarts at RECORDING.
     */
    private CameraKey getNextCameraKey(CameraKey before) {
        switch (before) {
            case RECORDING:
                return CameraKey.GRAB;
            case GRAB:
                return CameraKey.OFF;
            case OFF:
                return CameraKey.RECORDING;
            default:
                return CameraKey.RECORDING;
        }
    }

    /**
     * Cycle with an optional step. With optical zoom it runs RECORDING, VOLUME, FOCUS, ZOOM, OFF
     * and back to RECORDING. Without it, FOCUS goes straight to OFF. Unknown values become OFF.
     */
    private VolumeKey getNextVolumeKey(VolumeKey before) {
        switch (before) {
            case RECORDING:
                return VolumeKey.VOLUME;
            case VOLUME:
                return VolumeKey.FOCUS;
            case FOCUS:
                // Optical zoom support is checked at each tap, so ZOOM is offered only when the
                // device supports it.
                if (ZoomRatio.isOpticalZoomSupported()) {
                    return VolumeKey.ZOOM;
                } else {
                    return VolumeKey.OFF;
                }
            case ZOOM:
                return VolumeKey.OFF;
            case OFF:
                return VolumeKey.RECORDING;
            default:
                return VolumeKey.OFF;
        }
    }

    /**
     * CAPACITY and TIME alternate. Any other value becomes TIME.
     */
    private RemainingMemoryFormat getNextRemainingMemoryFormat(RemainingMemoryFormat before) {
        switch (before) {
            case CAPACITY:
                return RemainingMemoryFormat.TIME;
            case TIME:
                return RemainingMemoryFormat.CAPACITY;
            default:
                return RemainingMemoryFormat.TIME;
        }
    }

    /**
     * ON and OFF alternate. Any other value becomes OFF.
     */
    private Peaking getNextPeaking(Peaking before) {
        switch (before) {
            case ON:
                return Peaking.OFF;
            case OFF:
                return Peaking.ON;
            default:
                return Peaking.OFF;
        }
    }

    /**
     * Four colours in a fixed cycle. For example, YELLOW gives BLUE and BLUE wraps to WHITE.
     * Unknown values become WHITE.
     */
    private PeakingColor getNextPeakingColor(PeakingColor before) {
        switch (before) {
            case WHITE:
                return PeakingColor.RED;
            case RED:
                return PeakingColor.YELLOW;
            case YELLOW:
                return PeakingColor.BLUE;
            case BLUE:
                return PeakingColor.WHITE;
            default:
                return PeakingColor.WHITE;
        }
    }
}
