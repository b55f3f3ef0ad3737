package com.velnenor.cinemapro.setting.parameters;

/**
 * Focus speed definition.
 */
public enum FocusSpeed {
    /**
     * A constant's name is its speed times 1000: _1500 holds 1.5f, and _100 holds 0.1f.
     */
    _100(0.1f),
    _500(0.5f),
    _1000(1.0f),
    _1500(1.5f),
    _2000(2.0f),
    _2500(2.5f),
    _3000(3.0f);

    private final float mFocusSpeedValue;

    FocusSpeed(float focusSpeedValue) {
        mFocusSpeedValue = focusSpeedValue;
    }

    /**
     * Returns focus speed value.
     *
     * @return Focus speed value.
     */
    public float getFocusSpeedValue() {
        return mFocusSpeedValue;
    }
}
