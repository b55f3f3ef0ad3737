package com.velnenor.cinemapro.configuration.parameters;

import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Enum object to hold the possible capture FPS values.
 */
public enum CaptureFps implements UserSettingValue {
    CAPTURE_FPS_24           (-1, -1, 24,  true),
    CAPTURE_FPS_25           (-1, -1, 25,  false),
    CAPTURE_FPS_30           (-1, -1, 30,  true),
    CAPTURE_FPS_60           (-1, -1, 60,  true),
    /**
     * CAPTURE_FPS_119_88 and CAPTURE_FPS_120 share the int value 120, and only the drop-frame flag
     * tells them apart. Int comparisons cannot separate them; getFpsValue can.
     */
    CAPTURE_FPS_119_88       (-1, -1, 120, true),
    CAPTURE_FPS_120          (-1, -1, 120, false);

    public static final String TAG = "CaptureFps";

    private final int mIconId;
    private final int mTextId;
    private final int mCaptureFpsIntValue;
    private final boolean mIsDropFrame;

    /**
     * Create capture FPS object to hold its information.
     * @param iconId the resource id for image id.
     * @param textId the resource id for display name.
     * @param captureFpsIntValue the capture FPS int value.
     * @param isDropFrame flag dropframe.
     */
    CaptureFps(final int iconId,
                final int textId,
                final int captureFpsIntValue,
                final boolean isDropFrame) {
        mIconId = iconId;
        mTextId = textId;
        mCaptureFpsIntValue = captureFpsIntValue;
        mIsDropFrame = isDropFrame;
    }

    @Override
    public void apply(final UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.CAPTURE_FPS;
    }

    @Override
    public int getKeyTextId() {
        return getKey().getTitleTextId();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        // Both 120 entries yield "120" here, so this string does not identify a single constant.
        return String.valueOf(mCaptureFpsIntValue);
    }

    /**
     * Returns the capture FPS int value.
     * @return capture FPS value in int.
     */
    public int getCaptureFpsIntValue() {
        return mCaptureFpsIntValue;
    }

    /**
     * Returns the converted FPS value in float.
     * @return converted FPS value in float.
     */
    public float getFpsValue() {
        return FpsUtil.INSTANCE.getConvertedFpsValue(mCaptureFpsIntValue, mIsDropFrame);
    }

    /**
     * Returns the list of the {@link CaptureFps} which supported by device with given video size
     * and configured FPS.
     * @param size the {@link VideoSize} to get its valid capture FPS list.
     * @param fps the FPS value to get its valid capture FPS list.
     * @return list of supported {@link CaptureFps}.
     */
    public static CaptureFps[] getOptions(final VideoSize size, final Fps fps) {
        // Wraps the single size so both overloads share one filtering path.
        return getOptions(new VideoSize[]{ size }, fps);
    }

    /**
     * Returns the list of the {@link CaptureFps}
     * which can be supported for 1 or more video sizes.
     * @param sizeArray an array of the {@link VideoSize} to get its valid capture FPS list.
     * @param fps the FPS value to get its valid capture FPS list.
     * @return list of supported {@link CaptureFps}.
     */
    public static CaptureFps[] getOptions(final VideoSize[] sizeArray, final Fps fps) {
        final List<CaptureFps> result = new ArrayList<>();
        // Without prepared capabilities no device check is possible. Only the first entry in
        // declaration order whose int matches is returned. For an int of 120 that is
        // CAPTURE_FPS_119_88. An unmatched fps gives an empty array.
        if (!PlatformCapability.isPrepared()) {
            for (final CaptureFps option : CaptureFps.values()) {
                if (fps.getFpsIntValue() == option.getCaptureFpsIntValue()) {
                    result.add(option);
                    break;
                }
            }
            // Only the option matching the configured FPS, if any.
            return result.toArray(new CaptureFps[0]);
        }
        final Set<CameraInfo.CameraId> availableCameraIds =
                PlatformCapability.getAvailableCameraIdsMap().keySet();
        // Collected across all candidates and cameras, then appended once after the loop. It only
        // ever holds a candidate whose int differs from the configured FPS. Such a candidate is
        // never added inside the loop, so the result has no duplicates.
        CaptureFps maxHighSpeedFps = null;
        for (final CaptureFps candidate : CaptureFps.values()) {
            boolean arePreconditionMet = false;
            for (final CameraInfo.CameraId cameraId: availableCameraIds) {
                // A candidate matching the configured FPS is added if supported:
                //  * High Speed FPS: the exact FPS value must match and
                //    isHighSpeedFpsSupported.
                //  * Normal speed FPS: isFrameDurationSupported.
                // Other High Speed FPS candidates only compete for the highest one.
                if (FpsUtil.INSTANCE.isHighSpeedFps(candidate.getCaptureFpsIntValue())) {
                    if (candidate.getCaptureFpsIntValue() == fps.getFpsIntValue()) {
                        // Same int value, so the exact value decides (e.g. 119.88 vs 120).
                        arePreconditionMet = (candidate.getFpsValue() == fps.getFpsValue()) &&
                                             PlatformCapability.isHighSpeedFpsSupported(cameraId,
                                                                                        candidate.getCaptureFpsIntValue(),
                                                                                        sizeArray);
                    } else {
                        // Keep the highest supported High Speed FPS.
                        if (PlatformCapability.isHighSpeedFrameDurationSupported(cameraId,
                                                                                 candidate.getFpsValue(),
                                                                                 sizeArray) &&
                                PlatformCapability.isHighSpeedFpsSupported(cameraId,
                                                                           candidate.getCaptureFpsIntValue(),
                                                                           sizeArray) &&
                                (maxHighSpeedFps == null || candidate.getFpsValue() > maxHighSpeedFps.getFpsValue())) {
                            maxHighSpeedFps = candidate;
                        }
                    }
                } else if (candidate.getCaptureFpsIntValue() == fps.getFpsIntValue()) {
                    arePreconditionMet =
                            PlatformCapability.isFrameDurationSupported(cameraId,
                                                                        fps.getFpsIntValue(),
                                                                        sizeArray);
                }
                // Supported by any camera is enough.
                if (arePreconditionMet) {
                    result.add(candidate);
                    break;
                }
            }
        }
        // The highest other high-speed option always ends up last, after the entry matching the
        // configured FPS.
        if(maxHighSpeedFps != null) {
            result.add(maxHighSpeedFps);
        }
        return result.toArray(new CaptureFps[0]);
    }

    /**
     * Gets the default capture FPS.
     * @return a default capture FPS value.
     */
    public static CaptureFps getDefaultValue() {
        // This matches Fps.getDefaultValue, which is FPS_24.
        return CAPTURE_FPS_24;
    }
}
