package com.velnenor.cinemapro.configuration.parameters;

import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.util.FpsUtil;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Fps class.
 * Change the FPS for video recording.
 */
public enum Fps implements UserSettingValue {
    FPS_24    (-1, -1, 24,  true),
    FPS_25    (-1, -1, 25,  false),
    FPS_30    (-1, -1, 30,  true),
    FPS_60    (-1, -1, 60,  true),
    /**
     * This is the only high-speed entry, so there is no separate plain 120 here.
     */
    FPS_119_88(-1, -1, 120, true);

    public static final String TAG = "Fps";

    private final int mIconId;
    private final int mTextId;
    private final int mFpsIntValue;
    private final boolean mIsDropFrame;

    /**
     * Create FPS object to hold its information.
     * @param iconId the resource id for image id.
     * @param textId the resource id for display name.
     * @param fpsIntValue the FPS int value.
     * @param isDropFrame is dropframe or not.
     */
    Fps(final int iconId,
         final int textId,
         final int fpsIntValue,
         final boolean isDropFrame) {
        mIconId = iconId;
        mTextId = textId;
        mFpsIntValue = fpsIntValue;
        mIsDropFrame = isDropFrame;
    }

    @Override
    public void apply(final UserSettingApplicable applicable) {
        applicable.set(this);
    }

    @Override
    public UserSettingKey getKey() {
        return UserSettingKey.FPS;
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
        return String.valueOf(mFpsIntValue);
    }

    /**
     * Returns the FPS int value.
     * @return FPS value in int.
     */
    public int getFpsIntValue() {
        return mFpsIntValue;
    }

    /**
     * Returns the converted FPS value in float.
     * @return converted FPS value in float.
     */
    public float getFpsValue() {
        return FpsUtil.INSTANCE.getConvertedFpsValue(mFpsIntValue, mIsDropFrame);
    }

    /**
     * Gets the {@link Fps} object by its name, if it is supported in the given mode.
     * @param mode the capturing mode.
     * @param value the name of the {@link Fps} object.
     * @return selected {@link Fps} object, or null if not found.
     */
    public static Fps valueOf(final CapturingMode mode, final String value) {
        // A null or empty name returns null before any option lookup.
        if (TextUtils.isEmpty(value)) {
            if (CamLog.DEBUG) {
                CamLog.d("value is empty.");
            }
            return null;
        }

        try {
            // valueOf(value) is the built-in name lookup and throws IllegalArgumentException for
            // an unknown name. That is caught below, so the result is null. A known name that is
            // not among this mode's options also yields null.
            for (Fps fps : getOptions(VideoSize.getOptions(mode))) {
                if (fps == valueOf(value)) {
                    return fps;
                }
            }
        } catch (IllegalArgumentException e) {
            CamLog.e("Argument value does not exist in enum. value = [ " + value + " ]");
        }

        return null;
    }

    /**
     * Returns the list of supporting fps for the given video size.
     * @param size the (@link VideoSize} to get its list of valid list.
     * @return list of limited {@link Fps}.
     */
    public static Fps[] getOptions(final VideoSize size) {
        return getOptions(new VideoSize[]{size});
    }

    /**
     * Gets the list of {@link Fps} can be supported for all video sizes.
     * @param sizeArray an array of {@link VideoSize}.
     * @return list of {@link Fps} can be set.
     */
    public static Fps[] getOptions(final VideoSize[] sizeArray) {
        if (!PlatformCapability.isPrepared()) {
            // Before capabilities are prepared, only the default is offered.
            return new Fps[]{getDefaultValue()};
        }

        return getOptions(PlatformCapability.getAvailableCameraIdsMap().keySet(), sizeArray);
    }

    /**
     * Gets MAX value among supported fps for the given camera and video size.
     * @param cameraId the camera id of the device.
     * @param size the {@link VideoSize} to get its max supported fps.
     * @return max supported FPS value.
     */
    public static Fps getMaxSupportedFps(final CameraInfo.CameraId cameraId,
                                         final VideoSize size) {
        if (!PlatformCapability.isPrepared()) {
            return getDefaultValue();
        }

        // Start from the default FPS as the minimum.
        Fps max = getDefaultValue();
        // Convert to VideoSize[] for required operation.
        final VideoSize[] sizeArray = {size};
        // Generate set with only one camera ID.
        final Set<CameraInfo.CameraId> availableCameraIds = new ArraySet<>();
        availableCameraIds.add(cameraId);
        for (Fps fps : getOptions(availableCameraIds, sizeArray)) {
            // The comparison is on int values, so entries with equal ints never replace one
            // another.
            if (max.getFpsIntValue() < fps.getFpsIntValue()) {
                max = fps;
            }
        }
        return max;
    }

    /**
     * Gets the default FPS value.
     * @return a default FPS value.
     */
    public static Fps getDefaultValue() {
        return FPS_24;
    }

    /**
     * An Fps is kept if any camera in the set supports it. The result follows declaration order,
     * and an empty camera set yields an empty array.
     */
    private static Fps[] getOptions(final Set<CameraInfo.CameraId> availableCameraIds,
                                    final VideoSize[] sizeArray) {
        final List<Fps> result = new ArrayList<>();
        for (final Fps candidate : Fps.values()) {
            for (final CameraInfo.CameraId cameraId: availableCameraIds) {
                final boolean arePreconditionMet;
                // If it's HFR, then look for its reference method
                // for determining if is supported or not.
                if (FpsUtil.INSTANCE.isHighSpeedFps(candidate.getFpsIntValue())) {
                    // This check ignores cameraId and depends only on the sizes. For a non-empty
                    // set, the high-speed result is the same for every camera.
                    arePreconditionMet = PlatformCapability.isHighSpeedVideoSupported(sizeArray);
                } else {
                    arePreconditionMet =
                            PlatformCapability.isFrameDurationSupported(cameraId,
                                                                        candidate.getFpsIntValue(),
                                                                        sizeArray);
                }
                if (arePreconditionMet) {
                    result.add(candidate);
                    // Stop at the first supporting camera so each candidate is added once.
                    break;
                }
            }
        }
        return result.toArray(new Fps[0]);
    }
}
