/*
 * Keeps every camera setting for one capturing mode, drawn from a mode-specific group
 * (CapturingModeParams) and a mode-independent group (ModeIndependentParams), and indexes their
 * holders by UserSettingKey in one map. prepareHolder must run before the setters, getters and
 * persistence calls: it builds the mode group, initializes the independent group, fills the map
 * and then calls the subclass hook prepare. The typed set overloads write into the groups and, for
 * some settings, re-resolve the settings that follow from them; commit then calls onApplied on
 * each holder that reports a change. Values are stored under a SharedPreferences prefix built from
 * the capturing mode, either as a whole string map or one key at a time.
 */
package com.velnenor.cinemapro.parameter;

import android.content.Context;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.ParameterCategory;
import com.velnenor.cinemapro.configuration.UserSettingKey;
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
import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.Look;
import com.velnenor.cinemapro.configuration.parameters.MeteredManual;
import com.velnenor.cinemapro.configuration.parameters.MfHdrMode;
import com.velnenor.cinemapro.configuration.parameters.Peaking;
import com.velnenor.cinemapro.configuration.parameters.PeakingColor;
import com.velnenor.cinemapro.configuration.parameters.ShutterSpeed;
import com.velnenor.cinemapro.configuration.parameters.UserSettingApplicable;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValueHolder;
import com.velnenor.cinemapro.configuration.parameters.VideoCodec;
import com.velnenor.cinemapro.configuration.parameters.VideoHdr;
import com.velnenor.cinemapro.configuration.parameters.VideoSize;
import com.velnenor.cinemapro.configuration.parameters.VideoStabilizer;
import com.velnenor.cinemapro.configuration.parameters.WbMode;
import com.velnenor.cinemapro.configuration.parameters.WhiteBalance;
import com.velnenor.cinemapro.configuration.parameters.ZoomRatio;
import com.velnenor.cinemapro.setting.SharedPreferencesAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All of the parameters set.
 */
public abstract class Parameters implements UserSettingApplicable {
    public static final String TAG = "Parameters";
    /**
     * Can be shared: the package-private copy passes this same instance to the new object, so both
     * objects read and change one set of mode-independent values.
     */
    protected final ModeIndependentParams mIndependentParams;
    protected final Context mContext;
    /**
     * To memorize all of the parameters depending on the capturing mode
     */
    protected CapturingModeParams mCapturingModeParams;
    /**
     * Filled by putHolders from the two groups' values() lists, so it stays empty until
     * prepareHolder or a copy fills it. A later holder with the same key replaces an earlier one.
     * The EnumMap iterates in the enum's declaration order, which fixes the order used by commit
     * and getChangedValues.
     */
    protected final Map<UserSettingKey, UserSettingValueHolder<?>> mHolders;
    /**
     * Fixed at construction. It selects the persistence prefix and is what get returns for
     * CAPTURING_MODE.
     */
    public final CapturingMode capturingMode;

    /**
     * Builds a VideoParameters whatever the mode argument, so every instance made through create,
     * including both copy methods, has that concrete type.
     */
    public static Parameters create(Context context, CapturingMode mode,
            ModeIndependentParams independentParams) {
        return new VideoParameters(context, mode, independentParams);
    }

    public Parameters(CapturingMode mode, Context context,
            ModeIndependentParams independentParams) {
        capturingMode = mode;
        mContext = context;
        mIndependentParams = independentParams;
        mHolders = new EnumMap<UserSettingKey, UserSettingValueHolder<?>>(UserSettingKey.class);
    }

    /**
     * Builds a new object with default holders, then copies this object's holder map into it
     * through ParameterUtil.copy. When independentParametersCopy is set, the values of this
     * object's independent group are also written into the supplied independentParams, which the
     * copy uses.
     */
    public Parameters copy(Context context, CapturingMode mode,
            ModeIndependentParams independentParams, boolean independentParametersCopy) {
        Parameters copy = create(context, mode, independentParams);
        // A null accessor makes prepareHolder skip registering the preference prefix, so the copy
        // has holders but registers no key.
        copy.prepareHolder(null);
        ParameterUtil.copy(mHolders, copy.mHolders);
        if (independentParametersCopy) {
            copy.mIndependentParams.setValues(mIndependentParams);
        }
        return copy;
    }

    /**
     * Unlike the public copy, this one hands its own mIndependentParams to the new object and
     * seeds the new mode group from the current one before resolving it. init at the next step
     * therefore runs on the instance both objects share. prepare is not called on the copy here.
     */
    Parameters copy(Context context, CapturingMode mode) {
        Parameters copy = create(context, mode, mIndependentParams);
        copy.mCapturingModeParams = new CapturingModeParams(mode, mCapturingModeParams);
        copy.mCapturingModeParams.resolveSettings();
        mIndependentParams.init();
        // The list from values() is extended in place with addAll, so values() must return a
        // modifiable list. The same pattern appears in prepareHolder and in both shared-preference
        // methods.
        List<UserSettingValueHolder<?>> list = copy.mCapturingModeParams.values();
        list.addAll(mIndependentParams.values());
        copy.putHolders(list);
        ParameterUtil.copy(mHolders, copy.mHolders);
        return copy;
    }

    public void prepareHolder(SharedPreferencesAccessor accessor) {
        if (CamLog.VERBOSE) {
            CamLog.d("init: mode: " + capturingMode);
        }

        // Any Throwable raised while building, resolving or initializing the groups is only
        // logged. Execution then goes on to read values() from whatever mCapturingModeParams holds
        // at that point.
        try {
            // CapturingModeParams
            mCapturingModeParams = new CapturingModeParams(capturingMode);
            mCapturingModeParams.resolveSettings();
            // ModeIndependentParams
            mIndependentParams.init();
        } catch (Throwable t) {
            CamLog.e("could not prepare");
        }

        List<UserSettingValueHolder<?>> list = mCapturingModeParams.values();
        list.addAll(mIndependentParams.values());
        putHolders(list);
        // Runs only after putHolders, so the subclass hook sees the complete map of both groups.
        prepare();
        if (accessor != null) {
            // The prefix uses the CAPTURING_MODE category, the mode and an empty suffix.
            // readSharedPrefs and the bulk writeSharedPrefs build the same prefix.
            String prefix = SharedPreferencesAccessor.createPrefix(
                    ParameterCategory.CAPTURING_MODE, capturingMode, "");
            accessor.registerKey(prefix);
        }
    }

    /**
     * Each holder is keyed by the getKey of the value it currently holds, so a holder must hold a
     * non-null value when it is put.
     */
    protected void putHolders(List<UserSettingValueHolder<?>> holders) {
        for (UserSettingValueHolder<?> holder : holders) {
            UserSettingKey key = holder.get().getKey();
            mHolders.put(key, holder);
            if (CamLog.VERBOSE) {
                CamLog.d("put: Param has been put: " + key);
            }
        }
    }

    /**
     * Empties only the map; both groups keep their holders. Until the map is filled again,
     * getOptions returns empty arrays and commit and getChangedValues find nothing.
     */
    public void clearHolder() {
        mHolders.clear();
    }

    public Map<UserSettingKey, UserSettingValueHolder<?>> getHolder() {
        // The caller gets a read-only view, not a snapshot, so later puts and clears show through
        // it.
        return Collections.unmodifiableMap(mHolders);
    }

    public abstract EnumMap<UserSettingKey, UserSettingValue> getTargetParameters();

    /**
     * Called after the holders have been put into {@link #mHolders}.
     */
    protected abstract void prepare();
    protected abstract void updateSelectability();
    protected abstract void updateFocusParameters();


    /**
     * Loads every string stored under the mode prefix and parses it into the matching holders of
     * both groups. A holder whose key has no stored entry keeps its current value.
     */
    public void readSharedPrefs(SharedPreferencesAccessor accessor) {
        String prefix = SharedPreferencesAccessor.createPrefix(ParameterCategory.CAPTURING_MODE,
                capturingMode, "");
        Map<String, String> values = accessor.getStringMap(prefix);
        List<UserSettingValueHolder<?>> list = mCapturingModeParams.values();
        list.addAll(mIndependentParams.values());
        parseStringMap(list, values);
    }

    /**
     * Writes every holder of both groups without checking isSaved, unlike the single-key overload
     * below, which writes only saved keys.
     */
    protected void writeSharedPrefs(SharedPreferencesAccessor accessor) {
        String prefix = SharedPreferencesAccessor.createPrefix(ParameterCategory.CAPTURING_MODE,
                capturingMode, "");
        List<UserSettingValueHolder<?>> list = mCapturingModeParams.values();
        list.addAll(mIndependentParams.values());
        accessor.setStringMap(prefix, createStringMap(list));
    }

    /**
     * Entries are keyed by key.toString(), the same form parseStringMap looks up. If two holders
     * share a key, the later one wins, and independent holders come after mode holders in the
     * list.
     */
    private static Map<String, String> createStringMap(List<UserSettingValueHolder<?>> holders) {
        Map<String, String> map = new HashMap<String, String>();
        for (UserSettingValueHolder<?> holder : holders) {
            UserSettingKey key = holder.get().getKey();
            String value = holder.createValueString();
            map.put(key.toString(), value);
            if (CamLog.VERBOSE) {
                CamLog.d("writeSharedPrefs: key: " + key + ", value: " + value);
            }
        }
        return map;
    }

    /**
     * Stored entries that match no holder are ignored.
     */
    private static void parseStringMap(List<UserSettingValueHolder<?>> holders,
            Map<String, String> values) {

        for (UserSettingValueHolder<?> holder : holders) {
            UserSettingKey key = holder.get().getKey();
            final String val = values.get(key.toString());
            if (val != null) {
                holder.parseValueString(val);
                if (CamLog.VERBOSE) {
                    CamLog.d("readSharedPrefs: key: " + key + ", value: " + holder.get());
                }
            }
        }
    }

    /**
     * Writes one value only when the key is marked saved. The prefix comes from the key's own
     * category rather than CAPTURING_MODE, and the key name is appended to it. The key must be in
     * mHolders, or the get on it returns null before createValueString.
     */
    protected void writeSharedPrefs(SharedPreferencesAccessor accessor, UserSettingKey key) {
        if (key.isSaved()) {
            String value = mHolders.get(key).createValueString();
            String prefix = SharedPreferencesAccessor.createPrefix(key.getCategory(),
                    capturingMode, "");
            accessor.writeString(prefix + key, value, true);
        }
    }

    /**
     * Get the list of {@link UserSettingValue} which has changed.
     *
     * @return the changed parameters List
     */
    public List<UserSettingValue> getChangedValues() {
        // Collects the current value of each holder that reports hasChanged, in enum key order. An
        // empty map gives an empty list.
        List<UserSettingValue> changedValues = new ArrayList<UserSettingValue>();
        for (UserSettingKey key : mHolders.keySet()) {
            if (mHolders.get(key).hasChanged()) {
                changedValues.add(mHolders.get(key).get());
            }
        }
        return changedValues;
    }

    /**
     * An unknown key yields an empty array rather than null, so callers can iterate over the
     * result without a check.
     */
    public UserSettingValue[] getOptions(UserSettingKey key) {
        if (mHolders.containsKey(key)) {
            return mHolders.get(key).getOptions();
        }
        return new UserSettingValue[0];
    }

    /**
     * Returns every unsaved setting in the map to its default while saved ones keep their values.
     * It goes through the mode group first, then the independent group, and ends with commit so
     * the reset holders are applied.
     */
    public void resetTempParameters() {
        for (UserSettingValueHolder<?> holder : mCapturingModeParams.values()) {
            UserSettingKey key = holder.get().getKey();
            if (key.isSaved() || !mHolders.keySet().contains(key)) {
                continue;
            }
            mHolders.get(key).reset();
            // The holder is reset, given its default value, and that value is passed to apply with
            // this object as the target.
            mHolders.get(key).setDefaultValue().apply(this);
        }
        for (UserSettingValueHolder<?> holder : mIndependentParams.values()) {
            UserSettingKey key = holder.get().getKey();
            if (key.isSaved() || !mHolders.keySet().contains(key)) {
                continue;
            }
            mHolders.get(key).reset();
            mHolders.get(key).setDefaultValue().apply(this);
        }
        commit();
    }

    @Override
    public void set(CapturingMode mode) {
    }

    @Override
    public void set(WhiteBalance whiteBalance) {
        // Flagged with markChanged after every set, unlike most setters here, so white balance
        // counts as changed on each call.
        mCapturingModeParams.mWhiteBalance.set(whiteBalance);
        mCapturingModeParams.mWhiteBalance.markChanged();
    }

    @Override
    public void set(WbMode wbMode) {
        mCapturingModeParams.mWbMode.set(wbMode);
        // A new WB mode can change which white balance is valid, so white balance is resolved
        // again against it.
        mCapturingModeParams.resolveSetting(mCapturingModeParams.mWhiteBalance);
    }

    @Override
    public void set(AwbLock awbLock) {
        mCapturingModeParams.mAwbLock.set(awbLock);
    }

    @Override
    public void set(FocusMode focusMode) {
        mCapturingModeParams.mFocusMode.set(focusMode);
    }

    @Override
    public void set(Iso iso) {
        mCapturingModeParams.mIso.set(iso);
    }

    @Override
    public void set(VideoSize videoSize) {
        mCapturingModeParams.mVideoSize.set(videoSize);
        // Dependent settings are touched only when the size really changed. The AWB lock goes back
        // to its default, and fps, capture fps and shutter speed are resolved in that order. This
        // is the same chain that set(Fps) and set(CaptureFps) follow, so shutter speed is resolved
        // last, after the rates it is resolved after.
        if (mCapturingModeParams.mVideoSize.hasChanged()) {
            mCapturingModeParams.mAwbLock.set(AwbLock.getDefaultValue());
            mCapturingModeParams.resolveSetting(mCapturingModeParams.mFps);
            mCapturingModeParams.resolveSetting(mCapturingModeParams.mCaptureFps);
            mCapturingModeParams.resolveSetting(mCapturingModeParams.mShutterSpeed);
        }
    }

    @Override
    public void set(VideoHdr videoHdr) {
        mCapturingModeParams.mVideoHdr.set(videoHdr);
        // Changing HDR re-resolves the shutter speed; set(MfHdrMode) below does the same.
        mCapturingModeParams.resolveSetting(mCapturingModeParams.mShutterSpeed);
    }

    @Override
    public void set(MfHdrMode mfHdrMode) {
        mCapturingModeParams.mVideoMfHdr.set(mfHdrMode);
        mCapturingModeParams.resolveSetting(mCapturingModeParams.mShutterSpeed);
    }

    @Override
    public void set(VideoStabilizer videoStabilizer) {
        mCapturingModeParams.mVideoStabilizer.set(videoStabilizer);
    }

    @Override
    public void set(VideoCodec videoCodec) {
        mCapturingModeParams.mVideoCodec.set(videoCodec);
    }

    @Override
    public void set(FocusRange focusRange) {
        mCapturingModeParams.mFocusRange.set(focusRange);
        // markChanged is applied only when switching to MF. Other ranges only set the value.
        if (FocusRange.MF == focusRange) {
            mCapturingModeParams.mFocusRange.markChanged();
        }
    }

    @Override
    public void set(ShutterSpeed shutterSpeed) {
        mCapturingModeParams.mShutterSpeed.set(shutterSpeed);
    }

    @Override
    public void set(Fps fps) {
        mCapturingModeParams.mFps.set(fps);
        // Capture fps is resolved before shutter speed, the same order used when the video size
        // changes.
        mCapturingModeParams.resolveSetting(mCapturingModeParams.mCaptureFps);
        mCapturingModeParams.resolveSetting(mCapturingModeParams.mShutterSpeed);
    }

    @Override
    public void set(CaptureFps captureFps) {
        mCapturingModeParams.mCaptureFps.set(captureFps);
        mCapturingModeParams.resolveSetting(mCapturingModeParams.mShutterSpeed);
    }

    @Override
    public void set(Lens lens) {
        mIndependentParams.mLens.set(lens);
        // The lens lives in the independent group, but a real lens change also puts the mode
        // group's AWB lock back to its default.
        if (mIndependentParams.mLens.hasChanged()) {
            mCapturingModeParams.mAwbLock.set(AwbLock.getDefaultValue());
        }
    }

    @Override
    public void set(Look look) {
        mCapturingModeParams.mLook.set(look);
    }

    @Override
    public void set(MeteredManual meteredManual) {
        mCapturingModeParams.mMeteredManual.set(meteredManual);
    }

    @Override
    public void set(Histogram histogram) {
        mCapturingModeParams.mHistogram.set(histogram);
    }

    @Override
    public void set(Iris iris){
        mCapturingModeParams.mIris.set(iris);
    }

    @Override
    public void set(ZoomRatio zoomRatio) {
        mCapturingModeParams.mZoomRatio.set(zoomRatio);
        // Flagged as changed on every call, even when the ratio equals the previous one.
        mCapturingModeParams.mZoomRatio.markChanged();
    }

    @Override
    public void set(Peaking peaking){
        mCapturingModeParams.mPeaking.set(peaking);
    }

    @Override
    public void set(PeakingColor peakingColor){
        mCapturingModeParams.mPeakingColor.set(peakingColor);
    }

    public void setInt(UserSettingKey key, int value) {
        // Goes only to the mode group, so keys held by the independent group cannot be set through
        // this method or through setFloat.
        mCapturingModeParams.setInt(key, value);
    }

    public void setFloat(UserSettingKey key, float value) {
        mCapturingModeParams.setFloat(key, value);
    }

    @Override
    public void commit() {
        for (UserSettingKey key : mHolders.keySet()) {
            if (mHolders.get(key).hasChanged()) {
                mHolders.get(key).onApplied();
            }
        }
    }

    /**
     * Maps a key to its current value. CAPTURING_MODE returns the final field rather than a
     * holder, LENS reads the independent group, and every other listed key reads the mode group.
     * Any key not listed returns null.
     */
    UserSettingValue get(UserSettingKey key) {
        switch (key) {
            case CAPTURING_MODE:
                return capturingMode;
            case FOCUS_MODE:
                return getFocusMode();
            case ISO:
                return getIso();
            case VIDEO_STABILIZER:
                return getVideoStabilizer();
            case VIDEO_SIZE:
                return getVideoSize();
            case VIDEO_HDR:
                return getVideoHdr();
            case VIDEO_MFHDR:
                return getVideoMfHdr();
            case WHITE_BALANCE:
                return getWhiteBalance();
            case WB_MODE:
                return getWbMode();
            case AWB_LOCK:
                return mCapturingModeParams.mAwbLock.get();
            case VIDEO_CODEC:
                return getVideoCodec();
            case SHUTTER_SPEED:
                return getShutterSpeed();
            case FOCUS_RANGE:
                return getFocusRange();
            case FPS:
                return mCapturingModeParams.mFps.get();
            case CAPTURE_FPS:
                return mCapturingModeParams.mCaptureFps.get();
            case LENS:
                return mIndependentParams.mLens.get();
            case LOOK:
                return mCapturingModeParams.mLook.get();
            case METERED_MANUAL:
                return mCapturingModeParams.mMeteredManual.get();
            case HISTOGRAM:
                return mCapturingModeParams.mHistogram.get();
            case IRIS:
                return mCapturingModeParams.mIris.get();
            case ZOOM_RATIO:
                return mCapturingModeParams.mZoomRatio.get();
            case PEAKING:
                return mCapturingModeParams.mPeaking.get();
            case PEAKING_COLOR:
                return mCapturingModeParams.mPeakingColor.get();
            default:
                return null;
        }
    }

    public FocusMode getFocusMode() { return mCapturingModeParams.mFocusMode.get(); }

    public Iso getIso() { return mCapturingModeParams.mIso.get(); }

    public VideoStabilizer getVideoStabilizer() { return mCapturingModeParams.mVideoStabilizer
            .get(); }

    public VideoSize getVideoSize() { return mCapturingModeParams.mVideoSize.get(); }

    public VideoHdr getVideoHdr() { return mCapturingModeParams.mVideoHdr.get(); }

    public MfHdrMode getVideoMfHdr() {
        return mCapturingModeParams.mVideoMfHdr.get();
    }

    public WhiteBalance getWhiteBalance() { return mCapturingModeParams.mWhiteBalance.get(); }

    public WbMode getWbMode() { return mCapturingModeParams.mWbMode.get(); }

    public VideoCodec getVideoCodec() { return mCapturingModeParams.mVideoCodec.get(); }

    public ShutterSpeed getShutterSpeed() { return mCapturingModeParams.mShutterSpeed.get(); }

    public FocusRange getFocusRange() { return mCapturingModeParams.mFocusRange.get(); }

    /**
     * Reads from the mode group only, like getFloat and the extension accessors below.
     */
    public int getInt(UserSettingKey key) {
        return mCapturingModeParams.getInt(key);
    }

    public float getFloat(UserSettingKey key) {
        return mCapturingModeParams.getFloat(key);
    }

    public void setExtensionValue(UserSettingKey key, ExtensionData value) {
        // Extension data is stored by key in the mode group and read back through
        // getExtensionValue.
        mCapturingModeParams.setExtensionValue(key, value);
    }

    public ExtensionData getExtensionValue(UserSettingKey key) {
        return mCapturingModeParams.getExtensionValue(key);
    }
}
