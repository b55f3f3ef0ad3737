/*
 * Holds one UserSettingValueHolder per capture setting for a single capturing mode and keeps each
 * one consistent with what that mode supports. The constructors seed every holder with a starting
 * value, and some of those values depend on other holders, so the construction order matters.
 * resolveSetting brings one holder up to date: it refreshes the options, moves the current value
 * onto a supported one, refreshes the default, then records the key's selectability from the
 * option count. Several option lists read other holders' current values, so resolveSettings walks
 * the holders in the fixed order of values(), and each holder sees its peers' values as they stand
 * at that moment.
 */
package com.velnenor.cinemapro.parameter;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.UserSettingSelectability;
import com.velnenor.cinemapro.configuration.parameters.AwbLock;
import com.velnenor.cinemapro.configuration.parameters.CaptureFps;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.ExtensionData;
import com.velnenor.cinemapro.configuration.parameters.FocusMode;
import com.velnenor.cinemapro.configuration.parameters.FocusRange;
import com.velnenor.cinemapro.configuration.parameters.Fps;
import com.velnenor.cinemapro.configuration.parameters.Histogram;
import com.velnenor.cinemapro.configuration.parameters.Iris;
import com.velnenor.cinemapro.configuration.parameters.Iso;
import com.velnenor.cinemapro.configuration.parameters.Look;
import com.velnenor.cinemapro.configuration.parameters.MeteredManual;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.PeakingColor;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValueHolder;
import com.velnenor.cinemapro.configuration.parameters.VideoCodec;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer;
import com.velnenor.cinemapro.configuration.parameters.WbExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WbMode;
import com.velnenor.cinemapro.configuration.parameters.WbModeExtensionData;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.configuration.parameters.ZoomRatio;
import com.velnenor.cinemapro.util.CameraInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class have all of {@link UserSettingValueHolder} that related {@link CapturingMode}.
 */
public class CapturingModeParams {
    // White balance mode
    public final UserSettingValueHolder<WbMode> mWbMode;
    // Color temperature or color effect
    public final UserSettingValueHolder<WhiteBalance> mWhiteBalance;
    // Auto white balance lock
    public final UserSettingValueHolder<AwbLock> mAwbLock;
    // Focus mode
    public final UserSettingValueHolder<FocusMode> mFocusMode;
    // ISO level
    public final UserSettingValueHolder<Iso> mIso;
    // Focus drive of near and far side
    public final UserSettingValueHolder<FocusRange> mFocusRange;
    // Video size
    public final UserSettingValueHolder<VideoSize> mVideoSize;
    // Video HDR
    public final UserSettingValueHolder<VideoHdr> mVideoHdr;
    // MFHDR
    public final UserSettingValueHolder<MfHdrMode> mVideoMfHdr;
    // Video stabilizer
    public final UserSettingValueHolder<VideoStabilizer> mVideoStabilizer;
    // Video Codec
    public final UserSettingValueHolder<VideoCodec> mVideoCodec;
    // Video Fps
    final UserSettingValueHolder<Fps> mFps;
    // Video capture Fps
    final UserSettingValueHolder<CaptureFps> mCaptureFps;
    // Look
    final UserSettingValueHolder<Look> mLook;
    // The interval of exposure time
    final UserSettingValueHolder<ShutterSpeed> mShutterSpeed;
    // "Metered" or "Manual"
    final UserSettingValueHolder<MeteredManual> mMeteredManual;
    // Histogram
    final UserSettingValueHolder<Histogram> mHistogram;
    // Iris
    final UserSettingValueHolder<Iris> mIris;
    // Zoom ratio
    final UserSettingValueHolder<ZoomRatio> mZoomRatio;
    // Peaking
    final UserSettingValueHolder<Peaking> mPeaking;
    // Peaking color
    final UserSettingValueHolder<PeakingColor> mPeakingColor;
    // When changing capture mode, the current value also changed. This value control it.
    public final UserSettingValueHolder<CapturingMode> mCapturingMode;

    /**
     * Construct all of UserSettingValueHolder with the default value that include
     * the default option and options.
     *
     * @param capturingMode Capturing Mode
     */
    public CapturingModeParams(CapturingMode capturingMode) {
        // The other holders take the constructor's capturingMode argument directly rather than
        // reading this holder.
        mCapturingMode = new UserSettingValueHolder<>(capturingMode);
        mWbMode = new UserSettingValueHolder<>(WbMode.getDefaultValue());
        // mWbMode must already be assigned here, because the white balance default is chosen from
        // the current WB mode.
        mWhiteBalance = new UserSettingValueHolder<>(
                WhiteBalance.getDefaultValue(capturingMode, mWbMode.get()));
        mAwbLock = new UserSettingValueHolder<>(AwbLock.getDefaultValue());
        mFocusMode = new UserSettingValueHolder<>(FocusMode.getDefaultValue(capturingMode));
        mIso = new UserSettingValueHolder<>(Iso.getDefaultValue());
        mFocusRange = new UserSettingValueHolder<>(FocusRange.getDefaultValue());
        // The video size default depends on the camera id for this mode, not on the mode itself.
        mVideoSize = new UserSettingValueHolder<>(VideoSize.getDefaultValue(
                CameraInfoUtil.getCameraId(capturingMode)));
        mVideoHdr = new UserSettingValueHolder<>(VideoHdr.getDefaultValue(capturingMode));
        mVideoMfHdr = new UserSettingValueHolder<>(MfHdrMode.getDefaultValue());
        mVideoCodec = new UserSettingValueHolder<>(VideoCodec.getDefaultValue());
        mFps = new UserSettingValueHolder<>(Fps.getDefaultValue());
        // This must come after mVideoSize, mVideoHdr, mFps and mVideoMfHdr, because it reads their
        // default values. The compiler rejects reading a final field before it is assigned.
        mVideoStabilizer = new UserSettingValueHolder<>(
                VideoStabilizer.getDefaultValue(capturingMode, mVideoSize.getDefaultValue(),
                        mVideoHdr.getDefaultValue(), mFps.getDefaultValue().getFpsIntValue(),
                        mVideoMfHdr.getDefaultValue()));
        mCaptureFps = new UserSettingValueHolder<>(CaptureFps.getDefaultValue());
        mLook = new UserSettingValueHolder<>(Look.getDefaultValue(capturingMode));
        mShutterSpeed = new UserSettingValueHolder<>(ShutterSpeed.getDefaultValue());
        mMeteredManual = new UserSettingValueHolder<>(MeteredManual.getDefaultValue(capturingMode));
        mHistogram = new UserSettingValueHolder<>(Histogram.getDefaultValue(capturingMode));
        mIris = new UserSettingValueHolder<>(Iris.getDefaultValue(capturingMode));
        mZoomRatio = new UserSettingValueHolder<>(ZoomRatio.getDefaultValue());
        mPeaking = new UserSettingValueHolder<>(Peaking.getDefaultValue());
        mPeakingColor = new UserSettingValueHolder<>(PeakingColor.getDefaultValue());
    }

    /**
     * Construct parameters by copying capturing mode params except iris.
     *
     * @param capturingMode {@link CapturingMode} for specify UserSettingValueHolder
     */
    CapturingModeParams(CapturingMode capturingMode, CapturingModeParams params) {
        // Every holder except mCapturingMode and mIris is assigned by reference, so this object
        // and params share the same holder objects. A value set through either object is seen by
        // both.
        mCapturingMode = new UserSettingValueHolder<>(capturingMode);
        mWhiteBalance = params.mWhiteBalance;
        mWbMode = params.mWbMode;
        mAwbLock = params.mAwbLock;
        mFocusMode = params.mFocusMode;
        mIso = params.mIso;
        mFocusRange = params.mFocusRange;
        mVideoSize = params.mVideoSize;
        mVideoHdr = params.mVideoHdr;
        mVideoMfHdr = params.mVideoMfHdr;
        mVideoStabilizer = params.mVideoStabilizer;
        mVideoCodec = params.mVideoCodec;
        mFps = params.mFps;
        mCaptureFps = params.mCaptureFps;
        mLook = params.mLook;
        mShutterSpeed = params.mShutterSpeed;
        mMeteredManual = params.mMeteredManual;
        mHistogram = params.mHistogram;
        // Iris alone gets a fresh holder with this mode's default instead of sharing the holder
        // from params.
        mIris = new UserSettingValueHolder<>(Iris.getDefaultValue(capturingMode));
        mZoomRatio = params.mZoomRatio;
        mPeaking = params.mPeaking;
        mPeakingColor = params.mPeakingColor;
    }

    /**
     * Resolve all {@link UserSettingValueHolder}.
     */
    public void resolveSettings() {
        // The holders are resolved in the order of values(), so a holder whose options depend on
        // another one reads that holder's value as it is at that point in the loop.
        for (UserSettingValueHolder<?> holder : values()) {
            resolveSetting(holder);
        }
    }

    /**
     * Update options, adjust current value and update default value in this order,
     * then update the selectability of the key.
     * @param settingHolder  {@link UserSettingValueHolder}
     */
    public void resolveSetting(UserSettingValueHolder<?> settingHolder) {
        // Options come first so that the clamp in the next step checks against the new list. The
        // default is refreshed afterwards, so it also reflects the new options.
        updateOption(settingHolder);
        adjustToSupportedValue(settingHolder);
        updateDefault(settingHolder);
        UserSettingSelectability selectability = UserSettingSelectability.getSelectability(
                settingHolder.getOptions().length);
        // UserSettingKey is switched on as an enum, so the selectability lives on a single shared
        // constant. The last CapturingModeParams to resolve a key sets it for every instance.
        settingHolder.get().getKey().setSelectability(selectability);
    }

    private void updateOption(UserSettingValueHolder<?> settingHolder) {
        // The switch below writes this object's own field for the key, not settingHolder. The
        // holder passed in must therefore be this object's holder for that key, or its options are
        // left as they were.
        UserSettingKey key = settingHolder.get().getKey();
        CapturingMode capturingMode = mCapturingMode.get();
        UserSettingValue oldOption[] = settingHolder.getOptions();
        // The switch has no default branch, so a key that is not listed keeps its current options
        // unchanged.
        switch (key) {
            case CAPTURING_MODE:
                mCapturingMode.setOptions(new CapturingMode[]{capturingMode});
                break;
            case WB_MODE:
                mWbMode.setOptions(WbMode.getOptions());
                break;
            case WHITE_BALANCE:
                // White balance options follow the current WB mode, so they change whenever the WB
                // mode value changes.
                mWhiteBalance.setOptions(WhiteBalance.getOptions(capturingMode, mWbMode.get()));
                break;
            case AWB_LOCK:
                mAwbLock.setOptions(AwbLock.getOptions(capturingMode));
                break;
            case FOCUS_MODE:
                mFocusMode.setOptions(FocusMode.getOptions(capturingMode));
                break;
            case FOCUS_RANGE:
                mFocusRange.setOptions(FocusRange.getOptions(CameraInfoUtil.getCameraId(
                        capturingMode)));
                break;
            case VIDEO_SIZE:
                mVideoSize.setOptions(VideoSize.getOptions(capturingMode));
                break;
            case VIDEO_HDR:
                mVideoHdr.setOptions(VideoHdr.getOptions(capturingMode));
                break;
            case VIDEO_MFHDR:
                mVideoMfHdr.setOptions(MfHdrMode.getOptions(capturingMode));
                break;
            case VIDEO_STABILIZER:
                mVideoStabilizer.setOptions(VideoStabilizer.getOptions(capturingMode));
                break;
            case VIDEO_CODEC:
                mVideoCodec.setOptions(VideoCodec.getOptions());
                break;
            case ISO:
                mIso.setOptions(Iso.getOptions(capturingMode));
                break;
            case FPS:
                // FPS options depend on the current video size.
                mFps.setOptions(Fps.getOptions(mVideoSize.get()));
                break;
            case CAPTURE_FPS:
                // Capture FPS options depend on both the current video size and the current FPS.
                mCaptureFps.setOptions(CaptureFps.getOptions(mVideoSize.get(), mFps.get()));
                break;
            case LOOK:
                mLook.setOptions(Look.getOptions(CameraInfoUtil.getCameraId(capturingMode)));
                break;
            case SHUTTER_SPEED:
                // Shutter speed options depend on the current capture FPS as an int, on HDR and
                // MFHDR, and on the video size. Those holders' values at this moment decide the
                // list.
                mShutterSpeed.setOptions(ShutterSpeed.getOptions(capturingMode,
                        mCaptureFps.get().getCaptureFpsIntValue(), mVideoHdr.get(), mVideoMfHdr.get(),
                        mVideoSize.get()));
                break;
            case METERED_MANUAL:
                mMeteredManual.setOptions(MeteredManual.getOptions(capturingMode));
                break;
            case HISTOGRAM:
                mHistogram.setOptions(Histogram.getOptions(capturingMode));
                break;
            case IRIS:
                mIris.setOptions(Iris.getOptions(capturingMode));
                break;
            case ZOOM_RATIO:
                mZoomRatio.setOptions(ZoomRatio.getOptions());
                break;
            case PEAKING:
                mPeaking.setOptions(Peaking.getOptions(capturingMode));
                break;
            case PEAKING_COLOR:
                mPeakingColor.setOptions(PeakingColor.getOptions(capturingMode));
                break;
        }
        // The change is logged only when both arrays are non-null and either their lengths differ
        // or the old array lacks some new option. For example, [A,B] to [B,A] is not logged, while
        // [A,B] to [A,C] is logged. CamLog.DEBUG is tested last, so the comparison runs even when
        // debug logging is off.
        if (oldOption != null && settingHolder.getOptions() != null &&
                (oldOption.length != settingHolder.getOptions().length ||
                !Arrays.asList(oldOption).containsAll(
                        Arrays.asList(settingHolder.getOptions()))) &&
                        CamLog.DEBUG) {
            CamLog.d("Options of : " + key + " is adjusted, options is changed from : " +
                    Arrays.toString(oldOption) + " to : " +
                    Arrays.toString(settingHolder.getOptions()));
        }
    }

    private void updateDefault(UserSettingValueHolder<?> settingHolder) {
        UserSettingValue oldDefaultValue = settingHolder.getDefaultValue();
        UserSettingKey key = settingHolder.get().getKey();
        CapturingMode capturingMode = mCapturingMode.get();
        switch (key) {
            case WHITE_BALANCE:
                // The white balance default is derived from the mode and the current WB mode.
                // Every other key goes through ParameterUtil.
                mWhiteBalance.updateDefaultValue(WhiteBalance.getDefaultValue(capturingMode,
                        mWbMode.get()));
                break;
            default:
                ParameterUtil.updateDefaultValue(settingHolder);
        }
        // The check compares references, so a new but equal default object still counts as a
        // change for this log.
        if (oldDefaultValue != settingHolder.getDefaultValue() && CamLog.DEBUG) {
            CamLog.d("Default setting value : " + key + " is adjusted, value is changed from : "
                    + oldDefaultValue + " to : " + settingHolder.getDefaultValue());
        }
    }

    private void adjustToSupportedValue(UserSettingValueHolder<?> settingHolder) {
        UserSettingKey key = settingHolder.get().getKey();
        UserSettingValue oldSettingValue = settingHolder.get();
        switch (key) {
            case ISO:
                // ISO and shutter speed use their own type's adjustment against the options that
                // were just refreshed. All other keys use the generic ParameterUtil path.
                mIso.set(Iso.adjustToSupportedValue(mIso.get(), mIso.getOptions()));
                break;
            case SHUTTER_SPEED:
                mShutterSpeed.set(ShutterSpeed.adjustToSupportedValue(mShutterSpeed.get(),
                        mShutterSpeed.getOptions()));
                break;
            default:
                ParameterUtil.adjustToSupportedValue(settingHolder);
        }
        // This is also a reference comparison, and it only affects logging.
        if (oldSettingValue != settingHolder.get() && CamLog.DEBUG) {
            CamLog.d("Current setting value : " + key + " is adjusted, value is changed from : " +
                    oldSettingValue + " to : " + settingHolder.get());
        }
    }

    /**
     * A new list is built on each call, so callers can change the list without touching the
     * fields. The order here sets the resolve order in resolveSettings.
     */
    public List<UserSettingValueHolder<?>> values() {
        List<UserSettingValueHolder<?>> listOfUserSettingValueHolder = new ArrayList<>();
        listOfUserSettingValueHolder.add(mCapturingMode);
        listOfUserSettingValueHolder.add(mWhiteBalance);
        listOfUserSettingValueHolder.add(mWbMode);
        listOfUserSettingValueHolder.add(mAwbLock);
        listOfUserSettingValueHolder.add(mFocusMode);
        listOfUserSettingValueHolder.add(mIso);
        listOfUserSettingValueHolder.add(mFocusRange);
        listOfUserSettingValueHolder.add(mVideoSize);
        listOfUserSettingValueHolder.add(mVideoHdr);
        listOfUserSettingValueHolder.add(mVideoStabilizer);
        listOfUserSettingValueHolder.add(mVideoCodec);
        listOfUserSettingValueHolder.add(mFps);
        listOfUserSettingValueHolder.add(mCaptureFps);
        listOfUserSettingValueHolder.add(mLook);
        listOfUserSettingValueHolder.add(mShutterSpeed);
        listOfUserSettingValueHolder.add(mMeteredManual);
        listOfUserSettingValueHolder.add(mHistogram);
        listOfUserSettingValueHolder.add(mIris);
        listOfUserSettingValueHolder.add(mZoomRatio);
        listOfUserSettingValueHolder.add(mVideoMfHdr);
        listOfUserSettingValueHolder.add(mPeaking);
        listOfUserSettingValueHolder.add(mPeakingColor);
        return listOfUserSettingValueHolder;
    }

    /**
     * Only FOCUS_RANGE takes an int value. For any other key the value is silently ignored.
     */
    public void setInt(UserSettingKey key, int value) {
        switch (key) {
            case FOCUS_RANGE:
                mFocusRange.setInt(value);
                break;
            default:
                break;
        }
    }

    /**
     * Any key other than FOCUS_RANGE returns 0, which cannot be told apart from a stored 0.
     */
    public int getInt(UserSettingKey key) {
        switch (key) {
            case FOCUS_RANGE:
                return mFocusRange.getInt();
        }
        return 0;
    }

    /**
     * Only ZOOM_RATIO takes a float value, and other keys are ignored.
     */
    public void setFloat(UserSettingKey key, float value) {
        switch (key) {
            case ZOOM_RATIO:
                mZoomRatio.setFloat(value);
                break;
            default:
                break;
        }
    }

    /**
     * Any key other than ZOOM_RATIO returns 0, as with getInt.
     */
    public float getFloat(UserSettingKey key) {
        switch (key) {
            case ZOOM_RATIO:
                return mZoomRatio.getFloat();
        }
        return 0;
    }

    /**
     * Extension data is kept as the serialized string in the holder, and only for WB_MODE and
     * WHITE_BALANCE. For other keys extensionData is not read at all.
     */
    public void setExtensionValue(UserSettingKey key, ExtensionData extensionData) {
        switch (key) {
            case WB_MODE:
                mWbMode.setString(extensionData.serialize());
                break;
            case WHITE_BALANCE:
                mWhiteBalance.setString(extensionData.serialize());
                break;
            default:
                break;
        }
    }

    /**
     * Each key is deserialized with its own data class, WbModeExtensionData for WB mode and
     * WbExtensionData for white balance. Any other key returns null.
     */
    public ExtensionData getExtensionValue(UserSettingKey key) {
        switch (key) {
            case WB_MODE:
                return ExtensionData.deserialize(mWbMode.getString(), WbModeExtensionData.class);
            case WHITE_BALANCE:
                return ExtensionData.deserialize(mWhiteBalance.getString(), WbExtensionData.class);
        }
        return null;
    }
}
