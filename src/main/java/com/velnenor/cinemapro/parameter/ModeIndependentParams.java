/*
 * Keeps the lens setting, which has a single holder for all capturing modes. The constructor seeds
 * its default, init fills the option list, and clear resets the value to the default. setValues
 * copies only the current value from another instance, so the options and default stay as they
 * were.
 */
package com.velnenor.cinemapro.parameter;

import com.velnenor.cinemapro.configuration.parameters.Lens;
import com.velnenor.cinemapro.configuration.parameters.UserSettingValueHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters that have only one for all capturing mode.
 */
public class ModeIndependentParams {

    public static final String TAG = "ModeIndependentParams";
    // Lens Unit
    UserSettingValueHolder<Lens> mLens;

    public ModeIndependentParams() {
        mLens = new UserSettingValueHolder<>(Lens.getDefaultValue());
    }

    public void init() {
        mLens.setOptions(Lens.getOptions());
    }

    public void clear() {
        mLens.setDefaultValue();
    }

    public List<UserSettingValueHolder<?>> values() {
        List<UserSettingValueHolder<?>> list = new ArrayList<>();
        list.add(mLens);
        return list;
    }

    public void setValues(ModeIndependentParams params) {
        mLens.set(params.mLens.get());
    }
}
