/*
 * Keeps one Parameters object per capturing mode, loaded through the application's
 * UserSettingsLoader, and treats one of them as the current parameters that the getters and
 * setters act on. The first changeCapturingMode call loads the mode from the loader; later calls
 * copy the current parameters into the new mode and reload only iris and zoom. Most other methods
 * dereference the current parameters, so changeCapturingMode must run first. set and
 * applyCapturingMode push values to every registered UserSettingApplicable and then commit each
 * one. commit saves all cached entries and keeps only the current mode, while release empties
 * everything.
 */
package com.velnenor.cinemapro.parameter;

import android.content.Context;

import com.sonyericsson.cameracommon.storage.Storage;
import com.velnenor.cinemapro.ActionMode;
import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.UserSettingSelectability;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.ExtensionData;
import com.velnenor.cinemapro.configuration.parameters.Iris;
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingApplicable;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.ZoomRatio;
import com.velnenor.cinemapro.device.CameraInfo;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.UserSettings;
import com.velnenor.cinemapro.setting.UserSettingsLoader;
import com.velnenor.cinemapro.util.CameraInfoUtil;
import com.velnenor.cinemapro.util.MaxVideoSize;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User settings manager.
 */
public class UserSettingManager implements UserSettings {

    /** For debug */
    public static final String TAG = UserSettingManager.class.getSimpleName();

    private final Context mContext;

    private final UserSettingsLoader mUserSettingLoader;

    /** Applicable class for user setting value */
    private final List<UserSettingApplicable> mUserSettingApplicableEntries;

    /**
     * Cache of loaded parameters by capturing mode; after a save only the current mode's entry
     * remains, and after a full clear it is empty, which makes the next load an initial one.
     */
    private volatile Map<CapturingMode, Parameters> mParametersEntries;

    /**
     * Stays null until the first changeCapturingMode call; only get(UserSettingKey) checks for
     * null.
     */
    private Parameters mCurrentParameters;

    /**
     * Shared by every load from the loader and emptied both at construction and in release.
     */
    private final ModeIndependentParams mIndependentParams;

    /**
     * Listener for user setting load completed.
     */
    private final UserSettingsLoader.OnLoadCompletedListener mLoadCompletedListener =
            new UserSettingsLoader.OnLoadCompletedListener() {
        @Override
        public void onLoadCompleted() {
            if (CamLog.VERBOSE) {
                CamLog.d("all user settings load completed");
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context an instance of {@link Context}
     */
    public UserSettingManager(Context context) {
        mContext = context;
        // The context's application object must be a CinemaProApplication, otherwise this cast
        // throws.
        mUserSettingLoader = ((CinemaProApplication) context.getApplicationContext())
                .getUserSettingsLoader();
        mUserSettingApplicableEntries = new ArrayList<UserSettingApplicable>();
        mParametersEntries = new HashMap<CapturingMode, Parameters>();
        mIndependentParams = new ModeIndependentParams();
        mIndependentParams.clear();
    }

    @Override
    public void prepare(Context context) {
        // The listener registered here is removed again in release.
        mUserSettingLoader.registerLoadCompletedListener(mLoadCompletedListener);
    }

    @Override
    public void register(UserSettingApplicable applicable) {
        mUserSettingApplicableEntries.add(applicable);
    }

    /**
     * Loads and caches one mode's parameters, dropping keys that are neither saved nor common,
     * fixing an unsupported video size and committing so that current values are range checked.
     */
    private void loadCurrentCapturingMode(CapturingMode capturingMode) {
        if (capturingMode == null) {
            return;
        }

        if (!needReload(capturingMode)) {
            return;
        }

        PerfLog.LOAD_USER_SETTING_CURRENT.begin();
        // An empty cache means nothing has been loaded since construction or a full clear, so the
        // loader is asked for an initial load.
        boolean doInitialLoad = mParametersEntries.isEmpty();
        Parameters parameters = mUserSettingLoader.getUserSettingParameters(
                mContext, capturingMode, mIndependentParams, doInitialLoad);
        for (UserSettingKey key : UserSettingKey.values()) {
            // Removing the holder keeps the key out of later lookups on these parameters, such as
            // getTargetParameters.
            if (!isNeededToLoad(key)) {
                // remove unnecessary setting value
                parameters.mHolders.remove(key);
            }
        }

        setDefaultToNonExistentVideoSize(parameters);
        // Only for a mode type of 2 are the video size options filled from this mode.
        if (capturingMode.getType() == 2) {
            setupVideoOption(parameters);
        }

        parameters.commit(); // check range for current value can be set
        mParametersEntries.put(capturingMode, parameters);
        PerfLog.LOAD_USER_SETTING_CURRENT.end();
    }

    /**
     * Checks if it needs to reload setting value of capturing mode.
     *
     * @param capturingMode capturing mode to be checked
     * @return {@code true} if it needs to reload, otherwise {@code false}
     */
    private boolean needReload(CapturingMode capturingMode) {
        // Since && binds before ||, this is true when the mode is absent, or when it is the only
        // cached entry; for example with entries {A} a request for A reloads it, but with {A, B}
        // it does not.
        return mParametersEntries.size() == 1 && mParametersEntries.containsKey(capturingMode)
                || !mParametersEntries.containsKey(capturingMode);
    }

    private boolean isNeededToLoad(UserSettingKey key) {
        if (key.isSaved() || key.isCommon()) {
            return true;
        }
        return false;
    }

    /**
     * A null or empty list leaves the parameters untouched; otherwise each value applies itself in
     * list order.
     */
    private void applyExtraSettings(Parameters parameters, List<UserSettingValue> extraSettings) {
        if (extraSettings != null && !extraSettings.isEmpty()) {
            for (UserSettingValue value : extraSettings) {
                value.apply(parameters);
            }
        }
    }

    private void setupVideoOption(Parameters parameters) {
        VideoSize[] videoSizes = VideoSize.getOptions(parameters.capturingMode);
        parameters.mCapturingModeParams.mVideoSize.setOptions(videoSizes);
    }

    private void updateVideoOption(CapturingMode mode) {
        VideoSize[] videoSizes = VideoSize.getOptions(mode);
        mCurrentParameters.mCapturingModeParams.mVideoSize.setOptions(videoSizes);
    }

    /**
     * Runs the single-parameters check below on each given parameters object.
     */
    void setDefaultToNonExistentVideoSize(List<Parameters> modeParameters) {
        for (Parameters parameters : modeParameters) {
            setDefaultToNonExistentVideoSize(parameters);
        }
    }

    /**
     * If the stored video size equals none of the mode's options, it is replaced by the default
     * for the mode's camera id; for example a size saved under another camera is reset here.
     */
    private void setDefaultToNonExistentVideoSize(Parameters parameters) {
        ActionMode mode = new ActionMode(parameters.capturingMode.getType(),
                CameraInfoUtil.getCameraId(parameters.capturingMode));
        VideoSize[] videoSizes = VideoSize.getOptions(parameters.capturingMode);
        boolean exist = false;
        for (VideoSize videoSize : videoSizes) {
            if (videoSize.equals(parameters.getVideoSize())) {
                exist = true;
            }
        }

        if (!exist) {
            parameters.set(VideoSize.getDefaultValue(mode.mCameraId));
        }
    }

    private void suspend() {
        // Every cached entry is saved along with the current mode before the cache is trimmed.
        mUserSettingLoader.save(mParametersEntries, mCurrentParameters.capturingMode);
        clearParametersEntries(false);
    }

    private void clearParametersEntries(boolean clearAll) {
        for (Parameters parameters : mParametersEntries.values()) {
            // Entries are compared by the identity of their capturing mode; the current mode's
            // holders survive unless everything is being cleared.
            if (clearAll || parameters.capturingMode != mCurrentParameters.capturingMode) {
                parameters.clearHolder();
            }
        }

        mParametersEntries.clear();
        if (!clearAll) {
            // Re-inserting the current object keeps the cache consistent with mCurrentParameters
            // after a save.
            mParametersEntries.put(mCurrentParameters.capturingMode, mCurrentParameters);
        }
    }

    @Override
    public void release() {
        if (CamLog.VERBOSE) {
            CamLog.d("release() is called.");
        }

        mUserSettingLoader.unregisterLoadCompletedListener(mLoadCompletedListener);
        clearParametersEntries(true);
        mUserSettingApplicableEntries.clear();
        mIndependentParams.clear();
    }

    @Override
    public Parameters getParameters() {
        return mCurrentParameters;
    }

    @Override
    public UserSettingValue[] getOptions(UserSettingKey key) {
        return mCurrentParameters.getOptions(key);
    }

    @Override
    public UserSettingValue get(UserSettingKey key) {
        // Returns null instead of throwing before any mode has been loaded.
        return mCurrentParameters == null ? null : mCurrentParameters.get(key);
    }

    @Override
    public UserSettingValue get(CapturingMode capturingMode, UserSettingKey key) {
        // Looks in the cached entry for that mode first.
        if (mParametersEntries.containsKey(capturingMode)) {
            return mParametersEntries.get(capturingMode).get(key);
        } else {
            // Fall back to the value of current parameters.
            return get(key);
        }
    }

    @Override
    public int getInt(UserSettingKey key) {
        return getParameters().getInt(key);
    }

    @Override
    public float getFloat(UserSettingKey key) {
        return getParameters().getFloat(key);
    }

    @Override
    public void set(UserSettingValue userSetting) {
        ArrayList<UserSettingValue> targetValues = new ArrayList<UserSettingValue>();

        if (CamLog.VERBOSE) {
            CamLog.d("set(" + userSetting.getKey() + ")");
        }

        if (userSetting.getKey() == UserSettingKey.LENS) {
            // Choosing a lens also records that lens's capturing mode as the last one used.
            CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_LAST_CAPTURING_MODE,
                    ((Lens) userSetting).getCapturingMode());
        }

        // Apply, collect the changed values, and only then commit, so the applicables get exactly
        // what this call changed.
        userSetting.apply(mCurrentParameters);
        targetValues.addAll(mCurrentParameters.getChangedValues());
        mCurrentParameters.commit();

        applyChangedValues(targetValues);
    }

    private void applyChangedValues(List<UserSettingValue> targetValues) {
        // Each value is applied to each applicable in registration order; applicables are
        // committed once, and only when at least one value was applied.
        for (UserSettingValue targetValue : targetValues) {
            for (UserSettingApplicable applicable : mUserSettingApplicableEntries) {
                targetValue.apply(applicable);
            }
            if (CamLog.VERBOSE) {
                CamLog.d("set: applied" + "(key, value) = ("
                        + targetValue.getKey() + ", "
                        + targetValue + ")");
            }
        }

        if (targetValues.size() > 0) {
            for (UserSettingApplicable applicable : mUserSettingApplicableEntries) {
                applicable.commit();
            }
        }
    }

    @Override
    public void setInt(UserSettingKey key, int value) {
        // Unlike set, this writes straight to the parameters without notifying applicables; the
        // focus range is also reported to ResearchUtil.
        getParameters().setInt(key, value);

        if (key == UserSettingKey.FOCUS_RANGE) {
            ResearchUtil.getInstance().setFocusRangeIntValue(value);
        }
    }

    @Override
    public void setFloat(UserSettingKey key, float value) {
        getParameters().setFloat(key, value);
    }

    @Override
    public boolean isLimitForSizeOrDuration() {
        return false;
    }

    @Override
    public void changeCapturingMode(CapturingMode capturingMode) {
        CamLog.d("change capturing mode to " + capturingMode);
        if (mCurrentParameters == null) {
            // First switch: load from the loader and use the cached object as the current one.
            loadCurrentCapturingMode(capturingMode);
            mCurrentParameters = mParametersEntries.get(capturingMode);
        } else {
            // Later switches carry the current values over to the new mode, then reload the
            // per-mode iris and zoom before caching it.
            mCurrentParameters = mCurrentParameters.copy(mContext, capturingMode);
            loadModeSeparateParameters(capturingMode);
            mParametersEntries.put(capturingMode, mCurrentParameters);
        }

        // After either path the mode applies itself and the dependent settings, focus state and
        // selectability are rebuilt.
        mCurrentParameters.capturingMode.apply(mCurrentParameters);
        mCurrentParameters.mCapturingModeParams.resolveSettings();
        mCurrentParameters.mIndependentParams.init();
        mCurrentParameters.updateFocusParameters();
        for (UserSettingKey key : UserSettingKey.values()) {
            // Each key's selectability is derived from how many options the new current parameters
            // offer for it.
            key.setSelectability(UserSettingSelectability
                    .getSelectability(mCurrentParameters.getOptions(key).length));
        }
        mCurrentParameters.updateSelectability();
    }

    @Override
    public void applyCapturingMode() {
        // Every target value is pushed, not only changed ones, so the applicables receive the full
        // state of the new mode.
        List<UserSettingValue> targetValues =
                new ArrayList<>(mCurrentParameters.getTargetParameters().values());
        mCurrentParameters.commit();
        applyChangedValues(targetValues);
        // Refreshes the video size options for the current mode.
        updateVideoOption(mCurrentParameters.capturingMode);

        // ResearchUtil's copy of the settings is cleared and refilled with every target value.
        ResearchUtil.getInstance().clearAllSettings();
        for (UserSettingValue value : mCurrentParameters.getTargetParameters().values()) {
            ResearchUtil.getInstance().setAllSettingsValue(value);
        }
    }

    @Override
    public void commit() {
        suspend();
    }

    /**
     * Only the iris comes from the mode's stored parameters; zoom is reset rather than loaded.
     */
    private void loadModeSeparateParameters(CapturingMode capturingMode) {
        Parameters parameters = mUserSettingLoader.getUserSettingParameters(mContext,
                capturingMode, mIndependentParams, false /* doInitialLoad */);
        mCurrentParameters.mCapturingModeParams.mIris
                .set((Iris) parameters.get(UserSettingKey.IRIS));
        // Read before being overwritten, so its initial value is available to the non-hybrid
        // branch.
        ZoomRatio ratio = mCurrentParameters.mCapturingModeParams.mZoomRatio.get();
        if (CameraInfoUtil.isHybridZoomSupported(capturingMode)) {
            CameraInfo.CameraId cameraId = CameraInfoUtil.getCameraId(capturingMode);
            // With hybrid zoom the ratio starts at the lower bound of the camera's hybrid zoom
            // range.
            mCurrentParameters.mCapturingModeParams.mZoomRatio.setFloat(
                    PlatformCapability.getHybridZoomRatioRange(cameraId).getLower());
        } else {
            mCurrentParameters.mCapturingModeParams.mZoomRatio
                    .setFloat(ratio.getInitialFloatValue());
        }
    }

    @Override
    public void clearSavedUserSetting() {
        // Resets the loader's stored data and reloads it; the Parameters already cached here are
        // left as they are.
        mUserSettingLoader.clearMasterData();
        mUserSettingLoader.release();
        mUserSettingLoader.load();
    }

    @Override
    public void clearCachedUserSetting() {
        // Drops every cached entry, including the current mode's, so the next load is an initial
        // one.
        clearParametersEntries(true);
    }

    @Override
    public MaxVideoSize getMaxVideoSize(Storage storage, StorageType storageType) {
        return MaxVideoSize.create(storage, storageType);
    }

    @Override
    public void resetTempParameters() {
        mCurrentParameters.resetTempParameters();
    }

    @Override
    public void setExtensionValue(UserSettingKey key, ExtensionData data) {
        getParameters().setExtensionValue(key, data);
    }

    @Override
    public ExtensionData getExtensionValue(UserSettingKey key) {
        return getParameters().getExtensionValue(key);
    }
}
