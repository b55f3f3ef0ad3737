package com.velnenor.cinemapro.configuration.parameters;

import android.content.Context;

import com.velnenor.cinemapro.R;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Defines Lens parameter.
 */
public enum Lens implements UserSettingValue {

    /** 1st Lens. */
    LENS_1(CapturingMode.LENS_MODE_1),

    /** 2nd Lens. */
    LENS_2(CapturingMode.LENS_MODE_2),

    /** 3rd Lens. */
    LENS_3(CapturingMode.LENS_MODE_3),

    /** 4th Lens. */
    LENS_4(CapturingMode.LENS_MODE_4);

    public static final String TAG = "Lens";

    private final CapturingMode mCapturingMode;

    private Lens(CapturingMode capturingMode) {
        mCapturingMode = capturingMode;
    }

    @Override
    public void apply(UserSettingApplicable command) {
        command.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.LENS;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getKeyTextId() {
        return getKey().getTitleTextId();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    @Override
    public int getTextId() {
        // This check is global, not per lens. If any supported mode reports more than one
        // aperture, every lens shows its focal length string instead of its lens string.
        if (isApertureSettingSupported()) {
            return getFocalLengthResId();
        }

        return CameraInfoUtil.getLensResId(mCapturingMode);
    }

    @Override
    public String getValue() {
        return null;
    }

    /**
     * Gets the capturing mode.
     *
     * @return the capturing mode.
     */
    public CapturingMode getCapturingMode() {
        return mCapturingMode;
    }

    /**
     * Gets resource ID to be used for focal length string.
     *
     * @return the resource ID of the focal length string.
     */
    public int getFocalLengthResId() {
        return CameraInfoUtil.getFocalLengthResId(mCapturingMode);
    }

    /**
     * Gets the content description which contains the info of focal length.
     *
     * @param context context
     * @return the content description.
     */
    public String getFocalLengthContentDescription(Context context) {
        // With optical zoom, the description gives the focal length range from minimum to maximum.
        // Otherwise it uses the single focal length string.
        CameraInfo.CameraId id = CameraInfoUtil.getCameraId(mCapturingMode);
        if (PlatformCapability.isOpticalZoomSupported(id)) {
            return context.getString(R.string.cinema_rec_accessibility_lens_txt,
                    CameraInfoUtil.getMinFocalLength(mCapturingMode).toString(),
                    CameraInfoUtil.getMaxFocalLength(mCapturingMode).toString());
        }
        return context.getString(CameraInfoUtil.getFocalLengthResId(mCapturingMode));
    }

    /**
     * Gets the options.
     *
     * @return the options
     */
    public static Lens[] getOptions() {
        // Only lenses whose capturing mode is supported are offered, and they are ordered by
        // priority number rather than by declaration order.
        List<Lens> list = new ArrayList<Lens>();

        for (Lens lens: values()) {
            CapturingMode mode = lens.getCapturingMode();
            if (CameraInfoUtil.isCapturingModeSupported(mode)) {
                list.add(lens);
            }
        }

        return sort(list);
    }

    /**
     * Gets the default value.
     *
     * @return the default lens
     */
    public static Lens getDefaultValue() {
        // LENS_1 is returned even when its capturing mode is not supported, so it can be absent
        // from getOptions.
        return LENS_1;
    }

    /**
     * Gets the FPS supported options.
     *
     * @param fps the fps
     * @param videoSizes the video size
     * @return the supported lens
     */
    public static Lens[] getFpsSupportedOptions(int fps, VideoSize[] videoSizes) {
        List<Lens> fpsSupportedList = new ArrayList<Lens>();
        // Filtering starts from getOptions, so the result keeps priority order and never includes
        // an unsupported mode.
        Lens[] targetList = getOptions();
        for (Lens lens : targetList) {
            // A lens with hybrid zoom is dropped when the frame duration for this fps is shorter
            // than the minimum its camera allows with hybrid zoom.
            if (CameraInfoUtil.isHybridZoomSupported(lens.getCapturingMode())
                    && (FpsUtil.INSTANCE.getFrameDuration(fps)
                    < PlatformCapability.getHybridZoomMinFrameDuration(
                    CameraInfoUtil.getCameraId(lens.getCapturingMode())))) {
                continue;
            }
            boolean isSupported;
            // High-speed rates and normal rates go through different capability queries, both
            // checked against the given video sizes.
            if (FpsUtil.INSTANCE.isHighSpeedFps(fps)) {
                isSupported = PlatformCapability.isHighSpeedFpsSupported(
                        CameraInfoUtil.getCameraId(lens.getCapturingMode()), fps,
                        videoSizes);
            } else {
                isSupported = PlatformCapability.isFrameDurationSupported(
                        CameraInfoUtil.getCameraId(lens.getCapturingMode()), fps, videoSizes);
            }
            if (!isSupported) {
                continue;
            }
            fpsSupportedList.add(lens);
        }

        return fpsSupportedList.toArray(new Lens[0]);
    }

    /**
     * Sort list.
     *
     * @param list the values to be set in sorted order
     * @return the sorted array
     */
    private static Lens[] sort(List<Lens> list) {
        // The lowest priority number comes first. Collections.sort is stable, so lenses with equal
        // numbers keep declaration order.
        Collections.sort(list, new Comparator<Lens>() {
            @Override
            public int compare(Lens lhs, Lens rhs) {
                return CameraInfoUtil.getPriorityNum(lhs.mCapturingMode)
                        - CameraInfoUtil.getPriorityNum(rhs.mCapturingMode);
            }
        });
        return list.toArray(new Lens[0]);
    }

    /**
     * Determines if aperture setting is supported.
     *
     * @return True if aperture setting is supported. Otherwise false.
     */
    public static boolean isApertureSettingSupported() {
        // True as soon as one supported mode reports more than one aperture. A null list or a
        // single-entry list does not count.
        for (CapturingMode mode: CapturingMode.values()) {
            if (CameraInfoUtil.isCapturingModeSupported(mode)) {
                CameraInfo.CameraId id = CameraInfoUtil.getCameraId(mode);
                List<Float> list = PlatformCapability.getSupportedApertures(id);
                if (list != null) {
                    if (list.size() > 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
