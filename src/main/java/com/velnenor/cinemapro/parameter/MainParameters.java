package com.velnenor.cinemapro.parameter;

import android.content.Context;

import com.velnenor.cinemapro.configuration.parameters.CapturingMode;
import com.velnenor.cinemapro.configuration.parameters.FocusMode;

/**
 * All the values in GUI that require capture parameters are managed in this class.
 */
public abstract class MainParameters extends Parameters {

    /**
     * Constructs parameters.
     * @param context Context
     * @param capturingMode Capturing mode of these parameters
     * @param params Parameters that only exist one in system.
     */
    public MainParameters(Context context, CapturingMode capturingMode,
            ModeIndependentParams params) {
        super(capturingMode, context, params);
    }

    @Override
    public void updateFocusParameters() {
        // The focus mode is always set to the capturing mode's default here, so any earlier focus
        // mode choice is not kept.
        ParameterUtil.applyCurrentValue(
                mCapturingModeParams.mFocusMode, FocusMode.getDefaultValue(capturingMode));
    }

}
