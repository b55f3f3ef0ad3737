/*
 * Video-mode parameters whose target set is every key still held in mHolders, mapped to its held
 * value. A key whose holder yields null is logged and kept with a null value rather than skipped.
 * prepare and updateSelectability do nothing, and the codec setter writes to the capturing mode
 * params.
 */
package com.velnenor.cinemapro.parameter;

import android.content.Context;

import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.configuration.UserSettingKey;
import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValue;
import com.velnenor.cinemapro.configuration.parameters.VideoCodec;

import java.util.EnumMap;

/**
 * Parameters class for video mode.
 */
public class VideoParameters extends MainParameters {

    /**
     * Constructor.
     *
     * @param context an instance of {@link Context}
     * @param capturingMode target capturing mode of parameters
     * @param independentParameters an instance of independent parameter
     */
    public VideoParameters(Context context,
            CapturingMode capturingMode,
            ModeIndependentParams independentParameters) {
        super(context, capturingMode, independentParameters);
    }

    @Override
    protected void prepare() {
    }

    @Override
    public EnumMap<UserSettingKey, UserSettingValue> getTargetParameters() {
        EnumMap<UserSettingKey, UserSettingValue> targets =
                new EnumMap<UserSettingKey, UserSettingValue>(UserSettingKey.class);

        // Keys removed from mHolders during loading never appear in the result.
        for (UserSettingKey key : mHolders.keySet()) {
            UserSettingValue param = mHolders.get(key).get();
            if (param == null) {
                CamLog.d("[" + this.getClass().getSimpleName()
                        + "] getTargetParameters() invalid value of key: " + key);
            }
            // EnumMap accepts null values, so a key with no value still appears in the result.
            targets.put(key, param);
        }

        return targets;
    }

    @Override
    protected void updateSelectability() {

    }

    @Override
    public void set(VideoCodec videoCodec) {
        mCapturingModeParams.mVideoCodec.set(videoCodec);
    }
}
