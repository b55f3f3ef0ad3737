package com.velnenor.cinemapro.setting.parameters;

/**
 * Audio level definition.
 */
public enum AudioLevel {
    LEVEL_0(-78.00),
    LEVEL_1(-53.53),
    LEVEL_2(-30.00),
    LEVEL_3(-19.87),
    LEVEL_4(-10.13),
    LEVEL_5(0.00),
    LEVEL_6(2.36),
    LEVEL_7(4.82),
    LEVEL_8(7.18),
    LEVEL_9(9.64),
    LEVEL_10(12.00);

    private final double mAudioLevelValue;
    private final double mMultiplyingFactor;

    AudioLevel(double audioLevelValue) {
        mAudioLevelValue = audioLevelValue;
        // Converts decibels to an amplitude factor, 10^(dB/20): LEVEL_5 (0.00) gives 1.0, LEVEL_10
        // (12.00) about 3.98, and LEVEL_0 (-78.00) about 0.000126.
        mMultiplyingFactor = Math.pow(10.0d, mAudioLevelValue / 20.0d);
    }

    /**
     * Returns audio level value.
     *
     * @return Audio level value.
     */
    public double getAudioLevelValue() {
        return mAudioLevelValue;
    }

    /**
     * Multiplying factor of audio level. This is used to apply audio level.
     *
     * @return Multiplying factor of audio level.
     */
    public double getMultiplyingFactor() {
        return mMultiplyingFactor;
    }
}
